/*
 * Applies a device-inventory profile, kept in profile table 7, to a SAFE device through the
 * DeviceInventoryManager that the factory returns, and keeps the stored policy rows in step with
 * each server payload. savePolicy merges the payload with the stored rows: changed rows get new
 * values through syncObject, rows missing from the payload are undone through
 * resetDeviceInventoryPolicy, new entries are appended, and the table is rewritten. loadPolicy
 * pushes each stored row that has not yet succeeded to the manager and writes the results back.
 * checkPolicyCompliance reads the same rows to fill the two fields that doesPolicyExist and
 * getNonCompliantPolicyNumber return, so those getters reflect only its last run. The remaining
 * public methods each forward one call to the manager, with false, 0 or -1 as the result when
 * there is no manager.
 */
package com.telravio.directcontrol.deviceinventory;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInventoryController extends AbstractProfileTableController {
	private static final String TAG = "DeviceInventoryController";
	/**
	 * Set by checkPolicyCompliance when table 7 holds at least one row on a SAFE device; false
	 * until that method runs.
	 */
	private boolean mDoesPolicyExist;
	/**
	 * Number of stored rows whose set result is false but which are still marked supported;
	 * recounted from zero on each checkPolicyCompliance.
	 */
	private int mNonCompliantPolicyNumber;
	
	@Override
	public boolean savePolicy(NSDictionary payloadDict) {
		// Without the entitlement nothing is read or written and false is returned; every other
		// path returns true, including when the content array is empty.
		if(!isSafeLicensed()) {
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}
		LogUtil.debug(TAG, "saveDeviceInventoryPolicies-begin");
		// Only the first element of the payload's "content" array is used as the policy
		// dictionary.
		NSArray NSData = (NSArray)payloadDict.objectForKey("content");
		NSObject[] dataArray = NSData.getArray();
		if (dataArray.length > 0) {
			NSDictionary policyObj = (NSDictionary)dataArray[0];
			DBAdapter mDbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> policies = mDbAdapter.getProfilePoliciesSAFE(7);
			// syncObject removes each matched entry from this list, so after the loop it holds
			// only policies that were not already stored.
			List<SimplePolicyObject> devicePolicies = getDeviceInventoryPolicies(policyObj);
			Iterator<SimplePolicyObject> iterator = policies.iterator();
			while(iterator.hasNext()) {
               SimplePolicyObject element = iterator.next();
               // Example: stored {701:"3", 705:"true"} and incoming {701:"5"}. Row 701 takes "5"
               // with its set result cleared; 705 is not found, so it is dropped and SMS capture
               // is turned off.
               boolean foundit = syncObject(element, devicePolicies);
               if(foundit == false){
		           // The row is removed before its reset so that the dropped policy is not written
		           // back to the table.
		           iterator.remove();
		           resetDeviceInventoryPolicy(element);
               }
			}
			policies.addAll(devicePolicies);
			// The table is cleared and rewritten as a whole, so it holds exactly the merged list.
			mDbAdapter.deleteProfilePoliciesInDB(7);
			mDbAdapter.insertPolicyData2("profile", policies);
		}
		LogUtil.debug(TAG, "saveDeviceInventoryPolicies-end");
		return true;
	}
	
    /**
     * Undoes one policy on the device by sending its off value; the outcome is only logged. 700
     * has no case here and falls to the default branch.
     */
    private void resetDeviceInventoryPolicy(SimplePolicyObject element){
    	boolean result = false;
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		if(inventoryManager == null) {
			LogUtil.debug(TAG, "DeviceInventoryManager instance is null, return...");
			return;
		}
		switch (element.mPolicyName) {
		case 704:
			result = inventoryManager.setDataCallLoggingEnabled(false);
			LogUtil.debug(TAG, "setDataCallLoggingEnabled: " + result);
			break;
		case 703:
			result = inventoryManager.setDataCallStatisticsEnabled(false);
			LogUtil.debug(TAG, "setDataCallStatisticsEnabled: " + result);
			break;
		case 701:
			// The timer policy is reverted by setting it to 3, not by a boolean switch.
			result = inventoryManager.setDataUsageTimer(3);
			LogUtil.debug(TAG, "setDataUsageTimer: " + result);
			break;
		case 706:
			result = inventoryManager.setWifiStatisticEnabled(false);
			LogUtil.debug(TAG, "setWifiStatisticEnabled: " + result);
			break;
		case 705:
			result = inventoryManager.enableSMSCapture(false);
			LogUtil.debug(TAG, "enableSMSCapture: " + result);
			break;
		case 702:
			result = inventoryManager.enableCallingCapture(false);
			LogUtil.debug(TAG, "enableCallingCapture: " + result);
			break;
        default:
			LogUtil.debug(TAG,
					"policy not found, policy=" + element.mPolicyName + ", value=" + element.mPolicyValue);
			break;
		}
    }

	@Override
	public void resetPolicy(String param) {
		// The parameter is not read. Only on a SAFE device are the stored rows undone and table 7
		// deleted; elsewhere the rows stay in place.
		LogUtil.debug(TAG, "resetDeviceInventoryPolicy--->Begin");
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			DBAdapter dbAdapter = DBAdapter.getDBInstance();
			List<SimplePolicyObject> inventorylist = dbAdapter.getProfilePoliciesSAFE(7);
			for (SimplePolicyObject element : inventorylist) {
				resetDeviceInventoryPolicy(element);
			}
			dbAdapter.deleteProfilePoliciesInDB(7);
		}
		LogUtil.debug(TAG, "resetDeviceInventoryPolicy--->End");
	}
	
	@Override
    public void resetAll() {
		resetPolicy("com.telravio.mobile.deviceinventory.safe");
    }	

	/**
	 * check phone policy support via iterate all phone features
	 */
	private void checkPolicyForSupport(List<SimplePolicyObject> objectArray) {
		// Called by loadPolicy before its main loop. For 702 this method makes the real device
		// call, which is why the main loop has no 702 case.
		LogUtil.debug(TAG, "isSupportPhoneCall-->Begin");
		// check device can support phone
		TelravioApplication agentApplication = TelravioApplication.getAppInstance();
		TelephonyManager tm = (TelephonyManager) agentApplication.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		boolean supportPhone = true;
		// PHONE_TYPE_NONE means the device has no voice radio.
		if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
			supportPhone = false;
		}
		LogUtil.debug(TAG, "supportPhone=" + supportPhone);
		// check policy for support
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		for (SimplePolicyObject element : objectArray) {
			// default support
			element.mPolicySupported = true;
			switch (element.mPolicyName) {
            case 702:
        		element.mPolicySetResult = inventoryManager.enableCallingCapture(Boolean.valueOf(element.mPolicyValue));
        		LogUtil.debug(TAG, "object.mPolicySetResult=" + element.mPolicySetResult);
            	// A failed capture call counts as unsupported only when there is no voice radio.
            	// On a phone the row stays supported and failed, and checkPolicyCompliance then
            	// counts it as non-compliant.
            	if (false == element.mPolicySetResult) {
        			if (false == supportPhone) {// device can't support phone, so mark as unsupported
        				element.mPolicySupported = false;
        			}
        		}
        		break;
			default:
			}
		}
		LogUtil.debug(TAG, "isSupportPhoneCall-->End");
	}

	@Override
	protected int getDbProfileTable() {
		// The same table number that each DB call in this class uses as a literal.
		return 7;
	}

	@Override
	protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
		return DeviceInventoryPolicyUltility.mRecognizedPolicyKeys.get(policyId);
	}

	@Override
	public void loadPolicy() {
		LogUtil.debug(TAG, "loadDeviceInventoryPolicies-begin");
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		if(inventoryManager == null) {
			LogUtil.debug(TAG, "inventoryManager is null, probably it is a non-SAFE, return...");
			return;
		}
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(7);
		
		// for phone call convert policy
		checkPolicyForSupport(objectArray);
		
		for (SimplePolicyObject element : objectArray) {
			LogUtil.debug(TAG, element.toString());
			// Rows that already succeeded or are unsupported are skipped, so repeated loads retry
			// only failures. For example, a 705 row whose value changed in savePolicy has its
			// result cleared and is sent again here.
			if(element.mPolicySetResult || !element.mPolicySupported){
				continue;
			}
			switch (element.mPolicyName) {
			case 700:
				// The 700 value is passed through as stored text. The other cases parse it, and
				// Boolean.valueOf gives true only for "true" in any letter case.
				element.mPolicySetResult = inventoryManager.resetDataCallLogging(element.mPolicyValue);
				LogUtil.debug(TAG, "resetDataCallLogging: " + element.mPolicySetResult);
				break;
			case 703:
				element.mPolicySetResult = inventoryManager.setDataCallStatisticsEnabled(Boolean.valueOf(element.mPolicyValue));
				LogUtil.debug(TAG, "setDataCallStatisticsEnabled: " + element.mPolicySetResult);
				break;
			case 704:
				element.mPolicySetResult = inventoryManager.setDataCallLoggingEnabled(Boolean.valueOf(element.mPolicyValue));
				LogUtil.debug(TAG, "setDataCallLoggingEnabled: " + element.mPolicySetResult);
				break;
			case 701:
				// Integer.valueOf throws NumberFormatException on non-numeric text, which ends the
				// load before the write-back.
				element.mPolicySetResult = inventoryManager.setDataUsageTimer(Integer.valueOf(element.mPolicyValue));
				LogUtil.debug(TAG, "setDataUsageTimer: " + element.mPolicySetResult);
				break;
			case 706:
				element.mPolicySetResult = inventoryManager.setWifiStatisticEnabled(Boolean.valueOf(element.mPolicyValue));
				LogUtil.debug(TAG, "setWifiStatisticEnabled: " + element.mPolicySetResult);
				break;
			case 705:
				element.mPolicySetResult = inventoryManager.enableSMSCapture(Boolean.valueOf(element.mPolicyValue));
				LogUtil.debug(TAG, "enableSMSCapture: " + element.mPolicySetResult);
				break;
			default:
				LogUtil.debug(TAG,
						"policy not found, policy=" + element.mPolicyName + ", value=" + element.mPolicyValue);
				break;
			}
		}
		// Stores the updated set results so that the next load and checkPolicyCompliance see them.
		dbAdapter.insertPolicyData2("profile", objectArray);
		LogUtil.debug(TAG, "loadDeviceInventoryPolicies-begin");
	}
 
	public boolean resetCallsCount() {
		LogUtil.debug(TAG, "resetCallsCount-begin");
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		// This and the forwarding methods below return false when the factory yields null, which
		// happens on a device that is not SAFE.
		boolean result = (inventoryManager == null)? false : inventoryManager.resetCallsCount();
		LogUtil.debug(TAG, "resetCallsCount-end result: " + result);
		return result;
	}

	public boolean resetDataUsage() {
		LogUtil.debug(TAG, "resetDataUsage-begin");
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		boolean result = (inventoryManager == null)? false : inventoryManager.resetDataUsage();
		LogUtil.debug(TAG, "resetDataUsage-end result: " + result);
		return result;
	}
	public boolean clearSMSLog() {
		LogUtil.debug(TAG, "clearSMSLog-begin");
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		boolean result = (inventoryManager == null)? false : inventoryManager.clearSMSLog();
		LogUtil.debug(TAG, "clearSMSLog-end result: " + result);
		return result;
	}
	public boolean clearCallingLog() {
		LogUtil.debug(TAG, "clearCallingLog-begin");
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		boolean result = (inventoryManager == null)? false : inventoryManager.clearCallingLog();
		LogUtil.debug(TAG, "clearCallingLog-end result: " + result);
		return result;
	}
	public boolean resetDataCallLog(String time) {
		LogUtil.debug(TAG, "resetDataCallLog-begin");
		DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
		// The time string is handed to the manager unchanged.
		boolean result = (inventoryManager == null)? false : inventoryManager.resetDataCallLogging(time);
		LogUtil.debug(TAG, "resetDataCallLog-end result: " + result);
		return result;
	}
    
    public static boolean isSDCardAvaiable() {
    	
    	// get memory information
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	// -1 stands for "no manager". The card counts as available when the manager reports
    	// anything other than -1 (0 included) or when the SDCRARD_STATUS preference is true.
    	long sdSize = (inventoryManager == null)? -1 : inventoryManager.getAvailableCapacityExternal();
    	boolean sdMountStatus = TelravioPreferenceUtils.getBoolean("SDCRARD_STATUS", false);
    	LogUtil.debug(TAG, "isSDCardAvaiable: " + sdSize + " status " + sdMountStatus);
    	return ( -1 != sdSize || sdMountStatus);
    }
	
    public boolean isSMSCaptureEnabled() {
    	LogUtil.debug(TAG, "isSMSCaptureEnabled");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return (inventoryManager == null)? false:inventoryManager.isSMSCaptureEnabled();
    }

    public boolean isCallingCaptureEnabled() {
    	LogUtil.debug(TAG, "isCallingCaptureEnabled");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return (inventoryManager == null)? false:inventoryManager.isCallingCaptureEnabled();
    }

    public boolean getDataCallLoggingEnabled() {
    	LogUtil.debug(TAG, " getDataCallLoggingEnabled");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return (inventoryManager == null)? false:inventoryManager.getDataCallLoggingEnabled();
    }
    public boolean getWifiStatisticEnabled() {
    	LogUtil.debug(TAG, " getWifiStatisticEnabled");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return ( inventoryManager == null)?false:inventoryManager.getWifiStatisticEnabled();
    }
    public long getBytesReceivedWiFi() {
    	LogUtil.debug(TAG, " getBytesReceivedWiFi");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	// Without a manager these counters return 0, which looks the same as a real zero.
    	return (inventoryManager == null)? 0 : inventoryManager.getBytesReceivedWiFi();
    }
    public long getBytesSentWiFi() {
    	LogUtil.debug(TAG, " getBytesSentWiFi");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return ( inventoryManager == null)? 0 : inventoryManager.getBytesSentWiFi();
    }
    public long getBytesReceivedNetwork() {
    	LogUtil.debug(TAG, " getBytesReceivedNetwork");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return ( inventoryManager == null)? 0 : inventoryManager.getBytesReceivedNetwork();
    }
    public long getBytesSentNetwork() {
    	LogUtil.debug(TAG, " getBytesSentNetwork");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return (inventoryManager == null)? 0 : inventoryManager.getBytesSentNetwork();
    }
    public int getMissedCallsCount() {
    	LogUtil.debug(TAG, " getMissedCallsCount");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return (inventoryManager == null)? 0 : inventoryManager.getMissedCallsCount();
    }
    public int getSuccessCallsCount() {
    	LogUtil.debug(TAG, " getSuccessCallsCount");
    	DeviceInventoryManager inventoryManager = DeviceInventoryManagerFactory.getInventoryManager();
    	return (inventoryManager == null)? 0: inventoryManager.getSuccessCallsCount();
    }
    
    /**
     * Finds the first incoming entry with the same policy number. When the values differ it copies
     * the new value and clears the set result so loadPolicy applies it again; equal values keep
     * the old result. The entry is removed inside the for-each loop, and the method returns
     * straight away, so the loop never moves on after the list has changed.
     */
    private boolean syncObject(SimplePolicyObject object, List<SimplePolicyObject> GeneralPolicies){
    	for (SimplePolicyObject element : GeneralPolicies) {
           if(element.mPolicyName == object.mPolicyName){
               // The values are compared ignoring case, so "true" and "TRUE" count as equal and
               // keep the existing result.
               if(!element.mPolicyValue.equalsIgnoreCase(object.mPolicyValue)){
      				object.mPolicyValue = element.mPolicyValue;
      				object.mPolicySetResult = false;// reset to invalid
               }
               //remove from the new list
               GeneralPolicies.remove(element);
               return true;
           }
		}
    	return false;
    }
    /**
     * Builds one row for table 7 for each supported policy key found in the dictionary, in the
     * map's iteration order, with the flag arguments false and true.
     */
    private List<SimplePolicyObject> getDeviceInventoryPolicies(NSDictionary policyObj) 
    {
    	LogUtil.debug(TAG, "getDeviceInventoryPolicies-begin");
    	ArrayList<SimplePolicyObject> applicationPolicyList = new ArrayList<SimplePolicyObject>();
		HashMap<Integer, String> policyMap = DeviceInventoryPolicyUltility.getSupportedDeviceInventoryPolicies();
		SimplePolicyObject objAdd;
		Set<Map.Entry<Integer, String>> policySet = policyMap.entrySet();
		StringBuilder value = new StringBuilder();
		for (Map.Entry<Integer, String> entry : policySet) {
			// Keys missing from the dictionary produce no row, so savePolicy treats them as
			// removed.
			if (policyObj.objectForKey(entry.getValue()) != null) {
				NSObject obj = policyObj.objectForKey(entry.getValue());
			    // The builder is reused, so it is cleared for each entry; without this, values
			    // would run together.
			    value.setLength(0);
				switch (entry.getKey()) {
				case 700:
				case 701:
				case 702:
				case 703:
				case 704:
				case 705:
				case 706:
					if (obj != null)
						value.append(obj.toString());
					break;
				// A key outside 700 to 706 still produces a row, with an empty value.
				default:
					LogUtil.debug(TAG, "entry.getKey() is unknown: " + String.valueOf(entry.getKey()));
				}
                objAdd = new SimplePolicyObject(entry.getKey(), 7,
                		value.toString(),false,true);
                LogUtil.debug(TAG, objAdd.toString());
   				applicationPolicyList.add(objAdd);
			}
		}
		LogUtil.debug(TAG, "getDeviceInventoryPolicies-end");
		return applicationPolicyList;
	}

	@Override
	public JSONObject getProfileToReport(NSObject paramNSObject, String requestUuid) throws JSONException {
		// Returns the base class report unchanged.
		JSONObject feedback = doGetProfileReport(paramNSObject, requestUuid);
		
		
		return feedback;
	}
	
	@Override
	public boolean doesPolicyExist() {
		return mDoesPolicyExist;
	}
	
	@Override
    public int getNonCompliantPolicyNumber() {
		return mNonCompliantPolicyNumber;
	}
	
	@Override
	public void checkPolicyCompliance() {
		//reset the compliance related variables first
		//now, this controller handles SAFE polices only
		LogUtil.info(TAG, "checkPolicyCompliance-begin");
		// Resetting first means a device that is not SAFE, or an empty table, reports no policy
		// and zero failures instead of stale values.
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		
		if(SamsungAgentManager.getInstance().isSAFEDevice()) {
			//it is in SAFE device, 
			//get policies and count the non-compliant one
			List<SimplePolicyObject> inventoryPolicyMap = DBAdapter.getDBInstance().getProfilePoliciesSAFE(7);
			if(inventoryPolicyMap.size() > 0) {
				mDoesPolicyExist = true;
				
				for(SimplePolicyObject policyObj : inventoryPolicyMap) {
					// Example: rows {701 succeeded, 702 failed and unsupported, 705 failed} give
					// mDoesPolicyExist true and a count of 1.
					if(!policyObj.mPolicySetResult && policyObj.mPolicySupported) {
						mNonCompliantPolicyNumber++;
					}
				}
			}
		}
		
		LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
	}
}
