/*
 * Prompts for a logon name and passes it to the host application. Pressing the keyboard's next
 * action with a non-empty field calls logonName, which stores the text on the host thread's
 * application and then calls unlockAndFinish. An empty field consumes the action without
 * submitting. The back key and the on-screen button leave through base-class exit helpers, the
 * button using the quiet one.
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
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm_framework.R;

public class LogonActivity extends WorkflowBaseActivity implements View.OnClickListener
{
    /**
     * Assigned in onCreate; the editor listener reads it, so it must be set before any key action
     * arrives.
     */
    private EditText logonNameField = null;

    /**
    * Called when the logon name is submitted.
    * 
    * @param view The current view component
    */
    public final void logonName(View view)
    {
    	// The text is read from the view found by id, so the result does not depend on which view
    	// is passed in.
    	EditText text = (EditText) findViewById(R.id.editLogonName);
		// The name is stored before unlockAndFinish is called.
		HostThreadWrapper.getInstance().getHostThread().getApplication().setLogonName(text.getText().toString());
		unlockAndFinish();
    }

    @Override
    public void onBackPressed()
    {
    	// Uses the same exit key as the on-screen button, but the non-quiet helper.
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
    
    /**
     * Called when the LogonActivity is created.
     * 
     * @param savedInstanceState A Bundle containing the activity's previous state.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logon);
        getActionBar().hide();

        // The header and prompt below are translated with this host thread, taken from the wrapper
        // singleton.
        HostThread hostThread = HostThreadWrapper.getInstance().getHostThread();

        TextView header = (TextView) findViewById(R.id.headerText);
        TranslateHelper.setTranslatedText(header, hostThread, "891340", R.string.logonMyIDlogon);

        TextView labelLogonText = (TextView) findViewById(R.id.logonPrompt);
        TranslateHelper.setTranslatedText(labelLogonText, hostThread, "891341", R.string.logonMyIDPrompt);
        
        ImageButton mainMenuButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        mainMenuButton.setOnClickListener(this);
        mainMenuButton.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));

        // Set up the action listener on the logon name field.
        logonNameField = (EditText) findViewById(R.id.editLogonName);
        logonNameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // first hide the keyboard regardless
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden for every action, including ones that are then not
                // handled.
                imm.hideSoftInputFromWindow(logonNameField.getWindowToken(), 0);

                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    // With an empty field nothing is submitted, but the action is still consumed,
                    // so the user stays on this screen with the keyboard closed.
                    if (logonNameField.getText().length() > 0)
                    {
                        // pressing 'next' is the same as pressing the submit button, so call that method
                        logonName(logonNameField);
                    }

                    // event consumed
                    return true;
                }

                // Actions other than next are left to the framework's default handling.
                return false;
            }
        });
    }
}
