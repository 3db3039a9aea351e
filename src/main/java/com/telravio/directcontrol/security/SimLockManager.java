/*
 * Applies and undoes a SIM PIN lock policy through the device agent service. It keeps the default,
 * current and last-tried PINs and the last result code as one JSON record under policy key 109 in
 * the local database. setSIMlock reads that record, asks getIsAllowReapply whether another attempt
 * may be made, changes the SIM PIN (enabling the lock first when needed) and rewrites the record
 * through saveResult. resetSIMLock uses the same record to change the PIN back to the saved
 * default and disable the lock. getStatusCode and getResultString read only the stored code to
 * build a user message.
 */
package com.telravio.directcontrol.security;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SimLockManager {

    private static final String TAG = "SimLockManager";

    /**
     * Shared database handle; every read and write of the PIN record goes through it under key
     * 109.
     */
    private DBAdapter mdbAdapter;

    /**
     * Performs the actual SIM PIN operations; its calls can throw RemoteException, which the
     * public methods catch and log.
     */
    private ISAFEAgentService mAgentService;

    public SimLockManager(ISAFEAgentService agentService) {
        mAgentService = agentService;
        mdbAdapter = DBAdapter.getDBInstance();
    }

    /**
     * Returns true only when the last agent call returns 0. The policy value must be JSON with
     * defaultPin and newPin. A null policy or value is only logged. Bad JSON, or a remote failure
     * before saveResult, yields false and leaves the stored record as it was.
     */
    public boolean setSIMlock(SimplePolicyObject newPolicy) {
        boolean bret = false;
        String cloudPin = null;
        if (null != newPolicy) {
            cloudPin = newPolicy.mPolicyValue;
        }
        String defaultCloudPin;
        String newCloudPin;
        try {
            SIMPin savedPins = getSIMPinInDB();
            if(null != cloudPin){
                JSONObject jsonData = new JSONObject(cloudPin);
                defaultCloudPin = jsonData.optString(CLOUD_DEFAULT_PIN);
                newCloudPin = jsonData.optString(CLOUD_NEW_PIN);
                // Uses the cloud default unless the device already saved a current PIN. Example:
                // cloud default 0000 and saved current 1234 gives 1234, because an earlier run
                // already moved the card off the default.
                String currentPin = defaultCloudPin;
                if (StringUtils.isNotBlank(savedPins.mCurrentPin)) {
                    //prefer the pin saved on the device
                    currentPin = savedPins.mCurrentPin;
                }
                // Checks the stored last result and last-tried PIN so that a failing attempt is
                // not sent again on every apply.
                if (this.getIsAllowReapply(savedPins.mLastTriedResult, savedPins.mLastTriedPin, currentPin)) {
                    int result = mAgentService.changeSimPinCode(currentPin, newCloudPin);
                    savedPins.mLastTriedPin = currentPin;
                    LogUtil.debug(TAG, "changeSimPinCode: " + result);
                    // Code 5 leads to enabling the lock with the same PIN and then repeating the
                    // change. The default and current PINs are set only when no default is stored
                    // yet, so a later run never overwrites the first recorded default.
                    if (result == 5) {
                        //enablepin if it is disable
                        result = mAgentService.enableSimPinLock(currentPin);
                        LogUtil.debug(TAG, "enableSimPinLock: " + result);
                        if (result == 0) {
                            //save default pin when we enable sim pin lock succeed
                            if(StringUtils.isBlank(savedPins.mDefaultPin)) {
                                LogUtil.debug(TAG, "enable success, save default pin");
                                savedPins.mDefaultPin = currentPin;
                                savedPins.mCurrentPin = currentPin;
                            }
                            //continute change pin after enable Sim Pin Lock
                            result = mAgentService.changeSimPinCode(currentPin, newCloudPin);
                            savedPins.mLastTriedPin = currentPin;
                            LogUtil.debug(TAG, "changeSimPinCode: " + result);
                            if (result == 0) {
                                //save currentPin when change pin succeed
                                LogUtil.debug(TAG, "chnage Sim Pin Code success, save new Pin");
                                savedPins.mCurrentPin = newCloudPin;
                            }
                        }
                    } else if (result == 0) {
                        if(StringUtils.isBlank(savedPins.mDefaultPin)) {
                            LogUtil.debug(TAG, "change success, save default pin");
                            savedPins.mDefaultPin = currentPin;
                        }
                        LogUtil.debug(TAG, "change success, save new pin");
                        savedPins.mCurrentPin = newCloudPin;
                    }
                    // The last call's code decides the return value and is stored whatever it was,
                    // so the next apply's reapply check sees it.
                    bret = (result == 0);
                    savedPins.mLastTriedResult = result;
                    saveResult(savedPins);
                } else {
                    LogUtil.debug(TAG, "Don't allow to reapply");
                }
            } else {
                LogUtil.error(TAG,"policy value shouldn't be null");
            }


        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        } catch (RemoteException e) {
            LogUtil.error(TAG, e);
        }
        LogUtil.debug(TAG, "setSIMlock: " + bret);
        return bret;
    }

    /**
     * Returns false and changes nothing unless both a default and a current PIN are stored. If
     * they differ, it changes the card back to the default and saves that before disabling. A
     * failed disable therefore still leaves the record matching the card.
     */
    public boolean resetSIMLock() {
        boolean bret = false;
        try {
            // Starts at 0 so that equal default and current PINs skip the change and go straight
            // to disable.
            int resetResult = 0;
            SIMPin savedPins = getSIMPinInDB();
            if (StringUtils.isNotBlank(savedPins.mDefaultPin) && StringUtils.isNotBlank(savedPins.mCurrentPin)) {
                if (!savedPins.mDefaultPin.equals(savedPins.mCurrentPin)) {
                    //need change pin back
                    resetResult = mAgentService.changeSimPinCode(savedPins.mCurrentPin, savedPins.mDefaultPin);
                    LogUtil.debug(TAG, "change curent pin to default pin " + resetResult);
                    if (resetResult == 0) {
                        savedPins.mCurrentPin = savedPins.mDefaultPin;
                        saveResult(savedPins);
                    }
                }
                if (resetResult == 0) {
                    //change back successfully, disable Sim Pin
                    resetResult = mAgentService.disableSimPinLock(savedPins.mDefaultPin);
                    LogUtil.info(TAG, "disable Sim pin " + resetResult);
                } else {
                    LogUtil.error(TAG, "reset pin failed error code:" + resetResult);
                }

                bret = (resetResult == 0);
            } else {
                LogUtil.debug(TAG, "Don't do anything as there is no any default pin saved");
            }
            // With result 9 the record is kept and its status updated, so a later reset can try
            // again. Any other outcome deletes the record, including the no-PIN case where the
            // value is still 0. After that the next setSIMlock starts from the cloud default.
            if(resetResult == 9){
                LogUtil.info(TAG,"Sim card is not ready when disable");
                if(savedPins.mLastTriedResult != resetResult){
                    savedPins.mLastTriedResult = resetResult;
                    saveResult(savedPins);
                }
            }else {
                //clear up the result if the Sim is ready
                int resultCount = mdbAdapter.deletePolicySubValueStatus(109);
                LogUtil.debug(TAG, "Clear sub value status " + resultCount);
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, e);
        }
        LogUtil.debug(TAG, "resetSIMLock: " + bret);
        return bret;
    }

    public static final String DEFAULT_PIN = "default_Pin";
    public static final String CURRENT_PIN = "current_Pin";
    public static final String LASTTRIED_PIN = "lastTried_Pin";

    public static final String CLOUD_DEFAULT_PIN = "defaultPin";
    public static final String CLOUD_NEW_PIN = "newPin";

    /**
     * In-memory copy of the stored record. mLastTriedResult starts at 0, so a device with no
     * record is treated like a past success and is allowed to apply.
     */
    class SIMPin {
        String mDefaultPin;
        String mCurrentPin;
        int mLastTriedResult = 0;
        String mLastTriedPin;

        public SIMPin() {
        }
    }

    /**
     * Builds a SIMPin from the first map entry, whose key is the JSON text and whose value is the
     * status code. A missing record, a null status or unparseable JSON leaves the defaults.
     * optString turns absent fields into empty strings, which is why callers test with
     * isBlank/isNotBlank.
     */
    private SIMPin getSIMPinInDB() {
        SIMPin result = new SIMPin();
        HashMap<String, Integer> dbValue = mdbAdapter.getPolicySubValueStatus(109);
        if (dbValue != null && !dbValue.isEmpty()) {
            LogUtil.debug(TAG, "dbValue length: " + dbValue.size());
            if (dbValue.entrySet().iterator().hasNext()) {
                // Each iterator() call starts again at the first entry of the unchanged map, so
                // the key and the status come from the same record.
                String savedValue = dbValue.entrySet().iterator().next().getKey();
                Integer statusCode = dbValue.entrySet().iterator().next().getValue();
                if (statusCode != null) {
                    result.mLastTriedResult = statusCode;
                    LogUtil.debug(TAG, "statusCode " + result.mLastTriedResult);
                }
                try {
                    JSONObject jsonPins = new JSONObject(savedValue);
                    result.mDefaultPin = jsonPins.optString(DEFAULT_PIN);
                    result.mCurrentPin = jsonPins.optString(CURRENT_PIN);
                    result.mLastTriedPin = jsonPins.optString(LASTTRIED_PIN);
                } catch (JSONException e) {
                    LogUtil.error(TAG, "JsonExcetption while getting the pin in DB", e);
                }
                if (StringUtils.isNotBlank(result.mDefaultPin)) {
                    LogUtil.debug(TAG, "defaultPin set");
                }
                if (StringUtils.isNotBlank(result.mCurrentPin)) {
                    LogUtil.debug(TAG, "currentPin set");
                }
            }
        }
        return result;
    }

    /**
     * Deletes before inserting so that only one row exists for key 109. JSONObject.put with a null
     * PIN drops that field, and getSIMPinInDB reads it back as an empty string.
     */
    private void saveResult(SIMPin newPins) {
        //only keep one record, no matter of result_succeed or failed
        try {
            int resultCount = mdbAdapter.deletePolicySubValueStatus(109);
            LogUtil.debug(TAG, "saveResult deleted old record: " + resultCount);
            JSONObject jsonSavedValue = new JSONObject();
            jsonSavedValue.put(DEFAULT_PIN, newPins.mDefaultPin);
            jsonSavedValue.put(CURRENT_PIN, newPins.mCurrentPin);
            jsonSavedValue.put(LASTTRIED_PIN, newPins.mLastTriedPin);
            ContentValues value = new ContentValues();
            value.put("policykey", 109);
            value.put("policy_subvalue", jsonSavedValue.toString());
            value.put("policy_subvalue_status", newPins.mLastTriedResult);
            long row = mdbAdapter.insertPolicySubValueStatus(value);
            LogUtil.debug(TAG, "saveResult new record: " + row);
        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        }
    }
    //appliedResult is the stored status
    private boolean getIsAllowReapply(int appliedResult, String savedPin, String currentPin) {
        boolean bret = false;
        switch (appliedResult) {
            case 0: //successful
            case 9: //SIM no ready
                bret = true;
                break;
            case 1: //unknow failed
            case 4:
            case 5: //already unlocked
            case 6: //if pin is blocked by puk
            case 8: //pin has exceed max retry times
            case 10: //database error
            case 11: //already owned by other admin
            case 12: //pin already set by other admin
            case 100: //unknown error
                bret = false;
                break;
            case 2: //invalid code
            case 3: //incorrect pin code
                if (StringUtils.isNotBlank(savedPin)) {
                    if (!savedPin.equals(currentPin)) {
                        //don't retry the same wrong pin
                        bret = true;
                    }
                }
                break;
            default:
                LogUtil.debug(TAG,"unknown status result code " + appliedResult);
                break;
        }
        LogUtil.debug(TAG, "getIsAllowReapply:" + bret + " result: " + appliedResult);
        return bret;
    }

    /**
     * Returns -1 for a null or unsupported policy, or when no record or status is stored;
     * otherwise returns the stored code. It uses the static DB instance because no manager object
     * is involved.
     */
    public static int getStatusCode(SimplePolicyObject policyObject){
        int resultCode = -1;
        if (null != policyObject && policyObject.mPolicySupported) {
            HashMap<String, Integer> dbValue = DBAdapter.getDBInstance().getPolicySubValueStatus(109);
            if (dbValue != null && !dbValue.isEmpty()) {
                if (dbValue.entrySet().iterator().hasNext()) {
                    Integer statusCode = dbValue.entrySet().iterator().next().getValue();
                    if (statusCode != null) {
                        resultCode = statusCode;
                        LogUtil.debug(TAG, "resultCode "+ resultCode);
                    }
                }
            }
        }
        return resultCode;
    }

    /**
     * Maps the stored code to a string resource. A null policy, -1, 4 and other unlisted codes
     * keep the generic device-failure prompt. For an unsupported policy, a missing SIM shows the
     * not-ready message instead of the not-supported message.
     */
    public static String getResultString(SimplePolicyObject policyObject) {
        Context cxt = TelravioApplication.getAppInstance().getApplicationContext();
        int mesID = R.string.policy_device_fail_prompt;
        if(policyObject != null) {
            if (policyObject.mPolicySupported) {
                int resultCode = getStatusCode(policyObject);
                switch (resultCode) {
                    case 0:
                        mesID = R.string.sim_pin_success;
                        break;
                    case 1:
                        mesID = R.string.sim_pin_failed;
                        break;
                    case 2:
                        mesID = R.string.sim_pin_invalid_code;
                        break;
                    case 3:
                        mesID = R.string.sim_pin_incorrect_code;
                        break;
                    case 5:
                        mesID = R.string.sim_pin_already_unlocked;
                        break;
                    case 6:
                        mesID = R.string.sim_pin_blocked_by_puk;
                        break;
                    case 8:
                        mesID = R.string.sim_pin_max_retries_exceeded;
                        break;
                    case 9:
                        mesID = R.string.sim_pin_id_not_ready;
                        break;
                    case 10:
                        mesID = R.string.sim_pin_database_error;
                        break;
                    case 11:
                        mesID = R.string.sim_pin_owned_by_other_admin;
                        break;
                    case 12:
                        mesID = R.string.sim_pin_owned_by_other_admin;
                        break;
                    case 100:
                        mesID = R.string.sim_pin_error_unknown;
                        break;
                    default:
                        LogUtil.error(TAG, "unknow errorcode: " + resultCode);
                        break;
                }
            }else {
                if(isSimCardAbsent()){
                    mesID = R.string.sim_pin_id_not_ready;
                }else {
                    mesID = R.string.policy_not_supported_prompt;
                }
            }
        }
        return cxt.getString(mesID);
    }

    /**
     * True only for SIM_STATE_ABSENT; states such as unknown or PIN-locked count as present.
     */
    public static boolean isSimCardAbsent(){
        TelephonyManager telephony = (TelephonyManager) TelravioApplication.getAppInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephony.getSimState();
        if(simState ==TelephonyManager.SIM_STATE_ABSENT) {
            return true;
        }
        return false;
    }
}
