/*
 * Shows an error caption and text taken from intent extras, with three buttons whose visibility
 * comes from boolean extras: main menu, more details and retry. onClick builds one intent for the
 * clicked button and starts it. The menu button goes back through buildWorkflowIntent, retry
 * restarts WorkflowControlActivity with a fixed start mode, and more details opens
 * MoreDetailsActivity with any HttpStatus and DiagnosticCode extras. The stayOnThisActivity flag
 * set in onCreate also makes the back key do nothing.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.MoreDetailsActivity;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.mcm_framework.R;

public class ErrorActivity extends WorkflowBaseActivity implements View.OnClickListener
{
    /**
     * Set in onCreate from the StayOnThisActivity extra; when true it hides the menu button and
     * makes the back key do nothing.
     */
    private boolean stayOnThisActivity;
    
    @Override
    public void onBackPressed()
    {
		// When staying is requested the back key is swallowed, so this screen can only be left by
		// a visible button.
		if (!stayOnThisActivity)
		{
            Intent intent = buildWorkflowIntent();
            startActivity(intent);
		}
    }
    
    @Override
    public void onClick(View v)
    {
        // Each handled button assigns its own intent; the single startActivity call below launches
        // it.
        Intent intent = null;

        switch(v.getId())
        {
            case R.id.backToMenuBtn:
            {
                intent = buildWorkflowIntent();
                break;
            }
            case R.id.retryBtn:
            {
                // Go back to main screen and retry the workflow
                intent = new Intent(this, WorkflowControlActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing WorkflowControlActivity in the task
                // is reused and the activities above it are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 12);
                break;
            }
            case R.id.more_details_button:
            {
                intent = new Intent(this, MoreDetailsActivity.class);
                Bundle bundle = getIntent().getExtras();
                // Each diagnostic value is forwarded only if this screen received it, so
                // MoreDetailsActivity gets no empty entries.
                if(bundle != null)
                {
                    String httpStatus = bundle.getString("HttpStatus");
                    if(httpStatus != null)
                    {
                        intent.putExtra("HttpStatus", httpStatus);
                    }

                    String diagnosticCode = bundle.getString("DiagnosticCode");
                    if(diagnosticCode != null)
                    {
                        intent.putExtra("DiagnosticCode", diagnosticCode);
                    }
                }
                break;
            }
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        getActionBar().hide();

        Bundle extras = getIntent().getExtras();
        String captionText = extras.getString("CaptionText");
        
        TextView header = (TextView) findViewById(R.id.headerText);
        header.setText(captionText);

        String errorText = extras.getString("errorText");
        TextView subHeading = (TextView) findViewById(R.id.subHeaderText);
        subHeading.setText(errorText);

        // Get the main menu button
        ImageButton mainMenuButton = (ImageButton) findViewById(R.id.backToMenuBtn);

        // Translate its content description
        mainMenuButton.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        // Set the visibility status of the button based on the flag in the intent
        boolean stayOnThisActivityIndicator = extras.getBoolean("StayOnThisActivity");
		// A missing extra reads as false, so the menu button is shown and clickable by default.
		if (stayOnThisActivityIndicator == true)
		{
            mainMenuButton.setVisibility(View.INVISIBLE);
			stayOnThisActivity = true;
		}
		else
		{
            mainMenuButton.setVisibility(View.VISIBLE);
            mainMenuButton.setOnClickListener(this);
			stayOnThisActivity = false;
		}

        Button moreDetailsButton = (Button) findViewById(R.id.more_details_button);
        // Missing means false here too, so the more details button is shown unless it is
        // explicitly hidden.
        boolean moreDetailsButtonInVisibilityIndicator = extras.getBoolean("MoreDetailsInvisibility");
        if (moreDetailsButtonInVisibilityIndicator)
        {
            moreDetailsButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            moreDetailsButton.setVisibility(View.VISIBLE);

            // set up the more details button text
            String moreDetailsText = TranslateHelper.getFormattedTranslation(getHostThread(), "891375", R.string.more_details);
            // The ellipsis is appended after translation, so every language gets it.
            moreDetailsText += "\u2026"; // ellipsis character
            moreDetailsButton.setText(moreDetailsText);
            moreDetailsButton.setOnClickListener(this);
        }

        // work out whether or not to make the retry button available
        boolean retryVisibility = extras.getBoolean("RetryVisbility");
        // Retry is hidden unless its extra is true, and GONE, unlike INVISIBLE, also frees its
        // space in the layout.
        Button retryButton = (Button) findViewById(R.id.retryBtn);
        if (retryVisibility)
        {
            retryButton.setText(TranslateHelper.getFormattedTranslation(getHostThread(), "891333", R.string.btn_retry));
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(this);
        }
        else
        {
            retryButton.setVisibility(View.GONE);
        }
    }
}
