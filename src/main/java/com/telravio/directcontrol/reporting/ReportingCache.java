package com.telravio.directcontrol.reporting;

import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportingCache {
	private static final String TAG = "ReportingCache";
	private static ReportingCache sInstance;

	private static final String[] MUST_REPORT_FIELDS = {"DeviceID", "AfwDeviceId", "ReportingEvent"};
	// Events which all the fields must be reported
	private static final List<ReportingManager.ReportingEventType> MUST_REPORT_EVENTS =
			Arrays.asList(ReportingManager.ReportingEventType.AFW_INFO_ONLY,
					ReportingManager.ReportingEventType.ADMIN_APP_LOCK_ONLY,
					ReportingManager.ReportingEventType.DAILY_REPORTING,
					ReportingManager.ReportingEventType.ENROLLMENT,
					ReportingManager.ReportingEventType.COMPLIANCE_REPORT,
					ReportingManager.ReportingEventType.DEVICE_ACTIVITIES);
	// Sensitive fields which are never kept in the cache.
	private static final List<String> SENSITIVE_REPORT_FIELDS = Collections.singletonList("Token");
	private JSONObject mLastReport = new JSONObject();

	public static synchronized ReportingCache getInstance() {
		if (sInstance == null)
			sInstance = new ReportingCache();
		return sInstance;
	}

	private ReportingCache() {
		String reportContent = TelravioPreferenceUtils.getString("pref_last_report_content", "");
		if (!TextUtils.isEmpty(reportContent)) {
			try {
				// Unparsable stored content leaves the cache empty, so the next report is sent
				// whole.
				mLastReport = new JSONObject(reportContent);
			} catch (JSONException e) {
				LogUtil.error(TAG, "Failed to construct the mLastReport with exception", e);
			}
		}
	}

	/**
	 * Check if the report is needed to be sent, removing the fields which are unchanged
	 * since the last report.
	 * 1. Without a last report, everything is reported.
	 * 2. Some fields must be reported even if they have not been changed for context.
	 * 3. Some events need all of the fields reported for context
	 *
	 * @param report The input report
	 *
	 * @return true if the report still holds a field other than the must-report ones
	 */
	public boolean filterReportAndCheckChange(JSONObject report, ReportingManager.ReportingEventType reportingEventType) {
		// These early returns leave the report untouched.
		if (mLastReport.length() == 0 || MUST_REPORT_EVENTS.contains(reportingEventType))
			return true;
		// here we remove all the unnecessary fields which are same as the field of last report.
		for (Iterator<String> keys = report.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (isMustReportField(key))
				continue;
			if (mLastReport.has(key)) {
				try {
					// Values are compared by their text form, so the number 5 and the string "5"
					// count as unchanged.
					String lastReportFieldValue = mLastReport.get(key).toString();
					String newReportFieldValue = report.get(key).toString();
					if (lastReportFieldValue.equals(newReportFieldValue)) {
						// Removing through the key iterator deletes the field from the caller's
						// report object itself, so the report is filtered in place.
						keys.remove();
					}
				} catch (JSONException e) {
					LogUtil.error(TAG, "Failed to filter the report", e);
				}
			}
		}
		// Returns true only if a field other than DeviceID, AfwDeviceId or ReportingEvent
		// survived; {DeviceID, Battery} with Battery unchanged leaves only DeviceID and gives
		// false.
		for (Iterator<String> keys = report.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (!isMustReportField(key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Update the cache with new report.
	 */
	public void updateCache(JSONObject report) throws JSONException {
		for (Iterator<String> keys = report.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// Token is never cached, so it is never dropped as unchanged.
			if (!SENSITIVE_REPORT_FIELDS.contains(key))
				mLastReport.put(key, report.get(key));
		}
		TelravioPreferenceUtils.putString("pref_last_report_content", mLastReport.toString());
	}

	public void reset() {
		// The next getInstance() builds a new cache from the stored preference.
		sInstance = null;
	}

	public boolean hasLastReported(String postor) {
		return mLastReport.has(postor);
	}

	public boolean clearLastReport(String postor) {
		mLastReport.remove(postor);
		// update the shared preference.
		try {
			// Writing the cache into itself persists the removal to the preference.
			ReportingCache.getInstance().updateCache(mLastReport);
		} catch (JSONException e) {
			LogUtil.error(TAG, e);
			return false;
		}
		return true;
	}

	private boolean isMustReportField(String fieldName) {
		boolean bMustReport = false;

		for (String field : MUST_REPORT_FIELDS) {
			if (field.equals(fieldName)) {
				bMustReport = true;
				break;
			}
		}
		return bMustReport;
	}
}
