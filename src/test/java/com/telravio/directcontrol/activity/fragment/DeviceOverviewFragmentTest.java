/*
 * Runs in StandInApplication and uses StandInDevice to enroll against its server, whose vault
 * routes hold one device, Laptop-7, with an admin account. enrollAndWaitForTheFirstReport
 * registers a local broadcast receiver before enrolling so the report-done broadcast cannot be
 * missed; openOverview opens drawer row 3, lays out the recycler view until the device's row
 * appears, taps it and returns the top activity. The tests cover check-out behind the app PIN, the
 * saved account when the account route answers 503, and a load that fails after the overview has
 * finished. tearDown stops the device after each test.
 */
package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.DeviceOverviewActivity;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.StandInServer;
import com.telravio.standin.VaultRoutes;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The devices page of an enrolled device with the server stand-in: one of the user's devices opens
 * on its overview, and checking out its admin account (after the app PIN) shows the password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class DeviceOverviewFragmentTest {
    /**
     * The PIN set through AppUtils and then typed into the confirmation prompt; the check-out only
     * goes ahead when they match.
     */
    private static final String PIN = "2468";
    /**
     * The current device, shared by the helpers of one test and stopped in tearDown.
     */
    private final StandInDevice mDevice = StandInDevice.current();

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void aDevicesOverviewShowsItsAdminPassword() throws Exception {
        VaultRoutes vault = mDevice.server().vault();
        vault.addDevice(StandInDevice.USER, "d1", "Laptop-7", "M", "Administrator");   // a Mac: its admin account is managed
        FragmentActivity main = enrollAndWaitForTheFirstReport();
        // Set after enrollment and before the overview opens, so the check-out click asks for it.
        AppUtils.setAppPin(PIN);   // the user has set an app PIN in Settings
        DeviceOverviewActivity overview = openOverview(main);
        // The account loads asynchronously, so the username is polled until it appears.
        assertTrue(mDevice.waitUntil(() -> "Administrator".equals(text(overview, R.id.lapm_act_username)), StandInDevice.TIMEOUT));

        overview.findViewById(R.id.lapm_act_checkinout).performClick();
        // The latest dialog is the PIN prompt opened by the check-in/out click.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.applock_confirm_pwd)).setText(PIN);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The vault keys the password as lapm- plus the device id, here lapm-d1; the password must
        // be shown and its layout visible.
        assertTrue(mDevice.waitUntil(() -> vault.password("lapm-d1").equals(text(overview, R.id.lapm_act_list_password))
                && overview.findViewById(R.id.lapm_act_list_pass_layout).getVisibility() == View.VISIBLE, StandInDevice.TIMEOUT));
        // Exactly one checkout reaches the vault.
        assertEquals(1, vault.checkouts().size());
    }

    @Test
    public void theSavedAdminAccountIsShownWhenTheVaultIsDown() throws Exception {
        VaultRoutes vault = mDevice.server().vault();
        vault.addDevice(StandInDevice.USER, "d1", "Laptop-7", "M", "Administrator");
        FragmentActivity main = enrollAndWaitForTheFirstReport();
        DeviceOverviewActivity overview = openOverview(main);
        assertTrue(mDevice.waitUntil(() -> "Administrator".equals(text(overview, R.id.lapm_act_username)), StandInDevice.TIMEOUT));
        // The overview is finished and the main looper stepped before the route is replaced, so
        // the next load is a new one.
        overview.finish();
        mDevice.step();

        // The vault can't be reached: the devices page opens again on what it saved.
        mDevice.server().route("/ServerManage/GetLapmAccount", request -> StandInServer.Response.status(503, "Service Unavailable"));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Drawer row 0 leaves the devices page, so the next openOverview rebuilds it rather than
        // reusing the loaded one.
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getAdapter().getItemId(0));
        mDevice.step();
        DeviceOverviewActivity saved = openOverview(main);
        // A dialog shows for the failed load while the username still reads Administrator from the
        // saved account.
        assertTrue(mDevice.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), StandInDevice.TIMEOUT));
        assertEquals("Administrator", text(saved, R.id.lapm_act_username));
    }

    @Test
    public void anAccountLoadThatFailsAfterTheOverviewIsLeftShowsNoDialog() throws Exception {
        VaultRoutes vault = mDevice.server().vault();
        vault.addDevice(StandInDevice.USER, "d1", "Laptop-7", "M", "Administrator");
        FragmentActivity main = enrollAndWaitForTheFirstReport();
        CountDownLatch leave = new CountDownLatch(1);
        // The route holds the request on the latch for up to TIMEOUT before answering 503, keeping
        // the load in flight while the overview is left.
        mDevice.server().route("/ServerManage/GetLapmAccount", request -> {
            leave.await(StandInDevice.TIMEOUT, TimeUnit.MILLISECONDS);
            return StandInServer.Response.status(503, "Service Unavailable");
        });
        DeviceOverviewActivity overview = openOverview(main);
        // Waits until the request has reached the server, so the load is surely in flight before
        // the finish.
        assertNotNull(mDevice.awaitRequest("/ServerManage/GetLapmAccount", null, StandInDevice.TIMEOUT));

        // The user leaves while the account loads; the vault then fails.
        overview.finish();
        mDevice.step();
        // Releasing the latch lets the server answer 503 only after the overview is gone.
        leave.countDown();
        // The load runs on AsyncTask's pool; casting to ThreadPoolExecutor exposes the active
        // count to wait until it has finished, and the step after runs its posted result on the
        // main thread.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(mDevice.waitUntil(() -> tasks.getActiveCount() == 0, StandInDevice.TIMEOUT));
        mDevice.step();
        // Passes if no dialog was ever made or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Enrolls and waits until the settings of the first report answer are in force. */
    private FragmentActivity enrollAndWaitForTheFirstReport() throws Exception {
        // A one-element array lets the anonymous receiver set the flag, since captured locals must
        // be effectively final.
        boolean[] reported = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = true;
            }
        }, new IntentFilter("repoting_done"));
        FragmentActivity main = (FragmentActivity) mDevice.enroll();
        assertTrue(mDevice.waitUntil(() -> reported[0], StandInDevice.TIMEOUT));
        return main;
    }

    /** Opens the devices page from the main screen's drawer and taps the device's row. */
    private DeviceOverviewActivity openOverview(FragmentActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Drawer position 3 is taken as the devices entry.
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getAdapter().getItemId(3));
        mDevice.step();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TelravioRecyclerView list = (TelravioRecyclerView) page.getView().findViewById(R.id.recycler_view);
        // The row appears once the device list has loaded, so it is polled.
        assertTrue(mDevice.waitUntil(() -> row(list) != null, StandInDevice.TIMEOUT));
        row(list).performClick();
        mDevice.step();
        assertTrue(mDevice.topActivity() instanceof DeviceOverviewActivity);
        return (DeviceOverviewActivity) mDevice.topActivity();
    }

    private static String text(DeviceOverviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device's row on the page, or null. */
    private static View row(TelravioRecyclerView list) {
        // A RecyclerView creates child rows only when laid out, so each call measures and lays it
        // out at exactly 1080 by 1920; rows below that height are not searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.device_item_name);
            // The row is matched by the device name the vault was given.
            if (name != null && "Laptop-7".equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
