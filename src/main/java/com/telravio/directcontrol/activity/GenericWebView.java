package com.telravio.directcontrol.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.fragment.GenericWebViewFragment;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

/**
 * Shows the page given as the intent's data. Back steps through the page history first.
 */
public class GenericWebView extends TelravioFragmentActivity {

    /**
     * Implemented by the hosted fragment so Back can go through its page history.
     */
    public interface WebViewListener {
        boolean canGoBack();

        void goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            String url = data != null ? data.toString() : null;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, GenericWebViewFragment.newInstance(url)).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof WebViewListener && ((WebViewListener) fragment).canGoBack()) {
            ((WebViewListener) fragment).goBack();
        } else {
            super.onBackPressed();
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
