/*
 * Checks that registration returns false both with no licence in the application meta-data and
 * with a licence text that the native library cannot verify.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupRegistrationTest {

    @Test
    public void aLicenceTheNativeLibraryCannotVerifyIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(StartupRegistration.doRegistrationWithOnlyApplicationContext(app, 0));

        Bundle metaData = new Bundle();
        metaData.putString("com.mideria.mcm.LICENCE", "any-licence-text");
        // Puts the licence into the application's meta-data through Robolectric's mutable package
        // info, where a lookup by package name finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(StartupRegistration.doRegistrationWithBothContexts(app, app, 0));
    }
}
