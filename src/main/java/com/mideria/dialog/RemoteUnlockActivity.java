package com.mideria.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

/**
 * Remote PIN unlock: shows the unlock challenge for the credential, takes the unlock code (in five
 * parts) given by the help desk and a new PIN entered twice, and gives them to the host application
 * in the same form as the headless unlock. The form is sent from the keyboard's action key on the
 * confirmation field.
 */
public class RemoteUnlockActivity extends WorkflowBaseActivity implements View.OnClickListener
{
	/**
	 * The order of these ids is the order in which the parts are joined and refilled. The number
	 * of ids sets how many parts the code is split into.
	 */
	private static final int[] UNLOCK_CODE_PART_IDS = {
			R.id.EditUnlockCode_part1, R.id.EditUnlockCode_part2, R.id.EditUnlockCode_part3,
			R.id.EditUnlockCode_part4, R.id.EditUnlockCode_part5 };

	/**
	 * Filled in onCreate from UNLOCK_CODE_PART_IDS, index for index. unlockCode and
	 * showPreviousUnlockCode both need it to be set first.
	 */
	private EditText[] unlockCodeParts;
	private EditText newPinEntry;
	private EditText confirmPinEntry;
	private TextView lastErrorText;

	/**
	 * Joins the five fields in screen order and drops the spaces in each, so "AB CD" and "EF" give
	 * "ABCDEF". The result is empty when every field is blank.
	 */
	private String unlockCode()
	{
		StringBuilder code = new StringBuilder();
		for (EditText part : unlockCodeParts)
			code.append(StringUtils2.removeSpaces(part.getText().toString()));
		return code.toString();
	}

	/**
	 * Spreads a previously entered unlock code over the five fields, in equal lengths.
	 */
	private void showPreviousUnlockCode(String previousCode)
	{
		if (StringUtils2.isBlank(previousCode))
			return;

		// Rounds the part length up so the parts cover the whole code. For a 12-character code
		// this gives (12 + 4) / 5 = 3.
		int partLength = (previousCode.length() + unlockCodeParts.length - 1) / unlockCodeParts.length;
		for (int i = 0; i < unlockCodeParts.length; i++)
		{
			// The clamping makes trailing parts empty instead of letting substring throw. With
			// length 12 and parts of 3, the spans are 0-3, 3-6, 6-9, 9-12 and 12-12, so the fifth
			// field is cleared.
			int start = Math.min(i * partLength, previousCode.length());
			int end = Math.min(start + partLength, previousCode.length());
			unlockCodeParts[i].setText(previousCode.substring(start, end));
		}
	}

	private void showError(String message)
	{
		lastErrorText.setText(message);
		lastErrorText.setVisibility(View.VISIBLE);
	}

	private void submit()
	{
		String code = unlockCode();
		String newPin = newPinEntry.getText().toString();
		// Returns with no message when the code or the new PIN is empty, and the screen stays
		// open.
		if (code.isEmpty() || newPin.isEmpty())
			return;

		// A mismatch shows the error and keeps the screen open, so the user can correct the PINs
		// and send again.
		if (!newPin.equals(confirmPinEntry.getText().toString()))
		{
			showError(getString(R.string.new_and_confirm_pins_dont_match));
			return;
		}

		// The new PIN fills both newPin and confirmNewPin, because the check above has already
		// shown the two entries are equal.
		String unlockData = StringUtils2.format("<remoteUnlock><newPin>{0}</newPin><confirmNewPin>{1}</confirmNewPin><unlockCode>{2}</unlockCode></remoteUnlock>",
				newPin, newPin, code);
		// Both the data and the code are stored before unlockAndFinish releases the waiting
		// workflow thread, so that thread can read them once it resumes.
		getHostThread().getApplication().setRemoteUnlockPinData(unlockData, code);
		unlockAndFinish();
	}

	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation first. On yes, the prompt text is recorded as the last error
		// and the workflow is cancelled.
		showErrorAndExit("891204", true);
	}

	@Override
	public void onClick(View v)
	{
		// The back-to-menu button cancels the same way as Back, but without asking.
		if (v.getId() == R.id.backToMenuBtn)
			showErrorAndExitQuietly("891204", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_unlock);
		getActionBar().hide();

		Bundle bundle = getIntent().getExtras();

		TextView header = (TextView) findViewById(R.id.headerText);
		header.setText(bundle.getString("workflowTitle"));
		TextView serialNumber = (TextView) findViewById(R.id.smallSubHeaderText);
		serialNumber.setText(bundle.getString("serialNumber"));

		// The error of the previous attempt, if any
		lastErrorText = (TextView) findViewById(R.id.remoteUnlockLastError);
		// The error from the previous attempt is shown if there is one. Otherwise the view is set
		// to GONE, so it takes no space in the layout.
		String lastError = bundle.getString("lastError");
		if (StringUtils2.isNotBlank(lastError))
			showError(lastError);
		else
			lastErrorText.setVisibility(View.GONE);

		((TextView) findViewById(R.id.TextUnlockChallengeTitle)).setText(R.string.unlockChallenge);
		((TextView) findViewById(R.id.TextUnlockChallenge)).setText(bundle.getString("unlockChallenge"));
		((TextView) findViewById(R.id.TextUnlockCode)).setText(R.string.unlockCode);
		((TextView) findViewById(R.id.TextNewPin)).setText(R.string.newPinField);
		((TextView) findViewById(R.id.TextConfirmPin)).setText(R.string.confirmPinField);

		unlockCodeParts = new EditText[UNLOCK_CODE_PART_IDS.length];
		for (int i = 0; i < UNLOCK_CODE_PART_IDS.length; i++)
			unlockCodeParts[i] = (EditText) findViewById(UNLOCK_CODE_PART_IDS[i]);
		// Refills the previous attempt's code. This must run after unlockCodeParts is filled.
		showPreviousUnlockCode(bundle.getString("remoteUnlockPinAttempt"));

		newPinEntry = (EditText) findViewById(R.id.EditNewPin);
		confirmPinEntry = (EditText) findViewById(R.id.EditConfirmPin);
		confirmPinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Both Next and Done send the form, after hiding the keyboard. Returning true
				// consumes the action, so focus does not move on.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(confirmPinEntry.getWindowToken(), 0);
					submit();
					handled = true;
				}
				return handled;
			}
		});

		ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuBtn.setOnClickListener(this);
		// Gives the image button a translated description for accessibility services.
		backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));
	}
}
