package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;

/**
 * This activity is used to display an alert message to the user via the Android dialog class.  The
 * dialog has only an OK button to dismiss the dialog - it doesn't provide the user any opportunity
 * to act on the alert other than acknowledge it.
 */
public class AlertDialogActivity extends WorkflowBaseActivity
{
    /**
     * The dialog is built and shown on create; the activity itself stays open behind it until OK
     * is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // use a listener to produce an 'OK' button to dismiss the dialog
        final String done = TranslateHelper.getFormattedTranslation(getHostThread(), "891507", R.string.btn_ok);
        // The activity finishes first and the host application is unlocked second. Because the
        // dialog cannot be cancelled, pressing OK is the only dialog path that runs the unlock.
        DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // dismiss this Activity (and the dialog displayed by it)
                AlertDialogActivity.this.finish();

                // unlock the UI from another thread
                getHostThread().getApplication().unlock();
            }
        };

        // set up the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // The launching intent must carry extras, because the reads below dereference this bundle
        // without a check.
        Bundle extras = getIntent().getExtras();

        AlertDialog alert_dialog = b.setTitle(extras.getString(alertTitleIdName))
                .setCancelable(false) // prevent dismissing by back button, so only the OK button works
                .setMessage(extras.getString(messageIdName))
                .setPositiveButton(done, doneListener)
                .show();

        // This runs after show(), once the dialog's views have been created.
        centerDialogText(alert_dialog);
    }
}
