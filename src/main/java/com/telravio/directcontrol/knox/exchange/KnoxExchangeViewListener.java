/*
 * Shows a detail dialog for a Knox Exchange account when its preference entry is clicked, then
 * offers an action that depends on the account's status. onPreferenceClick builds the dialog only
 * while the inherited mAlertDialog field is null. It fills the user ID, email and sync period from
 * the account, then lets initDialogViewByStatus add a positive button or replace the message text.
 * A pending account gets a Reconfigure button that queues the update at once. An account with an
 * update goes through showConfirmDialog first. Both paths end in
 * ExchangeManagerKnox.manuallyUpdateKnoxExchangeAccount with a correlation ID, queued through
 * ThreadModule.
 */
package com.telravio.directcontrol.knox.exchange;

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
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.exchange.ExchangeViewClickLsntr;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;

public class KnoxExchangeViewListener extends AbstractDialogPreference{	
	private static final String TAG = "KnoxExchangeViewListener";
	
	/**
	 * Account whose fields fill the dialog and whose correlation ID is passed to the update calls.
	 */
	private final ExchangeAccount mAccount;
	/**
	 * Used for the dialog builders, the string and plural lookups, and the layout inflater.
	 */
	private final Context mContext;
	
	 public KnoxExchangeViewListener(ExchangeAccount account, Context ctx) {
		mAccount = account;
		mContext = ctx;
	}	
	

	@Override
	public boolean onPreferenceClick(Preference preference) {
        // A non-null dialog means one was created and not yet cleared, so repeated clicks open
        // nothing new; each button handler that closes the dialog resets the field.
        if (mAlertDialog == null) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mAccount.mPayloadDisplayName);
            builder.setCancelable(false);
            
            View view = provideDialogView(mContext);
            EditText userid = (EditText) view.findViewById(R.id.userid);
            userid.setText(mAccount.mDomain + "\\" + mAccount.mUserID);
            
            EditText email = (EditText) view.findViewById(R.id.email);
            email.setText(mAccount.mEmail);
            
            EditText sync = (EditText) view.findViewById(R.id.sync);
            
            // The sync period is shown only for accounts targeted at Knox; for any other target
            // the field is left blank.
            if (ExchangeAccount.TARGET_KNOX == mAccount.mTarget){
            	sync.setText(getSyncDisplayString(mAccount.mMailNumberOfPastDaysToSync));
            } else {
            	sync.setText("");
            }
            
            TextView tv = (TextView) view.findViewById(R.id.messageTextView);
            tv.setText(R.string.exchange_dialog_warning_message_knox);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Clearing the field lets the next click build a fresh dialog.
                    mAlertDialog = null;
                }

            });
            
            // Runs before builder.create(), so any positive button or message text it sets is part
            // of the dialog that is created.
            initDialogViewByStatus(builder, view, mAccount);
            
            builder.setView(view);
            mAlertDialog = builder.create();
            mAlertDialog.show();
			
		}
		// Returning false reports the click as not consumed to the preference framework.
		return false;
	}
	
	
    /**
     * Compares the stored value against SYNCBACKINTERVAL ordinals and returns a localized label; a
     * value equal to ThreeDays.ordinal() yields the _days plural with quantity 3, and a value
     * matching no listed ordinal yields an empty string.
     */
    private String  getSyncDisplayString(int mMailNumberOfPastDaysToSync) {
    	String syncMailPeriod="";

         if (ExchangeViewClickLsntr.SYNCBACKINTERVAL.NoLimit.ordinal()  == mMailNumberOfPastDaysToSync) {	
         	syncMailPeriod = mContext.getString(R.string.no_limit);
         } else if (ExchangeViewClickLsntr.SYNCBACKINTERVAL.OneDay.ordinal()  == mMailNumberOfPastDaysToSync) {
         	syncMailPeriod = mContext.getResources().getQuantityString(R.plurals._days, 1, 1);
         } else if (ExchangeViewClickLsntr.SYNCBACKINTERVAL.ThreeDays.ordinal() == mMailNumberOfPastDaysToSync) {
         	syncMailPeriod = mContext.getResources().getQuantityString(R.plurals._days, 3, 3);
         }else if (ExchangeViewClickLsntr.SYNCBACKINTERVAL.OneWeek.ordinal() == mMailNumberOfPastDaysToSync) {
         	syncMailPeriod = mContext.getResources().getQuantityString(R.plurals._weeks, 1, 1);
         } else if (ExchangeViewClickLsntr.SYNCBACKINTERVAL.TwoWeeks.ordinal() == mMailNumberOfPastDaysToSync) {
         	syncMailPeriod = mContext.getResources().getQuantityString(R.plurals._weeks, 2, 2);
         } else if (ExchangeViewClickLsntr.SYNCBACKINTERVAL.OneMonth.ordinal() == mMailNumberOfPastDaysToSync) {
         	syncMailPeriod = mContext.getResources().getQuantityString(R.plurals._month, 1, 1);
         }
         
         return syncMailPeriod;
    }
    
    /**
     * Second confirmation for the update path; Continue queues the reconfigure with mAccount's
     * correlation ID and then dismisses, while cancel only dismisses.
     */
    private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.exchange_profile_reconfigure_message)).setCancelable(false);

        builder.setPositiveButton(mContext.getString(R.string.exchange_reconfigure_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ThreadModule.getInstance().enqueueTask(new Runnable(){
					@Override
					@RunOnBackgroundThread
					public void run() {
						LogUtil.info(TAG,"reconfigure knox exchange account : " + mAccount.mEmail);
						ExchangeManagerKnox.getInstance().manuallyUpdateKnoxExchangeAccount(mAccount.mCorrelationID);
					}
                });
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    public View provideDialogView(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is attached later through builder.setView.
        final View view = inflater.inflate(R.layout.knox_exchange_detail, null);
        return view;
    }

    /**
     * Pending accounts get Reconfigure, updatable accounts get Update, and duplicates get no
     * positive button but a replacement message; any other status leaves only Cancel.
     */
    private void initDialogViewByStatus(AlertDialog.Builder builder, View view, final ExchangeAccount exchangeAccount) {
        // Depends on the status, initialize the UI to display correct message.
        if (exchangeAccount.mStatus == ExchangeAccount.STATUS_PENDING) {
        	String buttonLbl = mContext.getString(R.string.reconfigure);
        	builder.setPositiveButton(buttonLbl, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
					// Cleared here because dismiss does not reset the inherited field, which would
					// otherwise block later clicks.
					mAlertDialog = null;

		            ThreadModule.getInstance().enqueueTask(new Runnable(){
						@Override
						@RunOnBackgroundThread
						public void run() {
							LogUtil.info(TAG,"Configure knox exchange account : " + mAccount.mEmail);
							ExchangeManagerKnox.getInstance().manuallyUpdateKnoxExchangeAccount(exchangeAccount.mCorrelationID);
						}
		            });
	            }
        	});
        } else if (exchangeAccount.mStatus == ExchangeAccount.STATUS_UPDATE) {
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					showConfirmDialog();
					// The confirm dialog is built and shown on its own and is not stored in
					// mAlertDialog.
					mAlertDialog = null;
				}

			});

		} else if(exchangeAccount.mStatus == ExchangeAccount.STATUS_DUPLICATE) {
			LogUtil.debug(TAG, "checkAccountWasDuplicate");
			TextView updateTV = (TextView) view.findViewById(R.id.messageTextView);
			// Overwrites the Knox warning text that onPreferenceClick set earlier on the same
			// view.
			updateTV.setText(R.string.email_account_duplicate_description);
		} else {
			LogUtil.debug(TAG, "checkNoUpdateForAccountStatus->" + exchangeAccount.mStatus);
		}
	}

}
