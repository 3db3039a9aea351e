/*
 * Base for workflow dialogs opened from a generic notification button. It reads the notification
 * and the button id from the arguments, looks up that button's extra data, and shows a toolbar
 * whose submit item calls the subclass's handleSubmitClicked. The dialog floats at the top right
 * without dimming, and the back key and outside touches do not close it. On phones the window is
 * stretched to full screen once the activity exists.
 */
package com.telravio.directcontrol.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.GenericNotificationExtraData;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseWorkflowFragment extends BaseDialogFragment
        implements Toolbar.OnMenuItemClickListener {

    /**
     * Argument keys. The fragment's arguments must be set, because onCreate reads them without a
     * null check.
     */
    public static final String EXTRA_GENERIC_NOTIFICATION = "extra_generic_notification_item";
    public static final String EXTRA_BUTTON_IDENTIFIER = "extra_button_identifier";

    protected GenericNotification mGenericNotification;
    protected GenericNotificationExtraData mExtraData;
    protected String mButtonIdentifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGenericNotification = getArguments().getParcelable(EXTRA_GENERIC_NOTIFICATION);
        mButtonIdentifier = getArguments().getString(EXTRA_BUTTON_IDENTIFIER);
        // mExtraData stays null unless both the notification and a non-empty button id were
        // supplied; a null or empty identifier skips the lookup.
        if (mGenericNotification != null && StringUtils.isNotEmpty(mButtonIdentifier)) {
            mExtraData = mGenericNotification.getElement(mButtonIdentifier).getExtData();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        setToolbarMenu(R.menu.workflow_fragment_menu, this);
        // The close icon is how the user leaves, because onCreateDialog turns off closing by back
        // key and by outside touch.
        setNavigationIcon(R.drawable.ic_close, v -> dismiss());
    }

    @Override
    @NonNull
    @SuppressLint("RtlHardcoded")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // Align to the top right corner
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // requestFeature must run before the dialog's content is set, so it is called here
            // while the dialog is being built.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Support for fullscreen view and even background on Phone
        if (!AppUtils.isTablet(getContext())) {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = false;
        // Only the submit item is consumed; any other id returns false, so that click is left to
        // other handlers.
        switch (menuItem.getItemId()) {
            case R.id.action_submit:
                handleSubmitClicked();
                handled = true;
                break;
        }
        return handled;
    }

    protected abstract void handleSubmitClicked();
}
