package com.telravio.directcontrol.knox.email;

import android.content.ContentValues;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.email.KnoxEmailAccount;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.email.EmailAccount;
import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController.FailureCode;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps Knox email account records in the "knox_email" table. Every query, update and delete here
 * matches on name plus target 2, so rows with any other target are never read or changed.
 */
public final class KnoxEmailManager extends BaseKnoxPolicyController {
	private static final String TAG = "KnoxEmailManager";

	/**
	 * Values stored in the status column of "knox_email"; the view listener also reads them to
	 * pick which buttons to show.
	 */
	public static final int STATUS_NEW = 0;

	public static final int STATUS_COMPLETED = 1;

	public static final int STATUS_DELETED = 2;

	public static final int STATUS_UPDATE = 3;

	public static final int STATUS_PENDING = 4;

	public static final int STATUS_DUPLICATE = 5;

	private static KnoxEmailManager sInstance;

	private KnoxEmailManager() {
	}

	/**
	 * get the instance of the KnoxEmailManager
	 * 
	 * @return KnoxEmailManager
	 */
	public static KnoxEmailManager getInstance() {
		if (sInstance == null) {
			sInstance = new KnoxEmailManager();
		}
		return sInstance;
	}

	/**
	 * add email account to Database
	 * 
	 * @param userName
	 *            the name of the email account which needs to be added
	 * @param dict
	 *            the email profile which contains the email account's
	 *            information
	 */
	public void addEmailAccount(String userName, NSDictionary dict) {
		// Only the first match is used, but deleteEmailAccount below removes every row with this
		// name and target 2.
		List<EmailAccount> emailsInDB = queryKnoxEmail(userName);
		EmailAccount accountInDB = null;
		if (emailsInDB.size() > 0) {
			accountInDB = emailsInDB.get(0);
		}
		EmailAccount newAccount = new EmailAccount(dict);
		if (accountInDB != null) {
			// Only a completed or update record passes its accountId and status to the
			// replacement. For any other status the new record keeps the values built from the
			// dictionary.
			if (accountInDB.status == STATUS_COMPLETED || accountInDB.status == STATUS_UPDATE) {
				newAccount.accountId = accountInDB.accountId;
				newAccount.status = accountInDB.status;
			}

			// the name is already in use, replace the existing record
			deleteEmailAccount(accountInDB.name);
		}
		// Inserted after the delete, so this method leaves exactly one row for the name.
		long result = mDbAdapter.insert("knox_email", newAccount.toContentValues());
		LogUtil.debug(TAG, "New email account added: " + result);
	}

	/**
	 * mark email account as deleted status in DB
	 * 
	 * @param name
	 *            the name of the email profile
	 */
	public void markProfileAsDeleted(String name) {
		// Unlike deleteEmailAccount, the row is kept and only its status changes. Zero rows are
		// updated when the name is not stored.
		String whereClause = "name=? AND target=?";
		String[] selectionArgs = new String[] { name, String.valueOf(2) };
		ContentValues cv = new ContentValues();
		cv.put("status", STATUS_DELETED);
		long result = mDbAdapter.update("knox_email", cv, whereClause, selectionArgs);
		LogUtil.debug(TAG, "Mark email account as deleted: " + result);
	}

	/**
	 * delete the email account from DB
	 * 
	 * @param name
	 *            the name of the email account
	 */
	public void deleteEmailAccount(String name) {
		String whereClause = "name=? AND target=?";
		String[] selectionArgs = new String[] { name, String.valueOf(2) };
		int result = mDbAdapter.delete("knox_email", whereClause, selectionArgs);
		LogUtil.debug(TAG, "Delete email account: " + result);
	}

	/**
	 * update the status of the email profile
	 * 
	 * @param sourceProfile
	 *            the account carrying the new status
	 */
	public void updateAccountStatus(KnoxEmailAccount sourceProfile) {
		String whereClause = "name=? AND target=?";
		String[] selectionArgs = new String[] { sourceProfile.name, String.valueOf(2) };
		ContentValues cv = new ContentValues();
		cv.put("status", sourceProfile.status);
		// Writes the given status as it stands to every row with this name and target 2.
		DBAdapter.getDBInstance().update("knox_email", cv, whereClause, selectionArgs);
	}

	/**
	 * ask the knox agent service to sync the knox email account policy
	 */
	public void syncKnoxEmail() {
		boolean result = false;
		IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
		try {
			if (null != service) {
				// The flag is set before the remote call, so it stays set even if the call throws
				// or returns false. With no service, nothing is flagged or synced.
				TelravioPreferenceUtils.putBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", true);
				result = service.syncKnoxPolicy(105);
			}
		} catch (RemoteException e) {
			LogUtil.debug(TAG, "syncKnoxPolicy=" + e);
		}
		// The outcome is only logged; callers get no signal of failure.
		LogUtil.debug(TAG, "result=" + result);
	}

	/**
	 * query all of the knox email profiles with the name
	 * 
	 * @param userName
	 *            which needs to be queried
	 * @return the matching email accounts
	 */
	private List<EmailAccount> queryKnoxEmail(String userName) {
		String whereClause = "name=? AND target=?";
		String[] selectionArgs = new String[] { userName, String.valueOf(2) };
		return mDbAdapter.getEmailAccount(whereClause, selectionArgs);
	}

	@NonNull
	@Override
	public JSONObject getSubPayLoadReport(@NonNull String type, @NonNull NSDictionary content) throws JSONException {
		FailureCode code = null;
		// Runs once. Each break skips to building the report with the code set so far.
		do {
			if (!StringUtils.equals(type, "com.telravio.mobile.email.imap.knox")) {
				code = FailureCode.NotRecognized;
				break;
			}
			String userName = PListUtils.getString(content, "name");
			if (StringUtils.isBlank(userName)) {
				code = FailureCode.NotValid;
				break;
			}
			EmailAccount account = null;
			List<EmailAccount> emails = queryKnoxEmail(userName);
			if (!emails.isEmpty()) {
				account = emails.get(0);
			}
			if (account == null) {
				code = FailureCode.NotSupported;
			} else {
				// A duplicate record, or a container this controller does not own, reports
				// Pending. Otherwise only STATUS_COMPLETED is a success and any other stored
				// status is Failed.
				if (account.status != STATUS_DUPLICATE && isContainerOwned()) {
					if (account.status == STATUS_COMPLETED) {
						code = null;
					} else {
						code = FailureCode.Failed;
					}
				} else {
					code = FailureCode.Pending;
				}
			}
		} while (false);
		
		JSONObject payloadReport = initializePayloadReport(type);
		JSONObject result = payloadReport.getJSONObject("Result");
		// A null code means success. Each code puts an empty object under "name" in its own
		// bucket. Any other code is only logged, and the report goes back without an entry.
		if (code == null) {
			result.getJSONObject("Success").put("name", new JSONObject());
		} else if (code == FailureCode.Failed) {
			result.getJSONObject("Failure").put("name", new JSONObject());
		} else if (code == FailureCode.Pending) {
			result.getJSONObject("Pending").put("name", new JSONObject());
		} else if (code == FailureCode.NotRecognized) {
			result.getJSONObject("NotRecognized").put("name", new JSONObject());
		} else if (code == FailureCode.NotSupported) {
			result.getJSONObject("NotSupported").put("name", new JSONObject());
		} else if (code == FailureCode.NotValid) {
			result.getJSONObject("NotValid").put("name", new JSONObject());
		} else {
			LogUtil.error(TAG, "unknown failurecode: " + code.name());
		}

		return payloadReport;
	}
}
