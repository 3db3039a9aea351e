package com.telravio.directcontrol.app.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.telravio.directcontrol.R;

/**
 * Fragment host whose layout may carry a Toolbar with the id toolBar, used as the action bar once
 * initToolBar has found it.
 */
public class BaseFragmentActivity extends AppCompatActivity {
    private Toolbar mToolBar;

    /**
     * Call after setContentView. Returns false and leaves the action bar alone when the layout has
     * no Toolbar with the id toolBar.
     */
    protected boolean initToolBar() {
        boolean initToolBar = false;
        View toolBar = findViewById(R.id.toolBar);
        if (toolBar instanceof Toolbar) {
            mToolBar = (Toolbar) toolBar;
            setSupportActionBar(mToolBar);
            initToolBar = true;
        }
        return initToolBar;
    }

    /**
     * Sets the toolbar's title, or the activity's title when no toolbar was found.
     */
    public void setToolBarTitle(String title) {
        if (mToolBar != null) {
            mToolBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public CharSequence getTooBarTitle() {
        return mToolBar != null ? mToolBar.getTitle() : getTitle();
    }
}
