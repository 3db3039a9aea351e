package com.telravio.directcontrol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SendLogHandling;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Started after a crash: offers to send the device log, then leaves crash mode so the next start
 * initializes normally again.
 */
public class SendLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash has been handled once this screen shows; the receivers switched off by the
        // crash handler come back.
        AppUtils.setAppCrashedTimestamp(-1);
        AppUtils.enableReceiversAfterCrash(this);

        final EditText emailText = new EditText(this);
        emailText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailText.setHint(R.string.send_log_email_hint);
        emailText.setText(TelravioPreferenceUtils.getString("EMAIL_ADDRESS", ""));

        new AlertDialog.Builder(this)
                .setTitle(R.string.send_log_file)
                .setMessage(R.string.send_log_file_dialog_message)
                .setView(emailText)
                .setCancelable(false)
                .setPositiveButton(R.string.send_log, (dialog, which) -> {
                    String email = emailText.getText().toString().trim();
                    TelravioPreferenceUtils.putString("EMAIL_ADDRESS", email);
                    new SendLogHandling(SendLogActivity.this, email).execute();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .show();
    }
}
