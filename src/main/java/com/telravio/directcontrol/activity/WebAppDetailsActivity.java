package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.WebAppDetailsFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.appstore.WebApp;

/**
 * Shows the details of the web app passed in extra_webapp, where the user can set its user name
 * and password.
 */
public class WebAppDetailsActivity extends TelravioFragmentActivity {
    private static final String TAG = "WebAppDetailsActivity";

    private WebAppDetailsFragment mFragment;

    public WebAppDetailsActivity() {
        addBehavior(1);
        addBehavior(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webapp_details_activity);
        initToolBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (restored instanceof WebAppDetailsFragment) {
            mFragment = (WebAppDetailsFragment) restored;
        } else {
            WebApp app = getIntent().getParcelableExtra(WebAppDetailsFragment.EXTRA_WEBAPP);
            mFragment = WebAppDetailsFragment.newInstance(app);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
        }
    }

    /**
     * Results of screens the credential form starts come back to the activity, so they are handed
     * on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFragment.onActivityResult(requestCode, resultCode, data);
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
