package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.CPSAccountFragment;
import com.telravio.directcontrol.activity.utils.MfaChallengeResultHandler;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

/**
 * Lists the vault accounts of one resource ("serverId" extra) or all checked-out accounts
 * ("showMyCheckout" extra), and runs the MFA challenges its fragment asks for.
 */
public class CPSAccountActivity extends TelravioFragmentActivity {
    private static final String TAG = "CPSAccountActivity";
    private static final int REQUEST_CHALLENGE = 1;

    /**
     * Waits for the result of the running challenge. Only one challenge runs at a time.
     */
    private MfaChallengeResultHandler mChallengeResultHandler;
    private boolean mShowMyCheckout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initToolBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mShowMyCheckout = getIntent().getBooleanExtra(CPSAccountFragment.MY_CHECKOUT, false);
        CPSAccountFragment fragment = (CPSAccountFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new CPSAccountFragment();
            Bundle args = new Bundle();
            args.putString(CPSAccountFragment.SERVER_ID, getIntent().getStringExtra(CPSAccountFragment.SERVER_ID));
            args.putBoolean(CPSAccountFragment.MY_CHECKOUT, mShowMyCheckout);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
        // The checked-out list goes back to the resource list once nothing is checked out.
        fragment.setCheckOutNumChangedListener(num -> {
            if (mShowMyCheckout && num == 0) {
                finish();
                return true;
            }
            return false;
        });
    }

    /**
     * Runs the MFA challenge in MfaWebViewActivity. The handler gets the result code and the
     * challenge id returned, or null.
     */
    public void startChallengeWebView(String challengeId, MfaChallengeResultHandler handler) {
        mChallengeResultHandler = handler;
        Intent intent = new Intent(this, MfaWebViewActivity.class);
        intent.putExtra(MfaWebViewActivity.EXTRA_CHALLENGE_ID, challengeId);
        startActivityForResult(intent, REQUEST_CHALLENGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHALLENGE) {
            String challengeId = data == null ? null : data.getStringExtra(MfaWebViewActivity.EXTRA_CHALLENGE_ID);
            MfaChallengeResultHandler handler = mChallengeResultHandler;
            mChallengeResultHandler = null;
            if (handler != null) {
                handler.onResult(resultCode, challengeId);
            } else {
                LogUtil.warning(TAG, "No handler for the challenge result");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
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
