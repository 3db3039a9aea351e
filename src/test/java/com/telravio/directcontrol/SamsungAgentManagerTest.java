package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Process;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.directcontrol.restriction.RestrictionPolicyManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyManagerSAFE;
import com.telravio.directcontrol.restriction.RestrictionPolicyMap;
import com.telravio.directcontrol.restriction.RestrictionPolicyMangerFactory;
import com.telravio.directcontrol.testing.SamsungDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SamsungAgentManagerTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SamsungDevice.setUp(mApp);
    }

    @After
    public void tearDown() {
        SamsungDevice.tearDown();
    }

    @Test
    public void cameraRestrictionGoesThroughTheBoundAgentToTheSdk() throws Exception {
        RestrictionPolicyManager manager = RestrictionPolicyMangerFactory.getInstance();
        // On this device the factory has to hand out the SAFE variant; otherwise the rest of the
        // test would not exercise the agent.
        assertTrue(manager instanceof RestrictionPolicyManagerSAFE);
        RestrictionPolicy sdk = EnterpriseDeviceManager.getInstance(mApp).getRestrictionPolicy();

        // setCameraState returns true for success in both directions, and each change is then
        // confirmed on the SDK.
        assertTrue(SamsungDevice.offMainThread(() -> manager.setCameraState(true)));
        assertTrue(sdk.isCameraEnabled(false));
        assertTrue(SamsungDevice.offMainThread(() -> manager.setCameraState(false)));
        assertFalse(sdk.isCameraEnabled(false));
        // the agent reads the restriction back from the SDK
        ISAFEAgentService agent = SamsungAgentManager.getInstance().getAgentService();
        // The agent answers the same query with false too, so its read path agrees with the write.
        assertFalse(agent.isCameraEnabled(false));
    }

    @Test
    public void aNewDeviceReportsBluetoothClipboardUsbDebuggingAndMicrophoneAllowed() throws Exception {
        // Binds the agent first; the map is read only afterwards.
        SamsungDevice.offMainThread(() -> SamsungAgentManager.getInstance().getAgentService());
        // Each of the four keys has to report true on a new device.
        for (int policyKey : new int[] {26, 40, 45, 48}) {
            assertTrue(RestrictionPolicyMap.getPolicyStatus(policyKey));
        }
    }

    @Test
    public void appsInstalledUpdatedAndUninstalledThroughTheAgentChangeTheDevicesApps() throws Exception {
        ISAFEAgentService agent = SamsungDevice.offMainThread(() -> SamsungAgentManager.getInstance().getAgentService());
        ApplicationPolicy sdk = EnterpriseDeviceManager.getInstance(mApp).getApplicationPolicy();

        // Versions 1 and 2 of the same generated package, so the update shows as a change in
        // version code.
        assertTrue(agent.installApplication(SamsungDevice.apk("com.standin.notes", 1).getPath(), false));
        assertEquals(1, sdk.getApplicationVersionCode("com.standin.notes"));
        assertTrue(agent.updateApplication(SamsungDevice.apk("com.standin.notes", 2).getPath()));
        assertEquals(2, sdk.getApplicationVersionCode("com.standin.notes"));
        assertTrue(agent.uninstallApplication("com.standin.notes", false));
        assertFalse(sdk.isApplicationInstalled("com.standin.notes"));
    }

    @Test
    public void callerOfAnotherAppWithoutTheAgentPermissionIsRefused() throws Exception {
        ISAFEAgentService agent = SamsungDevice.offMainThread(() -> SamsungAgentManager.getInstance().getAgentService());
        assertNotNull(agent);
        RestrictionPolicy sdk = EnterpriseDeviceManager.getInstance(mApp).getRestrictionPolicy();
        // Enabled first, so a refused call can be seen as an unchanged state.
        sdk.setCameraState(true);

        // A pid and uid one above the test's own make the binder call look like it comes from
        // another app.
        ShadowBinder.setCallingPid(Process.myPid() + 1);
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        // The call is refused, returns false and leaves the camera enabled.
        assertFalse(agent.setCameraState(false));
        assertTrue(sdk.isCameraEnabled(false));
    }

    @Test
    public void noAgentIsBoundOnADeviceBelowSafeOrWithoutTheAgentsDeviceAdmin() throws Exception {
        SamsungAgentManager manager = SamsungAgentManager.getInstance();
        // An SDK level of 4 makes isSAFEDevice false, and getAgentService then returns null.
        EnterpriseDeviceManager.sApiLevel = 4;
        KnoxVersionUtil.setApiLevel(-1);
        assertFalse(manager.isSAFEDevice());
        assertNull(SamsungDevice.offMainThread(manager::getAgentService));

        // Restores the test setup's level, so the second case differs only in the missing device
        // admin.
        EnterpriseDeviceManager.sApiLevel = SamsungDevice.KNOX_API_LEVEL;
        KnoxVersionUtil.setApiLevel(-1);
        // Removing the agent's own DAReceiver admin leaves the device counted as SAFE but with no
        // agent bound.
        mApp.getSystemService(DevicePolicyManager.class).removeActiveAdmin(
                new ComponentName("com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver"));
        assertTrue(manager.isSAFEDevice());
        assertNull(SamsungDevice.offMainThread(manager::getAgentService));
    }
}
