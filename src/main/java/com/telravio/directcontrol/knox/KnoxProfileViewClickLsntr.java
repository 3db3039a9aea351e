/*
 * Preference that shows a non-cancelable alert with a title and message, by default the Knox
 * policy failed strings, when clicked. The inherited mAlertDialog field prevents a second dialog
 * while one is showing.
 */
package com.telravio.directcontrol.knox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

public class KnoxProfileViewClickLsntr extends AbstractDialogPreference{
    private Context mContext;
    private int mTitle = R.string.policy_knox_failed_title;
    private int mMessage = R.string.policy_knox_failed_msg;
    public KnoxProfileViewClickLsntr(Context context) {
        mContext = context;
    }
    public KnoxProfileViewClickLsntr(Context context, final int title, final int message) {
        mContext = context;
        mTitle = title;
        mMessage = message;
    }
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // A new dialog is built only when none is held; the Cancel button clears the field, and
        // since back-press cancelling is disabled, that button is what allows the next click to
        // open it again.
        if (mAlertDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            mAlertDialog = alertDialogBuilder.
                    setTitle(mContext.getText(mTitle)).
                    setMessage(mContext.getText(mMessage)).
                    setCancelable(false).
                    setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                    mAlertDialog = null;
                                }
                            })
                    .create();
            mAlertDialog.show();
        }
        // Returns false, so the click is not reported as handled.
        return false;
    }
}
