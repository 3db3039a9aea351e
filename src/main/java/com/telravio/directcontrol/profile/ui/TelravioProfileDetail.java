/*
 * Hosts TelravioProfileDetailFragment in the fragment_container of profile_detail_activity,
 * handing it the launching intent's content type and profile type as fragment arguments.
 */
package com.telravio.directcontrol.profile.ui;

import android.os.Bundle;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

public class TelravioProfileDetail extends TelravioFragmentActivity {
    public static final String TAG = "TelravioProfileDetail";
    TelravioProfileDetailFragment mFragment;

    public TelravioProfileDetail() {
        addBehavior(1);
        addBehavior(3);
        addBehavior(5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_detail_activity);
        initToolBar();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFragment = new TelravioProfileDetailFragment();
        Bundle args = new Bundle();
        // Missing extras pass through as defaults, so the fragment receives content type 0 or a
        // null profile_type.
        args.putInt("content type",this.getIntent().getIntExtra("content type", 0));
        args.putString("profile_type", this.getIntent().getStringExtra("profile_type"));
        mFragment.setArguments(args);
        // replace removes any fragment already in the container, so a recreated activity ends up
        // with only the new fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container,mFragment).commit();
    }
}
