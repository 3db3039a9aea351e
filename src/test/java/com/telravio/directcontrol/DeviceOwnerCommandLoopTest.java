package com.telravio.directcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.telravio.android.JobIdConstants;
import com.telravio.directcontrol.reporting.ReportingAlarmReceiver;
import com.telravio.directcontrol.testing.ShadowCertPolicyManager;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The command loop on a device whose client is the device owner: the AFW controllers take the
 * profiles, and a CA certificate reaches the system's store through DevicePolicyManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceOwnerCommandLoopTest.DeviceOwnerApp.class, shadows = ShadowCertPolicyManager.class)
public class DeviceOwnerCommandLoopTest {
    /** A self-signed root (DER, Base64) as the server sends it. */
    private static final String ROOT_CA = "MIIBjjCCATWgAwIBAgIUb+3QGqAYiMrXjnXdYMrLf45qAWkwCgYIKoZIzj0EAwIwHTEbMBkGA1UEAwwSVGVscmF2aW8gVGVzdCBSb290MB4XDTI2MTIxOTE4NDU0MVoXDTM2MTIxNjE4NDU0MVowHTEbMBkGA1UEAwwSVGVscmF2aW8gVGVzdCBSb290MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbLk0mgXyqw7HpSYAi6/Rp35sqrvL9mUko66mPtyj0e754Hu+6SjyJcgxpuoNvLa8BwafoEv6SaXNoGmO4LJHaqNTMFEwHQYDVR0OBBYEFBvw6NqhzsIUDFh3Hxdrx54dcAsfMB8GA1UdIwQYMBaAFBvw6NqhzsIUDFh3Hxdrx54dcAsfMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgG8ceEczliUBEf5zVchcnKfcHCZODXHsnKaD4dT3qkgACIHPEcjjwEy9cxPYrPXysZD3TTTZZqik/OD4p8kcl324S";

    /** The client was provisioned as device owner before its process starts. */
    public static class DeviceOwnerApp extends StandInApplication {
        @Override
        public void onCreate() {
            shadowOf(getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(this, DAReceiver.class));
            super.onCreate();
        }
    }

    private StandInDevice mDevice;

    @After
    public void tearDown() {
        if (mDevice != null) {
            mDevice.stop();
        }
    }

    @Test
    public void caCertificateProfileReachesTheSystemStoreAndIsReportedApplied() throws Exception {
        mDevice = new StandInDevice().start();
        mDevice.record().settings.put("CloudVersionInfo", "{\"Version\":\"18.2\"}");
        mDevice.enroll();
        StandInServer.Device record = mDevice.record();
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        String profileId = "com.telravio.mobile.certificate.androidforwork.root.cer";
        String install = CommandRoutes.installProfile(record, ("{'id':'" + profileId + "','name':'Root','version':1,'content':[{"
                + "'id':'com.telravio.mobile.certificate.androidforwork.payload','certificateFileName':'root.cer','IsCaCert':true,"
                + "'content':'" + ROOT_CA + "'}]}").replace('\'', '"'));

        AbstractWakefulIntentService.startWakefulService(app, MdmRetrieveService.class,
                JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), new Intent(app, MdmRetrieveService.class));
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(record, install) != null, StandInDevice.TIMEOUT));

        assertEquals("Acknowledged", CommandRoutes.ack(record, install).getString("Status"));
        List<byte[]> installed = dpm.getInstalledCaCerts(DAReceiver.getComponentName(app));
        assertEquals(1, installed.size());
        assertArrayEquals(Base64.decode(ROOT_CA, Base64.DEFAULT), installed.get(0));
        int before = record.reports.size();
        app.sendBroadcast(new Intent(app, ReportingAlarmReceiver.class).setAction("repotinging_manager_24_alarm"));
        assertTrue(mDevice.waitUntil(() -> {
            synchronized (record.reports) {
                for (int i = before; i < record.reports.size(); i++) {
                    if (record.reports.get(i).has("ClientAppProfiles")) {
                        return true;
                    }
                }
            }
            return false;
        }, StandInDevice.TIMEOUT));
        assertEquals("Applied", CommandRoutes.profileStatus(record, profileId).getString("Status"));
    }
}
