/*
 * Queues Knox policy sync requests, identified by integer codes, and runs each one as an AsyncTask
 * on the serial executor. runProfileAsyncTaskSerially adds a request to the singleton's pending
 * list and starts the head of that list. It skips zero and any code already pending. Each finished
 * task starts the next one from onPostExecute. In the background a task loads all Knox policies,
 * the alterable set, or one policy by code, then rechecks overall compliance to show or remove the
 * user notification. Nothing is queued or run while MDM or the tenant is disabled.
 */
package com.telravio.directcontrol.profile.ui;

import android.os.AsyncTask;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.knox.ContainerHelper;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.knox.application.KnoxApplicationManager;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.devicerestriction.KnoxDeviceRestrictionController;
import com.telravio.directcontrol.knox.email.KnoxEmailManager;
import com.telravio.directcontrol.knox.multifactorauthentication.KnoxMultifactorAuthenticationController;
import com.telravio.directcontrol.knox.restrictions.KnoxRestrictionManager;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.vpn.samsung.PremiumVpnPolicyManager;

import java.util.ArrayList;
import java.util.List;

public final class AsyncTaskController {
    private static final String TAG = "AsyncTaskController";
    /**
     * Pending task codes in arrival order; index 0 is started next. Read and changed only inside
     * synchronized methods of the singleton.
     */
    private List<Integer> mKnoxTaskArray = new ArrayList<Integer>();
    private static AsyncTaskController mInstance;

    private AsyncTaskController() {
    }

    /**
     * Synchronized on the class so concurrent first calls share one instance.
     */
    public static synchronized AsyncTaskController getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncTaskController();
        }
        return mInstance;
    }

    public void runProfileAsyncTaskSerially(int asyncKnoxTask) {
        LogUtil.debug(TAG, "runProfileAsyncTaskSerially-begin: " + asyncKnoxTask + " "
                + asyncKnoxTask);
        // When either check fails the request is dropped, not kept for later.
        if (!MDMUtils.isMDMEnabled() || !AppUtils.isTenantEnabled()) {
            LogUtil.debug(TAG, "MDM is disabled. runProfileAsyncTaskSerially-end");
            return;
        } else {
            checkAddSyncTask(asyncKnoxTask);
            // Starts the head at once, even while a task is still running; the serial executor
            // makes it wait its turn. For example, with [3] pending, a call with 109 leaves [3,
            // 109], then starts 3 and leaves [109] for onPostExecute.
            doRunProfileAsyncTaskSerially();
            LogUtil.debug(TAG, "runProfileAsyncTaskSerially-end");
        }
    }

    private synchronized void doRunProfileAsyncTaskSerially() {
        // An empty list does nothing, which ends the onPostExecute chain.
        if (mKnoxTaskArray.size() > 0) {
            int runningKnoxTask = mKnoxTaskArray.get(0);
            LogUtil.debug(TAG, "doRunProfileAsyncTaskSerially-begin "
                    + runningKnoxTask + " " + runningKnoxTask);
            // Removed before starting, so the duplicate check in checkAddSyncTask no longer sees
            // this code, and the same code may be queued again while it runs.
            mKnoxTaskArray.remove(0);
            new DoAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, runningKnoxTask);
        }

        LogUtil.debug(TAG, "doRunProfileAsyncTaskSerially-end");
    }

    private synchronized void checkAddSyncTask(int asyncKnoxTask) {
        LogUtil.debug(TAG, "checkAddSyncTask-begin asyncTask: " + asyncKnoxTask + " "
                + asyncKnoxTask);
        boolean addTask = true;
        // Zero is never queued, so a call with 0 only starts the next pending code.
        if (asyncKnoxTask != 0) {
            for (int task : mKnoxTaskArray) {
                if (task == asyncKnoxTask) {
                    addTask = false;
                    break;
                }
            }

            if (addTask) {
                mKnoxTaskArray.add(asyncKnoxTask);
            }
        }

        LogUtil.debug(TAG, "checkAddSyncTask-end addTask: " + addTask);
    }

    /**
     * Inner, not static, so onPostExecute can call back into the owning controller to start the
     * next pending code.
     */
    public final class DoAsyncTask extends
            AsyncTask<Integer, Void, Void> {

        public static final String TAG = "doSyncTask";

        private DoAsyncTask() {

        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Only the first argument is read; doRunProfileAsyncTaskSerially always passes exactly
            // one.
            int runningKnoxTask = params[0];

            LogUtil.debug(TAG, "doInBackground-begin: " + runningKnoxTask + " "
                    + runningKnoxTask);
            loadAllPolicies(runningKnoxTask);
            // Compliance is rechecked after every task, whatever it loaded.
            checkCompliance();

            LogUtil.debug(TAG, "doInBackground-end");
            return null;
        }

        private void loadAllPolicies(int knoxTask) {
            switch (knoxTask) {
                // 3: every Knox policy, 4: only the alterable ones, otherwise a single policy
                case 3:
                    loadKnoxAllPolicies();
                    break;

                case 4:
                    loadAllChangeAblePolicies();
                    break;

                default:
                    loadSafeKnoxSinglePolicy(knoxTask);
                    break;
            }
        }

        /**
         * Each code maps to one manager's sync call; an unmatched code loads nothing but still
         * leads to the compliance check.
         */
        private void loadSafeKnoxSinglePolicy(int type) {
            LogUtil.debug(TAG, "loadSafePolicies: " + type);
            switch (type) {
                case 103:
                    KnoxRestrictionManager.getInstance().syncKnoxRestrictionPolicy();
                    break;

                case 109:
                    KnoxApplicationManager.getInstance().syncKnoxApplicationPolicy();
                    break;

                case 124:
                    KnoxBillingManager.getInstance().syncKnoxBillingPolicy();
                    break;

                case 125:
                    KnoxContainerCertificateManager.getInstance().syncKnoxCertPolicy();
                    break;

                case 105:
                    KnoxEmailManager.getInstance().syncKnoxEmail();
                    break;

                case 117:
                    ContainerHelper.syncContainerState(TelravioApplication.getAppInstance());
                    break;

                case 121:
                    AdvancedRestrictionController.getInstance().syncAdavancedRestrictions();
                    break;

                case 126:
                    KnoxDeviceRestrictionController.getInstance().syncKnoxDeviceRestrictionPolicy();
                    break;

                case 102:
                    ExchangeManagerKnox.getInstance().syncKnoxExchangeAccount();
                    break;

                case 122:
                    KnoxMultifactorAuthenticationController.getInstance().syncMFAPolicy();
                    break;

                case 825:
                    PremiumVpnPolicyManager.getInstance().loadPremiumVpnPolicy();
                    break;

                default:
                    break;
            }
        }

        /**
         * Runs these codes in this fixed order, one after another on the same background thread;
         * the premium VPN and multifactor codes are not in the set.
         */
        private void loadAllChangeAblePolicies() {
            // advanced restrictions, email, billing, exchange, application,
            // certificate, device restrictions, restrictions, container
            int[] alterablePolicies = {
                    121,
                    105,
                    124,
                    102,
                    109,
                    125,
                    126,
                    103,
                    117,
            };
            for (int key : alterablePolicies) {
                loadSafeKnoxSinglePolicy(key);
            }
        }

        private void loadKnoxAllPolicies() {
            // The code list comes from TelravioProfileUltility, and each entry goes through the
            // same single-policy switch, so entries it does not match are skipped.
            int[] knoxAll = TelravioProfileUltility.mKnoxPolicyAllKey;
            for (int key : knoxAll) {
                loadSafeKnoxSinglePolicy(key);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground and chains to the next pending code, so
            // queued codes keep draining without a new request.
            doRunProfileAsyncTaskSerially();
        }

        private void checkCompliance() {
            boolean compliance = PolicyCompliantChecker
                    .checkAllPolicyCompliance();
            LogUtil.debug(TAG, "compliance: " + compliance);
            if (!compliance) {
                PolicyCompliantChecker.notifyUserNonCompliance();
            } else {
                PolicyCompliantChecker.removeUserNotification();
            }
        }
    }
}
