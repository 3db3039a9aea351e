/*
 * Checks that an Exchange account profile sent by the server is handed to an Exchange agent app
 * through the agent's MDM binding interface. setUp starts and enrolls a StandInDevice and resets
 * MDMAgentService's recorded calls. It then makes both the agent's service and the client's
 * ExchangeService bindable in Robolectric, so each side can reach the other. The test queues an
 * install-profile command, pushes, and waits for the acknowledgment and for the client's
 * registration with the agent. It then runs the Configure step off the main thread and checks the
 * attributes of the Configure command the agent received.
 */
package com.telravio.directcontrol.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.mdm.android.aidl.MDMAgentService;
import com.mdm.android.aidl.RegisterRequest;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * An Exchange account on a device that is not a Samsung: the client hands it to the TouchDown
 * agent through the agent's MDM interface (stand-in: MDMAgentService), installed here as Android
 * would have it when the agent's package is on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAgentTest {
    /**
     * Package and class that installAgent combines into the agent's bind intent; the PackageInfo
     * installed there carries the same package name.
     */
    private static final String AGENT_PACKAGE = "com.nitrodesk.droid20.nitroid";
    private static final String AGENT_SERVICE = "com.mdm.android.aidl.MDMAgentService";
    /**
     * The class the client must name in its registration, and the service installAgent makes
     * bindable so the agent can reach the client.
     */
    private static final String CLIENT_SERVICE = "com.telravio.directcontrol.exchange.ExchangeService";

    private StandInDevice mDevice;
    private StandInServer.Device mRecord;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mDevice = new StandInDevice().start();
        mDevice.enroll();
        mRecord = mDevice.record();
        mApp = RuntimeEnvironment.getApplication();
        // REGISTRATIONS and COMMANDS are read through the class, so they outlive a single test;
        // resetting before the test runs keeps entries from an earlier test out of
        // REGISTRATIONS.get(0) and the COMMANDS scan.
        MDMAgentService.reset();
        installAgent();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void exchangeProfileRegistersWithTheAgentAndTheUsersConfigureHandsItTheAccount() throws Exception {
        // The JSON is written with single quotes that replace turns into double quotes. The four
        // backslashes in the Java literal become two characters, which JSON reads as one escaped
        // backslash, so UserName is a domain and a user joined by one backslash. The final
        // assertion expects these split into domain='CORP' and a separate userid.
        String install = CommandRoutes.installProfile(mRecord, ("{'id':'com.telravio.mobile.exchange.eas.touchdown.Work','name':'Work',"
                + "'version':1,'content':[{'id':'com.telravio.mobile.exchange.eas.touchdown.Work.payload','type':'com.telravio.eas.account.touchdown',"
                + "'name':'Work','UserName':'CORP\\\\alice','EmailAddress':'alice@corp.test','Host':'mail.corp.test'}]}").replace('\'', '"'));

        mDevice.push();
        // assertTrue fails the test if no ack for this command id is recorded on the server within
        // TIMEOUT.
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, install) != null, StandInDevice.TIMEOUT));
        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, install).getString("Status"));
        // The account waits for the user, and the client has registered with the agent.
        assertTrue(mDevice.waitUntil(() -> !MDMAgentService.REGISTRATIONS.isEmpty(), StandInDevice.TIMEOUT));
        // Only the first registration is checked: it must name this app's package and
        // ExchangeService so the agent can call back.
        RegisterRequest registration = MDMAgentService.REGISTRATIONS.get(0);
        assertEquals(mApp.getPackageName(), registration.clientPackageName);
        assertEquals(CLIENT_SERVICE, registration.clientServiceClassName);
        ExchangeAccount account = accounts().get(0);
        // Status 1 with mActive set is the state the install leaves; the test then writes status 2
        // itself before calling startConfigureAgent.
        assertEquals(1, account.mStatus);
        assertTrue(account.mActive);

        // The user taps Configure on the account's alert (ExchangeViewClickLsntr).
        account.mStatus = 2;
        // offMainThread runs the call away from the test thread; the lambda returns null only
        // because the callback must return a value.
        SamsungDevice.offMainThread(() -> {
            new ExchangeManager().startConfigureAgent(account);
            return null;
        });

        // accounts() rereads the database row on each poll, so the wait sees the status the
        // configure step stores, not the in-memory object changed above.
        assertTrue(mDevice.waitUntil(() -> accounts().get(0).mStatus == 4, StandInDevice.TIMEOUT));
        String configure = null;
        // The loop keeps the last command containing "<Configure ", so with several the newest is
        // checked; with none, configure stays null and the check below does not pass.
        for (String command : MDMAgentService.COMMANDS) {
            if (command.contains("<Configure ")) {
                configure = command;
            }
        }
        // The message argument is the command itself, so a failure prints the whole Configure
        // text.
        assertTrue(configure, configure.contains("userid='alice' email='alice@corp.test' server='mail.corp.test' domain='CORP'"));
    }

    /**
     * Rows of exchangeaccount whose target column is "0"; callers read index 0, so the install
     * must have created at least one such row.
     */
    private static List<ExchangeAccount> accounts() {
        return DBAdapter.getDBInstance().getAccounts("exchangeaccount", "target=?", new String[] {"0"});
    }

    /** The agent's package installed: its service answers the client's bind, and it reaches the client's service. */
    private void installAgent() {
        // Installing a PackageInfo whose applicationInfo has the same package lets package-manager
        // lookups for the agent succeed.
        PackageInfo info = new PackageInfo();
        info.packageName = AGENT_PACKAGE;
        info.versionCode = 800400082;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AGENT_PACKAGE;
        shadowOf(mApp.getPackageManager()).installPackage(info);

        // The binder that a freshly created MDMAgentService returns from onBind is what a
        // bindService call with this intent receives.
        Intent agent = new Intent("Telravio").setComponent(new ComponentName(AGENT_PACKAGE, AGENT_SERVICE));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(agent, agent.getComponent(),
                Robolectric.buildService(MDMAgentService.class, agent).create().get().onBind(agent));
        // The same wiring for the client's ExchangeService, so a bind from the agent side lands on
        // a live instance of this app's service.
        Intent client = new Intent().setClassName(mApp.getPackageName(), CLIENT_SERVICE);
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(client, client.getComponent(),
                Robolectric.buildService(ExchangeService.class, client).create().get().onBind(client));
    }
}
