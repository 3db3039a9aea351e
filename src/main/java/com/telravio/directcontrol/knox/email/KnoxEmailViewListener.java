/*
 * Shows a details dialog for one Knox email account when its preference entry is clicked, and lets
 * the user trigger reconfiguration depending on the account's status. Both reconfigure paths, the
 * direct one for a duplicate account and the confirmed one for an account awaiting update, run on
 * a background thread. They reset the status to STATUS_NEW, store it through
 * KnoxEmailManager.updateAccountStatus, and then ask the agent to sync the email policy.
 * mAlertDialog stays set while the dialog is open, so repeated clicks do not stack dialogs; each
 * button clears it.
 */
package com.telravio.directcontrol.knox.email;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.agent.samsung.knox.email.KnoxEmailAccount;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

public class KnoxEmailViewListener extends AbstractDialogPreference{
	private static final String TAG = "KnoxEmailViewListener";
	private Context mContext;
	private KnoxEmailAccount mAccount;
	
	public KnoxEmailViewListener(KnoxEmailAccount account, Context ctx) {
		mContext = ctx;
		mAccount = account;
	}
	
	@Override
    public boolean onPreferenceClick(Preference preference) {
        // The dialog is built only when none is showing, and a button handler must null
        // mAlertDialog so that a later click can open it again.
        if (mAlertDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Because the dialog is not cancelable, the back key cannot dismiss it and leave
            // mAlertDialog stale; only the buttons close it.
            builder.setCancelable(false);
            builder.setTitle(mAccount.name);
            View view = provideDialogView(mContext);
    		EditText email = (EditText) view.findViewById(R.id.email);
    		email.setText(mAccount.emailAddress);
    		
    		EditText pro = (EditText) view.findViewById(R.id.protocol);
    		// Null stays null, while a value such as "imap" is shown as "IMAP".
    		pro.setText(mAccount.incomingProtocol == null ? null : mAccount.incomingProtocol.toUpperCase());                                    
    		
    		TextView tv = (TextView)view.findViewById(R.id.messageTextView);
    		tv.setText(R.string.email_dialog_warning_message_knox);
            
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mAlertDialog = null;
                }
            });
            
            builder.setView(view);
            
            initDialogViewByStatus(builder,view,mAccount);
            
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
        // Returning false means this listener does not report the click as handled.
        return false;
    }
	
	/**
     * Loading XML layout on the screen.
     * @param context of the Android Activity.
     * @return XML layout of the screen.
     */
    public View provideDialogView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.knox_email_detail, null);
    }
    
    private void initDialogViewByStatus(AlertDialog.Builder builder, View view, final KnoxEmailAccount knoxEmailAccount) {
		// Order matters: the manager's duplicate value 5 is tested first, so the KnoxEmailAccount
		// constant below only takes effect when it is a different number.
		if(knoxEmailAccount.status == KnoxEmailManager.STATUS_DUPLICATE){
			String label = mContext.getString(R.string.reconfigure);
			builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mAlertDialog = null;
					ThreadModule.getInstance().enqueueTask(new Runnable() {
						@Override
						@RunOnBackgroundThread
						public void run() {
							LogUtil.info(TAG, "Configre knox email account : " + mAccount.name);
							// The status is changed on the account object before
							// updateAccountStatus copies it into the row, matched by name and
							// target 2. The sync then raises the changed flag and asks the agent
							// to apply it.
							knoxEmailAccount.status = KnoxEmailManager.STATUS_NEW;
							KnoxEmailManager manager = KnoxEmailManager.getInstance();
							manager.updateAccountStatus(knoxEmailAccount);
							manager.syncKnoxEmail();
						}
					});
				}
			});
		}else if(knoxEmailAccount.status == KnoxEmailAccount.STATUS_DUPLICATE){
			LogUtil.debug(TAG, "checkAccountWasDuplicate");
			// This overrides the warning text set in onPreferenceClick and adds no positive
			// button, so the user can only cancel.
			TextView tv = (TextView)view.findViewById(R.id.messageTextView);
    		tv.setText(R.string.email_account_duplicate_description);
		}else if(knoxEmailAccount.status == KnoxEmailManager.STATUS_UPDATE){
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// The update path asks for confirmation in a second dialog instead of
					// reconfiguring at once.
					showConfirmDialog();
					mAlertDialog = null;
				}});
		}else{
			// Any other status, such as completed or new, shows a read-only dialog with only the
			// cancel button.
			LogUtil.debug(TAG, "checkNoUpdateForAccountStatus->" + knoxEmailAccount.status);
		}
	}

    private void showConfirmDialog() {
        LogUtil.info(TAG, "showConfirmDialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.email_dialog_reconfig_warning_safe)).setCancelable(false);
        builder.setPositiveButton(mContext.getString(R.string.exchange_reconfigure_continue),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The database write and the service call are queued off the UI thread.
                    	// The dialog is dismissed right away, without waiting for the task.
                    	ThreadModule.getInstance().enqueueTask(new Runnable() {
							@Override
							@RunOnBackgroundThread
							public void run() {
								LogUtil.info(TAG, "Configre knox email account : " + mAccount.name);
								mAccount.status = KnoxEmailManager.STATUS_NEW;
								KnoxEmailManager manager = KnoxEmailManager.getInstance();
								manager.updateAccountStatus(mAccount);
								manager.syncKnoxEmail();
							}
						});
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling here leaves the account status unchanged, and the first dialog has
                // already been closed by its update button.
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
