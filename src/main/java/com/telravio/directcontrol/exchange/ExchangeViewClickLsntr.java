/*
 * Shows a details dialog for one Exchange account when its preference row is clicked, and lets the
 * user start configuring, reconfiguring or updating that account. onPreferenceClick calls
 * doOnClick only while mAlertDialog is null. doOnClick either sends an AFW-target account in
 * unknown or pending status to showAfwExchangePreSetup, or inflates the account layout and hands
 * the builder to a SAFE, AFW-mode or generic handler. The handlers add their message view to
 * mContainerViewGroup, so doOnClick must set that container before calling them. Configuration
 * runs as a ThreadModule background task after the account status is set to STATUS_NEW.
 */
package com.telravio.directcontrol.exchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerFactory;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.GenericUtil;

public class ExchangeViewClickLsntr extends AbstractDialogPreference{

	private static final String TAG = "ExchangeViewClickLsntr";
	/**
	 * The account being shown; the button listeners change its mStatus and, in some paths, its
	 * mPassowrd before configuration starts.
	 */
	private final ExchangeAccount mAccount;
	private final Activity mActivityContext;
	/**
	 * Set by doOnClick from the inflated layout and null until then; the handler methods and the
	 * AFW-mode sync-row removal dereference it.
	 */
	private ViewGroup mContainerViewGroup;
	private Resources mResources;
	/**
	 * Read once in the constructor and checked before AFW mode in doOnClick, so a SAFE device
	 * always takes the SAFE handler.
	 */
	private boolean mIsSAFEDevice;
	/**
	 * A count of days, not an index: getSyncDayDisplayStringTouchDown uses it to map 7 and 14 day
	 * values to 1 and 2 weeks.
	 */
	private static final int ONE_WEEK = 7;
	
	/**
	 * Resources and the SAFE flag are captured here, so later changes to either are not seen by
	 * this listener.
	 */
	public ExchangeViewClickLsntr(ExchangeAccount account, Activity context){
		this.mAccount = account;
		this.mActivityContext = context;
		this.mResources = context.getResources();
		this.mIsSAFEDevice = SamsungAgentManager.getInstance().isSAFEDevice();
	}
	
	

	
	/*
	 * (non-Javadoc)
	 * @see com.telravio.directcontrol.profile.ui.AbstractDialogPreference#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Blocks a second dialog while one is held. The button listeners reset mAlertDialog to
		// null, which re-enables clicks. Dialogs from showAfwExchangePreSetup and
		// showConfirmDialog are never stored here, so they do not block later clicks.
		if(mAlertDialog == null)
		{
			doOnClick();
		}
		
		// Returns false whether or not a dialog was opened.
		return false;
	}
	
	
	/**
	 * SAFE specific requirements
	 * 1. Add re-configure logic
	 * 2. Add update logic
	 * @param builder
	 */
	private void handleSAFEExchangeAccount(AlertDialog.Builder builder, View view){
		// The message depends only on the status, through getDescriptionByStatus.
		TextView messageTextView = provideMessageView();
		messageTextView.setText(getDescriptionByStatus(mAccount.mStatus));
		LogUtil.debug(TAG, "checkMessageText->"+ messageTextView.getText().toString());
		mContainerViewGroup.addView(messageTextView);

		builder.setNegativeButton(mResources.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				mAlertDialog = null;
			}	
		});

		// A pending account gets a Reconfigure button and an update-status account gets an Update
		// button. Any other status leaves only Cancel.
		if(mAccount.mStatus == ExchangeAccount.STATUS_PENDING){
			String buttonLbl = mResources.getString(R.string.reconfigure);
			builder.setPositiveButton(buttonLbl, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mAlertDialog = null;

					// The status change and startConfigureAgent both run inside the background
					// task. This path keeps the account's stored password, unlike the update and
					// generic configure paths.
					ThreadModule.getInstance().enqueueTask(new Runnable()
					{
						@Override
						@RunOnBackgroundThread
						public void run(){
							LogUtil.info(TAG, "Configure exchange account : "+mAccount.mEmail);

							//Set account as in reconfigure state
							mAccount.mStatus = ExchangeAccount.STATUS_NEW;
							ExchangeManagerFactory.getExchangeManager().startConfigureAgent(mAccount);
						}
					});
				}
			});
		}else if(mAccount.mStatus == ExchangeAccount.STATUS_UPDATE){
			String buttonLbl = mResources.getString(R.string.update);
			builder.setPositiveButton(buttonLbl, new DialogInterface.OnClickListener()
			{		
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mAlertDialog = null;
					// The details dialog is closed first, then a separate confirmation dialog is
					// shown; configuration only starts from that dialog's Continue button.
					showConfirmDialog();
				}	
			});
		}
	}


	/**
	 * Builds its own non-cancelable dialog that is not kept in mAlertDialog. Continue sets the
	 * account fields and enqueues configuration through the factory's manager; Cancel only
	 * dismisses.
	 */
	private void showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
		builder.setMessage(mActivityContext.getString(R.string.exchange_profile_reconfigure_message))
		.setCancelable(false);

		builder.setPositiveButton(mActivityContext.getString(R.string.exchange_reconfigure_continue), new DialogInterface.OnClickListener() {

			// The status and password are set on the calling thread before the task is enqueued,
			// so the background run already sees STATUS_NEW and a non-null password.
			public void onClick(DialogInterface dialog, int id) {
				//Set account as in reconfigure state
				mAccount.mStatus = ExchangeAccount.STATUS_NEW;
				//Set to non null, just for update case.
				mAccount.mPassowrd = ADevice.getInstance(mActivityContext).password;
				//Configure exchange profile
				ThreadModule.getInstance().enqueueTask(new Runnable()
				{
					@RunOnBackgroundThread
					public void run(){
						LogUtil.info(TAG, "Reconfiugre safe exchange account : "+mAccount.mEmail);
						ExchangeManagerFactory.getExchangeManager().startConfigureAgent(mAccount);
					}
				});
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(mActivityContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * AFW specific requirements
	 * 1. Need screen lock set up for a working account
	 * 2. Need re-configure logic
	 * @param builder
	 * @param view
	 */
	private void handleAFWExchangeAccount(AlertDialog.Builder builder, View view){
		// Only the negative button's label changes with status: Reconfigure for unknown, OK for
		// pending without a screen lock, otherwise Cancel. Its action is always cancel. Because
		// doOnClick routes AFW-target accounts in those statuses to pre-setup, they reach this
		// method only for other targets.
		int resId = android.R.string.cancel;

		if(mAccount.mStatus == ExchangeAccount.STATUS_UNKNOWN){
			resId = R.string.reconfigure;

		}else if(mAccount.mStatus == ExchangeAccount.STATUS_PENDING && !AppUtils.isDeviceScreenLockSet()){
			TextView messageTextView = provideMessageView();
			messageTextView.setText(R.string.set_up_screen_lock_required);
			mContainerViewGroup.addView(messageTextView);

			resId = android.R.string.ok;
		}

		builder.setNegativeButton(mResources.getString(resId), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				mAlertDialog = null;
			}
		});
	}

	/**
	 * Generic device requirements
	 * @param builder
	 * @param view
	 */
	private void handleGenericExchangeAccount(AlertDialog.Builder builder, View view){
		int resId;
		boolean isSupported = false;
		//handle various exchange type and other state		

		String agentInstallation = new ExchangeManager().checkAgentInstallation();
		TextView messageTextView = provideMessageView();
		if(agentInstallation == null){
			messageTextView.setText(R.string.no_supprted_email_client);
		}else{
			//Certificate based profiles are not supported here
			if(mAccount.mExchangeType == ExchangeAccount.ExchangeType.CERT.ordinal()){
				messageTextView.setText(mActivityContext.getString(R.string.exchange_pki_profile_is_not_supported));
			}else{
				isSupported = true;
				messageTextView.setText(R.string.exchange_dialog_warning_message_touch_down);
			}
		}
		mContainerViewGroup.addView(messageTextView);

		LogUtil.debug(TAG, "checkMessageText->"+ messageTextView.getText().toString());
		// A Configure button appears only for a supported, non-certificate account whose status is
		// still unknown.
		if(isSupported){
			if (ExchangeAccount.STATUS_UNKNOWN == mAccount.mStatus){
				String buttonLbl = mResources.getString(R.string.configure_account);
				builder.setPositiveButton(buttonLbl, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//Set account as in configure state
						mAccount.mStatus = ExchangeAccount.STATUS_NEW;
						//Set to non null, just for update case.
						mAccount.mPassowrd = ADevice.getInstance(mActivityContext).password;
						// This path creates a new ExchangeManager directly, while the SAFE paths
						// go through ExchangeManagerFactory.
						ThreadModule.getInstance().enqueueTask(new Runnable() {

							@Override
							@RunOnBackgroundThread
							public void run() {
								new ExchangeManager().startConfigureAgent(mAccount);
							}
						});
						// Cleared after enqueuing; the AlertDialog closes itself when one of its
						// buttons is pressed.
						mAlertDialog = null;
					}
				});
			}
			// Cancel accompanies an actionable dialog; OK is used when the dialog only reports an
			// unsupported setup.
			resId = android.R.string.cancel;
		}else{
			resId = android.R.string.ok;	
		}

		builder.setNegativeButton(mResources.getString(resId), new DialogInterface.OnClickListener()
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				mAlertDialog = null;
			}	
		});

	}
	
	private void doOnClick(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
		// In this branch the builder gets no title or view here. If the app is not in AFW mode,
		// showAfwExchangePreSetup returns and nothing is shown.
		if((mAccount.mTarget == ExchangeAccount.TARGET_AFW) &&
				( mAccount.mStatus == ExchangeAccount.STATUS_UNKNOWN ||
				mAccount.mStatus == ExchangeAccount.STATUS_PENDING)){
			showAfwExchangePreSetup(builder);
		}else{
			builder.setTitle(mAccount.mPayloadDisplayName);
			builder.setCancelable(false);

			View view = LayoutInflater.from(mActivityContext).inflate(R.layout.exchangeview, null);

			mContainerViewGroup = (LinearLayout)view.findViewById(R.id.exchangeview);

			EditText userid = (EditText)view.findViewById(R.id.userid);
			// Shown as domain backslash user, for example domain CORP and user jdoe give
			// CORP\jdoe.
			userid.setText(mAccount.mDomain+"\\"+mAccount.mUserID);

			EditText email = (EditText)view.findViewById(R.id.email);
			email.setText(mAccount.mEmail);

			EditText sync = (EditText)view.findViewById(R.id.sync);

			// In AFW mode the sync label and field are removed from the container instead of being
			// filled.
			boolean isClientProfileOwner = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
			if(!isClientProfileOwner){
				String syncString;
				// The two targets encode mMailNumberOfPastDaysToSync differently. For a value of
				// 3, TouchDown shows 3 days, while SAFE treats 3 as the OneWeek ordinal and shows
				// 1 week. Other targets show an empty field.
				if( mAccount.mTarget == ExchangeAccount.TARGET_TOUCHDOWN){
					syncString = getSyncDayDisplayStringTouchDown();
				}else if(ExchangeAccount.TARGET_SAFE == mAccount.mTarget){
					syncString = getSyncDisplayString(mAccount.mMailNumberOfPastDaysToSync);
				}else{
					syncString = "";
				}
				sync.setText(syncString);
			}else{
				TextView synclbl = (TextView) view.findViewById(R.id.synclbl);
				mContainerViewGroup.removeView(synclbl);
				mContainerViewGroup.removeView(sync);					
			}

			// The order matters: a SAFE device wins over AFW mode, and the generic handler covers
			// the rest.
			if(mIsSAFEDevice){
				handleSAFEExchangeAccount(builder, view);
			}else if (isClientProfileOwner){
				handleAFWExchangeAccount(builder, view);
			} else {
				handleGenericExchangeAccount(builder, view);
			}

			// The view is attached after the handlers have added their message views and set their
			// buttons, so create() sees the finished content.
			builder.setView(view);

			// Storing the dialog here is what makes onPreferenceClick ignore clicks until a
			// listener clears it.
			mAlertDialog = builder.create();

			LogUtil.debug(TAG, "Activity.isFinishing(): " + mActivityContext.isFinishing());

			mAlertDialog.show() ;

			LogUtil.debug(TAG, "after mAlertDialog.show");
		}	
	}
	
	/**
	 * Returns a new, unattached TextView with top padding; the caller sets its text and adds it to
	 * the container.
	 */
	private TextView provideMessageView(){
		TextView messageView = new TextView(mActivityContext);
		messageView.setPadding(0,mActivityContext.getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, 0);
		return messageView;
	}
		
	/**
	 * The ordinals 0 to 5 are the SAFE sync encoding read by getSyncDisplayString.
	 */
	public enum SYNCBACKINTERVAL{
		NoLimit,OneDay,ThreeDays,OneWeek,TwoWeeks,OneMonth
	}
	
	/**
	 * Maps an ordinal to a plural string, for example 4 (TwoWeeks) gives the weeks plural with 2.
	 * Values outside 0 to 5 return an empty string.
	 */
	private String getSyncDisplayString(int mMailNumberOfPastDaysToSync) {
		String syncMailPeriod = "";	

		if(SYNCBACKINTERVAL.NoLimit.ordinal() == mMailNumberOfPastDaysToSync){
			syncMailPeriod = mActivityContext.getString(R.string.no_limit);
		}else if(SYNCBACKINTERVAL.OneDay.ordinal() == mMailNumberOfPastDaysToSync){
			syncMailPeriod = mActivityContext.getResources().getQuantityString(R.plurals._days, 1, 1);
		}else if(SYNCBACKINTERVAL.ThreeDays.ordinal() == mMailNumberOfPastDaysToSync){
			syncMailPeriod = mActivityContext.getResources().getQuantityString(R.plurals._days, 3, 3);
		}else if(SYNCBACKINTERVAL.OneWeek.ordinal() == mMailNumberOfPastDaysToSync){
			syncMailPeriod = mActivityContext.getResources().getQuantityString(R.plurals._weeks, 1, 1);
		}else if(SYNCBACKINTERVAL.TwoWeeks.ordinal() == mMailNumberOfPastDaysToSync){
			syncMailPeriod = mActivityContext.getResources().getQuantityString(R.plurals._weeks, 2,2);
		}else if(SYNCBACKINTERVAL.OneMonth.ordinal() == mMailNumberOfPastDaysToSync){
			syncMailPeriod = mActivityContext.getResources().getQuantityString(R.plurals._month, 1, 1);
		}

		return syncMailPeriod;
	}

	
	/**
	 * @return specific syncing period
	 */
	private String getSyncDayDisplayStringTouchDown() {
		String syncPeriod;
		
		// Reads the value as a day count: 0 is no limit, 7 and 14 become weeks (14 / 7 = 2), and
		// 31 becomes one month. Any other number, such as 3, is shown as that many days.
		switch (mAccount.mMailNumberOfPastDaysToSync) {
			case 0:
				syncPeriod = mActivityContext.getResources().getString(R.string.no_limit);
				break;
			case ONE_WEEK:
			case 2 * ONE_WEEK:
				int numberOfWeek = mAccount.mMailNumberOfPastDaysToSync / ONE_WEEK;
				syncPeriod = mActivityContext.getResources().getQuantityString(R.plurals._weeks, numberOfWeek,numberOfWeek);
				break;
			case 31:
				syncPeriod = mActivityContext.getResources().getQuantityString(R.plurals._month, 1, 1);
				break;
			default:
				syncPeriod = mActivityContext.getResources().getQuantityString(R.plurals._days, mAccount.mMailNumberOfPastDaysToSync, mAccount.mMailNumberOfPastDaysToSync);
			break;
		}
		
		return syncPeriod;
	}
	
	
	private String getDescriptionByStatus(int status){
		String description = "";
		// Status 18 selects the duplicate-account description; every other status gets the general
		// SAFE warning.
		if(18 == status){
			description = mActivityContext.getString(R.string.email_account_duplicate_description);
		}else {
			description = mActivityContext.getString(R.string.exchange_dialog_warning_message_safe);
		}

		return description;
	}


	/**
	 * This method displays an alert instructing the user what to set up (google play, GMail
	 * or screen lock) before the AFW exchange account can be configured
	 */
	private void showAfwExchangePreSetup (AlertDialog.Builder builder) {
		// Checks run in a fixed order: Google Play setup, then Gmail installed, then a certificate
		// profile without a screen lock. Only the first failing check shows a dialog, and if all
		// pass nothing is shown.
		boolean isInAfwMode = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());

		if (! isInAfwMode) {
			return;
		}

		if (!AfwManager.getInstance().isGooglePlaySetupComplete()) {
			/*
			 * This check verifies if the google play accounts have
			 * already been setup or not
			 */
			builder.setTitle(R.string.exchange_afw_playstore_setup_title);
			builder.setMessage(mActivityContext.getString(R.string.exchange_afw_playstore_setup_message)).setCancelable(false);
			builder.setPositiveButton(mActivityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AfwManager.getInstance().setupGooglePlay(mActivityContext);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(mActivityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else //Google play is already set up
		{
			// Gmail is checked by package name; the same name is passed to the Play Store redirect
			// below.
			boolean isGmailInstalled = GenericUtil.checkPackageExistence("com.google.android.gm");
			if(!isGmailInstalled){
				/*
				 * This block kicks in if the exchange client (GMail) is not installed
				 */
				builder.setTitle(R.string.exchange_afw_playstore_setup_title);
				builder.setMessage(mActivityContext.getString(R.string.exchange_afw_exchange_client_setup_message)).setCancelable(false);
				builder.setPositiveButton(mActivityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppsManager.redirectToGooglePlay(mActivityContext, "com.google.android.gm");
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(mActivityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (mAccount.mExchangeType == ExchangeAccount.ExchangeType.CERT.ordinal() &&
				!AppUtils.isDeviceScreenLockSet()) {
				/*
				 * This block kicks in if the exchange profile is certificate based
				 * and screen lock is not enabled
				 */
				builder.setTitle(R.string.exchange_afw_playstore_setup_title);
				builder.setMessage(mActivityContext.getString(R.string.exchange_afw_pki_exchange_client_missing_screen_lock)).setCancelable(false);
				builder.setPositiveButton(mActivityContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The passcode controller is looked up by its profile id, and a password
						// change is enforced only if it is a PasscodePolicyController. This
						// listener does not call dismiss itself.
						AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.passcode");
						LogUtil.debug(TAG, "get common passcode profile controller :" + controller);
						if( null != controller && ( controller instanceof PasscodePolicyController))
							((PasscodePolicyController)controller).enforcePwdChange();
					}
				});
				builder.setNegativeButton(mActivityContext.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

}
