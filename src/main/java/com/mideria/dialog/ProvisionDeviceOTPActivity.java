/*
 * Collects a one-time password for device provisioning. If the intent already carries an OTP, the
 * result is returned at once without showing a layout. Otherwise, on IME_ACTION_NEXT the spaces
 * are removed and a non-empty OTP is either returned as the activity result (when a job id is
 * present) or given to the host application. The "MaximumNumberOfAttempts" extra marks a previous
 * failure. A static counter tracks failures across instances, and when attempts run out the
 * activity ends with result code 2 and error extras.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.Logger;
import com.mideria.util.Prefs;
import com.mideria.util.StringUtils2;

public class ProvisionDeviceOTPActivity extends WorkflowBaseActivity implements View.OnClickListener 
{	
	/**
	 * Parsed from a string extra; 0 when absent. A positive value means the OTP is returned to the
	 * caller instead of being submitted.
	 */
	private int jobId;
	private String deviceUser;
	private String deviceName;
	private String otp;
	private EditText otpEntry;
	/**
	 * Decides whether the back key and the back button cancel the workflow or take the error exit.
	 */
	private boolean otpStarted;
	/**
	 * Static, so the count outlives each activity instance within the process. It is reset to 0
	 * when a launch carries no attempt limit.
	 */
	private static int failedAttempts;  
	
	private void returnResultAndFinish() 
	{
		// Packs the start state, mode, job id (as a string), device user, device name and OTP into
		// a RESULT_OK intent. It also sets the stored "job" preference to 0 so the job is not
		// collected again.
		Logger.log("Collecting now", this.jobId);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("com.mideria.mcm.start_state", IntentExtras.StartState.START_SMS_DEVICE_PROVISION.ordinal())
		.putExtra("startUpMode", "provisionDevice")
		.putExtra(IntentExtras.JOB_ID, Integer.toString(this.jobId))
		.putExtra(IntentExtras.DEVICE_USER, this.deviceUser)
		.putExtra(IntentExtras.DEVICE_NAME, this.deviceName)
		.putExtra(IntentExtras.OTP, this.otp);

		this.setResult(RESULT_OK, resultIntent);

		// clear the persisted job id
		Prefs.putInt(this.getApplicationContext(), "job", 0);

		this.finish();
	}
	
	private void submitOtp()
	{
		// Used when no job is pending: the host application receives the OTP and the screen
		// unlocks and finishes.
		getHostThread().getApplication().setOTP(otp);
		unlockAndFinish();
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent event)
	{
		TextView title = (TextView)findViewById(R.id.title);
		event.getText().add(title.getText());
		
		return true;
	}
	
	@Override
	public void onBackPressed() 
	{
		if (otpStarted)
		{
			cancelAndExit();
		}
		else
		{
			// The flag becomes true once any failure has been counted.
			showErrorAndExit("891317", failedAttempts != 0);
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.backToMenuBtn:
			if (otpStarted)
			{
				cancelAndExit();
			}
			else
			{
				showErrorAndExitQuietly("891317", failedAttempts != 0);
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		otpStarted = false;

		Intent intent = getIntent();
		
		String p = intent.getStringExtra(IntentExtras.JOB_ID);
		if(p == null)
		{
			jobId = 0;
		}
		else
		{
			jobId = Integer.parseInt(p);
		}
		
		deviceUser = intent.getStringExtra(IntentExtras.DEVICE_USER);
		deviceName = intent.getStringExtra(IntentExtras.DEVICE_NAME);
		// -1 means no previous attempt failed; any other value is the allowed total.
		int maxAttempts = intent.getIntExtra("MaximumNumberOfAttempts", -1);
		
		String otpExtra = intent.getStringExtra(IntentExtras.OTP);
		if (otpExtra != null && !otpExtra.equals("")) {
			// Sometimes we already have the OTP
			otp = otpExtra;

			// Finishes before setContentView, so none of the entry views exist in this path.
			this.returnResultAndFinish();
		}

		else 
		{
			setContentView(R.layout.activity_provision_device_otp);		
			
			String okTranslation = TranslateHelper.getFormattedTranslation(getHostThread(), "891337", R.string.enter_otp);
	        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        getActionBar().setCustomView(R.layout.custom_action_bar);
	        TextView title = (TextView)findViewById(R.id.title);
	        title.setText(okTranslation);
	        
	        View promptText = findViewById(R.id.otpPrompt);
	        TranslateHelper.setTranslatedText(promptText, getHostThread(), "891336", R.string.enter_password);
	        
			View enterOTPText = findViewById(R.id.enterOtp);
			TranslateHelper.setTranslatedText(enterOTPText, getHostThread(), "891337", R.string.enter_otp);
			
			otpEntry = (EditText) findViewById(R.id.otpTextField);
			
			otpEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
		            boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_NEXT) {
						// Hide the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(otpEntry.getWindowToken(), 0);

						// Spaces are stripped, so input made only of spaces counts as empty and
						// submits nothing.
						otp = StringUtils2.removeSpaces(otpEntry.getText().toString());
						// only continue with a non-empty OTP
						if (otp.length() > 0)
						{
							// collecting for a job
							if (jobId > 0)
							{
								returnResultAndFinish();
							}
							else
							{
								submitOtp();
							}
						}
						handled = true;
		            }
		            return handled;
				}
			});
			
			ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
			backToMenuBtn.setOnClickListener(this);
			
			
			backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));
	
			// Determine if we are showing a 'password incorrect' error
			if (maxAttempts > -1)
			{	// previous attempt has failed
			    TextView otpIncorrect = (TextView) findViewById(R.id.otpIncorrect);
			    
				// Counts only on a fresh creation, so recreating from saved state (for example
				// after rotation) does not count the same failure twice.
				if (savedInstanceState == null)
					failedAttempts++;
				// With maxAttempts 3, the first failure leaves 2 and the third leaves 0, which
				// ends the flow.
				int remainingAttempts = maxAttempts - failedAttempts;
				
				// Fail activity if client has run out of attempts.
				if (remainingAttempts < 1) 
				{
					// Too many attempts
					this.getLogger().writeLog("An incorrect password has been entered too many times");
					// The OTP is cleared and the host unlocked so the waiting side continues.
					// Result code 2 carries the error ID and diagnostic code back to the caller.
					getHostThread().getApplication().setOTP(null);
					getHostThread().getApplication().unlock();
	
					Intent returnIntent = new Intent();
	
					returnIntent.putExtra("detailedMessage", getResources().getString(R.string.incorrect_otp_too_many_times));
					returnIntent.putExtra("userErrorID", "891315");
					returnIntent.putExtra("httpStatus", "");
					returnIntent.putExtra("diagnosticCode", "IA80020");
	
					setResult(2, returnIntent);
	
					finish();
				} 
				else 
				{				
					// {0} becomes the remaining count, and {1} becomes "s" or is removed when one
					// attempt remains. A template like "{0} attempt{1} left" gives "2 attempts
					// left" or "1 attempt left". A missing token is simply skipped.
					StringBuilder transRemainingAttempts = new StringBuilder(TranslateHelper.getFormattedTranslation(getHostThread(), "891316", R.string.incorrect_otp));
	
					int tokenPosition = transRemainingAttempts.indexOf("{0}");
					if (tokenPosition != -1)
						transRemainingAttempts.replace(tokenPosition, tokenPosition+"{0}".length(), Integer.toString(remainingAttempts));
	
					tokenPosition = transRemainingAttempts.indexOf("{1}");
					if (tokenPosition != -1)
					{
						if (remainingAttempts == 1)
							transRemainingAttempts.delete(tokenPosition, tokenPosition+"{1}".length());
						else
							transRemainingAttempts.replace(tokenPosition, tokenPosition+"{1}".length(), "s");
					}
	
					otpIncorrect.setText(transRemainingAttempts.toString());
					otpIncorrect.setVisibility(View.VISIBLE);
				}
			}
			else 
			{
				// No failure is signalled, so the static counter starts over for this provisioning
				// run.
				failedAttempts = 0;
			}
		}
	}
}
