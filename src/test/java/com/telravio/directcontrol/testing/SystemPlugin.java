package com.telravio.directcontrol.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Sets up, before each test's Application is created, what a new device and a new app process
 * have and Robolectric doesn't give: an empty platform key store ({@link DeviceKeyStore}), no job
 * work left from an earlier test ({@link SystemJobs}), and the app's process-wide singletons that
 * hold a device's state empty again (Robolectric reuses one class loader, so statics outlive a
 * test: the preferences handle, the SDK and REST client, the workflow engine, the keystore
 * managers, the database, the enrollment's in-memory status). Registered in META-INF/services.
 */
public class SystemPlugin implements TestEnvironmentLifecyclePlugin {
    /** class name, static field: set to null for a new process. */
    private static final String[][] SINGLETONS = {
            {"com.telravio.android.centrifypreference.TelravioPreferenceUtils", "sPreferences"},
            {"com.telravio.android.TelravioSDKFactory", "mSdk"},
            {"com.telravio.android.rest.RestServiceFactory", "sService"},
            {"com.telravio.android.workflow.WorkflowEngine", "sInstance"},
            {"com.telravio.android.http.CertPinningManager", "sInstance"},
            {"com.telravio.android.keystore.KeyStoreManagerFactory", "mUserCertKeyStoreManager"},
            {"com.telravio.android.keystore.KeyStoreManagerFactory", "mDerivedCredsKeyStoreManager"},
            {"com.telravio.directcontrol.ADevice", "sInstance"},
            {"com.telravio.directcontrol.db.DBAdapter", "mDbAdapter"},
            {"com.telravio.directcontrol.db.DBAdapter", "dbHelper"},
            // the manifest's receivers are made (and log) before the new app's onCreate
            {"com.telravio.agent.samsung.utils.LogUtil", "sApplication"},
    };

    @Override
    public void onSetupApplicationState() {
        DeviceKeyStore.install();
        SystemJobs.reset();
        for (String[] singleton : SINGLETONS) {
            Field field = staticField(singleton[0], singleton[1]);
            if (field != null) {
                try {
                    field.set(null, null);
                } catch (IllegalAccessException ignored) {
                    // left as it is
                }
            }
        }
        Field table = staticField("com.telravio.directcontrol.Intermediate", "mTable");
        if (table != null) {
            try {
                ((Map<?, ?>) table.get(null)).clear();
            } catch (IllegalAccessException ignored) {
                // left as it is
            }
        }
    }

    private static Field staticField(String className, String name) {
        try {
            Field field = Class.forName(className, false, SystemPlugin.class.getClassLoader()).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
