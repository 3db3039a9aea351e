package com.telravio.directcontrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Covers the app while the tenant is disabled, and closes once the tenant is enabled again.
 */
public class TenantDisabledActivity extends TelravioFragmentActivity {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishIfEnabled();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_message_activity);
        ((TextView) findViewById(R.id.lock_title)).setText(R.string.tenant_disabled_title);
        ((TextView) findViewById(R.id.lock_message)).setText(R.string.tenant_disabled_message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(TelravioApplication.ACTION_TENANT_STATUS_CHANGED));
        finishIfEnabled();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onPause();
    }

    private void finishIfEnabled() {
        if (AppUtils.isTenantEnabled()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back must not uncover the disabled app.
        moveTaskToBack(true);
    }
}
