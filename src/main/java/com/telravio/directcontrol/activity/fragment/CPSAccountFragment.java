/*
 * Lists privileged accounts: either those of one server resource or every account the user has
 * checked out. It drives check-out, check-in, extend and password retrieval on them. Each action
 * starts a CPSAccountUpdateTask, which calls back onAccountUpdated. On success the list is rebuilt
 * from the ResourceItemList singleton cache. On failure an error dialog appears, or, when the
 * result carries a challenge id, an MFA challenge runs and the request is retried with that id.
 * The account ids whose password is shown are kept in a set shared with the adapter.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.CPSAccountActivity;
import com.telravio.directcontrol.activity.adapter.CPSAccountAdapter;
import com.telravio.directcontrol.activity.utils.MfaChallengeResultHandler;
import com.telravio.directcontrol.cps.AccountItem;
import com.telravio.directcontrol.cps.CPSAccountUpdateTask;
import com.telravio.directcontrol.cps.OnCheckOutNumChangedListener;
import com.telravio.directcontrol.cps.ResourceItem;
import com.telravio.directcontrol.cps.ResourceItemList;
import com.telravio.directcontrol.utilities.AppLockUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CPSAccountFragment extends ListFragment implements CPSAccountAdapter.AccountActionListener,
        CPSAccountUpdateTask.UpdateAccountListener {
    private static final String TAG = "CPSAccountFragment";

    /**
     * Argument keys read in onCreateView, so arguments must be supplied. SERVER_ID picks the
     * resource whose accounts are listed, unless MY_CHECKOUT is true.
     */
    public static final String SERVER_ID = "serverId";
    public static final String MY_CHECKOUT = "showMyCheckout";

    private String mServerId;
    private boolean mShowMyCheckout;
    private CPSAccountAdapter mAdapter;
    /**
     * Vault account ids whose password row should be visible. The same set is handed to the
     * adapter on every refresh, so it survives list reloads.
     */
    private Set<String> mShowPasswordList = new HashSet<>();

    private TextView mEmptyText;
    private View mEmptyProgressBar;
    private ProgressDialog mProgress;

    private OnCheckOutNumChangedListener mCheckOutNumChangedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cps_account_page_fragment, container, false);
        mServerId = getArguments().getString(SERVER_ID);
        mShowMyCheckout = getArguments().getBoolean(MY_CHECKOUT, false);
        mProgress = new ProgressDialog(getActivity());
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mEmptyProgressBar = root.findViewById(R.id.cps_empty_progress_bar);
        mEmptyText = (TextView) root.findViewById(R.id.cps_empty_text);

        // The extra list padding applies only to the checked-out list on tablets.
        if (mShowMyCheckout && AppUtils.isTablet(getActivity())) {
            int paddingTop = getResources().getDimensionPixelSize(R.dimen.cps_act_list_padding_top);
            int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.cps_act_list_padding_horizontal);
            root.findViewById(android.R.id.list)
                    .setPadding(paddingHorizontal, paddingTop, paddingHorizontal, 0);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // Dismisses any open progress dialog before the view goes away, so a pending task's dialog
        // is not left on screen.
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cached data is shown at once. The cloud request refreshes it later, when
        // onAccountUpdated reloads the cache.
        loadAccountFromCache();
        getAccountFromCloud();
    }

    private void getAccountFromCloud() {
        // The fetch depends on the mode: either all checked-out accounts with no parameter, or the
        // details of mServerId. The (String) null cast picks the String overload, because a bare
        // null would match both startUpdateTask overloads.
        if (mShowMyCheckout) {
            // Get all checked-out accounts
            startUpdateTask(CPSAccountUpdateTask.GET_MY_CHECKOUT, (String) null, null);
        } else {
            // Get the accounts of this resource
            startUpdateTask(CPSAccountUpdateTask.GET_ACCOUNT_DETAIL, mServerId, null);
        }
    }

    private void loadAccountFromCache() {
        ResourceItemList resList = ResourceItemList.getInstance();
        if (mShowMyCheckout) {
            showMyCheckOut(resList);
        } else {
            showServerAccount(resList);
        }
    }

    private void showMyCheckOut(ResourceItemList resList) {
        List<Object> checkoutList = resList.getCheckOutList();
        // A null cached checkout list becomes an empty one, so the adapter is still created or
        // refreshed.
        if (checkoutList == null) {
            checkoutList = new ArrayList<>();
        }
        setAdapter(checkoutList);
    }

    private void showServerAccount(ResourceItemList resList) {
        ResourceItem res = resList.getResourceByResourceId(mServerId);
        // A missing resource or account map gives an empty list. Otherwise the map's values are
        // added to a new list.
        boolean hasAccounts = (res != null && res.accountList != null);
        List<Object> accountList = new ArrayList<>();
        if (hasAccounts) {
            accountList.addAll(res.accountList.values());
        }
        setAdapter(accountList);
    }

    private void setAdapter(List<Object> list) {
        // Set the adapter
        if (mAdapter == null) {
            mAdapter = new CPSAccountAdapter(getActivity(), this);
            if (mShowMyCheckout) {
                mAdapter.setShowServerInfo(mShowMyCheckout);
                mAdapter.setShowCardViewBackground(AppUtils.isTablet(getActivity()));
            }

            mAdapter.setShowPasswordList(mShowPasswordList);
            mAdapter.add(list);
            setListAdapter(mAdapter);
        } else {
            mAdapter.setShowPasswordList(mShowPasswordList);
            mAdapter.set(list);
        }
    }

    @Override
    public void onAccountUpdated(int taskId, Bundle resultBundle) {
        LogUtil.debug(TAG, "onAccountUpdated " + taskId);
        // Results can arrive after the fragment is detached. Returning early avoids touching views
        // or dialogs that no longer belong to an activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Action tasks used the blocking progress dialog and the two fetch tasks used the inline
        // progress bar, so each case dismisses its own indicator.
        switch (taskId) {
            case CPSAccountUpdateTask.CHECK_OUT:
            case CPSAccountUpdateTask.CHECK_IN:
            case CPSAccountUpdateTask.EXTEND_CHECKOUT:
            case CPSAccountUpdateTask.GET_PASSWORD:
                hideProgress();
                break;
            case CPSAccountUpdateTask.GET_MY_CHECKOUT:
            case CPSAccountUpdateTask.GET_ACCOUNT_DETAIL:
                mEmptyProgressBar.setVisibility(View.GONE);
                break;
        }
        handleUpdateTaskResultBundle(taskId, resultBundle);

        // show "No accounts" when list is empty
        updateEmptyText();
    }

    private void handleUpdateTaskResultBundle(int taskId, Bundle resultBundle) {
        // A bundle without the success key reads as false and is handled as a failure.
        boolean success = resultBundle.getBoolean("success");
        if (success) {
            loadAccountFromCache();
            returnToResourceListViewIfNeeded();
        } else {
            handleUpdateTaskFailed(taskId, resultBundle);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = mAdapter.getItem(position);
        // Only checked-out accounts react to a tap. Without a cached password, the password is
        // fetched and the id is marked for display, so the adapter can show it when the successful
        // fetch reloads the list. With a cached password, the tap toggles the password row and
        // records the new state in mShowPasswordList.
        if (item instanceof AccountItem) {
            AccountItem acct = (AccountItem) item;
            if (acct.isCheckout()) {
                if (StringUtils.isBlank(acct.password)) {
                    getPassword(acct, null);
                    showProgress(R.string.cps_process_get_password);
                    showPassword(acct.vaultAccountID);
                } else {
                    View layout = v.findViewById(R.id.cps_act_list_pass_layout);
                    if (layout != null) {
                        layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE
                                : View.VISIBLE);  //show/hide password
                        if (layout.getVisibility() == View.VISIBLE) {
                            showPassword(acct.vaultAccountID);
                        } else {
                            hidePassword(acct.vaultAccountID);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCheckIn(AccountItem item, int position) {
        // Checkin account
        LogUtil.debug(TAG, "onCheckIn");
        // The id is dropped from the shown set right away, not on success, so the password row is
        // hidden at the next reload.
        startUpdateTask(CPSAccountUpdateTask.CHECK_IN, item, null);
        showProgress(R.string.cps_process_checkin);

        // Not to show the account password after checked in
        hidePassword(item.vaultAccountID);
    }

    @Override
    public void onCheckOut(final AccountItem item, int position) {
        // Checkout account
        LogUtil.debug(TAG, "onCheckOut");
        // The id is marked before the app lock prompt, so the password shows once the checkout
        // succeeds and the list reloads. The checkout request itself is sent only after the user
        // unlocks.
        showPassword(item.vaultAccountID);

        // Prompt app lock
        AppLockUtil.promptAppLock(getActivity(), new AppLockUtil.AppLockUtilObserver() {
            @Override
            public void appLockIsUnlocked() {
                checkout(item, null);
            }

            @Override
            public void appLockIsCancelled() {
                LogUtil.debug(TAG, "User didn't unlock the applock, do nothing");
            }
        });
    }

    @Override
    public void onExtend(AccountItem item, int position) {
        // Extend the checkout time
        LogUtil.debug(TAG, "onExtend-begin AccountItem name: " + item.vaultAccountUser);
        startUpdateTask(CPSAccountUpdateTask.EXTEND_CHECKOUT, item, null);
        showProgress(R.string.cps_process_extend);
        LogUtil.debug(TAG, "onExtend-end");
    }

    @Override
    public void onExpired(AccountItem item, int position) {
        // An expired checkout changes the cached count, so the count is recomputed before the list
        // is rebuilt and the new count reported.
        ResourceItemList.getInstance().calculateCheckOutNum(false);

        // Refresh the list from the cache
        loadAccountFromCache();
        returnToResourceListViewIfNeeded();
    }

    private void showProgress(int id) {
        // mProgress is created in onCreateView, so these methods do nothing before the view
        // exists.
        if (mProgress != null) {
            mProgress.setMessage(getString(id));
            mProgress.show();
        }
    }

    private void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cps_error_title);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateEmptyText() {
        // A null adapter counts as empty, so the empty text shows until data arrives.
        if (mAdapter == null || mAdapter.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    private void showPassword(String vaultAccountID) {
        mShowPasswordList.add(vaultAccountID);
    }

    private void hidePassword(String vaultAccountID) {
        mShowPasswordList.remove(vaultAccountID);
    }

    private void returnToResourceListViewIfNeeded() {
        // Reports the current number of rows to the listener set by the host. Nothing is reported
        // while detached or before the adapter exists.
        if (getActivity() != null &&
                mCheckOutNumChangedListener != null && mAdapter != null) {
            mCheckOutNumChangedListener.onChanged(mAdapter.getCount());
        }
    }

    private void startUpdateTask(int taskId, AccountItem accountItem, String challengeId) {
        // A null item sends a null parameter; otherwise the task receives the account as a JSON
        // string.
        startUpdateTask(taskId, accountItem == null ? null : accountItem.toJSONString(), challengeId);
    }

    private void startUpdateTask(int taskId, String paramStr, String challengeId) {
        // A new task is created for each request with this fragment as its listener, and it
        // reports back through onAccountUpdated tagged with taskId.
        CPSAccountUpdateTask tsk = new CPSAccountUpdateTask(this, taskId);
        tsk.runUpdateTask(paramStr, challengeId);
    }

    public void setCheckOutNumChangedListener(OnCheckOutNumChangedListener listener) {
        mCheckOutNumChangedListener = listener;
    }

    /**
     * challengeId is null on a first attempt and carries the completed MFA challenge on a retry
     * from handleCheckoutFailed.
     */
    private void checkout(AccountItem item, String challengeId) {
        if (item == null || getActivity() == null) {
            LogUtil.error(TAG, "item is null or getActivity is null");
        } else {
            startUpdateTask(CPSAccountUpdateTask.CHECK_OUT, item, challengeId);
            showProgress(R.string.cps_process_checkout);
        }
    }

    private void getPassword(AccountItem item, String challengeId) {
        if (item == null || getActivity() == null) {
            LogUtil.error(TAG, "item is null or getActivity is null");
        } else {
            startUpdateTask(CPSAccountUpdateTask.GET_PASSWORD, item, challengeId);
            showProgress(R.string.cps_process_get_password);
        }
    }

    /**
     * Only check-out and password retrieval can be retried through an MFA challenge. Every other
     * failed task just shows the server's message.
     */
    private void handleUpdateTaskFailed(int taskId, Bundle resultBundle) {
        switch (taskId) {
            case CPSAccountUpdateTask.CHECK_OUT:
                handleCheckoutFailed(resultBundle);
                break;
            case CPSAccountUpdateTask.GET_PASSWORD:
                handleGetPasswordFailed(resultBundle);
                break;
            default:
                showErrorDialog(resultBundle.getString("Message"));
                break;
        }
    }

    private void handleGetPasswordFailed(Bundle resultBundle) {
        String challengeId = resultBundle.getString("ChallengeId");
        final String reason = resultBundle.getString("Message");
        final String accountJSONStr = resultBundle.getString("AccountItem");
        final AccountItem accountItem = AccountItem.fromJSONObjectString(accountJSONStr);
        // A non-blank ChallengeId starts MFA. The host, which must be a CPSAccountActivity, runs
        // the challenge, and a successful result with a non-blank id retries with that id. A
        // cancelled or blank result shows the original failure message.
        if (StringUtils.isNotBlank(challengeId)) {
            ((CPSAccountActivity) getActivity()).startChallengeWebView(challengeId,
                    new MfaChallengeResultHandler() {
                        @Override
                        public void onResult(int resultCode, String challengeId) {
                            LogUtil.debug(TAG, "challengeId: " + challengeId);
                            if (resultCode == Activity.RESULT_OK && StringUtils.isNotBlank(challengeId)) {
                                getPassword(accountItem, challengeId);
                            } else {
                                showErrorDialog(reason);
                            }
                        }
                    });
        } else {
            showErrorDialog(reason);
        }
    }

    private void handleCheckoutFailed(Bundle resultBundle) {
        String challengeId = resultBundle.getString("ChallengeId");
        final String reason = resultBundle.getString("Message");
        final String accountJSONStr = resultBundle.getString("AccountItem");
        final AccountItem accountItem = AccountItem.fromJSONObjectString(accountJSONStr);

        // Same flow as password retrieval, except that a passed challenge retries the checkout.
        // The account is rebuilt from the bundle's AccountItem JSON rather than taken from the
        // list.
        if (StringUtils.isNotBlank(challengeId)) {
            ((CPSAccountActivity) getActivity()).startChallengeWebView(challengeId,
                    new MfaChallengeResultHandler() {
                        @Override
                        public void onResult(int resultCode, String challengeId) {
                            LogUtil.debug(TAG, "challengeId: " + challengeId);
                            if (resultCode == Activity.RESULT_OK && StringUtils.isNotBlank(challengeId)) {
                                checkout(accountItem, challengeId);
                            } else {
                                showErrorDialog(reason);
                            }
                        }
                    });
        } else {
            showErrorDialog(reason);
        }
    }

}
