/*
 * Shows one device's details and lets the user check its admin account out, back in, or extend the
 * checkout, with a DeviceOverviewController doing the work and calling back into this fragment as
 * its presenter. onCreate builds the controller from the device id argument, onCreateView binds
 * the views and builds the progress dialog, and onViewCreated asks the controller to load the
 * device. Clicks show the progress dialog and start a controller action; the matching callback
 * (onDeviceLoaded, onDeviceLampAccountLoaded, onCheckedIn, onCheckedOut, onPasswordFetched,
 * onLapmActionFailed) hides it again and updates the views. The check-in/out button's status is
 * the only record of the account state and decides both what a click does and whether a password
 * may be fetched.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.InfoText;
import com.telravio.directcontrol.activity.view.StatusButton;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.device.DeviceOverviewController;
import com.telravio.directcontrol.device.DeviceOverviewPresenter;
import com.telravio.directcontrol.utilities.AppLockUtil;

import org.apache.commons.lang3.StringUtils;

public class DeviceOverviewFragment extends Fragment implements DeviceOverviewPresenter, View.OnClickListener  {
    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    private static final String TAG = DeviceOverviewFragment.class.getSimpleName();

    private StatusButton mCheckInOutButton, mExtendButton;
    private TextView mTextAccountName;
    private TextView mTextPassword;
    private TextView mTextStatus;
    private TextView mTextLastSeen;
    private TextView mTextName;
    private TextView mTextSerial;
    private TextView mTextPhoneNumber;
    private AlertDialog mActionFailedDialog;
    private InfoText mInfoTextModel;
    private InfoText mInfoTextOs;
    private InfoText mInfoTextStorageUsed;
    private DeviceOverviewController mDeviceOverviewController;

    private ProgressDialog mProgress;
    private WebImageView mImageIcon;
    private View mPasswordLayout;
    private View mLAPMActionLayout;

    /**
     * Builds the fragment with the server id stored under EXTRA_DEVICE_ID, which onCreate reads
     * back to create the controller.
     */
    public static Fragment newInstance(@NonNull String serverId) {
        DeviceOverviewFragment fragment = new DeviceOverviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_DEVICE_ID, serverId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = getArguments().getString(EXTRA_DEVICE_ID);
        // The controller gets a Handler made on this thread and this fragment as its presenter, so
        // its results arrive through the presenter callbacks below.
        mDeviceOverviewController = new DeviceOverviewController(new Handler(), this, deviceId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_overview_fragment, container, false);
        mImageIcon = view.findViewById(R.id.device_icon);
        mExtendButton = view.findViewById(R.id.lapm_act_extend);
        // When the extend button's countdown to the due date runs out, the controller is told the
        // password is overdue.
        mExtendButton.setCountDownListener(new StatusButton.CountDownListener() {
            @Override
            public void onCountDownEnd() {
                LogUtil.debug(TAG,"count down end");
                mDeviceOverviewController.handlePasswordOverdue();
            }
        });
        mExtendButton.setOnClickListener(this);
        mCheckInOutButton = view.findViewById(R.id.lapm_act_checkinout);
        mCheckInOutButton.setOnClickListener(this);
        mTextAccountName = view.findViewById(R.id.lapm_act_username);
        mPasswordLayout = view.findViewById(R.id.lapm_act_list_pass_layout);
        mTextPassword = view.findViewById(R.id.lapm_act_list_password);
        mTextName = view.findViewById(R.id.device_name);
        mTextSerial = view.findViewById(R.id.device_serial);
        mTextPhoneNumber = view.findViewById(R.id.device_phone_number);
        mTextLastSeen = view.findViewById(R.id.device_last_seen);
        mTextStatus = view.findViewById(R.id.device_status);
        mInfoTextModel = view.findViewById(R.id.device_model_name);
        mInfoTextOs = view.findViewById(R.id.device_os_version);
        mInfoTextStorageUsed = view.findViewById(R.id.device_storage_used);
        View mActionLayout = view.findViewById(R.id.lapm_account_layout);
        // Tapping the account row shows or hides the checked-out password; see
        // getCheckoutPassword.
        mActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCheckoutPassword();
            }
        });
        mLAPMActionLayout = view.findViewById(R.id.lapm_action_layout);
        // The progress dialog exists only from here on, so showProgress and hideProgress check for
        // null.
        onCreateProgressDialog();
        return view;
    }

    private void onCreateProgressDialog() {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading starts only after all views are bound, because the load callbacks write into
        // them.
        mDeviceOverviewController.loadDevice();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The failure dialog is dismissed and dropped on detach, so no dialog built on the old
        // activity's context is kept.
        if (mActionFailedDialog != null && mActionFailedDialog.isShowing()) {
            mActionFailedDialog.dismiss();
        }
        mActionFailedDialog = null;
    }

    @Override
    public void onClick(View v) {
        // The action is chosen by the clicked StatusButton's current status, not by which button
        // was clicked. Both buttons share this listener.
        int status = ((StatusButton) v).getStatus();
        switch (status) {
            // checked in
            case StatusButton.STATUS_CHECK_OUT:
                handleCheckOutClicked();
                break;
            // checked out
            case StatusButton.STATUS_CHECK_IN:
                showProgress(R.string.cps_process_checkin);
                mDeviceOverviewController.checkIn();
                break;
            // states that allow extending the checkout
            case StatusButton.STATUS_60:
            case StatusButton.STATUS_30:
            case StatusButton.STATUS_5:
            case StatusButton.STATUS_LESS_1:
            case StatusButton.STATUS_OVERDUE:
                showProgress(R.string.cps_process_extend);
                mDeviceOverviewController.extendCheckout();
                break;
            default:
                LogUtil.debug(TAG, "Not in correct status: " + status);
        }
    }

    /**
     * Checkout needs the app lock unlocked first. The progress dialog and the request start only
     * in the unlocked callback, and cancelling leaves the screen unchanged.
     */
    private void handleCheckOutClicked() {
        AppLockUtil.promptAppLock(getActivity(), new AppLockUtil.AppLockUtilObserver() {
            @Override
            public void appLockIsUnlocked() {
                showProgress(R.string.cps_process_checkout);
                mDeviceOverviewController.checkOut();
            }
            @Override
            public void appLockIsCancelled() {
                LogUtil.debug(TAG, "User didn't unlock the applock, do nothing");
            }
        });
    }

    @Override
    public void onCheckedIn() {
        hideProgress();
        mCheckInOutButton.setStatus(StatusButton.STATUS_CHECK_OUT);
        mCheckInOutButton.setVisibility(View.VISIBLE);
        // A checked-in account has no due date or password, so the extend button and the password
        // row are hidden.
        mExtendButton.setVisibility(View.GONE);
        mPasswordLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedOut() {
        hideProgress();
        mCheckInOutButton.setStatus(StatusButton.STATUS_CHECK_IN);
        mCheckInOutButton.setVisibility(View.VISIBLE);
    }

    private void showExtendButton(long dueDate) {
        hideProgress();
        mExtendButton.setVisibility(View.VISIBLE);
        // The due date starts the button's countdown, which ends in handlePasswordOverdue.
        mExtendButton.setDueDate(dueDate);
    }

    @Override
    public void onPasswordFetched(String password) {
        hideProgress();
        // An empty or null password is shown as a fetch error and never as a blank password row.
        if (StringUtils.isEmpty(password)) {
            showErrorMessage(getString(R.string.device_get_password_error));
        } else {
            mPasswordLayout.setVisibility(View.VISIBLE);
            mTextPassword.setText(password);
        }
    }

    @Override
    public void onLapmActionFailed(String errorMessage) {
       hideProgress();
       showErrorMessage(errorMessage);
    }

    private void showErrorMessage(String errorMessage) {
        // Any dialog still open is dismissed first, so only one failure dialog shows at a time.
        if (mActionFailedDialog != null && mActionFailedDialog.isShowing())
            mActionFailedDialog.dismiss();
        // No dialog is built once the fragment has left its activity.
        if (isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.device_lapm_dialog_title);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            // The dialog is kept in a field so the next error and onDetach can dismiss it.
            mActionFailedDialog = builder.create();
            mActionFailedDialog.show();
        }
    }

    @Override
    public void onDeviceLoaded(Device device) {
        hideProgress();
        // A null device means the load failed, and only the error dialog is shown.
        if (device != null) {
            mTextStatus.setTextColor(getStatusTextColor(device));
            mTextStatus.setText(device.getDisplayState());
            mTextLastSeen.setText(getString(R.string.device_last_seen_format, device.getDisplayLastSeen()));
            // The simple name is preferred, and the full name is the fallback when it is blank.
            mTextName.setText(StringUtils.isBlank(device.getSimpleName())? device.getName() : device.getSimpleName());
            if (device.isMobileDevice()) {
                mTextPhoneNumber.setText(StringUtils.isBlank(device.getPhoneNumber()) ?
                        getString(R.string.device_unknown_phone_number) : DeviceUtils.getFormattedPhoneNumber(device.getPhoneNumber()));
                mTextPhoneNumber.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's space in the layout for non-mobile
                // devices.
                mTextPhoneNumber.setVisibility(View.INVISIBLE);
            }
            mTextSerial.setText(StringUtils.isBlank(device.getSerial())? getString(R.string.device_unknown_serial_number) : device.getSerial());
            mInfoTextModel.setContentText(StringUtils.isBlank(device.getModelName()) ? getString(R.string.unknown) : device.getModelName());
            mInfoTextModel.setContentEllipsize(TextUtils.TruncateAt.END, 1);
            mInfoTextOs.setContentText(device.getOsVersion());
            // Storage needs both values. If either is blank the row shows "not available" rather
            // than half a figure.
            if (StringUtils.isBlank(device.getCapacity()) || StringUtils.isBlank(device.getAvailableCapacity())) {
                mInfoTextStorageUsed.setContentText(getString(R.string.not_available));
            } else {
                // The format gets the available capacity first and the total capacity second.
                mInfoTextStorageUsed.setContentText(getString(R.string.device_storage_used_format, device.getAvailableCapacity(), device.getCapacity()));
            }
            // Without an image path the icon keeps whatever the layout gives it.
            if (StringUtils.isNotEmpty(device.getImagePath())) {
                mImageIcon.setData(device.getImagePath());
            }
        }  else {
            showErrorMessage(getString(R.string.device_get_device_error));
        }
    }

    @Override
    public void onDeviceLampAccountLoaded(DeviceLapmAccount deviceLapmAccount) {
        hideProgress();
        // The account section appears only when the preference allows it (default true), the
        // account exists and checkout is allowed. Otherwise the section's visibility is left
        // untouched.
        boolean showLapm = TelravioPreferenceUtils.getBoolean("pref_show_lapm_on_mobile", true);
        if (showLapm && deviceLapmAccount != null && deviceLapmAccount.isAllowedToCheckout()) {
            mLAPMActionLayout.setVisibility(View.VISIBLE);
            mTextAccountName.setText(deviceLapmAccount.getAdminUsername());
            if (deviceLapmAccount.isCheckedOut()) {
                onCheckedOut();
                // A due date of zero or less leaves the extend button hidden.
                if (deviceLapmAccount.getDueDate() > 0) {
                    showExtendButton(deviceLapmAccount.getDueDate());
                }
                // A password already present in the loaded account is shown without a separate
                // fetch.
                if (StringUtils.isNotEmpty(deviceLapmAccount.getPassword())) {
                    onPasswordFetched(deviceLapmAccount.getPassword());
                }
            } else {
                onCheckedIn();
            }
        }
    }

    @Override
    public void showProgress(int resId) {
        if (mProgress != null) {
            mProgress.setMessage(getString(resId));
            mProgress.show();
        }
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
    }

    private void getCheckoutPassword() {
        // fetch the password only while checked out and it isn't shown yet
        if (mPasswordLayout.getVisibility() != View.VISIBLE && mCheckInOutButton.getStatus() == StatusButton.STATUS_CHECK_IN) {
            mDeviceOverviewController.getCheckoutPassword();
        }
        else {
            mPasswordLayout.setVisibility(View.GONE);
        }
    }

    private int getStatusTextColor(Device device) {
        // Enrolled is tested first, then un-enrolled, and any other device gets the not-enrolled
        // color.
        return device.isEnrolled() ? ContextCompat.getColor(getContext(), R.color.device_status_enrolled) :
                device.isUnEnrolled() ? ContextCompat.getColor(getContext(), R.color.device_status_un_enrolled)
                        : ContextCompat.getColor(getContext(), R.color.device_status_not_enroll);
    }
}
