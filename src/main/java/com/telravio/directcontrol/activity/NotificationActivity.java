package com.telravio.directcontrol.activity;

import android.os.Bundle;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.NotificationFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

/**
 * Shows the notification list full screen. The intent's extras become the fragment's arguments,
 * so a requested notification action is handled there.
 */
public class NotificationActivity extends TelravioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        if (savedInstanceState == null) {
            NotificationFragment fragment = new NotificationFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            // Added into a container, the dialog fragment shows as a plain view.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commit();
        }
    }
}
