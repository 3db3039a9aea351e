/*
 * Shows the device's OTP accounts in a recycler list and lets the user add, edit, delete, copy and
 * submit codes for them. Adding and editing go through other activities (QR scanner, account
 * details, MFA web view), whose results come back through onActivityResult and are handed to
 * OtpManager.saveProfile. Refresh, delete and submit call OtpManager directly. Progress and
 * outcomes are handled as local broadcasts that drive the loading view, a modal progress dialog,
 * toasts and error dialogs. If a save returns a challenge id, the fragment runs the challenge and
 * then saves mOtpAccountToSave again. The adapter is created in onActivityCreated, which must run
 * before onStart touches it.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MfaWebViewActivity;
import com.telravio.directcontrol.activity.OtpAccountDetailsActivity;
import com.telravio.directcontrol.activity.ScanQRCodeActivity;
import com.telravio.directcontrol.activity.adapter.OtpAccountAdapter;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.appstore.clipboard.ClipboardWrapper;
import com.telravio.directcontrol.otp.OTPUtil;
import com.telravio.directcontrol.otp.OtpAccount;
import com.telravio.directcontrol.otp.OtpException;
import com.telravio.directcontrol.otp.OtpManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyMangerFactory;
import com.telravio.directcontrol.utilities.AppUtils;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Fragment class for otp account list including list, add, edit and delete.
 */
public class AuthenticationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "AuthenticationFragment";
    /**
     * Takes the filter text from the preference store, not from the intent. It is registered only
     * between onResume and onPause. LocalBroadcastManager does not queue broadcasts for
     * unregistered receivers, so a filter broadcast sent while the fragment is paused is lost.
     */
    private BroadcastReceiver mAppFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // equalsIgnoreCase returns false for a null action, so an intent without an action is
            // ignored.
            if ("ACTION_FILTER_APP".equalsIgnoreCase(action)) {
                String filter = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
                onFilter(filter);
            }
        }
    };
    /**
     * Built from the application context in the constructor, so it can be used before the fragment
     * is attached.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private OtpAccountAdapter mAccountAdapter;
    /**
     * A null value means the receiver is not registered; registerOtpAccountUpdateReceiver relies
     * on this to avoid registering twice.
     */
    private BroadcastReceiver mOtpAccountUpdateReceiver;
    private BottomSheetLayout mBottomSheetLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TelravioRecyclerView mRecyclerView;
    /**
     * Holds at most one progress dialog; showLoadingDialog dismisses the old one before it
     * replaces it.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Message from a save that asked for a challenge, shown if that challenge then fails or is
     * cancelled.
     */
    private String mErrorMessage;
    /**
     * The account most recently passed to saveProfile, saved again with the challenge id once the
     * challenge succeeds.
     */
    private OtpAccount mOtpAccountToSave;

    private static final int REQUEST_SCAN_QR_CODE = 5;
    private static final int REQUEST_EDIT = 6;
    /**
     * The add and update codes are also the request codes for MfaWebViewActivity. onActivityResult
     * sends both to onChallengeResult, and saveOtpAccount uses them to pick the success toast.
     */
    private static final int REQUEST_CHALLENGE_ADD_ACCOUNT = 7;
    private static final int REQUEST_CHALLENGE_UPDATE_ACCOUNT = 8;
    /**
     * Equal to Activity.RESULT_FIRST_USER and distinct from RESULT_OK (-1) and RESULT_CANCELED
     * (0). A scan result with this code opens manual key entry instead of parsing a URI.
     */
    public static final int RESULT_SWITCH_TO_EDIT = 1;

    private OtpManager mOtpManager;

    public AuthenticationFragment() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
        mOtpManager = OtpManager.getInstance();
    }

    private void unRegisterOtpAccountUpdateReceiver() {
        LogUtil.debug(TAG, "unRegisterOtpAccountUpdateReceiver-begin");
        if (mOtpAccountUpdateReceiver != null) {
            LogUtil.debug(TAG, "do unRegisterOtpAccountUpdateReceiver");
            mLocalBroadcastManager.unregisterReceiver(mOtpAccountUpdateReceiver);
            mOtpAccountUpdateReceiver = null;
        }
        LogUtil.debug(TAG, "unRegisterOtpAccountUpdateReceiver-end");
    }

    /**
     * Each call returns a new receiver. It maps every action in the filter to a UI reaction: a
     * loading view for list loads, a modal dialog for add, update, delete and submit, then a toast
     * or an error dialog on completion.
     */
    private BroadcastReceiver initializeOtpAccountUpdateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver stays registered after onStop, until onDestroyView. The isAdded
                // check prevents getString from throwing IllegalStateException once the fragment
                // is detached.
                if (intent == null || !isAdded()) {
                    return;
                }
                String action = intent.getAction();
                if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING")) {
                    mRecyclerView.showLoadingView();
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED")) {
                    // Stops the swipe spinner whether the load came from a pull-to-refresh or from
                    // elsewhere.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mRecyclerView.hideLoadingView();
                    // A missing extra defaults to false, so a broadcast without a result is
                    // treated as a failure.
                    boolean success = intent.getBooleanExtra("otp_code_submit_result_success", false);
                    if (success) {
                        mAccountAdapter.notifyAccountChanged();
                    } else {
                        String errorMessage = intent.getStringExtra("otp_code_submit_result_message");
                        // A null, empty or whitespace-only message is replaced with the generic
                        // loading-failure text.
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = getString(R.string.otp_account_loading_failed);
                        }
                        showErrorDialog(getString(R.string.otp_failed), errorMessage);
                    }
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDING")) {
                    showLoadingDialog(R.string.otp_account_dialog_adding);
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDED")) {
                    // Added and updated results share saveOtpAccount. The request code picks the
                    // toast text and the request code used for any challenge.
                    saveOtpAccount(intent, REQUEST_CHALLENGE_ADD_ACCOUNT);
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATED")) {
                    saveOtpAccount(intent, REQUEST_CHALLENGE_UPDATE_ACCOUNT);
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATING")) {
                	showLoadingDialog(R.string.otp_account_dialog_updating);
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETING")) {
                	showLoadingDialog(R.string.otp_account_dialog_deleting);
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETED")) {
                	dismissLoadingDialog();
                	boolean success = intent.getBooleanExtra("otp_code_submit_result_success", false);
                	if (success) {
                        mAccountAdapter.notifyAccountChanged();
                    } else {
                        String errorMessage = intent.getStringExtra("otp_code_submit_result_message");
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = getString(R.string.otp_account_dialog_deleting_failed);
                        }
                        showErrorDialog(getString(R.string.otp_failed), errorMessage);
                    }
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTING")) {
                	showLoadingDialog(R.string.otp_account_dialog_oath_otp_submitting);
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTED")) {
                	dismissLoadingDialog();
            		boolean success = intent.getBooleanExtra("otp_code_submit_result_success", false);
            		// A failed submit shows the broadcast's message as it is, with no fallback
            		// text for a blank message.
            		if (!success) {
                        showErrorDialog(getString(R.string.otp_failed), intent.getStringExtra("otp_code_submit_result_message"));
            		} else {
            			showToast(R.string.otp_account_submitted_success);
            		}
                } else {
                    // Every action in the filter has a branch above, so this only logs if an
                    // action is added to the filter without a matching branch.
                    LogUtil.warning(TAG, "unknown action: " + action);
                }
            }
        };
    }

    /**
     * On success, refreshes the list and shows an "added" or "updated" toast. On failure with a
     * non-blank challenge id, saves the message and opens MfaWebViewActivity. For example, an add
     * that fails with challenge id "c1" starts the activity with request code 7, and on return
     * onChallengeResult calls saveProfile("c1", mOtpAccountToSave). Without a challenge id, the
     * message goes straight to an error dialog.
     */
    private void saveOtpAccount(@NonNull Intent intent, int requestCode) {
        dismissLoadingDialog();
        boolean success = intent.getBooleanExtra("otp_code_submit_result_success", false);
        if (success) {
            mAccountAdapter.notifyAccountChanged();
            showToast(requestCode == REQUEST_CHALLENGE_ADD_ACCOUNT ?
                    R.string.otp_account_added : R.string.otp_account_updated);
        } else {
            String message = intent.getStringExtra("otp_code_submit_result_message");
            String challengeId = intent.getStringExtra("otp_code_submit_result_challenge_id");
            // With one argument, isNoneBlank is true only for a non-null string that contains a
            // non-whitespace character.
            if (StringUtils.isNoneBlank(challengeId)) {
                mErrorMessage = message;
                startActivityForResult(new Intent(
                        getActivity(), MfaWebViewActivity.class)
                        .putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID", challengeId),
                        requestCode);
            } else {
                showErrorDialog(getString(R.string.otp_failed), message);
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.authentication_fragment, container, false);

        // Setup swipe refresher
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // A pull gesture calls onRefresh; the spinner stops only when the LOADED broadcast
        // arrives.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Setup recyclerview
        mRecyclerView = (TelravioRecyclerView) view.findViewById(R.id.recycler_view);
        // TelravioRecyclerView toggles these views for the empty and loading states.
        mRecyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        mRecyclerView.setLoadingView(view.findViewById(R.id.loading_view));
        // Setup "ADD" button
        FloatingActionButton addAccountButton = (FloatingActionButton) view.findViewById(R.id.add_account_button);
        addAccountButton.setOnClickListener(v -> showAddAccountMenu());

        //Setup bottom sheet layout container
        mBottomSheetLayout = (BottomSheetLayout) view.findViewById(R.id.bottomsheet_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout manager and adapter are set up here, after the view exists, and onStart later
        // uses mAccountAdapter.
        setupRecycleViewer();
        // If a request is already running when the view is rebuilt, its LOADING broadcast may have
        // been sent before this receiver was registered, so the loading view is shown here.
        if (mOtpManager.isOtpInProgress()) {
        	mRecyclerView.showLoadingView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FILTER_APP");
        // Must stay paired with the unregister in onPause so the receiver is never registered
        // twice.
        mLocalBroadcastManager.registerReceiver(mAppFilterReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(mAppFilterReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The countdown follows onStart and onStop. The account receiver is registered here and
        // kept until onDestroyView, so results that arrive while paused or stopped are still handled.
        mAccountAdapter.startCoutdownIfNeeded();
        // Calling this when the receiver is already registered does nothing, so repeated starts
        // keep a single registration.
        registerOtpAccountUpdateReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAccountAdapter.stopCountdown();
    }

    @Override
    public void onDestroyView() {
        // The receiver goes first so no broadcast reaches views that are being destroyed.
        // Dismissing the dialog keeps it from outliving the view.
        unRegisterOtpAccountUpdateReceiver();
        dismissLoadingDialog();
        super.onDestroyView();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets use a grid, so phones keep their linear layout. This runs only when the
        // host handles the change itself rather than being recreated.
        if (AppUtils.isTablet(getContext())) {
            // A new grid manager is built because the column count depends on the new orientation.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), calculateRecyclerColumnCount());
            mRecyclerView.setLayoutManager(gridLayoutManager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case REQUEST_SCAN_QR_CODE:
            // RESULT_SWITCH_TO_EDIT is checked before RESULT_OK, and it opens manual entry with an
            // empty account.
            if (resultCode == RESULT_SWITCH_TO_EDIT) {
                selectEnterAuthKey();
            } else if (resultCode == Activity.RESULT_OK) {
                String uri = data.getStringExtra("uri");
                try {
                    // Makes sure the save broadcasts are received if the receiver is not yet
                    // registered; otherwise this does nothing.
                    registerOtpAccountUpdateReceiver();
                    // The scanned text is parsed as an OTP URI. An OtpException shows the generic
                    // parse-error text, while a JSONException shows the exception's own message.
                    OtpAccount account = OTPUtil.parseSecret(Uri.parse(uri));
                    saveProfile(null, account);
                } catch (OtpException e) {
                    showErrorDialog(getString(R.string.otp_failed), getString(R.string.otp_parse_error));
                    LogUtil.error(TAG, e);
                } catch (JSONException e) {
                    showErrorDialog(getString(R.string.otp_failed), e.getMessage());
                    LogUtil.error(TAG, e);
                }
            }
            break;
        case REQUEST_EDIT:
            if (resultCode == Activity.RESULT_OK) {
                registerOtpAccountUpdateReceiver();
                OtpAccount account = (OtpAccount) data.getParcelableExtra("account");
                // A first save carries no challenge id; an id is added only when saveOtpAccount
                // triggers a challenge.
                saveProfile(null, account);
            }
            break;
        case REQUEST_CHALLENGE_ADD_ACCOUNT:
        case REQUEST_CHALLENGE_UPDATE_ACCOUNT:
            onChallengeResult(resultCode, data);
            break;
        }
    }

    /**
     * Saves again only when the challenge activity returned RESULT_OK with a non-blank challenge
     * id. A cancel, a missing intent or a blank id shows the message stored by saveOtpAccount.
     */
    private void onChallengeResult(int resultCode, Intent data) {
        String challengeId = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            challengeId = data.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID");
        }
        if (StringUtils.isNoneBlank(challengeId)) {
            saveProfile(challengeId, mOtpAccountToSave);
        } else {
            LogUtil.warning(TAG, "Authentication failed or cancelled");
            showErrorDialog(getString(R.string.otp_failed), mErrorMessage);
        }
    }

    @Override
    public void onRefresh() {
        // The outcome comes back as LOADING and LOADED broadcasts, and LOADED also stops the swipe
        // spinner.
        mOtpManager.getProfileListForDevice(false);
    }

    private void registerOtpAccountUpdateReceiver() {
        LogUtil.debug(TAG, "registerOtpAccountUpdateReceiver-begin");
        // The null check makes this safe to call from onStart and from onActivityResult without
        // registering twice.
        if (mOtpAccountUpdateReceiver == null) {
            LogUtil.debug(TAG, "start register");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDING");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDED");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATING");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATED");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETING");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETED");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTED");
            intentFilter.addAction("com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTING");
            // A new receiver instance is created for each registration after an unregister.
            mOtpAccountUpdateReceiver = initializeOtpAccountUpdateReceiver();
            mLocalBroadcastManager.registerReceiver(mOtpAccountUpdateReceiver, intentFilter);
        }
        LogUtil.debug(TAG, "registerOtpAccountUpdateReceiver-end");
    }

    private void setupRecycleViewer() {
        RecyclerView.LayoutManager layoutManager;
        // Tablets get a grid whose column count depends on orientation; other devices get a
        // single-column list.
        if (AppUtils.isTablet(getContext())) {
            layoutManager = new GridLayoutManager(getActivity(), calculateRecyclerColumnCount());
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }

        mRecyclerView.setLayoutManager(layoutManager);
        // A new adapter is created each time the activity is created, and it replaces any earlier
        // one.
        mAccountAdapter = new OtpAccountAdapter(getContext());
        mAccountAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAccountAdapter);
        // Row actions call back into this fragment. Edit, copy and delete go through fragment
        // methods, while submit goes straight to OtpManager and reports through the SUBMITTING and
        // SUBMITTED broadcasts.
        mAccountAdapter.setAccountAction(new OtpAccountAdapter.OtpAccountAction() {
            @Override
            public void onEditAccount(OtpAccount account) {
                editOtpAccount(account);
            }
            @Override
            public void onCopyCode(OtpAccount account) {
                copyOtpCode(account);
            }
            @Override
            public void onDeleteAccount(OtpAccount account) {
                promptForDeleteOtpAccount(account);
            }

            @Override
            public void onSubmitCode(OtpAccount account) {
            	mOtpManager.submitOathOtpCode(account);
            }
        });
    }

    private int calculateRecyclerColumnCount() {
        // For example, a tablet in landscape gets 3 columns; in portrait or any other orientation
        // it gets 2.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?  3 : 2;
    }

    /**
     * Show menu for adding account
     */
    private void showAddAccountMenu() {
        MenuSheetView menuSheetView = new MenuSheetView(
                getActivity(), MenuSheetView.MenuType.LIST, R.string.menu_title_add_account, item -> {
            // The sheet is dismissed before the chosen action starts, so it is gone when the next
            // activity or dialog opens.
            if (mBottomSheetLayout.isSheetShowing()) {
                mBottomSheetLayout.dismissSheet();
            }
            if (item.getItemId() == R.id.scan_qr_code_menuitem) {
                selectScanQRCode();
            } else if (item.getItemId() == R.id.enter_key_menuitem) {
                selectEnterAuthKey();
            } else {
                LogUtil.warning(TAG, "Unknown menu clicked: " + item.getItemId());
            }
            // Returning true marks the click as handled, even for an unknown item.
            return true;
        });
        menuSheetView.inflateMenu(R.menu.scan_qr_code_menu);
        mBottomSheetLayout.showWithSheetView(menuSheetView);
    }

    private void selectScanQRCode() {
    	// When the restriction policy disables the camera, an explanatory dialog is shown and the
    	// scanner is not opened.
    	if (isCameraEnabled()) {
            Intent intent = new Intent(getActivity(), ScanQRCodeActivity.class);
            startActivityForResult(intent, REQUEST_SCAN_QR_CODE);
        } else {
            showErrorDialog(getString(R.string.otp_scan_camera_disabled_title), getString(R.string.otp_scan_camera_disabled));
        }
    }
    
    private boolean isCameraEnabled() {
        boolean isCameraEnabled = RestrictionPolicyMangerFactory.getInstance().isCameraEnabled(false);
        LogUtil.info(TAG, "is camera enabled before scanning: " + isCameraEnabled);
        return isCameraEnabled;
    }

    private void selectEnterAuthKey() {
        editOtpAccount(null);
    }
    /**
     * Edit otp account details.
     * @param account -- Otp account, if it is null, then create a empty account, or it will edit the
     *                input account.
     */
    private void editOtpAccount(OtpAccount account) {
        // New and existing accounts both use REQUEST_EDIT, and both results go through saveProfile
        // with no challenge id.
        Intent intent = new Intent(getActivity(), OtpAccountDetailsActivity.class);
        intent.putExtra("extra_account", account);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void copyOtpCode(OtpAccount account) {
        // account.toString() is the clip label and the current OTP code is the copied text.
        ClipboardWrapper.getClipboard().setPrimaryClip(account.toString(), account.getOtpCode());
        showToast(R.string.otp_account_copy_code);
    }

    private void promptForDeleteOtpAccount(OtpAccount account) {
        // Only the positive button deletes; cancel has no listener and just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.otp_account_delete_title)
                .setMessage(R.string.otp_account_delete_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteOtpAccount(account))
                .create().show();
    }

    private void deleteOtpAccount(OtpAccount account) {
        // Progress and the result arrive as DELETING and DELETED broadcasts.
        mOtpManager.deleteProfiles(account);
    }

    // Remember the account so it can be saved again after a challenge, then save it.
    private void saveProfile(String challengeId, OtpAccount account) {
        mOtpAccountToSave = account;
        mOtpManager.saveProfile(challengeId, account);
    }

    private void onFilter(String filter) {
        mAccountAdapter.filterOtpAccounts(filter);
    }

    private void showLoadingDialog(int msgRes) {
    	// The previous dialog is dismissed first, because once the field is reassigned that dialog
    	// could no longer be dismissed through it.
    	if (mLoadingDialog != null) {
    		mLoadingDialog.dismiss();
    	}
    	// The dialog is indeterminate and not cancelable. Only dismissLoadingDialog or a later
    	// showLoadingDialog call removes it.
    	mLoadingDialog = ProgressDialog.show(getContext(), null, getString(msgRes), true, false);
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            // Clearing the field lets repeated calls, such as the one in onDestroyView, skip the
            // dismiss.
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void showErrorDialog(String title, String message) {
        // Uses the framework AlertDialog builder, while the delete prompt uses the support-library
        // one.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void showToast(@StringRes int resId) {
    	Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
