/*
 * Runs a password update for one Wi-Fi config object off the main thread and reports the outcome.
 * The background step passes the object to the manager that the factory picks for the running API
 * level, and succeeds only if the object's errorInConfig ends at 0. After execution, a failure
 * shows a short toast. Then the user notification is removed if the compliance check passes, and a
 * local ACTION_POLICY_UPDATE broadcast is sent.
 */
package com.telravio.directcontrol.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.R;

public class WifiAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	private WifiConfigObj mObject;
	private Context mContext;

	public WifiAsyncTask(WifiConfigObj p_object, Context p_context) {
		this.mContext = p_context;
		this.mObject = p_object;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		WifiProfileManagerFactory.getWifiProfileManager().updateWifiConfigWithPassword(mObject);
		return mObject.errorInConfig == 0;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (!result) {
			Toast.makeText(TelravioApplication.getAppInstance(), TelravioApplication.getAppInstance().getResources().getString(R.string.wifi_configuration_is_failed), Toast.LENGTH_SHORT).show();
		}

		notifyUI();
	}

	private void notifyUI() {
		if (PolicyCompliantChecker.checkAllPolicyCompliance()) {
			PolicyCompliantChecker.removeUserNotification();
		}

		// A null context only skips the broadcast; the toast and notification steps use the
		// application instance and still run.
		if (this.mContext != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("ACTION_POLICY_UPDATE");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
		}
	}
}
