/*
 * Drives the overview screen for one device: it shows the cached device, loads the device's LAPM
 * account status, and performs checkout, check-in and checkout extension against the cloud. Each
 * action first reads the cached account from the repository and starts an AsyncTask only if that
 * account carries the ID the call needs; otherwise it only logs. Task results arrive in
 * onPostExecute, update the repository, and reach the DeviceOverviewPresenter, mostly through the
 * Handler. A successful checkout or extension calls getDeviceLapmStatus, which shows the cached
 * account and then refreshes it from the cloud, tracking at most one status task at a time.
 */
package com.telravio.directcontrol.device;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;
import com.telravio.android.rest.data.DeviceLapmCheckoutResult;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.rest.parser.DefaultResultParser;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for handling device overview
 */
public class DeviceOverviewController {
	private static final String TAG = DeviceOverviewController.class.getSimpleName();

	private DeviceOverviewPresenter mDeviceOverviewPresenter;
	/**
	 * The device this controller serves; check-in, checkout, extend and password-overdue handling
	 * all act on it.
	 */
	private String mDeviceId;
	private IDeviceRepo mDeviceRepository;
	/**
	 * This is the status load currently tracked. It is cleared whenever a loaded account is
	 * handed to the UI, or when a load fails.
	 */
	private DeviceLoadLapmStatusTask mStatusTask;
	/**
	 * Presenter callbacks that follow task results are posted through this handler. showProgress
	 * calls and the onCheckedIn call in handlePasswordOverdue are made directly and therefore need
	 * the UI thread.
	 */
	private Handler mHandler;

	public DeviceOverviewController(Handler handler, DeviceOverviewPresenter presenter, String deviceID) {
		mDeviceOverviewPresenter = presenter;
		mDeviceRepository = DeviceRepositoryFactory.getInstance();
		mDeviceId = deviceID;
		mHandler = handler;
	}

    /**
     *  checkIn should be triggered by UI thread.
     */
	@UiThread
	public void checkIn() {
		checkInLapmDevice(mDeviceId);
	}

	@UiThread
	public void checkOut(){
		checkOutLapmDevice(mDeviceId);
	}

	@UiThread
	public void extendCheckout(){
		extendLapmEndpoint(mDeviceId);
	}

	/**
	 * The local checkout is removed before onCheckedIn is posted, so the repository is already
	 * checked in when the presenter reacts.
	 */
	private void handleCheckInSuccess(String deviceID){
		mDeviceRepository.removeLocalCheckout(deviceID);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDeviceOverviewPresenter.onCheckedIn();
			}
		});
	}

	/**
	 * An empty checkout ID leaves the stored one unchanged, but the password is cached even when
	 * it is empty. After the checkout and password are posted, the status is refreshed so the new
	 * checkout state replaces the cached one.
	 */
	private void handleCheckoutSuccess(String deviceID, String checkoutID, final String newPassword){
		if(StringUtils.isNotEmpty(checkoutID))
			mDeviceRepository.updateDeviceCheckoutId(deviceID, checkoutID);
		mDeviceRepository.updateDevicePasswordCache(deviceID, newPassword);
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDeviceOverviewPresenter.onCheckedOut();
				mDeviceOverviewPresenter.onPasswordFetched(newPassword);
			}
		});
		
		getDeviceLapmStatus(deviceID);
	}

	/**
	 * Re-reading the status from the cloud shows the account as it stands after the extension.
	 */
	private void handleExtendSuccess(){
		getDeviceLapmStatus(mDeviceId);
	}

	private void showLapmActionFailed(final String errorMessage){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDeviceOverviewPresenter.onLapmActionFailed(errorMessage);
			}
		});
	}

	/**
	 * handle load password from cache
	 */
	@UiThread
	private void handleCachedPasswordLoaded(final String newPassword){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDeviceOverviewPresenter.onPasswordFetched(newPassword);
			}
		});
	}

	/**
	 * Clearing mStatusTask marks the tracked status load as finished, so the next
	 * getDeviceLapmStatus starts a new request even for the same device. The account may be null,
	 * for example when the cache holds none, and it is posted as it is.
	 */
	private void handleDeviceLapmAccountLoaded(final DeviceLapmAccount deviceLapmAccount){
		mStatusTask = null;
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDeviceOverviewPresenter.onDeviceLampAccountLoaded(deviceLapmAccount);
			}
		});
	}
	
    /**
     * Update DeviceLapmAccount in database
     */
	private void updateDeviceLapmAccount(final DeviceLapmAccount deviceLapmAccount) {
		// A null account from the cloud is not written, so the stored account stays.
		if(deviceLapmAccount == null)
			return;

		// The database write is queued on ThreadModule rather than run inside the AsyncTask; it
		// uses the controller's mDeviceId, not the status task's own ID.
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			@Override
			@RunOnBackgroundThread
			public void run() {
				mDeviceRepository.updateLapmAccount(mDeviceId, deviceLapmAccount);
			}
		});
	}

	private void handleDeviceLapmAccountLoadFailed(String errorMessage) {
		mStatusTask = null;
		showLapmActionFailed(errorMessage);
	}

	/**
	 * Get the password of a valid checkout, from cache or from cloud.
	 */
	public void getCheckoutPassword() {
		// Nothing reaches the presenter unless the cached account is checked out, unexpired and
		// has a checkout ID.
		Device device = mDeviceRepository.getDeviceFromCache(mDeviceId);
		if (device != null) {
			DeviceLapmAccount deviceLapmAccount = mDeviceRepository.getDeviceLapmAccountFromCache(device.getDeviceId());
			if (deviceLapmAccount != null && deviceLapmAccount.isCheckedOut() &&
					!deviceLapmAccount.isExpired() && StringUtils.isNotEmpty(deviceLapmAccount.getCheckoutId())) {
				String password = deviceLapmAccount.getPassword();
				handleGetDeviceCheckoutPassword(password, mDeviceId);
			}
		}
	}

	private void handleGetDeviceCheckoutPassword(String password, String deviceId) {
		// An empty cached password triggers a fresh checkout from the cloud, which delivers the
		// password through handleCheckoutSuccess.
		if (StringUtils.isEmpty(password)) {
			LogUtil.debug(TAG, "No password in cache, get it from cloud");
			checkOutLapmDevice(deviceId);
		} else {
			handleCachedPasswordLoaded(password);
		}
	}

	@UiThread
	public void loadDevice() {
		final Device device = mDeviceRepository.getDeviceFromCache(mDeviceId);
		// Only Mac devices load LAPM status. onDeviceLoaded is posted for any result, including
		// null when the cache has no entry for mDeviceId.
		if (device != null && device.isMac()) {
			String deviceId = device.getDeviceId();
			getDeviceLapmStatus(deviceId);
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDeviceOverviewPresenter.onDeviceLoaded(device);
			}
		});
	}

	/**
	 * get Lapm status
	 * Shows the cached status first, then loads the current one from cloud.
	 */
	private void getDeviceLapmStatus(String deviceId) {
		// The cached account is shown immediately and may be null.
		DeviceLapmAccount deviceLapmAccount = mDeviceRepository.getDeviceLapmAccountFromCache(deviceId);
		
		// handleDeviceLapmAccountLoaded clears mStatusTask, so it is saved and restored here.
		// Without this, showing the cached account would forget a running load and start a
		// duplicate request.
		DeviceLoadLapmStatusTask trackedTask = mStatusTask;
		handleDeviceLapmAccountLoaded(deviceLapmAccount);
		mStatusTask = trackedTask;
		
		if (mStatusTask != null) {
			// A running load for the same ID is kept and no new one is started. A load for another
			// ID is cancelled, so its onPostExecute never runs and its result is dropped.
			if (mStatusTask.getDeviceId().equals(deviceId)) {
				LogUtil.debug(TAG, "there is already one statusTask for the same purpose ongoing, ignore it");
				return;
			}
			mStatusTask.cancel(true);
		}
		mStatusTask = new DeviceLoadLapmStatusTask(deviceId);
		mStatusTask.execute();
	}

	private void extendLapmEndpoint(String deviceID) {
		DeviceLapmAccount lapmAccount = mDeviceRepository.getDeviceLapmAccountFromCache(deviceID);
		// Extension needs a pvid and a checkout ID on the cached account, and a checkout that has
		// not expired; in every other case the code only logs and the presenter gets no callback.
		if (null != lapmAccount && StringUtils.isNotEmpty(lapmAccount.getPvid()) && StringUtils.isNotEmpty(lapmAccount.getCheckoutId())){
			if(!lapmAccount.isExpired()){
				DeviceLapmExtendTask task = new DeviceLapmExtendTask(lapmAccount.getPvid(), lapmAccount.getCheckoutId());
				task.execute();
			} else {
				LogUtil.error(TAG, "extendLapmEndpoint: checkout is expired");
			}
		} else {
			LogUtil.error(TAG, "extendLapmEndpoint: lapmAccount is not valid");
        }
	}

	private void checkOutLapmDevice(String deviceID) {
		DeviceLapmAccount lapmAccount = mDeviceRepository.getDeviceLapmAccountFromCache(deviceID);
		// Only the pvid is needed to check out. Progress is shown by a direct presenter call, so
		// this method must run on the UI thread.
		if (null != lapmAccount && StringUtils.isNotEmpty(lapmAccount.getPvid())){

			mDeviceOverviewPresenter.showProgress(R.string.cps_process_get_password);
			DeviceLapmCheckoutTask task = new DeviceLapmCheckoutTask(lapmAccount.getPvid());
			task.execute();
		} else {
			LogUtil.error(TAG, "LapmAccount is null or doesn't has a vaultAccountId");
        }
	}

	private void checkInLapmDevice(String deviceID) {
		DeviceLapmAccount lapmAccount = mDeviceRepository.getDeviceLapmAccountFromCache(deviceID);
		// Check-in needs only the cached checkout ID; without it nothing is sent and nothing is
		// reported.
		if (null != lapmAccount && StringUtils.isNotEmpty(lapmAccount.getCheckoutId())) {
			DeviceLapmCheckInTask task = new DeviceLapmCheckInTask(lapmAccount.getCheckoutId());
			task.execute();
		}  else {
			LogUtil.error(TAG, "checkInLapmDevice: lapmAccount is not valid");
        }
	}

	@UiThread
	private void handleCheckOutResult(DeviceLapmCheckoutResult result){
		if(result.success){
			// A successful response with neither a checkout ID nor a password is treated as
			// lacking permission and shown as an unknown error; if only one of the two is present,
			// it still counts as success.
			if(StringUtils.isEmpty(result.getCoid()) && StringUtils.isEmpty(result.getPassword())){
				LogUtil.debug(TAG, "Don't have permission to checkout");
				showLapmActionFailed(TelravioApplication.getAppInstance().getString(R.string.cps_unknown_error));
			} else {
				handleCheckoutSuccess(mDeviceId, result.getCoid(), result.getPassword());
			}
		} else {
			showLapmActionFailed(result.message);
	    }
	}

	@UiThread
	private void handleCheckInResult(RestResult result){
		if(result.success)
			handleCheckInSuccess(mDeviceId);
		else
			showLapmActionFailed(result.message);
	}

	@UiThread
	private void handleExtendResult(RestResult result){
		if(result.success)
			handleExtendSuccess();
		else
			showLapmActionFailed(result.message);
	}
	
	@UiThread
	public void handlePasswordOverdue(){
		// Unlike the check-in path, this drops the local checkout without a server call and calls
		// the presenter directly.
		mDeviceRepository.removeLocalCheckout(mDeviceId);
		mDeviceOverviewPresenter.onCheckedIn();
	}

	/**
	 * Loads the LAPM account for one device ID, queues it for storage, and hands it to
	 * handleDeviceLapmAccountLoaded; on failure it clears the tracked task and shows a message.
	 */
	private class DeviceLoadLapmStatusTask extends AsyncTask<Void, Void, Bundle> {
		private static final String RESULT = "RESULT";
		private static final String RESULT_SUCCESS = "RESULT_SUCCESS";
		private static final String ERROR_MESSAGE = "ERROR_MESSAGE";

		private String mDeviceId;

		DeviceLoadLapmStatusTask(String deviceID) {
			mDeviceId = deviceID;
		}

		public String getDeviceId() {
			return mDeviceId;
		}

		@Override
		protected void onPreExecute() {
			mDeviceOverviewPresenter.showProgress(R.string.device_lapm_loading);
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle result = new Bundle();
			try {
				DeviceLapmAccount lapmAccount = getDeviceLapmAccount();
				// The write is queued before the result is returned, so the database update may
				// finish after onPostExecute.
				updateDeviceLapmAccount(lapmAccount);
				// A null account from the cloud still counts as success and is delivered as null.
				result.putParcelable(RESULT, lapmAccount);
				result.putBoolean(RESULT_SUCCESS, true);
			} catch (IOException err) {
				LogUtil.error(TAG, "failed to get LAPM account with exception: " + err);
				// Network errors map to the network string and JSON errors to the unknown-error
				// string, while HTTP errors keep the exception's own message.
				result.putString(ERROR_MESSAGE, TelravioApplication.getAppInstance().getString(R.string.cps_network_error));
				result.putBoolean(RESULT_SUCCESS, false);
			}catch (JSONException err) {
				LogUtil.error(TAG, "failed to get LAPM account with exception: " + err);
				result.putString(ERROR_MESSAGE, TelravioApplication.getAppInstance().getString(R.string.cps_unknown_error));
				result.putBoolean(RESULT_SUCCESS, false);
			}catch (TelravioHttpException err) {
				LogUtil.error(TAG, "failed to get LAPM account with exception: " + err);
				result.putString(ERROR_MESSAGE, err.getMessage());
				result.putBoolean(RESULT_SUCCESS, false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			boolean isSuccess = result.getBoolean(RESULT_SUCCESS);
			if (isSuccess) {
				DeviceLapmAccount deviceLapmAccount = result.getParcelable(RESULT);
				handleDeviceLapmAccountLoaded(deviceLapmAccount);
			} else {
				String errorMessage = result.getString(ERROR_MESSAGE);
				handleDeviceLapmAccountLoadFailed(errorMessage);
			}
		}

		private DeviceLapmAccount getDeviceLapmAccount() throws JSONException, TelravioHttpException, IOException {
            TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
            DeviceLapmAccount deviceLapmAccount = restService.getLapmAccount(mDeviceId);
            if(deviceLapmAccount != null) {
				LogUtil.debug(TAG, "getDeviceLapmAccount " + deviceLapmAccount.toString());
				// The cloud account is tagged with the requested device ID before it is stored or
				// shown.
				deviceLapmAccount.setDeviceId(mDeviceId);
			}
            return deviceLapmAccount;
		}
	}

	private class DeviceLapmCheckoutTask extends AsyncTask<Void, Void, DeviceLapmCheckoutResult> {
		private String vaultAccountId;

		DeviceLapmCheckoutTask(String vaultAccountId) {
			this.vaultAccountId = vaultAccountId;
		}

		@Override
		protected DeviceLapmCheckoutResult doInBackground(Void... params) {
			// If the call throws, this freshly constructed result is returned with only message
			// set, using the same mapping: network string, unknown-error string, or the HTTP
			// exception's message.
			DeviceLapmCheckoutResult result = new DeviceLapmCheckoutResult();
			try {
				TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
				result = restService.checkOutLAPM(vaultAccountId);
			} catch (IOException err) {
				LogUtil.error(TAG, "LAPM checkout Failed: " + err);
				result.message = TelravioApplication.getAppInstance().getString(R.string.cps_network_error);
			} catch (JSONException err) {
				LogUtil.error(TAG, "LAPM checkout Failed: " + err);
				result.message = TelravioApplication.getAppInstance().getString(R.string.cps_unknown_error);
			} catch (TelravioHttpException err) {
				LogUtil.error(TAG, "LAPM checkout Failed: " + err);
				result.message = err.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(DeviceLapmCheckoutResult result) {
			handleCheckOutResult(result);
		}
	}

	private class DeviceLapmCheckInTask extends AsyncTask<Void, Void, RestResult> {
		private String vaultCheckoutId;

		DeviceLapmCheckInTask(String id) {
			this.vaultCheckoutId = id;
		}

		@Override
		protected RestResult doInBackground(Void... params) {
			RestResult result = new RestResult();
			// success starts as false, so any exception below leads to the failure path with its
			// message.
			result.success = false;
			try {
				TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
				result = restService.checkInLAPM(vaultCheckoutId);
			} catch (IOException err) {
				LogUtil.error(TAG, "LAPM checkin Failed: " + err);
				result.message = TelravioApplication.getAppInstance().getString(R.string.cps_network_error);
			} catch (JSONException err) {
				LogUtil.error(TAG, "LAPM checkin Failed: " + err);
				result.message = TelravioApplication.getAppInstance().getString(R.string.cps_unknown_error);
			} catch (TelravioHttpException err) {
				LogUtil.error(TAG, "LAPM checkin Failed: " + err);
				result.message = err.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(RestResult result) {
			handleCheckInResult(result);
		}
	}

	private class DeviceLapmExtendTask extends AsyncTask<Void, Void, RestResult> {
		private String vaultAccountId;
		private String vaultCheckoutId;

		DeviceLapmExtendTask(String accountId, String id) {
			this.vaultAccountId = accountId;
			this.vaultCheckoutId = id;
		}

		@Override
		protected RestResult doInBackground(Void... params) {
			RestResult result = new RestResult();
			// As with check-in, success starts as false and stays false unless DefaultResultParser
			// fills it from the response.
			result.success = false;
			try {
				TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
				JSONObject jsonObj = restService.extendCheckout(vaultAccountId, vaultCheckoutId);
				DefaultResultParser.parseBaseResult(result, jsonObj);
			} catch (IOException err) {
				LogUtil.error(TAG, "LAPM extend Failed: " + err);
				result.message = TelravioApplication.getAppInstance().getString(R.string.cps_network_error);
			} catch (JSONException err) {
				LogUtil.error(TAG, "LAPM extend Failed: " + err);
				result.message = TelravioApplication.getAppInstance().getString(R.string.cps_unknown_error);
			} catch (TelravioHttpException err) {
				LogUtil.error(TAG, "LAPM extend Failed: " + err);
				result.message = err.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(RestResult result) {
			handleExtendResult(result);
		}
	}

}
