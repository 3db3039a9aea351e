package com.telravio.directcontrol.passwordnotification;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.utilities.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton holding the days-to-expire value derived from the
 * "password_expiry_info" preference.
 */
public class PasswordNotificationManager {

    /**
     * Action when password expiry notification is sent to user.
     */
    public static final String ACTION_PASSWORD_EXPIRY="com.telravio.directcontrol.passwordnotification.passwordexpiry";

    /**
     * Extra when password expiry notification is sent to user
     */
    public static final String EXTAR_DAYS_TO_EXPIRTY="daysExpiry";

    /**
     * Action to notify that the password expiry info is updated.
     */
    public static final String ACTION_PASSWORD_EXPIRY_INFO_UPDATED = "com.telravio.directcontrol.passwordnotification.passwordexpiryinfoupdated";
    private static final String TAG="PasswordNotificationManager";
    private static PasswordNotificationManager mInstance;

    /**
     * Holder the pre-saved days number to expire
     * -1 means no expiry notification is due
     */
    private int mDaysToExpire=-1;

    /**
     * Loads the value from the stored preference, so a fresh instance starts from what was last
     * saved.
     */
    private PasswordNotificationManager(){
        //Reload days to expire
        checkAndUpdateDaysToExpire();
    }

    public static PasswordNotificationManager getInstance(){
        if(mInstance == null){
            mInstance = new PasswordNotificationManager();
        }
        return mInstance;
    }

    /**
     * The next getInstance builds a new instance, which reloads the value from preferences.
     */
    public static void resetInstance(){
    	 mInstance = null;
    }
    public final static String PASSWORD_CHANGE_SOFT_DAYS = "PasswordChangeSoftDays";
    public final static String REMAIN_DAYS = "RemainDays";
    public final static String USER_PASSWORD_EXPIRY_DATE = "UserPasswordExpiryDate";

    /**
     * Save the password expiry info and broadcast when the days to expire changed.
     * @param daysToExpire number of days before the password expires.
     * @param softDays The number of days before expiry from which the notification needs to be sent
     */
    public void handleExpiryInfoUpdated(int daysToExpire,int softDays, String userPasswordExpiryDate){
        try {
            JSONObject json = new JSONObject();
            json.put(REMAIN_DAYS, daysToExpire);
            json.put(PASSWORD_CHANGE_SOFT_DAYS, softDays);
            json.put(USER_PASSWORD_EXPIRY_DATE, userPasswordExpiryDate);
            String payload = json.toString();
            TelravioPreferenceUtils.putString("password_expiry_info",payload);
            
            // Broadcasts only when the derived days value changed. The JSON is saved either way.
            if (checkAndUpdateDaysToExpire()) {
	            Intent intent = new Intent(ACTION_PASSWORD_EXPIRY_INFO_UPDATED);
	            LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "Failed to save password info ",e);
        }
    }

    public void handleExpiryNotification(String payLoad){
        if(payLoad!=null){
            // The payload is stored without checking it. A malformed one leaves the value at -1.
            TelravioPreferenceUtils.putString("password_expiry_info",payLoad);
            checkAndUpdateDaysToExpire();
            // Nothing is shown while the device is locked, but the stored value is still updated.
            if(!AppUtils.isDeviceLocked()){
                notifyUser();
            }
        }
    }


    /**
     * Gives a day count only inside the soft window, clamped to 0 once expired, and -1 otherwise.
     * For example, remain 5 with soft 7 gives 5, remain 10 with soft 7 gives -1, and remain -2
     * with soft 7 gives 0. Returns true when the value differs from the previous one.
     */
    private boolean checkAndUpdateDaysToExpire() {
        int daysToExpire = -1;
        String payload = TelravioPreferenceUtils.getString("password_expiry_info", null);
        if (payload != null) {
            try {
                JSONObject json = new JSONObject(payload);
                int remainDays = json.getInt(REMAIN_DAYS);
                int softDays   = json.getInt(PASSWORD_CHANGE_SOFT_DAYS);
                int diff = remainDays - softDays;
                if (diff <= 0) {
                	daysToExpire = remainDays < 0 ? 0 : remainDays;
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "Can't convert to json", e);
            }
        }
        // To ensure if need to update event
        LogUtil.debug(TAG, "setDaysToExpire " + daysToExpire);
        boolean updated = (mDaysToExpire != daysToExpire) ? true : false;
        this.mDaysToExpire = daysToExpire;
        return updated;    	
    }

    public int getDaysToExpire(){
        return mDaysToExpire;
    }

    private void notifyUser(){
        // Only handle the case that devices is enrolled
        if(!AppUtils.isAuthenticated()){
            LogUtil.warning(TAG,"device is not enrolled");
        }else{
            boolean foreground = AppUtils.isAppOnForeground();
            LogUtil.debug(TAG, "notifyUser isAppOnForeground: " + foreground);
            // In the foreground the app is told through a local broadcast. Otherwise a system
            // notification is posted.
            if(foreground){
                Intent intent = new Intent(ACTION_PASSWORD_EXPIRY);
                intent.putExtra(EXTAR_DAYS_TO_EXPIRTY, getDaysToExpire());
                LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
            }else{
                TelravioNotificationManager.getInstance().showPasswordExpiryNotification(getDaysToExpire());
            }
        }
    }
}
