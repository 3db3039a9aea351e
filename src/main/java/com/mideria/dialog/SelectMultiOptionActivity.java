/*
 * Lets the user pick one entry from the "options" string array in the launching intent. Each
 * option is shown as a radio button under an optional title and sub-header. onCreate builds the
 * buttons and preselects the first one. The submit button calls selectMultiOption, which stores
 * the index of the checked button in the host application and closes the screen through
 * unlockAndFinish.
 */
package com.mideria.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;
import com.mideria.util.StringUtils2;

public class SelectMultiOptionActivity extends WorkflowBaseActivity implements View.OnClickListener
{

	@Override
	public void onBackPressed() { showErrorAndExit("891204", true); }


	@Override
	public void onClick( View v )
	{
		int id = v.getId();
		if ( id == R.id.backToMenuBtn )
		{
			showErrorAndExitQuietly("891204", true );
		}
		else if ( id == R.id.submitButton )
		{
			selectMultiOption(v);
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_select_multi_option );

		final View submitBtn = findViewById(R.id.submitButton);
		TranslateHelper.setTranslatedText(submitBtn, getHostThread(), "891503", R.string.submitText);

		final Bundle optionsBundle = getIntent().getExtras();
		// The intent must carry an "options" array; it is iterated without a null check.
		final String []options = optionsBundle.getStringArray( "options" );

		String title = optionsBundle.getString( "title" );
		setTextIfPresent(R.id.headerText, title);

		String subHeaderText = optionsBundle.getString("subHeaderText");
		setTextIfPresent(R.id.subHeaderText, subHeaderText);

		final ImageButton backToMenuBtn = (ImageButton) findViewById( R.id.backToMenuBtn );
		backToMenuBtn.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

		getActionBar().hide();

		final RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		int c = 0;
		for ( String option : options )
		{
			RadioButton rb = new RadioButton(this);
			rg.addView(rb);
			rb.setTextSize(18f);
			rb.setTextColor(0xFF000000);
			rb.setText(option);
			// Button ids are the option positions 0..n-1, which lets rg.check(0) select the first
			// option.
			rb.setId(c);
			c++;
		}
		// Preselecting the first option means a submit always has a choice when at least one
		// option exists.
		rg.check(0);
		rg.invalidate();
	}


	private void setTextIfPresent(int viewId, String displayText)
	{
		TextView textView = (TextView)findViewById(viewId);
		// A null or blank value leaves the text defined in the layout in place.
		if(StringUtils2.isNotBlank(displayText))
			textView.setText(displayText);
	}
	public final void selectMultiOption(View v)
	{

		final RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
		// The result is the checked button's position among the group's children, not its id. With
		// no options nothing is checked, the lookup by -1 finds no view, and indexOfChild returns
		// -1.
		int radioButtonID = rg.getCheckedRadioButtonId();
		View radioButton = rg.findViewById(radioButtonID);
		int id = rg.indexOfChild(radioButton);
		getHostThread().getApplication().setSelectedOption(id);

		unlockAndFinish();
	}
}
