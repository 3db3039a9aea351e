/*
 * Collects the current PIN and a new PIN typed twice, checks the new one against a PIN policy read
 * in onCreate, and asks HostJavaSecureKeystore to make the change. Pressing the keyboard's next
 * action in the confirm field runs validateNewPin and, only when it passes, submitPinChange.
 * Failure messages go into subHeaderText and are spoken through the accessibility service. A
 * successful change or a newly blocked PIN opens CompleteActivity with a caption and success flag,
 * while a wrong current PIN with attempts left keeps the user here and shows the remaining count.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;

/**
 * Implement a dialog that prompts for the user to change their SDK User Pin. It verifies the entries
 * meet the PIN criteria and then calls through to the SDK passing the old and new Pins.
 */
public class ChangePinActivity extends WorkflowBaseActivity implements View.OnClickListener
{
    /**
     * Input fields looked up in onCreate; their text is read only when the confirm field submits.
     */
    private EditText existingPinField;
    private EditText newPinField;
    private EditText confirmPinField;
    /**
     * Holds the current error or instruction text, which announceError speaks aloud.
     */
    private TextView subHeaderText;

    // Details about the required PIN Policy
    private PinPolicyFile.PolicyData pinPolicy;

    /**
     * Starts empty and is reset to the PIN length rules on every validation attempt.
     */
    private TextView statusText;

    /**
     * Returns the builder rather than a String so callers can make further edits, as
     * buildRetryMessage does for {1}. For example, with substitution "3", "You have {0} attempts"
     * becomes "You have 3 attempts"; a translation without {0} comes back unchanged.
     */
    private StringBuilder buildTranslatedMessage(String key, int fallback, String substitutionText) {
        // Replace the first {0} placeholder of the translated string with the substitution text.
        StringBuilder combinedString = new StringBuilder(TranslateHelper.getFormattedTranslation(getHostThread(), key, fallback));
        String tag = "{0}";
        int startsAt = combinedString.indexOf(tag);
        // indexOf gives -1 when the translation has no placeholder, so nothing is replaced.
        if(startsAt != -1) {
            combinedString.replace(startsAt,startsAt+tag.length(),substitutionText);
        }
        return combinedString;
    }

    /**
     * Speaks whatever subHeaderText holds at call time, so callers must set the message first;
     * nothing is sent when accessibility is turned off.
     */
    private void announceError()
    {
        AccessibilityManager am =
                (AccessibilityManager) getApplicationContext().getSystemService (Context.ACCESSIBILITY_SERVICE);
        if (am.isEnabled ())
        {
            AccessibilityEvent ev = AccessibilityEvent.obtain ();
            ev.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            ev.getText().add(subHeaderText.getText());
            am.sendAccessibilityEvent(ev);
        }
    }

    /**
     * The extra keys match the ones CompleteActivity reads: WorkflowTypeChangePin sets its
     * change-PIN flag, and IsSuccess picks Success or PinLocked when that screen is left.
     */
    private void openCompleteScreen(String captionText, boolean success)
    {
        Intent intent = new Intent(this, CompleteActivity.class);
        intent.putExtra("CaptionText", captionText);

        // Whether the PIN change succeeded or the PIN is now locked
        intent.putExtra("IsSuccess", success);

        intent.putExtra("WorkflowType", "WorkflowTypeChangePin");
        startActivity(intent);
    }

    /**
     * Returns true only when the new PIN differs from the current one and every policy check
     * passes. The checks run in a fixed order: same as old, new and confirm mismatch, length,
     * sequential digits, repeated digits, then the overall policy result. The first one that fails
     * decides the single message written to subHeaderText.
     */
    private boolean validateNewPin()
    {
        boolean retVal = false;

        // Written before any check, so the length rules stay visible whatever the outcome.
        statusText.setText(buildRetryMessage());
        // A plain string comparison; an identical new PIN is rejected before the policy is
        // consulted.
        if(!existingPinField.getText().toString().equals(newPinField.getText().toString()))
        {
            HostThread hostThread = getHostThread();
            // With no host thread the method returns false without writing a message, so
            // announceError then repeats whatever subHeaderText already held.
            if(hostThread != null)
            {
                // Single-element arrays are passed to doesPINMeetPolicy and read after it returns,
                // giving one flag per rule.
                boolean[] result = new boolean[1];
                boolean[] correctCharCombo = new boolean[1];
                boolean[] notNumericCombo = new boolean[1];
                boolean[] meetsPatternRegex = new boolean[1];
                boolean[] conformsToEndUserRestrictions = new boolean[1];
                boolean[] validLength = new boolean[1];
                boolean[] notSequentialCombo = new boolean[1];
                boolean[] notRepeatedCombo = new boolean[1];

                // The new Pin and confirm Pin MUST match AND meet the HostThread specified PIN policy
                boolean conformsToPolicy = HostThread.doesPINMeetPolicy(pinPolicy.xml,
                                                                        newPinField.getText().toString(),
                                                                        confirmPinField.getText().toString(),
                                                                        result,
                                                                        correctCharCombo,
                                                                        notNumericCombo,
                                                                        meetsPatternRegex,
                                                                        conformsToEndUserRestrictions,
                                                                        validLength,
                                                                        notSequentialCombo,
                                                                        notRepeatedCombo);

                // A false result flag is reported as the new and confirm PINs not matching.
                if(result[0]) {
                    if(validLength[0]) {
                        if (notSequentialCombo[0]) {
                            if (notRepeatedCombo[0]) {
                                // The overall return value is checked only after the individual
                                // flags pass, so it covers any other rule in the policy.
                                if (conformsToPolicy) {
                                    retVal = true;
                                } else {
                                    TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "883007", R.string.pin_policy_not_met);
                                }
                            } else {
                                TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "891445", R.string.pin_contains_too_many_repeated_numbers);
                            }
                        } else {
                            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "891444", R.string.pin_contains_too_many_sequential_numbers);
                        }
                    } else if(newPinField.getText().toString().length() < pinPolicy.minLength) {
                        // A length failure is split by comparing with minLength: with minLength 4,
                        // a 3-digit PIN is reported as too short, and any other length failure as
                        // too long.
                        TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000014", R.string.new_pin_too_short);
                    } else {
                        TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000015", R.string.new_pin_too_long);
                    }
                } else {
                    TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000013", R.string.new_and_confirm_pins_dont_match);
                }
            }
        }
        else
        {
            // Reached when the new PIN text equals the current PIN text.
            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000016", R.string.new_pin_same_as_old);
        }

        return retVal;
    }

    /**
     * Has three outcomes: the change succeeds, it fails and the PIN is now blocked, or it fails
     * with attempts left and the user stays on this screen.
     */
    private void submitPinChange()
    {
        boolean changed = HostJavaSecureKeystore.forUserChangePIN(existingPinField.getText().toString(), newPinField.getText().toString());

        if(changed)
        {
            Log.i("ChangePinActivity", "User Pin successfully changed");

            // Show the confirmation screen with a custom caption...
            String captionText = "";

            // The caption depends on whether the host is initialised. CompleteActivity checks the
            // same thing to decide between showing its button and returning automatically after
            // three seconds.
            if (HostThreadWrapper.getInstance().isInitialised())
            {
                // Display a regular "change user pin" caption text...
                captionText = TranslateHelper.getFormattedTranslation(getHostThread(), "2000019", R.string.pin_changed_return_main_screen);
            }
            else
            {
                // Display a different caption text to indicate that the phone will need unlocking...
                captionText = TranslateHelper.getFormattedTranslation(getHostThread(), "2000029", R.string.pin_changed_please_wait);
            }

            openCompleteScreen(captionText, true);
        }
        else
        {
            // Reached whenever the keystore refuses the change, whether or not attempts remain.
            Log.w("ChangePinActivity", "Failed to unlock key chain with supplied user PIN");

            // The PIN change failed!...
            if(HostJavaSecureKeystore.isPinBlocked())
            {
                // There are no remaining attempts so the PIN is now blocked...
                // Show the completion screen with a custom caption...
                String captionText = "";
                // Same caption choice as the success branch, but with locked wording and a false
                // success flag.
                if (HostThreadWrapper.getInstance().isInitialised())
                {
                    // Display a regular "pin locked" caption text...
                    captionText = TranslateHelper.getFormattedTranslation(getHostThread(), "2000018", R.string.pin_locked_return_main_screen);
                }
                else
                {
                    // Display a different caption text to indicate that the phone will need unlocking...
                    captionText = TranslateHelper.getFormattedTranslation(getHostThread(), "2000028", R.string.pin_locked_please_wait);
                }

                openCompleteScreen(captionText, false);
            }
            else
            {
                // Show the error message and allow the user to re-attempt PIN change...
                String remainingAttempts = HostJavaSecureKeystore.remainingAttempts();

                // The remaining attempt count from the keystore replaces {0} in the translated
                // message.
                StringBuilder combinedString = buildTranslatedMessage("2000017", R.string.incorrect_pin_attempts_remaining, remainingAttempts);

                // In landscape, join the first two lines of the message
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    // Only the first line break becomes a space. For example, "Incorrect
                    // PIN\nAttempts left: 2\nTry again" becomes "Incorrect PIN Attempts left:
                    // 2\nTry again".
                    int firstLineBreak = combinedString.indexOf("\n");
                    if (firstLineBreak != -1)
                    {
                        combinedString.replace(firstLineBreak, firstLineBreak + 1, " ");
                    }
                }

                subHeaderText.setText(combinedString.toString());

                // Called after the text is set, because the announcement reads subHeaderText.
                announceError();
            }
        }
    }

    /**
     * Fills {0} with the policy minimum and {1} with the maximum. With minLength 4 and maxLength
     * 8, "Enter {0} to {1} digits" becomes "Enter 4 to 8 digits". It reads pinPolicy, so it must
     * not run before the policy is loaded in onCreate.
     */
    private String buildRetryMessage()
    {
        StringBuilder str = buildTranslatedMessage("891326", R.string.pin_retry_number, String.valueOf(pinPolicy.minLength));

        String tag = "{1}";
        int startInsertion = str.indexOf(tag);
        if(startInsertion != -1) {
            // Only substitute the maximum length if the translation has a placeholder for it
            str.replace(startInsertion,startInsertion+tag.length(),String.valueOf(pinPolicy.maxLength));
        }

        return str.toString();
    }

    /**
     * Sets the cancelled result and reports UserAborted before control returns to the workflow
     * control activity.
     */
    @Override
    public void cancelAndExit()
    {
        // Notify the caller that the PIN change was cancelled
        setResult(Activity.RESULT_CANCELED);
        notifyChangePinResult(ChangePinCallback.ResponseStatus.UserAborted);

        startWorkflowControlActivity();
    }

    @Override
    public void onBackPressed()
    {
        // The back key and the on-screen button pass the same key to different base-class exit
        // helpers; the button uses the quiet one.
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
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        // Hide the native ActionBar programmatically
        ActionBar a = getActionBar();
        if (a != null) {
            a.hide();
        }

        // Must come before buildRetryMessage is first called below, since that reads pinPolicy's
        // minimum and maximum lengths; validateNewPin later reads its xml.
        pinPolicy = new PinPolicyFile(this).readPolicy();

        ImageButton mainMenuButton = findViewById(R.id.backToMenuBtn);
        mainMenuButton.setOnClickListener(this);
        mainMenuButton.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        TextView header = findViewById(R.id.headerText);
        TranslateHelper.setTranslatedText(header, getHostThread(), "2000009", R.string.new_pin_title);

        // Cleared here and given text only when validation first runs.
        statusText = findViewById(R.id.headerText2);
        statusText.setText("");

        subHeaderText = findViewById(R.id.subHeaderText);
        subHeaderText.setText(buildRetryMessage());

        TextView existingPinText = findViewById(R.id.enterExistingPINText);
        TranslateHelper.setTranslatedText(existingPinText, getHostThread(), "2000010", R.string.enter_existing_pin);

        TextView enterPinText = findViewById(R.id.enterNewPINText);
        TranslateHelper.setTranslatedText(enterPinText, getHostThread(), "2000011", R.string.enter_new_pin);

        TextView confirmNewPinText = findViewById(R.id.confirmNewPINText);
        TranslateHelper.setTranslatedText(confirmNewPinText, getHostThread(), "2000012", R.string.confirm_new_pin);

        existingPinField = findViewById(R.id.enterExistingPIN);
        newPinField = findViewById(R.id.enterNewPIN);
        confirmPinField = findViewById(R.id.confirmNewPIN);

        // Only the confirm field has a listener, so the next action from the confirm field is the
        // only trigger for submitting the change.
        confirmPinField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean submitConsumed = false;

                // Any other action returns false and is left to the framework's normal handling.
                if(actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    // Hide the keyboard as the Edit box loses focus
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(confirmPinField.getWindowToken(), 0);

                    // Submit the change if the new PIN is valid, otherwise announce the error
                    if (validateNewPin())
                    {
                        // No announcement here, because submitPinChange announces its own error
                        // when attempts remain.
                        submitPinChange();
                    }
                    else
                    {
                        // validateNewPin has already written the message, so it can be spoken now.
                        announceError();
                    }

                    // event consumed
                    submitConsumed = true;
                }

                return submitConsumed;
            }
        });
    }

}
