/*
 * Shows a single message screen and then hands control back to the workflow controller. The
 * message text and a success flag arrive as intent extras read in onCreate. Both the back key and
 * the on-screen back button go through finishWithStatus, which turns the flag into a change-PIN
 * response status and then starts the workflow control activity. isSuccess is the only state
 * shared between onCreate and that exit path.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;

/**
 * Used when needing to display a simple message to the user with no interaction from the user
 * except to press back arrow button to go to main menu.
 */
public class BasicMessageActivity extends WorkflowBaseActivity implements View.OnClickListener
{

    /**
     * Extra keys read in onCreate; a missing message leaves the layout's header text as it is, and
     * a missing flag reads as false.
     */
    private static final String EXTRA_MESSAGE_TEXT = "com.mideria.dialog.BasicMessageActivity.extra_message_text";
    private static final String EXTRA_IS_SUCCESS = "com.mideria.dialog.BasicMessageActivity.extra_is_success";

    /**
     * Set once in onCreate from the intent; false leads to a PinLocked report when the screen is
     * left.
     */
    private boolean isSuccess;

    private void finishWithStatus()
    {
        // Any value other than true, including an absent extra, reports PinLocked rather than
        // Success.
        ChangePinCallback.ResponseStatus status = (isSuccess) ? ChangePinCallback.ResponseStatus.Success : ChangePinCallback.ResponseStatus.PinLocked;

        // The status is passed on before the workflow control activity is started.
        notifyChangePinResult(status);
        startWorkflowControlActivity();
    }

    @Override
    public void onBackPressed()
    {
        // The back key takes the same exit path as the on-screen button, so both report the same
        // status.
        finishWithStatus();
    }

    @SuppressWarnings("unused") // layout control
    @Override
    public void onClick(View v)
    {
        // Only the back-to-menu button is handled; clicks from any other view are ignored.
        switch(v.getId())
        {
            case R.id.backToMenuBtn: {
                finishWithStatus();
                break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_message);

        // Hide the native ActionBar programmatically
        ActionBar a = getActionBar();
        if (a != null) {
            a.hide();
        }

        ImageButton mainMenuButton = findViewById(R.id.backToMenuBtn);
        mainMenuButton.setOnClickListener(this);
        mainMenuButton.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        String messageText = getIntent().getStringExtra(EXTRA_MESSAGE_TEXT);
        if(messageText != null)
        {
            TextView header = findViewById(R.id.headerText);
            header.setText(messageText);
        }

        // Defaults to false when the launching intent carries no flag.
        isSuccess = getIntent().getBooleanExtra(EXTRA_IS_SUCCESS, false);
    }
}
