package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowEngine;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioActivity;
import com.telravio.directcontrol.enrollment.flow.WelcomeTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the tenant's welcome page during enrollment. WelcomeTask waits for this screen: Continue
 * sends the welcome event with RESULT_SUCCESS, so enrollment goes on; Back sends RESULT_FAILURE,
 * which ends the enrollment.
 */
public class WelcomeActivity extends TelravioActivity {
    private static final String TAG = "WelcomeActivity";
    public static final String EXTRA_WELCOME_INFO = "com.telravio.directcontrol.activity.EXTRA_WELCOME_INFO";

    /** Set once the event is sent, so the workflow is answered only once. */
    private boolean mAnswered;

    public WelcomeActivity() {
        // No app lock while enrolling.
        removeBehavior(6);
        removeBehavior(7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        TextView title = (TextView) findViewById(R.id.welcome_title);
        TextView message = (TextView) findViewById(R.id.welcome_message);
        String infoString = getIntent().getStringExtra(EXTRA_WELCOME_INFO);
        if (infoString != null) {
            try {
                JSONObject info = new JSONObject(infoString);
                title.setText(info.optString("Title"));
                message.setText(info.optString("Message"));
            } catch (JSONException e) {
                LogUtil.error(TAG, "Invalid welcome info", e);
            }
        }

        Button continueButton = (Button) findViewById(R.id.welcome_continue);
        continueButton.setOnClickListener(v -> answer(Node.RESULT_SUCCESS));
    }

    @Override
    public void onBackPressed() {
        answer(Node.RESULT_FAILURE);
    }

    private void answer(int result) {
        if (!mAnswered) {
            mAnswered = true;
            LogUtil.info(TAG, "Welcome screen answered: " + result);
            WorkflowEngine.getInstance().getEventManager()
                    .sendEvent(WelcomeTask.EVENT_WELCOME_ENROLLMENT_CLICKED, result);
        }
        finish();
    }
}
