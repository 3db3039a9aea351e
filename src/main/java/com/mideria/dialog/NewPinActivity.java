/*
 * Collects a new PIN twice, checks it against a policy passed in the intent extras, and hands an
 * accepted PIN to the host application. onCreate saves or deletes the policy file through
 * PinPolicyFile, then fills the labels and the policy text from the min and max lengths. The
 * confirm field's editor action drives validation: validatePin asks HostThread.doesPINMeetPolicy
 * to fill a set of flags, shows one matching error, and only on success does submitPin store the
 * PIN and unlock. The back key and the back button both go through navigateBack, whose message
 * depends on the workflow type.
 */
package com.mideria.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm.WorkflowType;
import com.mideria.mcm_framework.R;

public class NewPinActivity extends WorkflowBaseActivity implements View.OnClickListener
{
	/**
	 * Raw policy string from the "policyXML" extra; it is passed as is to doesPINMeetPolicy and
	 * written to the policy file.
	 */
	private String policyXml = null;
	private EditText pinEntry = null;
	private EditText confirmPinEntry = null;
	private TextView policyText = null;
	private TextView errorText = null;
	/**
	 * Both lengths come from extras, and Bundle.getInt gives 0 when a key is absent. They fill the
	 * policy text and decide between the too-short and too-long messages.
	 */
	private int minLength;
	private int maxLength;
	
	/**
	 * @return true if pin meets policy
	 */
	private boolean validatePin()
	{
		// Stays true when there is no host thread, so no checks run and the caller goes on to
		// submit.
		boolean meetsPolicy = true;
		
		if (getHostThread() != null)
		{						
			// Each one-element array is an out parameter that doesPINMeetPolicy sets, so one call
			// can report every separate check.
			boolean[] pinsMatch = new boolean[1];
			boolean[] correctCharCombo = new boolean[1];
			boolean[] notNumericCombo = new boolean[1];
			boolean[] meetsPatternRegex = new boolean[1];
			boolean[] conformsToEndUserRestrictions = new boolean[1];
			boolean[] validLength = new boolean[1];
			boolean[] notSequentialCombo = new boolean[1];
			boolean[] notRepeatedCombo = new boolean[1];
			
			meetsPolicy = HostThread.doesPINMeetPolicy(policyXml, pinEntry
					.getText().toString(), confirmPinEntry.getText()
					.toString(), pinsMatch, correctCharCombo, notNumericCombo, meetsPatternRegex,
					conformsToEndUserRestrictions, validLength, notSequentialCombo, notRepeatedCombo);
			
			// Cleared first so an error from an earlier attempt does not stay on screen once that
			// problem is gone.
			errorText.setText("");
			// A bad character mix, an all-numeric PIN or an end-user restriction all share message
			// 891329 and take priority. Otherwise the checks are tried in order (length, match,
			// sequence, repetition), and only the first failure is shown.
			if ((correctCharCombo[0]) && (notNumericCombo[0]) && (conformsToEndUserRestrictions[0]))
			{
				if (!validLength[0])
				{
					// With minLength 4, "12" gets the too-short message. Any other invalid length,
					// such as 13 characters when maxLength is 12, falls to the too-long message.
					if (pinEntry.getText().length() < minLength)
					{

						// Do not display message if the length == 0
						if ((pinEntry.getText().length() > 0)
								|| ((confirmPinEntry.getText().length()) > 0))
							errorText.setText(TranslateHelper
									.getTranslationOrDefault(getHostThread(), "891328"));
					}
					else
					{
						errorText.setText(TranslateHelper
								.getTranslationOrDefault(getHostThread(), "891330"));
					}
				}
				else if (!pinsMatch[0])
				{
					errorText.setText(TranslateHelper
							.getTranslationOrDefault(getHostThread(), "883006"));
				}
				else if (!notSequentialCombo[0])
				{
					errorText.setText(TranslateHelper
							.getTranslationOrDefault(getHostThread(), "891444"));
				}
				else if (!notRepeatedCombo[0])
				{
					errorText.setText(TranslateHelper
							.getTranslationOrDefault(getHostThread(), "891445"));
				}
			}
			else
			{
				errorText.setText(TranslateHelper
						.getTranslationOrDefault(getHostThread(), "891329"));
			}

			// Runs after the text is set, so the announcement reads the message just chosen.
			if (!meetsPolicy)
				announceError();

		}
		
		return meetsPolicy;
	}

	private void announceError()
	{
		// Sends the current error text as a TYPE_ANNOUNCEMENT event so a screen reader speaks it;
		// nothing is sent while accessibility is off.
		AccessibilityManager accessibilityManager = (AccessibilityManager) getApplicationContext()
				.getSystemService(ACCESSIBILITY_SERVICE);
		if (accessibilityManager.isEnabled())
		{
			AccessibilityEvent event = AccessibilityEvent.obtain();
			event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.getText().add(errorText.getText());
			accessibilityManager.sendAccessibilityEvent(event);
		}
	}
	
	private void navigateBack()
	{
		HostThreadWrapper wrapper = HostThreadWrapper.getInstance();

		WorkflowType lFlowType = wrapper.getWorkflowProperties().getWorkflowType();

		// Provisioning uses message 891317; every other workflow uses 891204.
		switch (lFlowType)
		{		
		case eProvisionDevice:
			showErrorAndExit("891317", true);
			break;				
		default:
			showErrorAndExit("891204", true);
			break;
		}
	}
	
	/**
	 * Only the first field is read, since validation has already checked that both fields match.
	 */
	public final void submitPin()
	{
		String pin = pinEntry.getText().toString();
		getHostThread().getApplication().setPin(pin);
		unlockAndFinish();
	}
	
	public String buildPolicyText()
	{
		// Expects the translation to contain both {0} and {1}. The search for {1} runs after {0}
		// has been replaced, because the number's length can differ from the token's and shift
		// later positions. For example, "Use {0} to {1} digits" with 4 and 12 becomes "Use 4 to 12
		// digits".
		final String unformattedPolicyText = TranslateHelper.getTranslationOrDefault(getHostThread(), "891326");
		final StringBuilder formattedPolicyText = new StringBuilder(unformattedPolicyText);
		final String MIN_TOKEN = "{0}";
		final String MAX_TOKEN = "{1}";
		
		int pos = formattedPolicyText.indexOf(MIN_TOKEN);
		formattedPolicyText.replace(pos, pos+MIN_TOKEN.length(), Integer.toString(minLength));
		
		pos = formattedPolicyText.indexOf(MAX_TOKEN);
		formattedPolicyText.replace(pos, pos+MAX_TOKEN.length(), Integer.toString(maxLength));
		
		return formattedPolicyText.toString();
	}
	
	@Override
	public void onBackPressed()
	{
		navigateBack();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backToMenuBtn:
			navigateBack();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_pin);
		getActionBar().hide();

		// The policy is saved so a later PinPolicyFile.readPolicy sees it; a missing or empty
		// policy deletes any stale file instead. Failures are only logged.
		Bundle bundle = getIntent().getExtras();
		policyXml = bundle.getString("policyXML");

		minLength = bundle.getInt("minLengthPolicy");
		maxLength = bundle.getInt("maxLengthPolicy");
		
		PinPolicyFile pinFile = new PinPolicyFile(this);
		
		if (policyXml == null || policyXml.length() == 0)
		{
			if (!pinFile.deletePolicy())
				Log.e("com.mideria.mcm", "Failed to remove previous Policy Data XML");
		}
		else
		{
			if (!pinFile.writePolicy(policyXml))
				Log.e("com.mideria.mcm", "Failed to write new Policy Data XML");
		}

		TextView headerText = (TextView) findViewById(R.id.headerText);
		TranslateHelper.setTranslatedText(headerText, getHostThread(), "891324",
				R.string.new_pin_title);

		policyText = (TextView) findViewById(R.id.pinPolicyText);
		// Must come after minLength and maxLength are read, because buildPolicyText uses them.
		policyText.setText(buildPolicyText());		
		
		errorText = (TextView) findViewById(R.id.pinErrorText);
		errorText.setText("");
		
		TextView newPinText = (TextView) findViewById(R.id.EnterPINText);
		TranslateHelper.setTranslatedText(newPinText, getHostThread(), "891325",
				R.string.new_pin_caption);

		TextView confirmPinText = (TextView) findViewById(R.id.ConfirmPINText);
		TranslateHelper.setTranslatedText(confirmPinText, getHostThread(), "891022", 
				R.string.confirm_pin_caption);
		
		pinEntry = (EditText) findViewById(R.id.EnterPIN);
		confirmPinEntry = (EditText) findViewById(R.id.ConfirmPIN);
		
		// Validation runs only from the confirm field's editor action. Returning true consumes the
		// action whether or not the PIN passes, so on failure the screen stays up with the error
		// shown.
		confirmPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				// soft keyboard may be open or hidden -- cover both cases
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(confirmPinEntry.getWindowToken(), 0);
				
				// validate the entered pin
				if (validatePin())
				{
					submitPin();
				}
				return true;
			}
		});
		
		ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuBtn.setOnClickListener(this);		
		backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));
	}
}
