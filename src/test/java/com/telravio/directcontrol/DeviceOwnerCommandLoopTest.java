package com.telravio.directcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserManager;
import android.util.Base64;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.testing.ShadowCertPolicyManager;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The command loop on a device whose client is the device owner: the AFW controllers take the
 * profiles, and certificates, the always-on VPN and user restrictions reach DevicePolicyManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceOwnerCommandLoopTest.DeviceOwnerApp.class, shadows = ShadowCertPolicyManager.class)
public class DeviceOwnerCommandLoopTest {
    /** A self-signed root (DER, Base64) as the server sends it. */
    private static final String ROOT_CA = "MIIBjjCCATWgAwIBAgIUb+3QGqAYiMrXjnXdYMrLf45qAWkwCgYIKoZIzj0EAwIwHTEbMBkGA1UEAwwSVGVscmF2aW8gVGVzdCBSb290MB4XDTI2MTIxOTE4NDU0MVoXDTM2MTIxNjE4NDU0MVowHTEbMBkGA1UEAwwSVGVscmF2aW8gVGVzdCBSb290MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEbLk0mgXyqw7HpSYAi6/Rp35sqrvL9mUko66mPtyj0e754Hu+6SjyJcgxpuoNvLa8BwafoEv6SaXNoGmO4LJHaqNTMFEwHQYDVR0OBBYEFBvw6NqhzsIUDFh3Hxdrx54dcAsfMB8GA1UdIwQYMBaAFBvw6NqhzsIUDFh3Hxdrx54dcAsfMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgG8ceEczliUBEf5zVchcnKfcHCZODXHsnKaD4dT3qkgACIHPEcjjwEy9cxPYrPXysZD3TTTZZqik/OD4p8kcl324S";
    /** A PKCS#12 (password "secret") with an EC key and its self-signed certificate "CN=Telravio Test User". */
    private static final String USER_P12 = "MIID1QIBAzCCA5sGCSqGSIb3DQEHAaCCA4wEggOIMIIDhDCCAlcGCSqGSIb3DQEHBqCCAkgwggJEAgEAMIICPQYJKoZIhvcNAQcBMBwGCiqGSIb3DQEMAQMwDgQIgCNWew+BEtECAggAgIICEM8y/+VHH+gcDRhml84QiIiEI3NZGifMbCAMP/LZhH7OUtidPxU69SyNzC1Lt8K2iDvUWgqP8b6VrssmZOKjmxKJDNewBkHskpbH+wC7vyd78hX1McvxalGhJBfRZzQ8/KOwgghXz6bWKy/eEWYYD2frkaf5WjgT1Skkwycr5VAOXEJIbsQlbzcsc7mEFUBMCF8qUk9+UTMKUQWH/R5VJOAP682yXnqD/tR7to+F5QFCA1DMUtSt4a9IP782euq+MBONN7Dpktjov0+VYACmEmX/S5Li0RmiC4JL78xTGYIuEcMEnrFoH2I9Kgq47OfjinY85xTs/KlWj+yZQgy3flmqIUUbH2ILv9kVu123xMpQPn261ke1dq9pelWTGrOHNuT1pWVf2AT0HQuLLAWMmuQd7lF0AK30hZITPbrO6aV8zRtiSiJJGgfgkeY0mCdOCA2u1FTgX8gohd2VSa8zpWr61fTCuhLusdG+H4nLTr1Xn2l5e8u/Yz9DybMNK9XEVeMYAZ2xOeE6WQ5v8sh+dwBkaZNgp+UzoeW9V9ZjvfIgM7r9Qeb6QdFnnXKxjmr3qloPZ91TU6+rURyAXgotFk+NkDdCzWVeqUpxIXMdKvGGyx6Kdw16hRUdA8PoEZPaJjZWMVzgiKxVZTtZP2fVSa8cqQRzlPBObdVOrQeqCiu6SguByaI58NYyMmS/KJ1sHDCCASUGCSqGSIb3DQEHAaCCARYEggESMIIBDjCCAQoGCyqGSIb3DQEMCgECoIG0MIGxMBwGCiqGSIb3DQEMAQMwDgQI1exbUOkRaasCAggABIGQ4p6myV2qF27ACBg1TPA+TCDOJjnz8lZGCAUD3zJUMZk6Lv8qNn1rA8AU+h/FE9liojByo9AE+22hUs46lY6RqdUokkr9oF36FslSOlHjC/c8xeLMEn9XyUvHP4vjofIxp/wFA5Ltz83pkTF7Y3SyWgYe54647XEtjsG44bD0GM1ZEUK0aAqvBE9Y9dzNsY4ZMUQwHQYJKoZIhvcNAQkUMRAeDgB2AHAAbgB1AHMAZQByMCMGCSqGSIb3DQEJFTEWBBSYId+tMs+DjVYxvlYXEF3p5x8PrDAxMCEwCQYFKw4DAhoFAAQU7N34zMC7vFQSTCIq6Tt/TQLPPAEECNUSszD0S8XKAgIIAA==";
    /**
     * Single quotes keep the JSON readable inside Java strings; install turns every one into a
     * double quote before queuing, so no value here may contain a literal apostrophe. The Alias is
     * the key-chain name the tests look up later, and the Password must open USER_P12.
     */
    private static final String USER_CERT_PROFILE = "{'id':'com.telravio.mobile.usercert.androidforwork','name':'User','version':1,'content':[{"
            + "'id':'com.telravio.mobile.usercert.androidforwork','UserCert':{'certificateFileName':'user.p12','content':'" + USER_P12 + "',"
            + "'Password':'secret','Alias':'vpn-user'}}]}";

    /** The client was provisioned as device owner before its process starts. */
    public static class DeviceOwnerApp extends StandInApplication {
        @Override
        public void onCreate() {
            // The owner has to be in place before super.onCreate() runs, so that any startup code
            // in the application already sees this receiver as device owner.
            shadowOf(getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(this, DAReceiver.class));
            super.onCreate();
        }
    }

    private StandInDevice mDevice;
    /**
     * The server-side record of this device, through which commands are queued and acks and
     * reported profile statuses are read; taken after enroll.
     */
    private StandInServer.Device mRecord;
    private Application mApp;
    /**
     * The admin-scoped getters below are all called with DAReceiver's component, the admin the
     * client acts as.
     */
    private DevicePolicyManager mDpm;

    @Before
    public void setUp() throws Exception {
        mDevice = new StandInDevice().start();
        mDevice.enroll();
        mRecord = mDevice.record();
        mApp = RuntimeEnvironment.getApplication();
        mDpm = mApp.getSystemService(DevicePolicyManager.class);
    }

    @After
    public void tearDown() {
        // The null check covers a setUp that threw before the device was assigned, so tearDown
        // does not add a second exception on top of the first.
        if (mDevice != null) {
            mDevice.stop();
        }
    }

    @Test
    public void caCertificateProfileReachesTheSystemStoreAndIsReportedApplied() throws Exception {
        String profileId = "com.telravio.mobile.certificate.androidforwork.root.cer";
        install("{'id':'" + profileId + "','name':'Root','version':1,'content':[{"
                + "'id':'com.telravio.mobile.certificate.androidforwork.payload','certificateFileName':'root.cer','IsCaCert':true,"
                + "'content':'" + ROOT_CA + "'}]}");

        // Exactly one certificate must be installed, byte for byte the DER that the profile
        // carried as Base64.
        List<byte[]> installed = mDpm.getInstalledCaCerts(DAReceiver.getComponentName(mApp));
        assertEquals(1, installed.size());
        assertArrayEquals(Base64.decode(ROOT_CA, Base64.DEFAULT), installed.get(0));
        assertEquals("Applied", reportedStatus(profileId));
    }

    @Test
    public void userCertificateReachesTheKeyChainWhenAScreenLockIsSet() throws Exception {
        // Both a secure keyguard and a sufficient active password are set, so the screen-lock
        // precondition this test names holds in both ways the platform reports it;
        // userCertificateWaitsForAScreenLock leaves both unset.
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(mDpm).setActivePasswordSufficient(true);
        assertTrue(mDevice.dailyReport());   // the certificate comes after a day's report and its answer
        install(USER_CERT_PROFILE);

        // shadow() reads the certificate stored under the alias from USER_CERT_PROFILE; its
        // subject must match the one packed in USER_P12.
        X509Certificate cert = (X509Certificate) shadow().getKeyPairCertificate("vpn-user");
        assertEquals("CN=Telravio Test User", cert.getSubjectX500Principal().getName());
        assertEquals("Applied", reportedStatus("com.telravio.mobile.usercert.androidforwork"));
    }

    @Test
    public void userCertificateWaitsForAScreenLock() throws Exception {
        install(USER_CERT_PROFILE);

        // install has already asserted that the command was acknowledged, yet nothing may be
        // stored under the alias and the report must show a status other than Applied.
        assertNull(shadow().getKeyPairCertificate("vpn-user"));
        assertNotEquals("Applied", reportedStatus("com.telravio.mobile.usercert.androidforwork"));
    }

    @Test
    public void installedVpnClientBecomesTheAlwaysOnVpnWithLockdown() throws Exception {
        PackageInfo vpnClient = new PackageInfo();
        vpnClient.packageName = "com.example.vpnclient";
        vpnClient.applicationInfo = new ApplicationInfo();
        vpnClient.applicationInfo.packageName = vpnClient.packageName;
        // The VPN client must be known to the package manager before the profile arrives, because
        // the test's premise is an installed client.
        shadowOf(mApp.getPackageManager()).installPackage(vpnClient);
        install("{'id':'com.telravio.mobile.vpn.androidforwork','name':'VPN','version':1,'content':[{"
                + "'id':'com.telravio.mobile.vpn.androidforwork.payload',"
                + "'AlwaysOnVPN':[{'VPNClientPackage':'com.example.vpnclient','LockdownEnabled':true}]}]}");

        ComponentName admin = DAReceiver.getComponentName(mApp);
        // The package and the lockdown flag are both read through the admin component, as the
        // client sets them.
        assertEquals("com.example.vpnclient", mDpm.getAlwaysOnVpnPackage(admin));
        assertTrue(mDpm.isAlwaysOnVpnLockdownEnabled(admin));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.vpn.androidforwork"));
    }

    @Test
    public void roamingProfileDisallowsDataRoaming() throws Exception {
        install("{'id':'com.telravio.mobile.roaming.androidforwork','name':'Roaming','version':1,'content':[{"
                + "'id':'com.telravio.mobile.roaming.androidforwork.payload','RoamingDataEnabled':false}]}");

        // RoamingDataEnabled set to false is expected to appear as the DISALLOW_DATA_ROAMING user
        // restriction.
        assertTrue(mApp.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_DATA_ROAMING));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.roaming.androidforwork"));
    }

    @Test
    public void restrictionsProfileDisallowsDebuggingFeatures() throws Exception {
        install("{'id':'com.telravio.mobile.restrictions.androidforwork','name':'Restrictions','version':1,'content':[{"
                + "'id':'com.telravio.mobile.restrictions.androidforwork.payload','PermitUSBDebugging':false}]}");

        // PermitUSBDebugging set to false is expected to appear as DISALLOW_DEBUGGING_FEATURES.
        assertTrue(mApp.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.restrictions.androidforwork"));
    }

    private ShadowCertPolicyManager shadow() {
        // Shadow.extract returns the shadow Robolectric attached to mDpm; the cast holds because
        // @Config registers ShadowCertPolicyManager, which keeps the key pairs installed through
        // the manager.
        return (ShadowCertPolicyManager) Shadow.extract(mDpm);
    }

    /**
     * The server queues the profile, the command loop installs it, acknowledges the command and
     * finishes its run (loading the policies), which it marks with the time of its last update.
     */
    private void install(String profile) throws Exception {
        // Returns the id of the queued command, which is how its ack is found below.
        String install = CommandRoutes.installProfile(mRecord, profile.replace('\'', '"'));
        // The timestamp is read before pushing; -1 marks a key never written, so even the first
        // run of the loop counts as a change.
        long before = TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1);
        mDevice.push();
        // Waiting for the ack alone could return before the loop's post-processing; requiring the
        // timestamp to change too means later asserts see the policies already applied.
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, install) != null
                && TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1) != before, StandInDevice.TIMEOUT));
        // Any other ack status, such as an error, fails here.
        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, install).getString("Status"));
    }

    /** The daily alarm fires: the status of the profile in the report it sends. */
    private String reportedStatus(String profileId) throws Exception {
        // The report must actually go out; profileStatus then reads what the server recorded from
        // it.
        assertTrue(mDevice.dailyReport());
        return CommandRoutes.profileStatus(mRecord, profileId).getString("Status");
    }
}
