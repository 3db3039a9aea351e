package com.mideria.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

/**
 * Verifies the user PIN and enables biometric unlock. Every exit reports one
 * EnableFingerprintResponseCallback status.
 */
public class EnableFingerprintActivity extends WorkflowBaseActivity implements View.OnClickListener
{
    private EditText pinField = null;

    /**
     * Only an empty field counts as not entered, so whitespace passes.
     */
    private boolean isPinEntered()
    {
        return (!pinField.getText().toString().isEmpty());
    }

    /**
     * The "WorkflowTypeEnableFingerprint" type makes CompleteActivity report FingerprintEnabled
     * when the user leaves it.
     */
    private void showSetupComplete()
    {
        Intent intent = new Intent(this, CompleteActivity.class);

        // Choose the caption depending on whether the app is already initialised.
        String captionText = HostThreadWrapper.getInstance().isInitialised() ?
                                TranslateHelper.getFormattedTranslation(getHostThread(), "891439", R.string.fingerprint_setup_complete) :
                                TranslateHelper.getFormattedTranslation(getHostThread(), "2000021", R.string.fingerprint_setup_complete_please_wait);
        intent.putExtra("CaptionText", captionText);
        intent.putExtra("WorkflowType", "WorkflowTypeEnableFingerprint");
        startActivity(intent);
    }

    /**
     * The result is reported and control returns at once, with no completion screen.
     */
    private void reportPinLocked()
    {
        notifyEnableFingerprintResult(EnableFingerprintResponseCallback.ResponseStatus.PinLocked);

        startWorkflowControlActivity();
    }
    
    private void reportPolicyConflict()
    {
        notifyEnableFingerprintResult(EnableFingerprintResponseCallback.ResponseStatus.ConflictsWithPolicy);

        startWorkflowControlActivity();
    }

    @Override
    public void cancelAndExit()
    {
        notifyEnableFingerprintResult(EnableFingerprintResponseCallback.ResponseStatus.UserAborted);

        startWorkflowControlActivity();
    }
    
    /**
     * Call this after setContentView, otherwise the button lookup finds nothing.
     */
    public void bindBackButton()
    {
        ((ImageButton)findViewById(R.id.backToMenuBtn)).setOnClickListener(this);
    }

    /**
     * Sets up the listener for when the 'next' action of the keyboard for the pin field is pressed.  This
     * should be called just once in {@link #onCreate(Bundle)} after the content view has been set.
     */
    public void setupPinField()
    {
        // set up the action listener for the pin field
        pinField = (EditText) findViewById(R.id.cryptoPin);
        // The keyboard is hidden for every editor action, but only NEXT is consumed. NEXT with an
        // empty field submits nothing.
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // first hide the keyboard since it's no longer required
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);

                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    if (isPinEntered())
                    {
                        // pressing 'next' is the same as pressing the submit button, so call that method
                        pinSubmit(v);
                    }

                    // event consumed
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * HostJavaSecureKeystore.remainingAttempts() must return a decimal integer, or parseInt
     * throws. Zero or fewer hides the text and leaves the field unchanged.
     */
    public void showRemainingAttempts()
    {
        // work out whether or not to display the remaining attempts text using the remaining attempts value
        TextView attemptsRemaining = (TextView) findViewById(R.id.pinAttemptsRemaining);
        int remainingAttempts = Integer.parseInt(HostJavaSecureKeystore.remainingAttempts());

        if (remainingAttempts > 0)
        {
            // show the message and clear the pin entered so that the user has to type it in again
            attemptsRemaining.setVisibility(View.VISIBLE);

            String attempts_remaining_format = TranslateHelper.getFormattedTranslation(getHostThread(), "2000017",
                    R.string.incorrect_pin_attempts_remaining);

            attemptsRemaining.setText(StringUtils2.format(attempts_remaining_format,remainingAttempts));

            pinField.setText("");
        }
        else
        {
            // the pin is blocked so there are no more remaining attempts
            attemptsRemaining.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        showErrorAndExit("891204", false);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.backToMenuBtn:
            {
                // No error - just stop
                showErrorAndExitQuietly("891204", false);
                break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_fingerprint);
        getActionBar().hide();
        
        String captionText = TranslateHelper.getTranslationOrDefault(getHostThread(), "891353");
        TextView header = (TextView) findViewById(R.id.headerText);
        header.setText(captionText);

        String subHeadingText = TranslateHelper.getTranslationOrDefault(getHostThread(), "891438");
        TextView subHeading = (TextView) findViewById(R.id.subHeadingText);
        subHeading.setText(subHeadingText);

        // set up the pin prompt text view
        String pinPromptText = TranslateHelper.getTranslationOrDefault(getHostThread(), "891325");
        TextView labelPinText = (TextView) findViewById(R.id.pinPrompt);
        labelPinText.setText(pinPromptText);

        // setupPinField assigns pinField, which showRemainingAttempts later uses.
        setupPinField();
        bindBackButton();
    }

    /**
    * Called when the PIN is submitted.
    */
    public final void pinSubmit(View view)
    {
       // The field is looked up again, so this works even when called before setupPinField.
       pinField = (EditText) findViewById(R.id.cryptoPin);

       // Verify the existing User PIN and enable this authentication method
       int status = HostJavaSecureKeystore.verifyUserPinAndEnableBiometric(pinField.getText().toString());

       if (status == 0)
       {
           // The biometric method was successfully enabled
           showSetupComplete();

           return;
       }
       else if(status == 1)
       {
           // Enabling the biometric method conflicts with the application policy so cannot enable the biometric method
           reportPolicyConflict();
       }
       else
       {
           // The PIN verification failed!...
           if (HostJavaSecureKeystore.isPinBlocked())
           {
               reportPinLocked();
           }
           else
           {
               showRemainingAttempts();
           }
       }
    }
}
