/*
 * Prompts for an existing PIN, using the title, prompt and attempt count from intent extras, and
 * passes the typed PIN to the host application. A submit happens only on IME_ACTION_NEXT with a
 * non-empty field; pinSubmit stores the PIN and unlocks. On a retry, a sub-heading formatted with
 * the attempt count is shown.
 */
package com.mideria.dialog;

import android.content.Context;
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
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

public class PinActivity extends WorkflowBaseActivity implements View.OnClickListener 
{
	private EditText pinEntry = null;
	
	private boolean hasInput()
	{
		return !pinEntry.getText().toString().isEmpty();
	}
	
	/**
	 * Builds the spoken text as header, ". ", then sub-heading; "A" and "B" give "A. B". The
	 * sub-heading is included even while it is invisible. Returning true marks the event as fully
	 * populated.
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent event)
	{
		TextView headerText = (TextView)findViewById(R.id.headerText);
		TextView subText = (TextView)findViewById(R.id.subHeadingText);
		String text = "";
		if (headerText != null)
			text += headerText.getText();
		if (subText != null)
			text += ". " + subText.getText();
		event.getText().add(text);
		
		return true;
	}
	
	@Override
	public void onBackPressed() 
	{
		// The back key shows the error exit, while the back button at 305 uses the quiet variant
		// with the same message ID.
		showErrorAndExit("891204", true);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.backToMenuBtn:
			showErrorAndExitQuietly("891204", true);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);
		getActionBar().hide();
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(title);
		String prompt = bundle.getString("prompt");
		header = (TextView)findViewById(R.id.pinPrompt);
		header.setText(prompt);
		// Missing extras read as 0 and false, so an intent without "isFirstAttempt" is treated as
		// a retry.
		int attempts = bundle.getInt("attempts");
		boolean firstAttempt = bundle.getBoolean("isFirstAttempt");
		TextView subText = (TextView)findViewById(R.id.subHeadingText);
		if (!firstAttempt)
		{
			subText.setVisibility(View.VISIBLE);
			// The 2000017 translation is formatted with the attempts count from the extras.
			String subTextString = StringUtils2.format(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000017"), attempts);
			subText.setText(subTextString);
		}
		
		else
			subText.setVisibility(View.INVISIBLE);
	
		ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuBtn.setOnClickListener(this);		
		backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));
		
		pinEntry = (EditText)findViewById(R.id.cryptoPin);
		
		final TextView.OnEditorActionListener textListener = new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Hide the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
				  
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) 
				{
					// An empty field still consumes the action (the keyboard is already hidden)
					// but submits nothing.
					if (hasInput())
						pinSubmit(v);
					handled = true;
				}
				return handled;
			}
		};
		
		pinEntry.setOnEditorActionListener(textListener);
	}
	
	public final void pinSubmit(View v)
	{
		// Looks up the same field again before reading it, then hands the PIN over and unlocks.
		pinEntry = (EditText)findViewById(R.id.cryptoPin);
		String pin = pinEntry.getText().toString();
		getHostThread().getApplication().setPin(pin);
		unlockAndFinish();
	}
}
