/*
 * Loads the signed-in user's device list and hands it, filtered and sorted, to a
 * DeviceListPresenter. loadDevices can first show the repository's devices. It then starts a
 * DevicesLoadTask that can reload the repository cache, fetches devices from the cloud for the
 * user ID stored in preferences, writes them back to the repository, and reports either the list
 * or an error message. Every presenter call is posted through the supplied Handler, so filtering
 * and sorting can run on the background thread while the presenter is reached through the handler.
 * Only one load task is tracked, and starting a new load cancels the previous one.
 */
package com.telravio.directcontrol.device;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.Device;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.appstore.Filter;
import com.telravio.directcontrol.appstore.FilterUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Controller for handling device list
 */
public class DeviceListController {
	private static final String TAG = DeviceListController.class.getSimpleName();

	/**
	 * Handler through which every presenter callback is posted; it is used both from the caller's
	 * thread and from the AsyncTask's background thread.
	 */
	private final Handler mHandler;
	private DeviceListPresenter mListPresenter;
	private IDeviceRepo mDeviceRepository;
	/**
	 * The most recently started load, kept so a new load can cancel it. It is not cleared when the
	 * task finishes, so a later load calls cancel on a finished task, which has no effect.
	 */
	private DevicesLoadTask mTask;

	public DeviceListController(Handler handler, DeviceListPresenter presenter) {
		mListPresenter = presenter;
		mDeviceRepository = DeviceRepositoryFactory.getInstance();
		mHandler = handler;
	}

    /**
     *  loadDevices should be triggered by UI thread.
     */
	@UiThread
	public void loadDevices(boolean isLoadDatabase) {
		// With true, the repository's current devices are shown at once, before the cloud request;
		// the task then also reloads the cache from the database and shows it again.
		if(isLoadDatabase) {
			showDevicesOnUi(mDeviceRepository.getDevices());
		}		
		getDevices(isLoadDatabase);
	}

	/**
	 * Show progress UI
	 */
	private void showProgressOnUi() {
		mHandler.post(() -> mListPresenter.showProgress());
	}
	
	/**
	 * Show the devices in UI thread.
	 */
	private void showDevicesOnUi(List<Device> devices) {
		// Filtering and sorting happen on the calling thread; only the presenter call is deferred
		// to the handler.
		List<Device> finalDevices = sortDevices(devices);
		mHandler.post(() -> mListPresenter.onDevicesLoaded(finalDevices));
	}

	private List<Device> sortDevices(List<Device> devices) {
		// A null list skips filtering and sorting, is returned as null, and is still delivered to
		// the presenter.
		if(devices !=null) {
			// Non-empty saved filter text keeps only devices whose name contains it, ignoring
			// case; for example, filter "lab" keeps "Lab-Mac" and drops "Desk-PC".
			String filter = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
			if(!TextUtils.isEmpty(filter)) {
				List<Filter<Device>> list = new ArrayList<>();
				list.add(new DeviceNameFilter(filter));
				List<Device> filterList = FilterUtil.filterList(list, devices);
				devices = filterList;
			}
			// Sorts in place, so without a filter the list passed in is itself reordered.
			Collections.sort(devices, Device.COMPARATOR);
		}
		return devices;
	}
	
    /**
     * Show the cached devices again, applying the current filter.
     */
	@UiThread
    public void searchDevices(){
		// Re-reads the filter preference on each call, so calling this after the filter text
		// changes re-filters the cached devices without a network request.
		showDevicesOnUi(mDeviceRepository.getDevices());
	}
    
	private void handleDevicesLoadFailed(String message) {
		mHandler.post(() -> mListPresenter.showDevicesLoadFailed(message));
	}
	
	/**
	 * get Devices
	 */
	private void getDevices(boolean isLoadDatabase) {
		// After AsyncTask.cancel, onPostExecute does not deliver the old task's result; that
		// task's onCancelled only logs.
		if (mTask != null) {
			LogUtil.debug(TAG, "cancel the existing async task and start a new one");
			mTask.cancel(true);
		}
		mTask = new DevicesLoadTask(getUserID(), isLoadDatabase);
		mTask.execute();
		LogUtil.debug(TAG, "getDevices-end");
	}

	private String getUserID() {
		// Null when no user ID is stored; the value is passed to the cloud request unchanged.
		return TelravioPreferenceUtils.getString("LI_USERID", null);
	}
	
	/**
	 * Returns a Bundle holding RESULT_SUCCESS plus either the device list under RESULT or a
	 * user-facing message under ERROR_MESSAGE.
	 */
	private class DevicesLoadTask extends AsyncTask<Void, Bundle, Bundle> {
		private static final String RESULT = "RESULT";
		private static final String RESULT_SUCCESS = "RESULT_SUCCESS";
		private static final String ERROR_MESSAGE = "ERROR_MESSAGE";

		private String mUserId;
		private boolean mIsLoadDatabase;
		
		DevicesLoadTask(String userId, boolean isLoadDatabase) {
			mUserId = userId;
			mIsLoadDatabase = isLoadDatabase;
		}

		@Override
		protected void onPreExecute() {
			showProgressOnUi();
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle result = new Bundle();
			try {
				
				if(mIsLoadDatabase){
					//load from DB first
					mDeviceRepository.initCache();
					List<Device> localDevices = mDeviceRepository.getDevices();
					showDevicesOnUi(localDevices);
				}		
				
				List<Device> devices = getDevicesFromCloud();
				result.putParcelableArrayList(RESULT, new ArrayList<Device>(devices)); //Avoid class cast Exception
				result.putBoolean(RESULT_SUCCESS, true);
				
				//update cache
				mDeviceRepository.updateDevices(devices);
			} catch (TelravioHttpException err) {
				LogUtil.error(TAG, "failed to get devices with exception: " + err);
				result.putBoolean(RESULT_SUCCESS, false);
				result.putString(ERROR_MESSAGE, err.getMessage());
	        } catch (IOException err) {
				LogUtil.error(TAG, "failed to get devices with exception: " + err);
				result.putBoolean(RESULT_SUCCESS, false);
				// An IOException is reported with the generic network error string rather than the
				// exception text.
				result.putString(ERROR_MESSAGE, TelravioApplication.getAppInstance().getString(R.string.cps_network_error));	                
	        } catch (JSONException e) {
	        	LogUtil.error(TAG, "failed to get devices with exception: " + e);
	        	// RESULT_SUCCESS is not set here, and Bundle.getBoolean returns false for a
	        	// missing key, so onPostExecute treats this as a failure and shows the generic
	        	// error built around the device-list action name.
	        	result.putString(ERROR_MESSAGE, String.format(TelravioApplication.getAppInstance().getString(R.string.cps_generic_action_error), TelravioApplication.getAppInstance().getString(R.string.device_get_list)));
	        } 
			return result;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			boolean isSuccess = result.getBoolean(RESULT_SUCCESS);
			if (isSuccess) {
				ArrayList<Device> deviceList = result.getParcelableArrayList(RESULT);
				showDevicesOnUi(deviceList);
			} else {
				String errorMessage = result.getString(ERROR_MESSAGE);
				handleDevicesLoadFailed(errorMessage);
			}
		}

		@Override
		protected void onCancelled(Bundle results) {
			LogUtil.debug(TAG, "load device from cloud has been cancelled");
		}

		private List<Device> getDevicesFromCloud() throws JSONException, TelravioHttpException, IOException {
			TelravioRestService restService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
			List<Device> devices = restService.getMyDevices(mUserId);
			return devices;
		}
	}
}
