/*
 * Gives fragments a shared way to install a Toolbar from their layout as the host activity's
 * support action bar, and to change that bar's home button afterwards. The host activity is cast
 * to BaseFragmentActivity, so it must be one.
 */
package com.telravio.directcontrol.activity.fragment;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.BaseFragmentActivity;

public class BaseFragment extends Fragment {

    private Toolbar mToolBar;
    protected boolean initToolBar(@NonNull View fragmentView) {
        return initToolBar(fragmentView, R.id.toolBar);
    }

    /**
     * Returns false and leaves the action bar untouched when no view has toolbarId or when that
     * view is not a Toolbar.
     */
    protected boolean initToolBar(@NonNull View fragmentView, int toolbarId) {
        boolean initToolBar = false;
        View toolBar = fragmentView.findViewById(toolbarId);
        if (toolBar != null && toolBar instanceof Toolbar) {
            mToolBar = (Toolbar) toolBar;
            ((BaseFragmentActivity)getActivity()).setSupportActionBar(mToolBar);
            initToolBar = true;
        }
        return initToolBar;
    }

    /**
     * The action bar must already exist, for example after a successful initToolBar call.
     */
    protected void setHomeButtonEnabled(boolean enabled) {
        ((BaseFragmentActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(enabled);
    }

    protected void setDisplayHomeAsUpEnabled(boolean enabled) {
        ((BaseFragmentActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    protected boolean isFragmentAlive() {
        return !isDetached() && getActivity() != null;
    }
}
