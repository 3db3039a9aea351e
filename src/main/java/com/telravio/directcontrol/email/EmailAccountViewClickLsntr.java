/*
 * Shows a dialog for one stored email account when its preference is clicked. The dialog shows the
 * account's address and upper-cased incoming protocol, and its buttons depend on the account's
 * status. The inherited mAlertDialog field keeps a second dialog from opening; each button path
 * sets it back to null. For status 5, "reconfigure" sets the status to STATUS_UNKNOWN. For status
 * 3, "update" opens a confirmation dialog whose "continue" sets the status to STATUS_NEW. In both
 * cases the account is handed to the EmailAccountManager on a background thread. Status 6 swaps
 * the warning text and gives only a cancel button, as any other status does.
 */
package com.telravio.directcontrol.email;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

public class EmailAccountViewClickLsntr extends AbstractDialogPreference {
	
	private static final String TAG = "EmailAccountViewClickLsntr";
	private Context mContext;
	private EmailAccount mEmailAccount;
	public EmailAccountViewClickLsntr(Context context, EmailAccount emailAccount) {
		mContext = context;
		mEmailAccount = emailAccount;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A new dialog is built only while none is tracked. Returning false reports the click to
		// the preference framework as not handled.
		if (mAlertDialog == null) {
			doOnClick();
		}
		
		return false;
	}
	
	/**
	 * When user click preference, show the dialog.
	 */
	private void doOnClick() {
		LogUtil.info(TAG, "doOnClick() has been called.");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mEmailAccount.name);
		// The dialog cannot be dismissed by back or an outside touch, so mAlertDialog is cleared
		// only through a button handler.
		builder.setCancelable(false);

		// Set the various views.
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View emailView = inflater.inflate(R.layout.email_view, null);
		EditText textView = (EditText)(emailView.findViewById(R.id.email_view_eamil_address));
		textView.setText(mEmailAccount.emailAddress);
		EditText protocolview = (EditText)(emailView.findViewById(R.id.email_view_email_protocol));
		// A null protocol leaves the field empty instead of failing on toUpperCase.
		protocolview.setText(mEmailAccount.incomingProtocol == null ? null : mEmailAccount.incomingProtocol.toUpperCase());
		TextView messageTextView = (TextView) emailView.findViewById(R.id.messageTextView);
		messageTextView.setText(R.string.email_dialog_warning_message);
		messageTextView.setPadding(0, mContext.getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, 0);
		// Set the negative button.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the reference lets the next preference click build a fresh dialog.
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		});

		// Must run after the default message is set, because status 6 overwrites it, and before
		// create(), because buttons are added to the builder.
		initDialogViewByStatus(builder, mEmailAccount.status, emailView);

		builder.setView(emailView);
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * Show confirm dialog for reconfig safe email.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.email_dialog_reconfig_warning_safe)).setCancelable(false);
		builder.setPositiveButton(mContext.getString(R.string.exchange_reconfigure_continue), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Configuration is queued on the background thread module, not run on the thread
				// that handles the click.
				ThreadModule.getInstance().enqueueTask(new Runnable() {
					@Override
					@RunOnBackgroundThread
					public void run() {
						LogUtil.info(TAG, "Confiugre email account : " + mEmailAccount.name);
						// The shared account object is changed in place before
						// configureEmailAccount receives it.
						mEmailAccount.status = EmailAccount.STATUS_NEW;//reset status
						AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.email.imap.safe.");
						// Configuration runs only when the controller under the safe-email key is
						// an EmailAccountManager; otherwise the task just logs.
						if (controller!=null && controller instanceof EmailAccountManager) {
							((EmailAccountManager) controller).configureEmailAccount(mEmailAccount);
						}
					}
				});
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Add different Positive Button according to different status.
	 */
	private void initDialogViewByStatus(AlertDialog.Builder builder, int status, View emailView) {
		if (status == 5) {
			builder.setPositiveButton(R.string.reconfigure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mAlertDialog = null;
					ThreadModule.getInstance().enqueueTask(new Runnable() {
						@Override
						@RunOnBackgroundThread
						public void run() {
							LogUtil.info(TAG, "Reconfigure safe email account : " + mEmailAccount.name);
							// This path uses STATUS_UNKNOWN, while the confirmation path for
							// status 3 uses STATUS_NEW.
							mEmailAccount.status = EmailAccount.STATUS_UNKNOWN;
							AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.email.imap.safe.");
							if (controller!=null && controller instanceof EmailAccountManager) {
								((EmailAccountManager) controller).configureEmailAccount(mEmailAccount);
							}
						}
					});
				}
			});
			
		} else if (status == 3) {
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first dialog is closed and its reference cleared, so the confirmation
					// dialog is the only one left open.
					dialog.cancel();
					showConfirmDialog();
					mAlertDialog = null;
				}
			});
		} else if (status == 6) {
			// No positive button is added here, so only cancel remains.
			TextView messageTextView = (TextView) emailView.findViewById(R.id.messageTextView);
			messageTextView.setText(R.string.email_account_duplicate_description);
		}
	}
}
