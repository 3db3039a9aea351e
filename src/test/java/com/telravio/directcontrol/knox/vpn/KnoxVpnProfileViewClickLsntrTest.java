/*
 * Checks that confirming the retry dialog for a failed Knox VPN policy broadcasts two page
 * refreshes, in order. setUp marks Knox mode active and installs the VPN client package. It also
 * sets the agent service to a dynamic proxy whose int-returning methods give 0 and whose other
 * methods give null. The test records the "content type" of each ACTION_GROUP_POLICY_UPDATE local
 * broadcast, then clicks the preference and confirms the dialog. It then alternates real sleeps
 * with advancing the main looper clock until a refresh arrives or 200 rounds pass.
 */
package com.telravio.directcontrol.knox.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.testing.SamsungDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The retry a user takes on a failed Knox VPN policy, on a Knox-activated Samsung device. */
@RunWith(RobolectricTestRunner.class)
public class KnoxVpnProfileViewClickLsntrTest {
    /**
     * Package installed in setUp and passed to the listener as the VPN client whose policy is
     * retried.
     */
    private static final String CLIENT = "com.example.vpnclient";
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SamsungDevice.setUp(mApp);
        TelravioPreferenceUtils.putBoolean("PREF_KNOX_MODE_ACTIVATED", true);
        // the Knox agent service applies the pending policies (0 = success)
        SamsungAgentManager.getInstance().setAgentKnoxService((IKnoxAgentService) Proxy.newProxyInstance(
                IKnoxAgentService.class.getClassLoader(), new Class<?>[] {IKnoxAgentService.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null));
        // Installed so package-manager lookups for CLIENT succeed during the retry.
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT;
        shadowOf(mApp.getPackageManager()).installPackage(client);
    }

    @After
    public void tearDown() {
        SamsungDevice.tearDown();
    }

    @Test
    public void retryRefreshesBothVpnPages() throws Exception {
        // Filled in arrival order by onReceive, so the final equality checks both content types
        // and their order.
        List<Integer> refreshed = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent.getIntExtra("content type", 0));
            }
        }, new IntentFilter("ACTION_GROUP_POLICY_UPDATE"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The listener is called directly with a null preference, opening the retry confirmation
        // as a tap would.
        new KnoxVpnProfileViewClickLsntr(activity, CLIENT).onPreferenceClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the retry runs in the background, and the pages refresh 3 s after it
        for (int i = 0; i < 200 && refreshed.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A final idle delivers broadcasts still queued, so a second refresh posted just after the
        // first is counted too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(108, 116), refreshed);
    }
}
