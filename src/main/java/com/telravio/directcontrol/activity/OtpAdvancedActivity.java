package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.OtpAdvancedFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

/**
 * Shows the OTP advanced options. The options are saved by the preferences themselves, so the
 * screen always returns RESULT_OK for the caller to read them again.
 */
public class OtpAdvancedActivity extends TelravioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initToolBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setResult(RESULT_OK);

        if (savedInstanceState == null) {
            // The fragment reads "pref_is_editing_on_existing" from its arguments.
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            OtpAdvancedFragment fragment = new OtpAdvancedFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
