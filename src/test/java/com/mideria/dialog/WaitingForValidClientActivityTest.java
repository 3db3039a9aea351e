/*
 * Drives WaitingForValidClientActivity under Robolectric, launched in start mode 1 after a host
 * activity has set the framework up. One test checks the initial header texts and the hidden
 * cancel button, then confirms the back-press dialog, which must finish the activity with
 * RESULT_CANCELED. The other declines that dialog, so the activity stays open. It then sends a
 * local network-failure broadcast, which must finish the activity with result code 3 and that
 * broadcast intent as its result.
 */
package com.mideria.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm_framework.R;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The agent's spinner dialog that waits for a valid client, started as
 * WorkflowBaseActivity.startWaitingForValidClient starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingForValidClientActivityTest {

    private static WaitingForValidClientActivity open() {
        // The agent's entry points set the framework up (its texts come from the app's resources)
        // before the licence check, which refuses here.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(UnlicencedException.class, () -> HostThreadWrapper.getInstance().initActivity(host, false));
        Intent intent = new Intent(host, WaitingForValidClientActivity.class)
                .putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 1);
        WaitingForValidClientActivity activity = Robolectric.buildActivity(WaitingForValidClientActivity.class, intent).setup().get();
        // Runs anything the activity posted during setup before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensAndClosesOnConfirmedCancel() {
        WaitingForValidClientActivity activity = open();
        assertEquals(activity.getString(R.string.text_please_wait), ((TextView) activity.findViewById(R.id.headerText)).getText().toString());
        assertEquals(activity.getString(R.string.initializing), ((TextView) activity.findViewById(R.id.subHeaderText)).getText().toString());
        // The cancel button stays hidden, so leaving goes through the back key and its
        // confirmation.
        assertEquals(View.GONE, activity.findViewById(R.id.cancelBtn).getVisibility());

        activity.onBackPressed();
        // The dialog opened by the back press, taken as the most recent one Robolectric recorded.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void declinedCancelKeepsItOpenAndANetworkFailureClosesItWithResult3() {
        WaitingForValidClientActivity activity = open();
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining leaves the activity running.
        assertFalse(activity.isFinishing());

        // Sent through LocalBroadcastManager, so only a receiver registered with it hears this
        // action.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("NetworkExceptionNotification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Result code 3 differs from RESULT_CANCELED, which is 0, in the other test, so a network
        // failure is told apart from a user cancel.
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals("NetworkExceptionNotification", shadowOf(activity).getResultIntent().getAction());
    }
}
