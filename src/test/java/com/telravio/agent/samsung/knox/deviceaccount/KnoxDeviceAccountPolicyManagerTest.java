/*
 * Tests the device account policy managers on the Knox 2 and Knox 1 paths when the platform
 * refuses the admin. Robolectric instruments the Knox accounts package and swaps in shadows whose
 * getSupportedAccountTypes throws SecurityException on both policy classes. Each test loads the
 * policy, clears the applied flag and applies it, then expects the manager to stay unapplied. The
 * Knox 2 case runs with a created container and also expects a failure notice as the last
 * broadcast sent.
 */
package com.telravio.agent.samsung.knox.deviceaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.directcontrol.testing.SamsungDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The account addition lists applied by an agent that lacks the Knox account permission. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.samsung.android.knox.accounts", shadows = {
        KnoxDeviceAccountPolicyManagerTest.DeniedPolicy.class, KnoxDeviceAccountPolicyManagerTest.DeniedKnox1Policy.class})
public class KnoxDeviceAccountPolicyManagerTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Device setup paired with tearDown, which undoes it after each test.
        SamsungDevice.setUp(mApp);
    }

    @After
    public void tearDown() {
        SamsungDevice.tearDown();
    }

    @Test
    public void knox2FailureIsReportedAndLeftToRetry() {
        // The container exists only for this test; the finally block removes it even when an
        // assertion fails.
        int containerId = KnoxContainerManager.createContainer("knox-b2b");
        try {
            Knox2DeviceAccountPolicyManager manager = new Knox2DeviceAccountPolicyManager(new Knox3Manager());
            apply(manager);
            assertFalse(manager.isApplied());
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            // The failure notice must be the last broadcast sent, found by its extra_id and
            // carrying the failed status.
            Intent notice = sent.get(sent.size() - 1);
            assertEquals("knox_device_account", notice.getStringExtra("extra_id"));
            assertEquals(KnoxNotificationUtils.STATUS_FAILED_TO_APPLIED, notice.getIntExtra("extra_status", 0));
        } finally {
            KnoxContainerManager.removeContainer(containerId);
        }
    }

    @Test
    public void knox1FailureIsLeftToRetry() {
        KnoxDeviceAccountPolicyManager manager = new KnoxDeviceAccountPolicyManager(
                ReflectionHelpers.callConstructor(Knox1Manager.class));
        apply(manager);
        assertFalse(manager.isApplied());
    }

    private static void apply(AbstractKnoxPolicyManager<?> manager) {
        // Loads before applying, and clearing the flag in between means isApplied afterwards
        // reflects only this applyPolicy run.
        manager.loadPolicy();
        manager.setApplied(false);
        manager.applyPolicy();
    }

    /** Knox refuses the account policy calls of an admin without the account permission. */
    @Implements(value = com.samsung.android.knox.accounts.DeviceAccountPolicy.class, isInAndroidSdk = false)
    public static class DeniedPolicy {
        @Implementation
        protected List<String> getSupportedAccountTypes() {
            // apply does not catch, so the tests pass only if the managers handle this
            // SecurityException inside applyPolicy.
            throw new SecurityException("Admin does not have com.samsung.android.knox.permission.KNOX_ACCOUNT");
        }
    }

    @Implements(value = android.app.enterprise.DeviceAccountPolicy.class, isInAndroidSdk = false)
    public static class DeniedKnox1Policy {
        @Implementation
        protected List<String> getSupportedAccountTypes() {
            // The same refusal for the Knox 1 policy class, with that API's permission named in
            // the message.
            throw new SecurityException("Admin does not have android.permission.sec.MDM_ACCOUNT");
        }
    }
}
