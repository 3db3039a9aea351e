/*
 * Runs one account operation (check out, check in, extend, fetch password, fetch my checkouts or
 * fetch a resource's accounts) against the REST service on a background thread and hands a Bundle
 * to a listener. The action fixed at construction picks which private helper runs, and
 * runUpdateTask supplies the account JSON and a challenge id as the two task parameters. Each
 * account helper parses the JSON into an AccountItem, calls the service and, on success, updates
 * the cached item, the database and the shared checkout count in ResourceItemList. Every reply
 * Bundle carries "success" and "Message", often with "AccountItem" and sometimes "ChallengeId".
 * Thrown service or parse errors become a failure Bundle instead of escaping.
 */
package com.telravio.directcontrol.cps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.AccountCheckoutResult;
import com.telravio.android.rest.data.AccountGetPasswordResult;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPSAccountUpdateTask extends AsyncTask<String, Void, Bundle> {
    public static final int DEFAULT = 0;
    public static final int CHECK_OUT = 1;
    public static final int CHECK_IN = 2;
    public static final int EXTEND_CHECKOUT = 3;
    public static final int GET_PASSWORD = 4;
    public static final int GET_MY_CHECKOUT = 5;
    public static final int GET_ACCOUNT_DETAIL = 6;
    private static final String TAG = "CPSAccountUpdateTask";

    /**
     * Milliseconds per minute; checkout lives are counted in minutes and multiplied by this to get
     * due times in milliseconds.
     */
    private static final int MIN = 60 * 1000;
    /**
     * Held weakly so a pending task does not keep the listener alive; if it has been collected,
     * onPostExecute drops the result.
     */
    private WeakReference<UpdateAccountListener> mListener;
    /**
     * Chooses the branch in doInBackground and is passed back to the listener, so one listener can
     * tell which operation a result belongs to.
     */
    private int mAction;

    public interface UpdateAccountListener {
        void onAccountUpdated(int action, Bundle result);
    }

    public CPSAccountUpdateTask(UpdateAccountListener listener, int action) {
        mListener = new WeakReference<UpdateAccountListener>(listener);
        mAction = action;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * errorMsg is set per action before the helper runs, so a JSONException reports which
     * operation failed. An IOException always maps to the network error text, and a
     * TelravioHttpException passes its own message through. The result stays null for an undefined
     * action or when a helper could not parse the account JSON.
     */
    protected Bundle doInBackground(String... paras) {
        Context app = TelravioApplication.getAppInstance();
        Bundle result = null;
        String accountJSONStr = null;
        //default error message
        String errorMsg = app.getString(R.string.cps_unknown_error);
        String challengeId = null;
        try {
            if (paras != null) {
                    // The first parameter is the account JSON, or the bare resource id for
                    // GET_ACCOUNT_DETAIL; the second is the challenge id, which may be null.
                    accountJSONStr = paras[0];
                    challengeId = paras[1];
            }
            TelravioRestService cSvc = RestServiceFactory.createRestService(app);
            switch (mAction) {
                case CHECK_OUT:
                    //set default error message
                    errorMsg = String.format(app.getString(R.string.cps_generic_action_error),app.getString(R.string.cps_checkout));
                    result=checkout(cSvc, accountJSONStr, challengeId);
                    break;
                case CHECK_IN:
                    errorMsg = String.format(app.getString(R.string.cps_generic_action_error),app.getString(R.string.cps_checkin));
                    result=checkIn(cSvc, accountJSONStr);
                    break;
                case EXTEND_CHECKOUT:
                    errorMsg = String.format(app.getString(R.string.cps_generic_action_error),app.getString(R.string.cps_extend));
                    result=extendCheckout(cSvc, accountJSONStr);
                    break;
                case GET_PASSWORD:
                    errorMsg = String.format(app.getString(R.string.cps_generic_action_error),app.getString(R.string.cps_get_password));
                    result=getPassword(cSvc, accountJSONStr, challengeId);
                    break;
                case GET_MY_CHECKOUT:
                    errorMsg = String.format(app.getString(R.string.cps_generic_action_error),app.getString(R.string.cps_get_my_checkouts));
                    result=getMyCheckout(cSvc);
                    break;
                case GET_ACCOUNT_DETAIL:
                    errorMsg = String.format(app.getString(R.string.cps_generic_action_error),app.getString(R.string.cps_get_resource_detail));
                    result=getCpsAccountDetail(cSvc, accountJSONStr);
                    break;
                // No helper runs here, so the listener receives a null Bundle.
                default:
                    LogUtil.error(TAG, "Undefined action : "+mAction);
                    break;
            }

        } catch (IOException e) {
            LogUtil.error(TAG, "CPS Failed to do action: " + mAction + " " + e);
            result=getReturnBundle(false, app.getString(R.string.cps_network_error));
        } catch (JSONException e) {
            LogUtil.error(TAG, "CPS Failed to do action: " + mAction + " " + e);
            result=getReturnBundle(false, errorMsg);
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "CPS Failed to do action: " + mAction + " " + e);
            result=getReturnBundle(false, e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // onPostExecute runs on the main thread, so the listener can touch UI directly.
        UpdateAccountListener l = mListener.get();
        LogUtil.debug(TAG, "Listener: " + l);
        if (l != null) {
            l.onAccountUpdated(mAction, result);
        }
    }

    /**
     * Uses the thread-pool executor so several account tasks can run at once rather than queueing
     * on the serial default. Like any AsyncTask, each instance can be started only once.
     */
    public void runUpdateTask(String account, String challengeId) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, challengeId);/*Allow parallel execution*/
    }

    /**
     * Fetches the accounts under one resource, merges them into that resource's entry in
     * ResourceItemList and writes the resource back to the database. The reply reports success
     * even when no id was given and nothing was fetched.
     */
    private Bundle getCpsAccountDetail(TelravioRestService service, String resourceId) throws IOException, JSONException, TelravioHttpException {
        if (resourceId != null) {
            JSONArray list = service.getCpsAccountDetail(CPSUtils.getUserID(), resourceId);
            LogUtil.debug(TAG, "getCpsAccountDetail " + list.toString());
            ResourceItem resourceItem = ResourceItemList.getInstance().updateAccounts(resourceId, list);
            //update resources also
            CPSUtils.saveToDatabase(resourceItem);
        } else {
            LogUtil.error(TAG, "resourceId should be null");
        }
       return  getReturnBundle(true, null);
    }

    /**
     * Replaces the shared "my checkouts" list with the server's current list for this user.
     */
    private Bundle getMyCheckout(TelravioRestService service) throws IOException, JSONException, TelravioHttpException {
        JSONArray list = service.getAllCheckedout(CPSUtils.getUserID());
        LogUtil.debug(TAG, "getMyCheckout " + list.toString());
        ResourceItemList.getInstance().setMyCheckOutList(list);
        return  getReturnBundle(true, null);
    }

    /**
     * On success the item receives the server's password, checkout id and life, and its due time
     * is computed from now. For example, with checkoutLife 60 and loanDate T, dueDate = T + 60 ×
     * 60,000 = T + 3,600,000 ms. The shared checkout count is then incremented.
     */
    private Bundle checkout(TelravioRestService service, String accountItem, String challengeId) throws IOException, JSONException, TelravioHttpException {
        Bundle returnBundle = null;
        AccountItem item = AccountItem.fromJSONObjectString(accountItem);
        if (item != null) {
            LogUtil.debug(TAG, "account to be checkout: " + item.toJSONString());
            AccountCheckoutResult result = service.checkout(item.vaultAccountID, challengeId);
            if(result!=null){
                boolean success = result.success;
                String message = result.message;
                returnBundle = getReturnBundleWithAccount(success, message,
                        accountItem);
                if (success) {
                    item.checkoutLife = result.getCheckoutLife();
                    item.password =  result.getPassword();
                    item.coid =  result.getCoid();
                    item.loanDate = System.currentTimeMillis();
                    // The cast to long makes the multiplication happen in long arithmetic, so
                    // large checkout lives cannot overflow int.
                    item.dueDate = item.checkoutLife * (long) MIN + item.loanDate;
                    item.activeCheckouts++;
                    LogUtil.debug(TAG, "checkout account: " + item.toJSONString());
                    CPSUtils.updateCPSAccountCacheAndDB(item);
                    ResourceItemList.getInstance().calculateCheckOutNum(true);
                }else if(StringUtils.isNotBlank(result.mChallengeId)){
                    LogUtil.info(TAG, "challenge id received");
                    returnBundle.putString("ChallengeId", result.mChallengeId);
                }
            }
        } else {
            LogUtil.error(TAG, "checkout error as accountItem is null");
        }
        return returnBundle;
    }

    /**
     * On success the checkout is cleared locally: due and loan times are reset to 0, and
     * activeCheckouts is decremented but never below zero.
     */
    private Bundle checkIn(TelravioRestService service, String accountItem) throws IOException, JSONException, TelravioHttpException {
        Bundle returnBundle = null;
        AccountItem item = AccountItem.fromJSONObjectString(accountItem);
        if (item != null) {
            LogUtil.debug(TAG, "checkIn COID:" + item.coid);
            JSONObject result = service.checkin(item.vaultAccountID, item.coid);
            if(result !=null){
                boolean success = result.getBoolean("success");
                String message = result.optString("Message");
                returnBundle = getReturnBundleWithAccount(success, message,
                        accountItem);
                if (success) {
                    //update account itemList
                    if (!item.isOverDue()) {
                        ResourceItemList.getInstance().calculateCheckOutNum(false);
                    }
                    item.dueDate = 0;
                    item.loanDate = 0;
                    if(item.activeCheckouts>0){
                        item.activeCheckouts--;
                    }
                    CPSUtils.updateCPSAccountCacheAndDB(item);
                }
            }
        } else {
            LogUtil.debug(TAG, "Check in Error as accountItem is null");
        }
        return returnBundle;
    }

    /**
     * On success the checkout restarts from now. If the item was overdue, the shared count is
     * raised again, mirroring checkIn, which lowers it only for checkouts that are not overdue.
     */
    private Bundle extendCheckout(TelravioRestService service, String accountItem) throws IOException, JSONException, TelravioHttpException {
        Bundle returnBundle = null;
        AccountItem item = AccountItem.fromJSONObjectString(accountItem);
        if (item != null) {
            LogUtil.debug(TAG, "extendCheckout COID: " + item.coid);

            JSONObject result = service.extendCheckout(item.vaultAccountID,
                    item.coid);

            boolean success = result.getBoolean("success");
            String message = result.optString("Message");
            returnBundle = getReturnBundleWithAccount(success, message,
                    accountItem);
            if (success) {
                //update account itemList here.
                if (item.isOverDue()) {
                    ResourceItemList.getInstance().calculateCheckOutNum(true);
                }
                item.loanDate = System.currentTimeMillis();
                //no checkout life known for the account item,
                //use the server default checkout time instead
                if (item.checkoutLife <= 0) {
                    item.dueDate = item.loanDate + CPSUtils.getServerDefaultCheckoutTime(item) * (long) MIN;
                } else {//use the checkout life of the account item
                    item.dueDate = item.loanDate + item.checkoutLife * (long) MIN;
                }
                CPSUtils.updateCPSAccountCacheAndDB(item);
            }
        } else {
            LogUtil.debug(TAG, "extend Error as accountItem is null");
        }
        return returnBundle;
    }

    /**
     * Unlike checkout, a successful fetch only stores the password in the in-memory cache through
     * updateCPSAccountCache; nothing is written to the database and no counts change.
     */
    private Bundle getPassword(TelravioRestService service, String accountItem, String challengeId) throws IOException, JSONException, TelravioHttpException {
        Bundle returnBundle = null;
        AccountItem item = AccountItem.fromJSONObjectString(accountItem);
        if (item != null) {
            LogUtil.debug(TAG, "getPassword VaultAccountID: " + item.vaultAccountID);
            AccountGetPasswordResult result = service.getPassword(item.vaultAccountID, challengeId);
            boolean success = result.success;
            String message = result.message;
            returnBundle = getReturnBundleWithAccount(success, message,
                    accountItem);
            if (success) {
                // Just update account items
                item.password = result.getPassword();
                CPSUtils.updateCPSAccountCache(item);
            }else if(StringUtils.isNotBlank(result.mChallengeId)){
                LogUtil.info(TAG, "challenge id received");
                returnBundle.putString("ChallengeId", result.mChallengeId);
            }
        } else {
            LogUtil.debug(TAG, "getPassword Error as accountItem is null");
        }
        return returnBundle;
    }

    /**
     * Adds the caller's original account JSON string, not the updated item, under "AccountItem".
     */
    private Bundle getReturnBundleWithAccount(boolean success, String message, String account) {
        Bundle b = getReturnBundle(success, message);
        b.putString("AccountItem", account);
        return b;
    }

    /**
     * "success" and "Message" are the keys listeners read; the message may be null, as on every
     * successful path through getCpsAccountDetail and getMyCheckout.
     */
    private Bundle getReturnBundle(boolean success, String message) {
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        b.putString("Message", message);
        return b;
    }

}
