/*
 * Checks that a passcode profile on a Samsung device passes through the ProfileController to the
 * Knox SDK password policy and then counts as compliant. setUp makes the app an active device
 * admin through the DevicePolicyManager shadow. The test builds a profile with four rules under
 * "content". It lets init create the controllers, confirms this profile id maps to
 * PasscodePolicySafeController, saves the profile and loads it off the main thread. It then reads
 * each value back from EnterpriseDeviceManager's PasswordPolicy and checks compliance. init must
 * come before any getPolicyController call, and savePolicy before loadPolicy.
 */
package com.telravio.directcontrol.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.testing.SamsungDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PasscodePolicySafeControllerTest {

    /**
     * The profile's "id" and the key for every controller lookup, so the same value ties saving,
     * loading and compliance together.
     */
    private static final String PROFILE_ID = "com.telravio.mobile.password.safe";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SamsungDevice.setUp(mApp);
        // enrolled: the app is device admin
        shadowOf(mApp.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(mApp, DAReceiver.class));
    }

    @After
    public void tearDown() {
        SamsungDevice.tearDown();
    }

    @Test
    public void safePasscodeProfileReachesTheSdkThroughTheAgent() throws Exception {
        NSDictionary rules = new NSDictionary();
        rules.put("MaximumCharacterSequenceLength", 4);
        rules.put("MaximumNumericSequenceLength", 3);
        // Requires at least one digit and eight or more characters; the SDK must return it
        // verbatim.
        rules.put("PasswordPattern", "^(?=.*[0-9]).{8,}$");
        rules.put("ForbiddenStrings", new NSArray(new NSString("telravio")));
        NSDictionary profile = new NSDictionary();
        profile.put("id", PROFILE_ID);
        // "content" is an array of payload dictionaries; this profile has the one rules
        // dictionary.
        profile.put("content", new NSArray(rules));

        // as after enrollment: the controllers for a Samsung device, then the profile saved and applied
        ProfileController controller = ProfileManager.getProfileController();
        controller.init();
        // A null or different controller for this id fails the instanceof check, so init must
        // register the safe controller for it.
        assertTrue(controller.getPolicyController(PROFILE_ID) instanceof PasscodePolicySafeController);
        // savePolicy must report success before loadPolicy reads the saved profile.
        assertTrue(controller.savePolicy(PROFILE_ID, profile));
        SamsungDevice.offMainThread(() -> {
            controller.loadPolicy(PROFILE_ID);
            return null;
        });

        // The values are read from the SDK, not from the controller, so they prove the load
        // reached EnterpriseDeviceManager.
        PasswordPolicy sdk = EnterpriseDeviceManager.getInstance(mApp).getPasswordPolicy();
        assertEquals(4, sdk.getMaximumCharacterSequenceLength());
        assertEquals(3, sdk.getMaximumNumericSequenceLength());
        assertEquals("^(?=.*[0-9]).{8,}$", sdk.getRequiredPwdPatternRestrictions(false));
        assertEquals(Collections.singletonList("telravio"), sdk.getForbiddenStrings(false));
        // the next report counts the applied rules as compliant
        controller.getPolicyController(PROFILE_ID).checkPolicyCompliance();
        assertEquals(0, controller.getPolicyController(PROFILE_ID).getNonCompliantPolicyNumber());
    }
}
