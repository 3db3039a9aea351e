package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the app PIN: it is entered twice and saved when both entries match. The observer set with
 * setObserver is told once a PIN is set, then dropped. With the "FORCE_APP_PIN" extra the screen
 * cannot be left without setting a PIN.
 */
public class PinOptionActivity extends TelravioFragmentActivity {
    private static final String TAG = "PinOptionActivity";

    /**
     * Told when a PIN has been set.
     */
    public interface PINObserver {
        void pinIsSet();
    }

    private static PINObserver sObserver;

    private EditText mPinText;
    private EditText mConfirmText;
    private boolean mForcePin;

    public static void setObserver(PINObserver observer) {
        sObserver = observer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_option_activity);
        initToolBar();
        setToolBarTitle(getString(R.string.pin_option_title));

        mForcePin = getIntent().getBooleanExtra("FORCE_APP_PIN", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!mForcePin);
        }
        mPinText = (EditText) findViewById(R.id.pin_new);
        mConfirmText = (EditText) findViewById(R.id.pin_confirm);
        findViewById(R.id.pin_save).setOnClickListener(v -> savePin());
    }

    private void savePin() {
        String pin = mPinText.getText().toString();
        String confirm = mConfirmText.getText().toString();
        if (StringUtils.isBlank(pin)) {
            mPinText.setError(getString(R.string.app_pin_empty_error));
        } else if (!StringUtils.equals(pin, confirm)) {
            mConfirmText.setError(getString(R.string.new_and_confirm_pins_dont_match));
        } else if (AppUtils.setAppPin(pin)) {
            LogUtil.info(TAG, "App PIN is set");
            PINObserver observer = sObserver;
            sObserver = null;
            if (observer != null) {
                observer.pinIsSet();
            }
            setResult(RESULT_OK);
            finish();
        } else {
            LogUtil.error(TAG, "Failed to store the app PIN");
        }
    }

    @Override
    public void onBackPressed() {
        if (mForcePin && !AppUtils.isAppPinSet()) {
            // A PIN is required, so the app goes to the background instead.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
