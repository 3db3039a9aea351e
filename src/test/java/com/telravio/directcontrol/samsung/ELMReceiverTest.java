/*
 * Sends the Knox licence-status broadcast to the app and runs the main looper, so the manifest's
 * receiver handles it before the checks. Every broadcast reports "fail" with result type 800; only
 * the error code changes. What the receiver does depends on preferences the test sets first. With
 * ELM_LICENSE_CHECKSUM present, it records the error and announces an enrollment update. With
 * STATUS "LOGGED IN SETTINGS", it hands the result to the Knox licence job. With neither, nothing
 * is recorded.
 */
package com.telravio.directcontrol.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.SystemJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The licence results the SDK broadcasts, as the manifest's ELMReceiver gets them. */
@RunWith(RobolectricTestRunner.class)
public class ELMReceiverTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Clears the Intermediate values so that an error type or message left by an earlier test
        // can't satisfy these assertions.
        Intermediate.removeAllIntermediateObject();
    }

    private void licenceResult(int errorCode) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .setPackage(mApp.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE", 800)
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", errorCode);
        // The intent was given the app's package, so it is delivered to this app's manifest
        // receiver.
        mApp.sendBroadcast(intent);
        // Delivery happens on the main looper, so idling it runs onReceive before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkFailureDuringEnrollmentIsShownWithoutUnenrolling() {
        // A checksum present marks an enrollment in progress, which is the state that records the
        // failure.
        TelravioPreferenceUtils.putString("ELM_LICENSE_CHECKSUM", "CHK-1");
        AtomicBoolean updated = new AtomicBoolean();
        // Registered with the local broadcast manager, where the receiver announces
        // ACTION_ENROLLMENT_UPDATE, so the flag shows that the announcement was sent.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.set(true);
            }
        }, new IntentFilter("ACTION_ENROLLMENT_UPDATE"));

        licenceResult(502);

        // The test expects error 502 to be stored as given and classified as ELM_NETWORK_ERROR,
        // with the network-error message.
        assertEquals(502, TelravioPreferenceUtils.getInt("edm.intent.extra.license.errorcode", 0));
        assertEquals("ELM_NETWORK_ERROR", Intermediate.getIntermediateObject("ENROLLMENT_ERROR_TYPE"));
        assertEquals(mApp.getString(R.string.elm_activation_failed_network_error), Intermediate.getIntermediateObject("ESERRORMESSAGE"));
        assertTrue(updated.get());
        // A failure during enrollment queues no system job and makes no unenroll call.
        assertFalse(SystemJobs.busy());
    }

    @Test
    public void resultWithoutAnEnrollmentChecksumIsNotRecorded() {
        licenceResult(201);

        assertFalse(TelravioPreferenceUtils.contains("edm.intent.extra.license.status"));
        assertFalse(SystemJobs.busy());
    }

    @Test
    public void resultAfterEnrollmentGoesToTheKnoxLicenceHandling() throws Exception {
        // STATUS marks a device that has already signed in and received its settings; no checksum
        // is set.
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");

        licenceResult(201);
        // Runs the queued job work until none is left, so the licence job can be seen as finished.
        SamsungDevice.runSystemJobs();

        assertFalse(TelravioPreferenceUtils.contains("edm.intent.extra.license.status"));
        assertTrue(SystemJobs.finished().contains(KnoxLicenseHandlingService.class.getName()));
    }
}
