/*
 * Replaces the standard preference category header with the viewholder_setting_header layout and
 * writes the category title into its titleTextView when the preference is bound.
 */
package com.telravio.directcontrol.profile.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.directcontrol.R;

public class TelravioPreferenceCategory extends PreferenceCategory {
    public TelravioPreferenceCategory(Context context) {
        super(context);
    }

    public TelravioPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TelravioPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Inflating with parent and false takes layout params from the parent without attaching
        // the view, leaving attachment to the list.
        return LayoutInflater.from(getContext()).inflate(R.layout.viewholder_setting_header, parent, false);
    }

    /**
     * Writes only the title, and only when titleTextView exists and is a TextView; the rest of the
     * header stays as inflated.
     */
    @Override
    protected void onBindView(View view) {
        final View titleView = view.findViewById(R.id.titleTextView);
        if (titleView instanceof TextView) {
            ((TextView)titleView).setText(getTitle());
        }
    }
}
