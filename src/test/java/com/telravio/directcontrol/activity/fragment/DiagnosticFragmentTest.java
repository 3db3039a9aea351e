/*
 * Records a refused licence activation through ELMUtils with SamsungDevice installed, then places
 * a DiagnosticFragment into the settings activity and checks that both licence rows summarise as
 * not licensed. setUp installs SamsungDevice on the application and tearDown removes it.
 */
package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.samsung.ELMUtils;
import com.telravio.directcontrol.testing.SamsungDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticFragmentTest {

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
    public void diagnosticsShowTheDeviceNotLicensedAfterTheRefusedLicenceStep() {
        // enrollment's licence step: the SDK refuses the ELM key and the receiver records it
        shadowOf(mApp.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(mApp, DAReceiver.class));
        // A checksum is stored before activation is attempted.
        TelravioPreferenceUtils.putString("ELM_LICENSE_CHECKSUM", "CHK-1");
        ELMUtils.activateLicense(mApp, "KEY-1");
        // Idling delivers the refusal posted to the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ELMUtils.isELMLicenseActivated());

        // Written before the activity is built, as the derived-credential test does for its pages.
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        DiagnosticFragment diagnostics = new DiagnosticFragment();
        // commitNow puts the fragment in the container synchronously, so its preferences exist
        // when the assertions look them up.
        settings.getFragmentManager().beginTransaction().replace(R.id.fragment_container, diagnostics).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mApp.getString(R.string.knox_licensed_no), diagnostics.findPreference("IS_KNOX_LICENSED").getSummary().toString());
        // Both the licence row and the mode row must show the same not-licensed string.
        assertEquals(mApp.getString(R.string.knox_licensed_no), diagnostics.findPreference("PREF_KNOX_MODE_ACTIVATED").getSummary().toString());
    }
}
