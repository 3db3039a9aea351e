/*
 * Exercises ActivateELMTask under the Samsung setup. When the login result holds a license key and
 * checksum, activation is refused: the task returns 2, the checksum and error code 201 are stored,
 * and the invalid-key message goes into the Intermediate store. With no key the task returns 1;
 * with the Knox API levels lowered it returns 3 and writes no license status. setUp clears the
 * Intermediate objects and makes DAReceiver an active device admin.
 */
package com.telravio.directcontrol.enrollment.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.samsung.ELMUtils;
import com.telravio.directcontrol.testing.SamsungDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateELMTaskTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SamsungDevice.setUp(mApp);
        // Cleared so the ESERRORMESSAGE check sees only the value this test's run writes.
        Intermediate.removeAllIntermediateObject();
        // the enrollment's device-admin step has run
        shadowOf(mApp.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(mApp, DAReceiver.class));
    }

    @After
    public void tearDown() {
        SamsungDevice.tearDown();
    }

    @Test
    public void enrollmentLicenceActivationIsRefusedAndReported() throws Exception {
        ActivateELMTask task = new ActivateELMTask();
        task.setMetaData("meta_login_result",
                new JSONObject().put("ELMLicenseKey", "KEY-1").put("ELMLicenseChecksum", "CHK-1"));

        // The task runs through SamsungDevice.offMainThread, and the int it returns is the task's
        // result.
        int result = SamsungDevice.offMainThread(task::executeTask);

        // the refusal's result leads the enrollment flow to its failure branch
        assertEquals(2, result);
        // The checksum is stored even though the activation was refused.
        assertEquals("CHK-1", TelravioPreferenceUtils.getString("ELM_LICENSE_CHECKSUM", ""));
        assertFalse(ELMUtils.isELMLicenseActivated());
        assertEquals(201, TelravioPreferenceUtils.getInt("edm.intent.extra.license.errorcode", 0));
        assertEquals(mApp.getString(R.string.elm_activation_failed_inavlid_key),
                Intermediate.getIntermediateObject("ESERRORMESSAGE"));
    }

    @Test
    public void noActivationWithoutAKeyOrBelowKnox() {
        ActivateELMTask task = new ActivateELMTask();
        task.setMetaData("meta_login_result", new JSONObject());
        // The login result has no ELMLicenseKey, which gives result 1.
        assertEquals(1, task.executeTask());

        // Both the static EnterpriseDeviceManager level and KnoxVersionUtil's level are lowered
        // before the second run.
        EnterpriseDeviceManager.sApiLevel = 5;
        KnoxVersionUtil.setApiLevel(-1);
        assertEquals(3, task.executeTask());
        // Neither run writes a license status preference.
        assertFalse(TelravioPreferenceUtils.contains("edm.intent.extra.license.status"));
    }
}
