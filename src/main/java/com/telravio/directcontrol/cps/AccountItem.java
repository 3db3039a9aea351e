/*
 * Holds one vault account record and converts it to and from org.json objects. fromJSONObject
 * reads each field leniently: missing text becomes "", missing numbers become 0, and date values
 * may arrive wrapped in parentheses inside a string. toJSONObject writes the fields back under the
 * same keys, but never writes the password or the status. The three checks compare the stored
 * millisecond dates with the current clock to decide whether a checkout is allowed, active or
 * overdue.
 */
package com.telravio.directcontrol.cps;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountItem {
	


	private static final String TAG = "AccountItem";
	
	public static final String VAULT_ACCOUNT_USER = "VaultAccountUser";
	public static final String HOST = "Host";
	public static final String ACTIVE_CHECKOUTS = "ActiveCheckouts";
	public static final String RIGHTS = "Rights";
	public static final String LOAN_DATE = "LoanDate";
	public static final String DUE_DATE = "DueDate";
	public static final String COID = "COID";
	public static final String LIFE = "Life";
	public static final String NAME = "Name";
	public static final String PASSWORD = "Password";
	public static final String VAULT_ACCOUNT_ID = "VaultAccountID";

	private static final String NAKED = "Naked";

	
	public String vaultAccountUser;
	public String host;
	public int activeCheckouts;
	public String vaultAccountID;
	public String rights;
	public long loanDate;
	public long dueDate;
	public int checkoutLife;
	public String coid;
	public String password;
	
	
	

	
	/**
	 * A local status kept apart from the JSON form; neither conversion reads or writes it.
	 */
	private int mStatus;
	
	
	
	public void setStatus(int status) {
		mStatus = status;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	
	/**
	 * A failing put is only logged, so the object returned may be missing later keys.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		
		
		try {
			obj.put(VAULT_ACCOUNT_USER, vaultAccountUser);
			obj.put(HOST, host);
			obj.put(ACTIVE_CHECKOUTS, activeCheckouts);
			obj.put(VAULT_ACCOUNT_ID, vaultAccountID);
			obj.put(RIGHTS, rights);
			obj.put(LIFE, checkoutLife);
			obj.put(LOAN_DATE, loanDate);
			obj.put(DUE_DATE, dueDate);
			obj.put(COID, coid);
		} catch (JSONException e) {
			LogUtil.warning(TAG, e);
		}
		
		return obj; 
		
	}
	
	/**
	 * A null argument yields an item with all default values instead of null.
	 */
	public static AccountItem fromJSONObject(JSONObject json) {
		AccountItem item = new AccountItem();
		if(json!=null) {
			item.vaultAccountUser = json.optString(VAULT_ACCOUNT_USER);
			item.host = json.optString(HOST);
			item.activeCheckouts = json.optInt(ACTIVE_CHECKOUTS);
			item.vaultAccountID = json.optString(VAULT_ACCOUNT_ID);
			item.rights = json.optString(RIGHTS);
			item.checkoutLife = json.optInt(LIFE);
			String loanDate, dueDate;
			// isNull is also true for a missing key, so an absent date becomes "0". If the text
			// holds parentheses, only the part between the first "(" and the next ")" is kept:
			// "x(1500)y" becomes "1500".
			loanDate = json.isNull(LOAN_DATE)? "0" :json.optString(LOAN_DATE);
			if(StringUtils.contains(loanDate, "(") && StringUtils.contains(loanDate, ")")) {
				loanDate = StringUtils.substringBetween(loanDate, "(", ")");
			}
			dueDate = json.isNull(DUE_DATE)? "0" :json.optString(DUE_DATE);
			if(StringUtils.contains(dueDate, "(") && StringUtils.contains(dueDate, ")")) {
				dueDate = StringUtils.substringBetween(dueDate, "(", ")");
			}
			
			// Both dates parse in one try block: if the loan date fails, neither is set and both
			// stay 0; if only the due date fails, the loan date keeps its parsed value.
			try {
				item.loanDate = Long.parseLong(loanDate);
				item.dueDate = Long.parseLong(dueDate);
			} catch (NumberFormatException e) {
				LogUtil.error(TAG, "error when parsing long " + e);
			}
			// Unlike the other strings, a missing or null COID is kept as null rather than "".
			item.coid = json.isNull(COID)? null :json.optString(COID);

		}
		
		return item;
	}
	
	public  String toJSONString() {
		return toJSONObject().toString();
	}
	
	/**
	 * Returns null for null input or text that is not a JSON object.
	 */
	public static AccountItem fromJSONObjectString(String jsonStr) {
		AccountItem item = null;
		if(jsonStr!=null) {
		    try {
		    	JSONObject object = new JSONObject(jsonStr);
		    	item =AccountItem.fromJSONObject(object);
		    } catch (JSONException e) {
		    	LogUtil.error(TAG, "failed to convert jsonstring: " + jsonStr + " to AccountItem with error: " + e);
		    }
		}
		return item;
	}
	
	
	/**
	 * True when the rights text contains "naked" in any letter case; false for null rights.
	 */
	public boolean isCheckoutAllowed() {
		return StringUtils.containsIgnoreCase(rights, NAKED);
	}
	
	public boolean isCheckout() {
		long timeRemain = 0;
		// A checkout counts only while activeCheckouts is positive and the due date is later than
		// the loan date.
		if(activeCheckouts>0 && (dueDate-loanDate>0)) {
			// Integer division truncates to whole seconds, so a due date 1500 ms ahead gives 1
			// (active) and one 999 ms ahead gives 0 (not active).
			timeRemain = (dueDate-System.currentTimeMillis())/1000;
		}
		return (timeRemain >0);
	}
	
	public boolean isOverDue() {
		boolean isOverDue = false;
		// Both dates must be set, that is positive, before the item can be overdue.
		if(dueDate>0 && loanDate>0 ) {
			long timeRemain = 0;
			// Because of the truncation, a due date 500 ms ahead already gives 0 and counts as
			// overdue, and isCheckout is false at the same moment.
			timeRemain = (dueDate-System.currentTimeMillis())/1000;
			if(timeRemain <=0) {
				isOverDue = true;
			}
		}
		
		return isOverDue;
	}
	
	
}
