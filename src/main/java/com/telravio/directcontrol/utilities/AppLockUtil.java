package com.telravio.directcontrol.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.fingerprint.TelravioFingerPrintManager;
import com.telravio.directcontrol.fingerprint.FingerPrintManagerFactory;
import com.telravio.directcontrol.nfc.NfcUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one shared lock state in static fields: one PIN prompt, one observer and the last success
 * time per method. A new call to promptAppLock replaces the observer, and each observer is cleared
 * after its first callback, so it is notified at most once.
 */
public final class AppLockUtil {
	
	private static final String TAG = "AppLockUtil";
	/**
	 * Authentication flags 
	 */
	public static final int AUTH_PIN = 1;
	public static final int AUTH_FP = 2;
	public static final int AUTH_NFC = 4;
	
	private static AlertDialog mPINPrompt = null;
	private static long mLastPinValidation = 0;
	private static long mLastFPValidation = 0;
	private static long mLastNfcValidation = 0;
	private static AppLockUtilObserver mObserver = null;
	private static Activity mNfcActivity = null;
	
	private static FPResultLockUtilObserver mFPresultlistener = new FPResultLockUtilObserver() {
        @Override
        public void fpAuthValidated() {
            mLastFPValidation = System.currentTimeMillis();
            authenticated();
        }
    };
	
	/**
	 * Observer for validation result
	 */
	public interface AppLockUtilObserver
	{
		/**
		 * When User has finished running present authentication
		 */
		public void appLockIsUnlocked();
		
		/**
		 * When User has cancelled pin/password entry
		 */
		public void appLockIsCancelled();
		

 	}
	
	/**
	 * Keeps OK disabled while the PIN field is empty. It acts only while mPINPrompt is set.
	 */
	private static class TextEditorListner implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (mPINPrompt != null) {
                Button okButton = mPINPrompt.getButton(DialogInterface.BUTTON_POSITIVE);
                final boolean isEmpty = s.length() == 0;
                if (isEmpty) {
                    okButton.setEnabled(false);
                    okButton.setClickable(false);
                } else {
                    okButton.setEnabled(true);
                    okButton.setClickable(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }
    }
	
	/**
	 * Interface for FP authentication completion
	 *
	 */
	public interface FPResultLockUtilObserver
	{
		/**
		 * Called after successfully authenticated
		 */
		public void fpAuthValidated();
	}
	
	/**
	 *  Check if pin/password/fingerprint/nfc for the app has been setup.
	 *  If not set, pop up PinOptionActivity to prompt user to set one if
	 *  authLevel need the authentication
	 * @param authLevel
	 *          A bitmask indicates the authentication requirement
	 * @param fingerPrintManager
	 *          reference to fingerPrintManager
	 * @return true if a setup is required for at least one supported authentication, 
	 *          otherwise return false.
	 */
	private static boolean isSetupRequired(final Activity activity,int authLevel,final TelravioFingerPrintManager fingerPrintManager){
		boolean setAppLock = true;
		boolean isApplockSet = AppUtils.isAppPinSet();
		boolean isFPSupported = false;
		int message = 0;
		
		// FP-only setup applies when the FP bit is set without the PIN bit, for example authLevel
		// 6 (FP|NFC). A level of 3 (PIN|FP) goes to the PIN branch. On a device without
		// fingerprint support, no setup dialog is shown.
		if (((authLevel & AUTH_FP) == AUTH_FP)
				&& ((authLevel & AUTH_PIN) != AUTH_PIN)) {
			isFPSupported = fingerPrintManager.isFingerPrintSupportedDevice();
			if (isFPSupported && !fingerPrintManager.hasFingerPrintRegistered()) {
				message = R.string.generic_fp_setup_message;
			} else {
				setAppLock = false;
			}
		} else if (((authLevel & AUTH_PIN) == AUTH_PIN) && !isApplockSet) {
			message = R.string.generic_pin_setup_message;
		} else {
			setAppLock = false;
		}

		// Returning true makes promptAppLock stop without building the PIN prompt. The No button
		// only closes the dialog and leaves mObserver as it is.
		if (setAppLock) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							LogUtil.debug(TAG,
									"user cancelled the app lock set");
						}
					});
			// For an FP-only setup, takes user to FP setup otherwise user to PIN
			// set up page
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							if ((authLevel & AUTH_PIN) != AUTH_PIN) {
								fingerPrintManager.launchFPRegistration(activity);
							} else {
								Intent setPwdIntent = new Intent(activity,
										PinOptionActivity.class);
								// The observer is registered before the activity starts, so it is
								// in place when PinOptionActivity reports that a PIN was set.
								setPasswordObserver();
								activity.startActivity(setPwdIntent);
							}
						}
					});

			AlertDialog setUpDialog = builder.create();
			setUpDialog.show();
		}
		return setAppLock;
	}
	
	/**
	 *  Private constructor to prevent instantiation.
	 */
	private AppLockUtil(){}
	
	/**
	 * This method prompts user to enter pin information and validates it 
	 * @param activity The activity that reference Android's resources
	 * @param observer The observer which will get result of pin validation
	 * @see AppLockUtilObserver
	 * @see PinOptionActivity
	 */
	public static void promptAppLock(Activity activity,AppLockUtilObserver observer){
	       // Asks for all three methods, and a duration of 0 always prompts.
	       int authLevel = AUTH_PIN | AUTH_FP | AUTH_NFC;
	       long validDuration = 0;
	       promptAppLock(activity,observer,authLevel,validDuration);
	}
	
	/*
	 * Validate if it has been authenticated to last successful within validDuration.
	 */
	public static boolean checkIfAuthenticationReq(int authLevel,long validDuration){
	   boolean authReq = true;
	   // A zero or negative duration always forces a prompt.
	   if(validDuration <= 0){
	       LogUtil.debug(TAG,"Force authentication");
	   }else{
	       long currentTime = System.currentTimeMillis();
	       //Check PIN has been validated recently 
	       if((authLevel & AUTH_PIN) == AUTH_PIN && isWithinValidation(currentTime, mLastPinValidation, validDuration)){
	           authReq = false;
	       }
	       //Check FP has been validated recently
	       else if((authLevel & AUTH_FP) == AUTH_FP && isWithinValidation(currentTime, mLastFPValidation, validDuration)){  
	           authReq = false;
	       }
	       //Check NFC has been validated recently
	       else if((authLevel & AUTH_NFC) == AUTH_NFC && isWithinValidation(currentTime,mLastNfcValidation,validDuration)){
	           authReq = false;
	       }
	   }
	   return authReq;
	}
	   
	/*
	 * Check if a method has been validated within validDuration
	 */
	private static boolean isWithinValidation(long currentTime,long lasPinValidation,long validDuration){
	    boolean validated = false;
	    // The gap must be positive and strictly below validDuration. With validDuration 60000 and
	    // the last success 30000 ms ago, this returns true. A stored time of 0 gives a gap equal
	    // to the current epoch time, which passes only for a very large duration. A time in the
	    // future never passes.
	    if(currentTime - lasPinValidation > 0 && (currentTime - lasPinValidation)  < validDuration){
	        LogUtil.info(TAG,"Auth not required, user has been authenticated in last %l milli seconds" + validDuration);
	        validated = true;
	    }
	    return validated;
	}
	         
	
	/**
     * This method prompts user to enter pin information and validates it 
     * @param activity The activity that reference Android's resources
     * @param observer The observer which will get result of pin validation
     * @param authLevel if it is required to force user to authenticate PIN/Fingerprint to back to app, by default, always prompt
     * 
     */
	public static void promptAppLock(final Activity activity,AppLockUtilObserver observer,int authLevel,long validDuration) {
	        // Stored before the check because authenticated() notifies through mObserver, even on
	        // the early path.
	        mObserver = observer;
	        if(!checkIfAuthenticationReq(authLevel, validDuration)){
	            authenticated();
	        }else{

	    		final TelravioFingerPrintManager fingerPrintManager = FingerPrintManagerFactory.getFingerPrintManager();
	    		if (isSetupRequired(activity,authLevel, fingerPrintManager)) {
	    			return;
	    		}

	    		
	    		//*************** Setting up UI ***************
	    		LayoutInflater layoutInflator = activity.getLayoutInflater();
	    		View enterPwdLayout = layoutInflator.inflate(R.layout.app_lockpin_confirm, null);
	    		final EditText pinInput = (EditText)enterPwdLayout.findViewById(R.id.applock_confirm_pwd);
	    		final TextView warningText = (TextView)enterPwdLayout.findViewById(R.id.warning_text);
	    		pinInput.addTextChangedListener(new TextEditorListner());
	    		View useFingerprint = enterPwdLayout.findViewById(R.id.applock_use_fingerprint);
	    		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		DialogInterface.OnClickListener cancelListner = new DialogInterface.OnClickListener(){
	    		    @Override
	    		    public void onClick(DialogInterface dialog, int which) {
	    		        dialog.cancel();
	    		        // NFC dispatch must be turned off before mObserver is cleared, because
	    		        // disableNFCForAuthentication does nothing once mObserver is null.
	    		        disableNFCForAuthentication(activity);
	    		        if(mObserver != null){
	    		           mObserver.appLockIsCancelled();
	    		           mObserver = null;
	    		        }
	    		    }
	    		}; 
	    		builder
	    		.setTitle(activity.getString(R.string.app_lock_confirm_password_tile))
	    		.setView(enterPwdLayout)
	    		.setCancelable(false)
	    		.setPositiveButton(activity.getString(android.R.string.ok), null)
	    		.setNegativeButton(android.R.string.cancel,cancelListner);

	    		// Kept static so that TextEditorListner and authenticated() can reach the dialog.
	    		mPINPrompt = builder.create();

	    		// *************** Setting up behaviours****************

	    		// ************** PIN ***************
	    		// It checks for the PIN first
	    		if ((authLevel & AUTH_PIN) == AUTH_PIN) {
	    			mPINPrompt.show();

	    			// Setting up PIN validation button and rules
	    			Button okButton = mPINPrompt.getButton(DialogInterface.BUTTON_POSITIVE);
	    			// The text watcher only fires on changes, so the starting state of the OK
	    			// button is set by hand.
	    			okButton.setEnabled(pinInput.length() != 0);
	    			okButton.setOnClickListener(new View.OnClickListener() {

	    				@Override
	    				public void onClick(View arg0) {
	    					String input = pinInput.getText().toString();
	    					Resources res = activity.getResources();
	    					if (StringUtils.isEmpty(input)) { // It is not allowed
	    						// for empty pin
	    						pinInput.setError(res.getString(R.string.app_pin_empty_error));
	    					}else if(AppUtils.isAppPinCorrect(input)){
	    						// Runs before authenticated() for the same reason: authenticated()
	    						// nulls mObserver, after which NFC dispatch could no longer be
	    						// turned off here.
	    						disableNFCForAuthentication(activity);
	    						mLastPinValidation = System.currentTimeMillis();
	    						authenticated();
	    					}else{
	    					    // At the limit, the prompt is dismissed and handed to
	    					    // AppUtils.handleAdminAppLock. No observer callback is made on
	    					    // this path.
	    					    AppUtils.incrementFailureAttempts();
	    					    if(AppUtils.reachMaxAttempts()){
	    					        mPINPrompt.dismiss();
	    					        AppUtils.handleAdminAppLock(2);
	    					    }else{
	    					        // The warning appears only near the limit. For example, it
	    					        // shows with 2 attempts left and hides with 3.
	    					        if(AppUtils.getAttemptsRemaining() <= 2){
	    					            warningText.setText(res.getString(R.string.app_unlock_attempts, 
	    					                    AppUtils.getAttemptsRemaining()));
	    					            warningText.setVisibility(View.VISIBLE);
	    					        }else{
	    					            warningText.setVisibility(View.GONE);
	    					        }
	    					        pinInput.setError(res.getString(R.string.app_wrong_pin_error));
	    					    }
	    					}
	    				}
	    			});
	    			// The failure count is only reset on success, so a prompt opened after earlier
	    			// failures shows the warning at once.
	    			if(AppUtils.getAttemptsRemaining() <= 2){
	    			    warningText.setText(activity.getString(R.string.app_unlock_attempts, 
	    			            AppUtils.getAttemptsRemaining()));
	    			    warningText.setVisibility(View.VISIBLE);
	    			}else{
	    			    warningText.setVisibility(View.GONE);
	    			}
	    		}

	    		// ***************Fingerprint**************** 
	    		// It checks for fingerprint
	    		if ((authLevel & AUTH_FP) == AUTH_FP && fingerPrintManager.isFingerPrintSupportedDevice()
	    				&& fingerPrintManager.hasFingerPrintRegistered()) {
	    			useFingerprint.setVisibility(View.VISIBLE);
	    			useFingerprint.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					fingerPrintManager.promptFPValidation(activity,mFPresultlistener);
	    				}
	    			});
	    			fingerPrintManager.promptFPValidation(activity, mFPresultlistener);
	    		} else {
	    			// Without fingerprint, the soft keyboard is kept open whenever the PIN field
	    			// has focus.
	    			if (pinInput != null && mPINPrompt != null) { 
	    				pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    					@Override
	    					public void onFocusChange(View v, boolean hasFocus) {
	    						if (hasFocus) {
	    							//PIN window becomes a default foreground window
	    							mPINPrompt.getWindow().setSoftInputMode(
	    	                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    						}
	    					}
	    				});
	    			}
	    		}

	    		// *************** NFC ***************
	    		// Check it has been register in Telravio
	    		// and register NFC tag register listener
	    		if ((authLevel & AUTH_NFC) == AUTH_NFC) {
	    			// Starts listening only when tags are registered and an observer is waiting.
	    			enableNFCForAuthentication(activity);
	    		}
	    }
    }
	
	
	/*
     * Set password observer to listen to validation result that is completed by
     * PinOptionActivity
     */
    private static void setPasswordObserver() {
        PinOptionActivity.setObserver(new PinOptionActivity.PINObserver() {
            @Override
            public void pinIsSet() {
                // Setting a new PIN counts as a fresh PIN validation for checkIfAuthenticationReq.
                if (mObserver != null) {
                    mLastPinValidation = System.currentTimeMillis();
                    mObserver.appLockIsUnlocked();
                    mObserver = null;
                }
            }
        });
    }
    
    public static void enableNFCForAuthentication(Activity activity){
        if(NfcUtils.isNfcTagsRegistered() && mObserver != null){
            //if nfc is supported and enabled, get notified when we get a message
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if(nfcAdapter != null && NfcUtils.isNFCEnabled()){
                LogUtil.debug(TAG,"Start listening the NFC discovery");
                // The PendingIntent reopens this same activity class with SINGLE_TOP, so a
                // discovered tag comes back to the running instance. That activity must pass the
                // intent to checkNFCTagDiscovery.
                Intent nfcIntent = new Intent(activity,activity.getClass());
                nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
                PendingIntent intent = PendingIntent.getActivity(activity, 0, nfcIntent, 0);
                IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                IntentFilter[] mTagFilters = new IntentFilter[] {tagDetected};
                // enableForegroundDispatch should only be called when the activity gains focus.
                nfcAdapter.enableForegroundDispatch(activity, intent, mTagFilters, null);
                mNfcActivity = activity;
            }
        }
    }
    
    public static void disableNFCForAuthentication(Activity activity){
        if(NfcUtils.isNfcTagsRegistered() && mObserver != null){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if(nfcAdapter != null){
               nfcAdapter.disableForegroundDispatch(activity);
               if (mNfcActivity == activity) {
                   mNfcActivity = null;
               }
               LogUtil.debug(TAG,"NFC tag discovery has been disabled");
            }
        }
    }
    
    /**
     * A null intent or any other action is ignored. Only a tag whose hashed id is registered
     * counts as a success.
     */
    public static void checkNFCTagDiscovery(Intent intent){
        String action = intent != null ? intent.getAction() : null;
        if(StringUtils.equals(action, NfcAdapter.ACTION_TAG_DISCOVERED)){
             Tag tag =(Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
             String nfcUidHash = NfcUtils.getNfcUidHashFromBytes(tag.getId());
             //check whether tag is present
             if(NfcUtils.isNfcTagPresent(nfcUidHash)){
                 LogUtil.debug(TAG,"A registered NFC tag has been discovered and authenticated");
                 mLastNfcValidation = System.currentTimeMillis();
                 authenticated();
             }
        }
    }
	
	/**
	 * Notify the observer once authentication has succeeded
	 */
	private static void authenticated(){
	    // The failure count is reset on every success, even when no observer is waiting.
	    AppUtils.resetFailureAttempts();
        // Only the first success after a prompt notifies. A later success from another method,
        // such as FP after PIN, only resets the counter.
        if (mObserver != null) {
        	LogUtil.debug(TAG,"Notify observer it is authenticated");
            if (mNfcActivity != null) {
                disableNFCForAuthentication(mNfcActivity);
                mNfcActivity = null;
            }
            mObserver.appLockIsUnlocked();
            mObserver = null;
            
            if (mPINPrompt != null) {
                mPINPrompt.cancel();
                mPINPrompt = null;
            }
            TelravioFingerPrintManager fingerPrintManager = FingerPrintManagerFactory.getFingerPrintManager();
            // Stops fingerprint validation that may still be running from the prompt.
            fingerPrintManager.cancelFPValidation();
        }
	}
	   
    /**
     * A time set from outside counts toward the validDuration window in checkIfAuthenticationReq,
     * just like an in-app success.
     */
    public static void setLastPinValidation(long validatedTime){
        mLastPinValidation = validatedTime;
    }
    
    public static void setLastFPValidation(long validatedTime){
        mLastFPValidation = validatedTime;
    }
    
    public static void setLastNfcValidation(long validatedTime){
        mLastNfcValidation = validatedTime;
    }
	    
}
