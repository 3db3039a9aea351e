package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.security.KeyChain;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.telravio.agent.samsung.aidl.VpnAdminProfileSAFE;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ui.TelravioProfileDetail;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SAFE profiles on an enrolled Samsung device: queued by the stand-in, run by the command loop
 * through the Samsung agent into the SDK stand-in, and reported Applied.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeCommandLoopTest {
    /**
     * Started and enrolled in setUp, stopped in tearDown; every push, wait and report goes through
     * it.
     */
    private StandInDevice mDevice;
    /**
     * The server's record of this device, holding the queued commands, acks and reports the
     * assertions read.
     */
    private StandInServer.Device mRecord;
    private Application mApp;
    /**
     * The SDK manager whose policies show what the agent really applied, independent of what the
     * app reports.
     */
    private EnterpriseDeviceManager mEdm;

    @Before
    public void setUp() throws Exception {
        mDevice = new StandInDevice().start();
        // a server version whose report answers ask the reports to list the profiles
        mDevice.record().settings.put("CloudVersionInfo", "{\"Version\":\"18.2\"}");
        mDevice.enroll();
        mRecord = mDevice.record();
        mApp = RuntimeEnvironment.getApplication();
        // Sets up the Samsung environment and agent, so ProfileManager's controller below is the
        // Samsung one.
        SamsungDevice.setUp(mApp);
        // as the app's start does on this device: the controllers for a Samsung device
        ProfileManager.getProfileController().init();
        mEdm = EnterpriseDeviceManager.getInstance(mApp);
    }

    @After
    public void tearDown() {
        // The device is stopped before the Samsung environment is torn down, so no loop work is
        // running when the agent goes away.
        mDevice.stop();
        SamsungDevice.tearDown();
    }

    @Test
    public void apnProfileCreatesTheDefaultApn() throws Exception {
        install("com.telravio.mobile.enterpriseapnsetting.safe", "{'id':'com.telravio.mobile.enterpriseapnsetting.safe.payload',"
                + "'APNSettings':[{'name':'Corp','apn':'corp.standin.test','MCC':'310','MNC':'260','DefaultAPN':true}]}");

        // The payload's DefaultAPN flag is what makes this APN the preferred one the SDK returns.
        assertEquals("corp.standin.test", mEdm.getApnSettingsPolicy().getPreferredApnSettings().apn);
        assertEquals("Applied", reportedStatus("com.telravio.mobile.enterpriseapnsetting.safe"));
    }

    @Test
    public void bluetoothAndRoamingProfilesReachTheSdk() throws Exception {
        install("com.telravio.mobile.bluetooth.safe", "{'id':'com.telravio.mobile.bluetooth.safe.payload',"
                + "'BluetoothDevicesToBlackList':['00:11:22:33:44:55'],'BluetoothLogEnabled':true}");
        install("com.telravio.mobile.roaming.safe", "{'id':'com.telravio.mobile.roaming.safe.payload',"
                + "'RoamingDataEnabled':false,'RoamingSyncEnabled':true}");

        assertTrue(mEdm.getBluetoothPolicy().isBluetoothDeviceRestrictionActive());
        // The single blacklisted address ends up among the entries of the first blacklist the SDK
        // keeps.
        assertTrue(mEdm.getBluetoothPolicy().getBluetoothDevicesFromBlackLists().get(0).entries.contains("00:11:22:33:44:55"));
        assertTrue(mEdm.getBluetoothPolicy().isBluetoothLogEnabled());
        assertTrue(mEdm.getRoamingPolicy().isRoamingSyncEnabled());
        // RoamingDataEnabled false and RoamingSyncEnabled true check that each key is passed on
        // separately, not as one roaming switch.
        assertFalse(mEdm.getRoamingPolicy().isRoamingDataEnabled());
        assertEquals("Applied", reportedStatus("com.telravio.mobile.bluetooth.safe"));
        // Reads the report already sent by reportedStatus above, so both profiles are checked
        // against the same daily report.
        assertEquals("Applied", CommandRoutes.profileStatus(mRecord, "com.telravio.mobile.roaming.safe").getString("Status"));
    }

    @Test
    public void applicationProfileBlocksAndAllowsApps() throws Exception {
        install("com.telravio.mobile.app.safe", "{'id':'com.telravio.mobile.app.safe.payload',"
                + "'AppBlacklist':['com.standin.games'],'AppWhitelist':['com.standin.required']}");

        // Each list ends up in the first package-name list of its kind.
        assertTrue(mEdm.getApplicationPolicy().getAppPackageNamesAllBlackLists().get(0).entries.contains("com.standin.games"));
        assertTrue(mEdm.getApplicationPolicy().getAppPackageNamesAllWhiteLists().get(0).entries.contains("com.standin.required"));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.app.safe"));
    }

    @Test
    public void kioskProfileEntersKioskModeWithItsRestrictions() throws Exception {
        install("com.telravio.mobile.kiosk", "{'id':'com.telravio.mobile.kiosk.payload','StatusBarVisibility':false,"
                + "'KioskMode':{'kioskModeEnabled':true,'kioskDisableAutoUpdate':true,'kioskType':'CUSTOM',"
                + "'kioskPackageName':'com.standin.kiosk'}}");

        // The KioskMode dictionary and the top-level StatusBarVisibility key both reach the SDK's
        // kiosk mode.
        assertTrue(mEdm.getKioskMode().isKioskModeEnabled());
        assertEquals("com.standin.kiosk", mEdm.getKioskMode().getKioskHomePackage());
        assertTrue(mEdm.getKioskMode().isStatusBarHidden());
        // the SDK's enable result comes back through the agent's receiver to the kiosk service
        DeviceKioskManager manager = (DeviceKioskManager) ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.kiosk");
        // The kiosk manager learns of the enable result later, so this polls until it agrees.
        assertTrue(mDevice.waitUntil(manager::isKioskModeEnabled, StandInDevice.TIMEOUT));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.kiosk"));
    }

    @Test
    public void kioskProfileWithoutTheAutoUpdateFlagEntersKioskMode() throws Exception {
        // kioskDisableAutoUpdate is left out, and entering kiosk mode must not depend on it.
        install("com.telravio.mobile.kiosk", "{'id':'com.telravio.mobile.kiosk.payload',"
                + "'KioskMode':{'kioskModeEnabled':true,'kioskType':'CUSTOM','kioskPackageName':'com.standin.kiosk'}}");

        assertTrue(mEdm.getKioskMode().isKioskModeEnabled());
        assertEquals("com.standin.kiosk", mEdm.getKioskMode().getKioskHomePackage());
        // the stand-in keeps its kiosk state from test to test
        mEdm.getKioskMode().disableKioskMode();
    }

    @Test
    public void imapProfileAddsTheEmailAccount() throws Exception {
        // The profile id carries a ".corp" suffix the payload id lacks; the controller and the
        // report are both looked up by the profile id.
        install("com.telravio.mobile.email.imap.safe.corp", "{'id':'com.telravio.mobile.email.imap.safe','name':'Corp mail',"
                + "'EmailAddress':'alice@standin.test','IncomingProtocol':'IMAP','IncomingAddress':'imap.standin.test',"
                + "'IncomingPort':993,'IncomingLogin':'alice','IncomingUseSSL':true,'OutgoingAddress':'smtp.standin.test',"
                + "'OutgoingPort':465,'OutgoingLogin':'alice','OutgoingUseSSL':true}");

        // The SDK's account is looked up by login, host and the lowercase protocol, though the
        // profile says IMAP.
        long id = mEdm.getEmailAccountPolicy().getAccountId("alice", "imap.standin.test", "imap");
        assertEquals("alice@standin.test", mEdm.getEmailAccountPolicy().getAccountDetails(id).emailAddress);
        // the SDK's add result makes the app check the account on the device
        AbstractPolicyController email = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.email.imap.safe.corp");
        // The controller's state is only updated by checkPolicyCompliance, so each poll runs it
        // before reading the existence and the non-compliant count.
        assertTrue(mDevice.waitUntil(() -> {
            email.checkPolicyCompliance();
            return email.doesPolicyExist() && email.getNonCompliantPolicyNumber() == 0;
        }, StandInDevice.TIMEOUT));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.email.imap.safe.corp"));
    }

    @Test
    public void easProfileAddsTheExchangeAccount() throws Exception {
        // Four backslashes in the Java literal become two in the JSON text and one after parsing,
        // so the user name is a domain and a user joined by a backslash. getAccountId below looks
        // the account up by those two parts separately.
        install("com.telravio.mobile.exchange.eas.safe.Work", "{'id':'com.telravio.mobile.exchange.eas.payload',"
                + "'type':'com.telravio.eas.account.safe','name':'Work','UserName':'CORP\\\\alice',"
                + "'EmailAddress':'alice@corp.test','Host':'mail.corp.test','SSL':true}");

        long id = mEdm.getExchangeAccountPolicy().getAccountId("CORP", "alice", "mail.corp.test");
        assertEquals("alice@corp.test", mEdm.getExchangeAccountPolicy().getAccountDetails(id).emailAddress);
        // the profile names no AcceptAllCertificates, so the server's certificate is checked
        assertFalse(mEdm.getExchangeAccountPolicy().getAccountDetails(id).hostAuthRecv.acceptAllCertificates);
        // the SDK's add result makes the app find the account among the device's EAS accounts
        AbstractPolicyController eas = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.exchange.eas.safe.Work");
        // Same polling as the IMAP case: each poll runs the compliance check, until the account is
        // found and nothing is non-compliant.
        assertTrue(mDevice.waitUntil(() -> {
            eas.checkPolicyCompliance();
            return eas.doesPolicyExist() && eas.getNonCompliantPolicyNumber() == 0;
        }, StandInDevice.TIMEOUT));
        assertEquals("Applied", reportedStatus("com.telravio.mobile.exchange.eas.safe.Work"));
    }

    @Test
    public void firewallAllowsThePodThatAReportAnswerNamesLater() throws Exception {
        install("com.telravio.mobile.firewall.safe", "{'id':'com.telravio.mobile.firewall.safe.payload',"
                + "'IptablesAllowRules':['www.corp.test:443;*;*']}");
        // a report answer names the device's pod (ReportingService stores it), and the profiles load again
        TelravioPreferenceUtils.putString("POD_URL", "https://pod7.standin.test");
        // Reloads only the firewall controller on a worker thread, with the call blocking until it
        // returns.
        SamsungDevice.offMainThread(() -> {
            ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.firewall.safe").loadPolicy();
            return null;
        });

        // Read through the older android.app.enterprise manager. The pod host from the stored URL
        // appears with a wildcard port, beside the profile's own rule for port 443.
        assertTrue(new android.app.enterprise.EnterpriseDeviceManager(mApp).getFirewallPolicy().getIptablesAllowRules()
                .contains("pod7.standin.test:*;*;*"));
    }

    @Test
    public void safeInstallAppCommandInstallsItsApp() throws Exception {
        // A raw command built by hand, not through CommandRoutes.installProfile; the APK path
        // comes from a generated package at version 1.
        JSONObject command = new JSONObject().put("cmdUid", "install-ledger").put("operation", "SafeInstallApp")
                .put("UDID", mRecord.udid).put("APKFilePath", SamsungDevice.apk("com.standin.ledger", 1).getPath());
        mRecord.commands.add(command);
        mDevice.push();
        // The ack is the only signal to wait on; the install itself is checked on the SDK
        // afterwards.
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, "install-ledger") != null, StandInDevice.TIMEOUT));

        assertTrue(mEdm.getApplicationPolicy().isApplicationInstalled("com.standin.ledger"));
    }

    @Test
    public void vpnProfileWaitingForTheCredentialStorageIsAppliedOnceItUnlocks() throws Exception {
        // as the app's start does on this device: the credential storage is watched
        SAFEConfigManager.getInstance(mApp).startCheckingSAFEConfiguration();
        install("com.telravio.profile.vpn.Office", "{'type':'com.telravio.vpn.managed.safe','UserDefinedName':'Office',"
                + "'VPNType':'PPTP','PPP':{'CCPEnabled':true,'CommRemoteAddress':'vpn.corp.test','AuthName':'alice'}}");
        // Right after the install the agent holds no VPN account, because the credential storage
        // is still locked.
        assertEquals(0, SamsungAgentManager.getInstance().getAgentService().getAllVPNAccount().length);
        // its row on the profile screen: a tap checks the storage and asks the system to unlock it
        mApp.startActivity(new Intent(mApp, TelravioProfileDetail.class).putExtra("profile_type", "vpn_profile_key")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Runs the pending main-looper work so the started activity becomes the top activity.
        mDevice.step();
        PreferenceFragment detail = (PreferenceFragment) mDevice.topActivity().getFragmentManager().findFragmentById(R.id.fragment_container);
        // The VPN profile is the first and only row on the detail screen.
        Preference row = detail.getPreferenceScreen().getPreference(0);
        assertEquals("Office", row.getTitle());
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        // The unlock request goes unhandled because nothing on the test device answers it; seeing
        // it there shows the tap asked the system.
        assertTrue(mDevice.waitUntil(() -> mDevice.unhandled().stream().anyMatch(i -> "com.android.credentials.UNLOCK".equals(i.getAction())),
                StandInDevice.TIMEOUT));

        // the user unlocks the credential storage and the system tells the apps
        mEdm.getCertificateProvisioning().unlockCredentialStorage("Str0ng-Secret");
        // Only after this broadcast does the watcher from startCheckingSAFEConfiguration apply the
        // waiting profile.
        mApp.sendBroadcast(new Intent(KeyChain.ACTION_STORAGE_CHANGED));
        assertTrue(mDevice.waitUntil(() -> {
            try {
                VpnAdminProfileSAFE[] vpns = SamsungAgentManager.getInstance().getAgentService().getAllVPNAccount();
                return vpns.length == 1 && "Office".equals(vpns[0].mProfileName) && "vpn.corp.test".equals(vpns[0].mServerName);
            } catch (RemoteException e) {
                // RemoteException is checked, so it is rethrown unchecked from inside the lambda.
                throw new IllegalStateException(e);
            }
        }, StandInDevice.TIMEOUT));
    }

    /** Queues InstallProfile with one payload, and lets a push run the command loop until it is acked. */
    private void install(String id, String payload) throws Exception {
        // The same single-to-double quote swap as elsewhere; the id also serves as the profile
        // name.
        String cmdUid = CommandRoutes.installProfile(mRecord, ("{'id':'" + id + "','name':'" + id + "','version':1,'content':["
                + payload + "]}").replace('\'', '"'));
        // Taken before the push, so a change made by this install can be told apart from the value
        // left by the previous one; -1 stands for never set.
        long done = TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1);
        mDevice.push();
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, cmdUid) != null, StandInDevice.TIMEOUT));
        // Beyond arriving, the ack must carry Acknowledged, or the loop rejected the command.
        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, cmdUid).getString("Status"));
        // and until the loop has applied the saved profiles in its post-processing
        assertTrue(mDevice.waitUntil(() -> TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1) != done,
                StandInDevice.TIMEOUT));
    }

    /** The daily alarm fires: the status of the profile in the report it sends. */
    private String reportedStatus(String id) throws Exception {
        // Every call sends a new report, so the status reflects all the installs made so far.
        assertTrue(mDevice.dailyReport());
        return CommandRoutes.profileStatus(mRecord, id).getString("Status");
    }
}
