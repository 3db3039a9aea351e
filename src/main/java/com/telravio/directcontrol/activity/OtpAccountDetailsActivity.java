package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.OtpAccountDetailsFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.otp.OtpAccount;

/**
 * Adds or edits one OTP account. The "extra_account" extra, when present, is the account to edit.
 * Save returns RESULT_OK with the filled account in the "account" extra.
 */
public class OtpAccountDetailsActivity extends TelravioFragmentActivity {
    private static final String TAG = "OtpAccountDetailsActivity";
    private static final String FRAGMENT_TAG = "OtpAccountDetailsFragment";

    private OtpAccountDetailsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_account_details_activity);
        initToolBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mFragment = (OtpAccountDetailsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new OtpAccountDetailsFragment();
            Bundle args = new Bundle();
            args.putParcelable(OtpAccountDetailsFragment.EXTRA_ACCOUNT,
                    getIntent().getParcelableExtra(OtpAccountDetailsFragment.EXTRA_ACCOUNT));
            mFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, mFragment, FRAGMENT_TAG).commit();
        }

        findViewById(R.id.save_account_button).setOnClickListener(v -> {
            // The fragment shows the field errors and returns null when the input is not valid.
            OtpAccount account = mFragment.getAccount();
            if (account != null) {
                setResult(RESULT_OK, new Intent().putExtra("account", account));
                finish();
            }
        });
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
