/*
 * Dialog-fragment base that finds a Toolbar in the content view and gives subclasses helpers for
 * its menu, title and navigation icon. initToolbar must succeed before setToolbarMenu or
 * setNavigationIcon, since those use the toolbar without a null check; setToolBarTitle checks for
 * null.
 */
package com.telravio.directcontrol.activity.fragment;

import android.support.annotation.DrawableRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.telravio.directcontrol.R;

/**
 * Base dialog fragment hosts <code>Toolbar</code>
 */
public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Stays null until an initToolbar call finds a Toolbar.
     */
    private Toolbar mToolbar;

    protected boolean initToolbar(@NonNull View view) {
        return initToolbar(view, R.id.toolBar);
    }

    /**
     * Returns false and leaves any earlier toolbar in place when the id is missing or names a view
     * that is not a Toolbar.
     */
    protected boolean initToolbar(@NonNull View view, int id) {
        boolean succeed = false;
        View v = view.findViewById(id);
        // instanceof is already false for null, so this single test covers both cases.
        if (v != null && v instanceof Toolbar) {
            mToolbar = (Toolbar) v;
            succeed = true;
        }
        return succeed;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    protected void setToolbarMenu(@MenuRes int resId, Toolbar.OnMenuItemClickListener listener) {
        mToolbar.inflateMenu(resId);
        mToolbar.setOnMenuItemClickListener(listener);
    }

    protected void setToolBarTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    protected void setNavigationIcon(@DrawableRes int resId, View.OnClickListener listener) {
        mToolbar.setNavigationIcon(resId);
        mToolbar.setNavigationOnClickListener(listener);
    }
}
