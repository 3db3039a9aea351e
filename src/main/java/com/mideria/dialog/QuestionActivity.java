/*
 * Back and the back-to-menu button both leave with the same code, through different methods; only
 * the keyboard's next or done action can deliver an answer, stored on the host application before
 * unlockAndFinish.
 */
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

/**
 * Asks the "question" extra and gives the typed answer to the host application, which is waiting
 * for it. The answer is sent from the keyboard's action key.
 */
public class QuestionActivity extends WorkflowBaseActivity implements View.OnClickListener
{
	private EditText answerEntry;

	@Override
	public void onBackPressed()
	{
		showErrorAndExit("891204", true);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.backToMenuBtn)
			showErrorAndExitQuietly("891204", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		getActionBar().hide();

		// The title and question extras are read without a null check on the bundle, so the
		// launching intent must carry extras.
		Bundle bundle = getIntent().getExtras();
		TextView header = (TextView) findViewById(R.id.headerText);
		header.setText(bundle.getString("title"));
		TextView question = (TextView) findViewById(R.id.subHeaderText);
		question.setText(bundle.getString("question"));
		TextView responseLabel = (TextView) findViewById(R.id.textResponse);
		responseLabel.setText(R.string.responseTitle);

		ImageButton backToMenuBtn = (ImageButton) findViewById(R.id.backToMenuBtn);
		backToMenuBtn.setOnClickListener(this);
		backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

		answerEntry = (EditText) findViewById(R.id.editResponse);
		answerEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
				{
					// The keyboard is hidden even when nothing is sent, leaving the screen open
					// for another try.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(answerEntry.getWindowToken(), 0);

					// Only a non-empty answer is sent
					String answer = answerEntry.getText().toString();
					// Trimming makes a whitespace-only answer count as empty, yet the untrimmed
					// text is what is sent, e.g. " blue " goes as typed.
					if (!answer.trim().isEmpty())
					{
						// Stored before unlockAndFinish, so the answer is in place when the
						// activity ends.
						getHostThread().getApplication().setAnswer(answer);
						unlockAndFinish();
					}
					// Returning true for both actions, even with a blank answer, consumes them so
					// the default next or done handling does not run; other actions stay
					// unhandled.
					handled = true;
				}
				return handled;
			}
		});
	}
}
