/*
 * Shows a caption for a finished workflow and, when the user leaves, routes control according to
 * the WorkflowType extra. onCreate turns that extra into at most one of five flags. proceed,
 * reached from the button, the back key or the auto-return timer, checks them in order. Provision
 * or renewal restarts WorkflowControlActivity with any Wi-Fi key and certificate extras. PIN
 * unlock, change PIN and enable fingerprint each report a result and then start the workflow
 * control activity. Any other type just finishes. When the host is not initialised, the button is
 * hidden and a three-second timer calls proceed instead.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowBaseActivity;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.mcm_framework.R;

import java.io.Serializable;

public class CompleteActivity extends WorkflowBaseActivity implements View.OnClickListener
{
    /**
     * Reset and set in onCreate through an else-if chain, so at most one of these flags is true.
     */
    private boolean provisionDone;
    private boolean renewalDone;
    private boolean changePinDone;
    private boolean enableFingerprintDone;
    private boolean pinUnlockDone;
    /**
     * Created only when the host is not initialised; it stays null otherwise, which is why every
     * use checks for null.
     */
    private CountDownTimer autoReturnTimer = null;

    /**
     * After a provision or renewal, restarts the {@link WorkflowControlActivity}; otherwise reports the
     * result of the completed workflow to its caller, or simply finishes.
     */
    private void proceed()
    {
        // Cancel the timer if the user clicked the button to go back manually.
        if (autoReturnTimer != null)
        {
            // Stops the timer from calling proceed a second time after the user has already left
            // manually.
            autoReturnTimer.cancel();
        }

        // Provision and renewal are checked first, so they win over the other flags.
        if (provisionDone || renewalDone)
        {
            // Go back to main screen and re-start latest activity to re-initialise entire system...
            Intent i = new Intent(this, WorkflowControlActivity.class);

            // Pass the Wi-Fi private key and certificate if passed to this activity
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Each Wi-Fi extra is copied under the same key, and only when this activity received
            // it.
            Serializable privateKey = getIntent().getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY");
            if (privateKey != null)
            {
                i.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY", privateKey);
            }
            Serializable certificate = getIntent().getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE");
            if (certificate != null)
            {
                i.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE", certificate);
            }

            i.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionViaExitSuccess);
            startActivity(i);
        }
        else
        {
            if (pinUnlockDone)
            {
                notifyUnlockResult(UnlockResponseCallback.ResponseStatus.Success);

                startWorkflowControlActivity();
            }
            else if(changePinDone)
            {
                ChangePinCallback.ResponseStatus status;

                // A missing IsSuccess extra reads as false and is reported as PinLocked.
                if (getIntent().getBooleanExtra("IsSuccess", false))
                {
                    status = ChangePinCallback.ResponseStatus.Success;
                }
                else
                {
                    status = ChangePinCallback.ResponseStatus.PinLocked;
                }

                notifyChangePinResult(status);

                startWorkflowControlActivity();
            }
            else if (enableFingerprintDone)
            {
                notifyEnableFingerprintResult(EnableFingerprintResponseCallback.ResponseStatus.FingerprintEnabled);

                startWorkflowControlActivity();
            }
            else
            {
                // Reached for an empty or unrecognised WorkflowType.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        proceed();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here keeps onFinish from calling proceed after the activity has been
        // destroyed.
        if (autoReturnTimer != null)
        {
            autoReturnTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.backToMenuBtn:
            {
                proceed();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete);
        getActionBar().hide();

        Bundle extras = getIntent().getExtras();
        String captionText = extras.getString("CaptionText");

        TextView header = (TextView) findViewById(R.id.headerText);
        header.setText(captionText);
        
        TextView subHeading = (TextView) findViewById(R.id.subHeaderText);
        subHeading.setText("");
        
        provisionDone = false;
        renewalDone = false;
        changePinDone = false;
        pinUnlockDone = false;
        enableFingerprintDone = false;

        // The empty default keeps the equals calls below from failing when the extra is missing;
        // it matches no type, so proceed just finishes.
        String workflowType = extras.getString("WorkflowType", "");
        
        if (workflowType.equals("WorkflowTypeProvisionDone"))
        	provisionDone = true;
        else if (workflowType.equals("WorkflowTypeRenewalDone"))
        	renewalDone = true;
        else if (workflowType.equals("WorkflowTypeChangePin"))
            changePinDone = true;
        else if (workflowType.equals("WorkflowTypePinUnlockDone"))
            pinUnlockDone = true;
        else if (workflowType.equals("WorkflowTypeEnableFingerprint"))
            enableFingerprintDone = true;

        // One check decides both whether the button works and whether the auto-return timer runs.
        boolean isInitialised = HostThreadWrapper.getInstance().isInitialised();
        ImageButton mainMenuButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        if (isInitialised)
        {
            mainMenuButton.setOnClickListener(this);
            mainMenuButton.setContentDescription(TranslateHelper.getTranslationOrDefault(getHostThread(), "2000038"));
        }
        else
        {
            mainMenuButton.setVisibility(View.GONE);
        }

        // If the app is not initialised, show the message briefly and then proceed automatically.
        if (!isInitialised)
        {
            // The tick interval equals the total of 3000 ms, so onTick does nothing and only
            // onFinish matters.
            autoReturnTimer = new CountDownTimer(3000,3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    proceed();
                }
            };
            autoReturnTimer.start();
        }
    }
}
