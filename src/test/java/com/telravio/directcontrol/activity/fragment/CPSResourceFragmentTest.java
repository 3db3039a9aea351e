/*
 * Drives the vault page against the routes that VaultRoutes registers on the device's server. The
 * first test checks out an account behind the app PIN prompt, extends the checkout and checks it
 * in again. The second reopens the page after the vault query starts failing and expects the saved
 * list. openVault picks drawer entry 1 and returns the page's list. row builds rows straight from
 * the adapter and picks the first one with a checkout button. Waits poll both the vault's recorded
 * checkouts and the visibility of buttons in the row.
 */
package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.CPSAccountActivity;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.StandInServer;
import com.telravio.standin.VaultRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The vault of an enrolled device with the server stand-in: a resource's account is checked out
 * after the app PIN prompt (its password shown), the checkout extended, and checked in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class CPSResourceFragmentTest {
    /**
     * Set as the app PIN and then typed into the lock prompt, so the prompt accepts it.
     */
    private static final String PIN = "2468";
    private final StandInDevice mDevice = StandInDevice.current();

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void aVaultAccountIsCheckedOutExtendedAndCheckedIn() throws Exception {
        VaultRoutes vault = VaultRoutes.install(mDevice.server());
        // One server, s1, with one account, a1, named "root".
        vault.addServer("s1", "db01", "db01.example", "Unix").addAccount("a1", "s1", "root", "Naked");
        FragmentActivity main = (FragmentActivity) mDevice.enroll();
        AppUtils.setAppPin(PIN);   // the user has set an app PIN in Settings
        AbsListView resources = openVault(main);
        assertTrue(mDevice.waitUntil(() -> resources.getAdapter() != null && resources.getAdapter().getCount() == 1, StandInDevice.TIMEOUT));
        // Tapping the resource opens CPSAccountActivity with that server's accounts.
        resources.performItemClick(resources.getAdapter().getView(0, null, resources), 0, resources.getAdapter().getItemId(0));
        mDevice.step();
        assertTrue(mDevice.topActivity() instanceof CPSAccountActivity);
        CPSAccountActivity accounts = (CPSAccountActivity) mDevice.topActivity();
        ListView list = (ListView) accounts.findViewById(android.R.id.list);

        // The checkout button becomes visible only after the account list has loaded.
        assertTrue(mDevice.waitUntil(() -> row(list) != null && row(list).findViewById(R.id.cps_act_checkout).getVisibility() == View.VISIBLE,
                StandInDevice.TIMEOUT));
        row(list).findViewById(R.id.cps_act_checkout).performClick();
        // The app lock prompt: the user enters the app PIN.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.applock_confirm_pwd)).setText(PIN);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A checkout recorded by the server and a visible check-in button together show that the
        // checkout succeeded.
        assertTrue(mDevice.waitUntil(() -> vault.checkouts().size() == 1 && row(list).findViewById(R.id.cps_act_checkin).getVisibility() == View.VISIBLE,
                StandInDevice.TIMEOUT));
        // The password the vault holds for a1 must appear in the row.
        String password = vault.password("a1");
        assertTrue(mDevice.waitUntil(() -> password.equals(((TextView) row(list).findViewById(R.id.cps_act_password)).getText().toString()),
                StandInDevice.TIMEOUT));

        long due = vault.checkouts().get(0).getLong("DueDate");
        row(list).findViewById(R.id.cps_act_extend).performClick();
        // LIFE is taken as minutes and multiplied by 60,000 to match DueDate in milliseconds, so
        // the due time grows by exactly one LIFE.
        assertTrue(mDevice.waitUntil(() -> vault.checkouts().get(0).optLong("DueDate") == due + VaultRoutes.LIFE * 60_000L,
                StandInDevice.TIMEOUT));

        row(list).findViewById(R.id.cps_act_checkin).performClick();
        assertTrue(mDevice.waitUntil(() -> vault.checkouts().isEmpty() && row(list).findViewById(R.id.cps_act_checkout).getVisibility() == View.VISIBLE,
                StandInDevice.TIMEOUT));
        // The vault gives a1 a new password at check-in, so the one shown earlier no longer
        // matches.
        assertTrue(!password.equals(vault.password("a1")));
        assertEquals("root", ((TextView) row(list).findViewById(R.id.cps_act_name)).getText().toString());
    }

    @Test
    public void serversSharingANameAreBothShownFromTheSavedListWhenTheVaultIsDown() throws Exception {
        VaultRoutes vault = VaultRoutes.install(mDevice.server());
        // Two servers share the name "db01" on different hosts; both must be listed rather than
        // merged.
        vault.addServer("s1", "db01", "db01.east.example", "Unix").addServer("s2", "db01", "db01.west.example", "Unix");
        FragmentActivity main = (FragmentActivity) mDevice.enroll();
        AbsListView resources = openVault(main);
        assertTrue(mDevice.waitUntil(() -> resources.getAdapter() != null && resources.getAdapter().getCount() == 2, StandInDevice.TIMEOUT));

        // The vault can't be reached: the page opens again on the list it saved.
        mDevice.server().route("/RedRock/query", request -> StandInServer.Response.status(503, "Service Unavailable"));
        ListView drawer = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Leaves for drawer entry 0, so that reopening the vault page fetches again.
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getAdapter().getItemId(0));
        mDevice.step();
        AbsListView saved = openVault(main);
        // The failed query shows a dialog, and the page still lists both servers from the saved
        // copy.
        assertTrue(mDevice.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), StandInDevice.TIMEOUT));
        assertEquals(2, saved.getAdapter().getCount());
    }

    /** Opens the vault page from the main screen's drawer and returns its list. */
    private AbsListView openVault(FragmentActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Drawer entry 1 opens the vault page; the next lines check this through the fragment
        // type.
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getAdapter().getItemId(1));
        mDevice.step();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof CPSResourceFragment);
        return (AbsListView) page.getView().findViewById(android.R.id.list);
    }

    /** The account's row (built as the list shows it), or null. */
    private static View row(ListView list) {
        // The adapter is checked on every pass because it may not be set yet. Each row is built
        // fresh with getView, so it reflects the adapter's current data rather than stale attached
        // views.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.cps_act_checkout) != null) {
                return row;
            }
        }
        return null;
    }
}
