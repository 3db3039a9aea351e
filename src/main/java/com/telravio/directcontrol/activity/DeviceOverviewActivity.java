package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.DeviceOverviewFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

/**
 * Shows one of the user's devices, given by the "extra_device_id" extra.
 */
public class DeviceOverviewActivity extends TelravioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initToolBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            String deviceId = getIntent().getStringExtra(DeviceOverviewFragment.EXTRA_DEVICE_ID);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, DeviceOverviewFragment.newInstance(deviceId)).commit();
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
