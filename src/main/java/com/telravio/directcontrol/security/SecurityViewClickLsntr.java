/*
 * Handles a click on one security policy entry by showing a dialog that explains that policy's
 * state. Where the policy is supported but not yet applied, the dialog also offers an Apply button
 * that performs the change off the main thread. onPreferenceClick picks a handler from the numeric
 * policy name in the shared SimplePolicyObject, and each handler builds a message for
 * showDialogWithMessage, which wraps the view from createView. Apply listeners start an AsyncTask
 * whose background step calls the SecurityPolicyManager and whose result step, where there is one,
 * shows a toast. The inherited mAlertDialog field marks an open dialog and must be set back to
 * null whenever a dialog closes, or later clicks show nothing.
 */
package com.telravio.directcontrol.security;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.deviceinventory.DeviceInventoryController;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

/**
 * One instance is bound to one policy object and one context; the object's name, value, supported
 * flag and set result decide which message and which action are offered.
 */
public class SecurityViewClickLsntr extends AbstractDialogPreference {
    private static final String TAG = "SecurityViewClickLsntr";
    private Context mContext;
    /**
     * mPolicyValue is a string read with Boolean.valueOf, so only "true" in any case counts as
     * true and null or other text reads as false; the reboot banner path writes mPolicySetResult
     * back into this same object.
     */
    private SimplePolicyObject mObject;

    /**
     * Result codes of the external encryption task: DEFULT means no SD card was found and nothing
     * was requested, while the other two name the request that was sent and pick the toast.
     */
    private static final int DEFULT = 0;
    private static final int ENCRYPTION_REQUEST = 1;
    private static final int DECRYPTION_REQUEST = 2;

    public SecurityViewClickLsntr(SimplePolicyObject object, Context context) {
        LogUtil.debug(TAG, "SecurityViewClickLsntr-Begin");
        mContext = context;
        mObject = object;
        LogUtil.debug(TAG, "SecurityViewClickLsntr-end");
    }
    
    /**
     * Policy names 105, 106, 107 and 109 go to the internal encryption, external encryption,
     * reboot banner and SIM lock handlers; any other value is only logged. Returning false reports
     * the click as not consumed.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (mObject.mPolicyName == 105) {
            handleInternalEncryption();
        } else if (mObject.mPolicyName == 106) {
            handleExternalEncryption();
        } else if (mObject.mPolicyName == 107) {
            handleRebootBanner();
        } else if (mObject.mPolicyName == 109) {
            handleSIMCardLock();
        } else {
            LogUtil.debug(TAG, "Unknown security mObject.mPolicyName: " + mObject.mPolicyName);
        }
        
        return false;
    }

    /**
     * Leads to one of three outcomes: unsupported and already applied show a message only, while
     * not yet applied adds an Apply button that requests encryption when the value is true and
     * decryption when it is false.
     */
    private void handleInternalEncryption() {
        StringBuilder bodyText = new StringBuilder();    
        boolean policyValue = Boolean.valueOf(mObject.mPolicyValue);
        DialogInterface.OnClickListener confirmListener = null;
        if(!mObject.mPolicySupported) {
            // show not supported.      
            AdvancedRestrictionController arController = AdvancedRestrictionController.getInstance();
            // Example: CC mode enabled and mPolicyValue "false" gives the CC mode message, and
            // every other unsupported case gives the plain not-supported text; confirmListener
            // stays null, so only Cancel appears.
            if(arController.isCCModeEnabledGPValue() && !Boolean.valueOf(mObject.mPolicyValue)) //CC mode is enabled, and required to encrypt storage cannot be disabled.
                bodyText.append(mContext.getString(R.string.cc_mode_cannot_disable_while_require_ccmode_enable));
            else 
                bodyText.append(mContext.getString(R.string.internal_storage_not_support));  //internal storage encryption not supported.
        } else {
            // A true set result means the requested state already holds, so the dialog only
            // reports it and offers no Apply button.
            if (mObject.mPolicySetResult) {
                if (policyValue) {
                    // already encrypted
                    bodyText.append(mContext.getString(R.string.internal_storage_has_already_been_encrypted));                    
                } else {
                    // already decrypted
                    bodyText.append(mContext.getString(R.string.internal_storage_has_already_been_decrypted));                    
                }
            } else {
                if (policyValue) {
                    /*policy should be applied. ask the user for encryption.*/
                    bodyText.append(mContext.getString(R.string.internal_storage_should_be_encrypted));
                } else {
                    /*policy should be applied. ask the user for decryption.*/
                    bodyText.append(mContext.getString(R.string.internal_storage_should_be_decrypted));
                }
                // The manager call runs in doInBackground on the thread pool, and onPostExecute
                // comes back to the main thread, where the Toast must be shown.
                confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	AsyncTask<Void, Void, Boolean> requestEncryption = new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
		                            SecurityPolicyManager sm = SecurityPolicyManagerFactory.getSecurityManager();
		                            // mPolicyValue is read again when the task runs rather than
		                            // taken from the captured policyValue, so the value held at
		                            // that moment is the one requested.
		                            boolean policyvalue = Boolean.valueOf(mObject.mPolicyValue);
		                            return sm.requestInternalStorageEncryption(policyvalue);
                            }

							@Override
							protected void onPostExecute(Boolean result) {
								int preferenceKey;
								boolean isSafeDevice = SamsungAgentManager.getInstance().isSAFEDevice();
								boolean policyvalue = Boolean.valueOf(mObject.mPolicyValue);
								// Example: value "false", request succeeds, isSAFEDevice false
								// gives decryption_via_factory_reset; value "true" and success
								// gives the settings hint; any failed request gives
								// policy_device_fail_prompt.
								if (result) {
									if(policyvalue) {
										preferenceKey = R.string.ecryption_in_settings_security_internal;
									} else {
										preferenceKey = isSafeDevice ? R.string.decryption_in_settings_security_internal : R.string.decryption_via_factory_reset;
									}
								} else {
									preferenceKey = R.string.policy_device_fail_prompt;
								}

								if(preferenceKey > 0) {
	                    			Toast.makeText(mContext, mContext.getString(preferenceKey), Toast.LENGTH_LONG).show();
		                        }
							}
                            
                        };
                        requestEncryption.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The positive button closes the dialog by itself, and clearing
                        // mAlertDialog lets the next click build a new dialog, since
                        // showDialogWithMessage does nothing while the field is set.
                        mAlertDialog = null;
                    }
                };
            }
        } 
        showDialogWithMessage(bodyText.toString(), mContext.getString(R.string.apply), confirmListener);
    }

    private void handleExternalEncryption() {
    	StringBuilder bodyText = new StringBuilder();
        boolean policyValue = Boolean.valueOf(mObject.mPolicyValue);

        // For an unsupported policy the SD card check runs in the background first, and the dialog
        // is built in onPostExecute on the main thread, so it appears only after the check ends.
        // No card gives the sd_missing text, and no Apply button is offered in any case.
        if(!mObject.mPolicySupported) {
        	// The local bodyText inside this task hides the outer StringBuilder, which stays empty
        	// on this path.
        	AsyncTask<Void, Void, Boolean> checkExtStorageTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean ret = DeviceInventoryController.isSDCardAvaiable();
					LogUtil.debug(TAG, "SD isSDPresent : " + ret);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// with an SD card present, tell the user whether CC mode blocks disabling the policy.
					String bodyText;
					if(result) {
						AdvancedRestrictionController arController = AdvancedRestrictionController.getInstance();
	                    if(arController.isCCModeEnabledGPValue() && !Boolean.valueOf(mObject.mPolicyValue)) {//CC mode is enabled, and required to encrypt storage cannot be disabled.
	                        bodyText = mContext.getString(R.string.cc_mode_cannot_disable_while_require_ccmode_enable);
						} else {
	                    	bodyText = mContext.getString(R.string.external_storage_not_support);
                        }
					} else {
						bodyText = mContext.getString(R.string.external_storage_not_support_sd_missing);
					}
					showDialogWithMessage(bodyText, mContext.getString(R.string.apply), null);
				}
        	};
            checkExtStorageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {  	
        	DialogInterface.OnClickListener confirmListener = null;
            // Same split as for internal storage: an applied policy gets a status message only,
            // and an unapplied one gets the request text plus Apply.
            if (mObject.mPolicySetResult) {
                if (policyValue) {
                    // already encrypted
                    bodyText.append(mContext.getString(R.string.external_storage_has_already_been_encrypted));                    
                } else {
                    // already decrypted
                    bodyText.append(mContext.getString(R.string.external_storage_has_already_been_decrypted));                    
                }
            } else {
                if (policyValue) {
                    /*policy should be applied. ask the user for encryption.*/
                    bodyText.append(mContext.getString(R.string.external_storage_should_be_encrypted));
                } else {
                    /*policy should be applied. ask the user for decryption.*/
                    bodyText.append(mContext.getString(R.string.external_storage_should_be_decrypted));
                }
                
                confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	AsyncTask<Void, Void, Integer> requestEncryption = new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
		                            // The card is checked again when Apply is pressed, because it
		                            // may be gone by then; without it ret stays DEFULT, no manager
		                            // call is made, and only the sd_no_available toast follows.
		                            int ret = DEFULT;
		                            boolean beginEncryption = DeviceInventoryController.isSDCardAvaiable();
		                            LogUtil.debug(TAG, "isSDPresent: " + beginEncryption);
		                            if (beginEncryption) {
			                            SecurityPolicyManager sm = SecurityPolicyManagerFactory.getSecurityManager();
			                            boolean policyvalue = Boolean.valueOf(mObject.mPolicyValue);
			                            if (policyvalue) {
			                                //encrypt confirm positive button click action
			                                ret = ENCRYPTION_REQUEST;
			                                sm.setExternalStorageEncryption(policyvalue);
			                            } else {
			                                //decrypt confirm positive button click action
			                                ret = DECRYPTION_REQUEST;
			                                // Decryption first drops the external card requirement
			                                // and then opens the system security settings screen,
			                                // where the user takes the next step.
			                                sm.setRequireExternalStorageCardEncryption(policyvalue);
			                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			                                // The application context is not an Activity, so
			                                // FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
			                                // A missing settings screen throws
			                                // ActivityNotFoundException, which is only logged, and
			                                // the DECRYPTION_REQUEST toast still shows.
			                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                                Context context = TelravioApplication.getAppInstance().getApplicationContext();
			                                try {
			                                	context.startActivity(intent);
			                                } catch (ActivityNotFoundException e) {
			                                	LogUtil.debug(TAG, e);
			                                }
		                            	}
		                            }
		                            return ret;
                            }
                            
                            @Override
							protected void onPostExecute(Integer result) {
                            	// Example: an encrypt request with a card present returns
                            	// ENCRYPTION_REQUEST, so the toast is
                            	// ecryption_in_settings_security_external.
                            	if(result == DEFULT) {
		                            Toast.makeText(mContext, mContext.getString(R.string.sd_no_available), Toast.LENGTH_LONG).show();
                            	} else if(result == ENCRYPTION_REQUEST) {
		                            Toast.makeText(mContext, mContext.getString(R.string.ecryption_in_settings_security_external), Toast.LENGTH_LONG).show();
                            	} else if(result == DECRYPTION_REQUEST) {
		                            Toast.makeText(mContext, mContext.getString(R.string.decryption_in_settings_security_external), Toast.LENGTH_LONG).show();
                            	}
                            }
                            
                        };
                        requestEncryption.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Clearing mAlertDialog here, as in the internal path, allows the next
                        // click to open a dialog.
                        mAlertDialog = null;
                    }
                };                
            }
            showDialogWithMessage(bodyText.toString(), mContext.getString(R.string.apply), confirmListener);    
        }
    }
    
    /**
     * Follows the same three-way structure as internal encryption, but Apply hands the whole
     * policy object to enableRebootBanner and shows no toast.
     */
    private void handleRebootBanner() {
        StringBuilder bodyText = new StringBuilder();
        boolean policyValue = Boolean.valueOf(mObject.mPolicyValue);
        DialogInterface.OnClickListener confirmListener = null;
        if(!mObject.mPolicySupported) {
            bodyText.append(mContext.getString(R.string.enrollment_with_mdm_server_not_support));
        } else {
            if (mObject.mPolicySetResult) {
                if (policyValue) {
                    // already enabled
                    bodyText.append(mContext.getString(R.string.device_enrollment_with_mdm_server_has_been_enabled));                    
                } else {
                    // already disabled
                    bodyText.append(mContext.getString(R.string.device_enrollment_with_mdm_server_has_been_disabled));                    
                }
            } else {
                if (policyValue) {
                    /*policy should be applied. ask the user for enable boot banner.*/
                    bodyText.append(mContext.getString(R.string.device_enrollment_with_mdm_server_should_be_enabled));
                } else {
                    /*policy should be applied. ask the user for disable boot banner*/
                    bodyText.append(mContext.getString(R.string.device_enrollment_with_mdm_server_should_be_disabled));
                }
                confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncTask<Void , Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                SecurityPolicyManager sm = SecurityPolicyManagerFactory.getSecurityManager();
                                // The returned result is stored in the shared mObject and then
                                // persisted. Once the task finishes, a later click sees the new
                                // set result, and if it is true the dialog shows only the enabled
                                // or disabled status.
                                mObject.mPolicySetResult = sm.enableRebootBanner(mObject);
                                updateDB(mObject);
                                return null;
                            }
                            
                        };
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mAlertDialog = null;
                    }
                };                
            }
        }
        showDialogWithMessage(bodyText.toString(), mContext.getString(R.string.apply), confirmListener);    
    }
    
    /**
     * Only the text from SimLockManager.getResultString is shown; button text and listener are
     * null, so Cancel is the only button.
     */
    private void handleSIMCardLock() {
        String displayText = SimLockManager.getResultString(mObject);
        showDialogWithMessage(displayText, null, null);
    }
    
    /**
     * While mAlertDialog is set, a call is ignored along with its message. setCancelable(false)
     * stops the back key and outside touches from closing the dialog, so a button is the only way
     * out, and both kinds used in this class clear mAlertDialog.
     */
    private void showDialogWithMessage(String message, String confirmbuttonText, 
            DialogInterface.OnClickListener confirmListener) {
    	// If user click multiple times, the alert dialog will stack. We can avoid display multiple dialog. 
        if (mAlertDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).
                    setTitle(mContext.getString(R.string.policy_security_title));
            alertDialogBuilder.setCancelable(false).setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mAlertDialog = null;
                }
            });
            // With a null listener no positive button is added and confirmbuttonText is never
            // read, which is why handleSIMCardLock may pass null for both.
            if (confirmListener != null) {
                alertDialogBuilder.setPositiveButton(confirmbuttonText, confirmListener);
            }
            alertDialogBuilder.setView(createView(message));
            mAlertDialog = alertDialogBuilder.create();
            mAlertDialog.show();
        }
    }

    /**
     * Builds a vertical LinearLayout that fills its parent and holds a single TextView. The text
     * gets 20 pixels of padding on the left and top, and setTextSize(float) reads 22 as scaled
     * pixels.
     */
    private View createView(String displayText) {
        LinearLayout displayView = new LinearLayout(mContext);
        displayView.setOrientation(LinearLayout.VERTICAL);
        displayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.FILL_PARENT));
        TextView text = new TextView(mContext);
        text.setText(displayText);
        text.setPadding(20, 20, 0, 0);
        text.setTextSize(22);
        displayView.addView(text);
        return displayView;
    }
    
    /**
     * Called from doInBackground, so the database write stays off the main thread. It stores the
     * policy name, set result and raw value string under policykey, policyresult and policyvalue
     * in "profile", passing the name again as the last argument.
     */
    private void updateDB(final SimplePolicyObject object) {
        DBAdapter dbadapter = DBAdapter.getDBInstance();
        final ContentValues values = new ContentValues();
        values.put("policykey", object.mPolicyName);
        values.put("policyresult", object.mPolicySetResult);
        values.put("policyvalue", object.mPolicyValue);
        dbadapter.insertPolicyData("profile", values, 10, object.mPolicyName);
    }
}
