/*
 * Keeps the restriction policies of profile table 6 in the database and applies them to the
 * device. savePolicy merges a new plist payload into the stored rows. loadPolicy applies the
 * stored rows that are supported but not yet set and records each result. checkPolicyCompliance
 * counts the supported rows whose last apply failed. Each stored row carries an integer key, a
 * "true"/"false" value, a supported flag and a set-result flag, and later steps read the flags
 * that earlier steps wrote, so a load after a save is what pushes new or changed values to the
 * device.
 */
package com.telravio.directcontrol.restriction;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.telephony.TelephonyManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.passcode.PasscodeManager;
import com.telravio.directcontrol.passcode.PasscodeManagerFactory;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestrictionSafePolicyController extends AbstractProfileTableController{
	private final static String TAG = "RestrictionSafePolicyController";
	private SamsungAgentManager mSamsungAgentManager = null;
	/**
	 * Count of supported policies whose last apply failed; only checkPolicyCompliance updates it,
	 * so it reads 0 until that runs.
	 */
	private int mNonCompliantPolicyNumber;
	
	public RestrictionSafePolicyController(){
		super();
		mSamsungAgentManager = SamsungAgentManager.getInstance();
	}

	@Override
	public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
		return doGetProfileReport(profile, timestamp);
	}
			
	@Override
	public boolean savePolicy(NSDictionary payloadDict){
		LogUtil.debug(TAG,"savePolicy-begin");
		boolean result = false;
		//check the safe entitlment
		if (isSafeLicensed() == false)
		{
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}
		else{
			result=true;
			saveRestrictionProfilePayloadSafe(payloadDict);
		}
		LogUtil.debug(TAG,"savePolicy-end");
		return result;
	}
	@Override
	public void loadPolicy(){
		LogUtil.debug(TAG,"loadRestrictionPolicies-start");
		//If mock GPS location is not allowed, force a passcode change when the active passcode is not sufficient
		boolean checkPasscode = isMockGpsLocationPolicyValueNo();

		this.loadSAFERestrictionPolicies();

		if( checkPasscode)
		{
			PasscodeManager passcodeManager = PasscodeManagerFactory.getPasscodeManager();
			if(! passcodeManager.isActivePasswordSufficient())
			{
				passcodeManager.enforcePwdChange();
			}
		}
		LogUtil.debug(TAG,"loadRestrictionPolicies-end");
	}

	@Override
	public void initialize(File savedProfile) {
		// The saved file is not read; the cache is filled from table 6 in the database.
		mPoliciesInCache = mDbAdapter.getPolicies(6);
	}

	@Override
	public Map<Integer, SimplePolicyObject> getPoliciesInCache() {
		return mPoliciesInCache;
	}

	/**
	 * Returns true when a key 55 row is stored with any value other than "true" (case ignored), so
	 * "false" or "no" give true and "TRUE" gives false; a missing key gives false.
	 */
	private boolean isMockGpsLocationPolicyValueNo(){
		boolean bResult = false;
		Map<Integer, SimplePolicyObject> safeList = DBAdapter.getDBInstance().getPolicies(6);
		if (safeList.containsKey(55)) {
			SimplePolicyObject mockGps = safeList.get(55);
			if (! Boolean.valueOf(mockGps.mPolicyValue)) {
				bResult = true;
			}
		}
		return bResult;
	}
	@Override
	public void resetPolicy(String id) { 
		// The id is ignored: every call clears the whole table, and only when isSAFEDevice() is
		// true.
		clearSAFERestrictionPolicy();
	}
	@Override
	public void resetAll() {
		resetPolicy("com.telravio.mobile.restrictions.safe");
	}
	@Override
	public boolean doesPolicyExist() {		
		// False when the cache was never loaded (null) or holds no rows.
		return (mPoliciesInCache != null)?(mPoliciesInCache.size() > 0):false;
	}	
	@Override
	public int getNonCompliantPolicyNumber(){
		return mNonCompliantPolicyNumber;
	}
	@Override
	public void checkPolicyCompliance(){
		mNonCompliantPolicyNumber = 0;
		// Reloads the cache from the database first, so the count reflects the latest set results;
		// for example, rows (unsupported, failed), (supported, failed) and (supported, set) give
		// 1.
		mPoliciesInCache = mDbAdapter.getPolicies(getDbProfileTable());
        if(null != mPoliciesInCache){
            Collection<SimplePolicyObject> policies = mPoliciesInCache.values();
            for (SimplePolicyObject object : policies) {
                if( !object.mPolicySupported) continue;
                if(!object.mPolicySetResult){
                    mNonCompliantPolicyNumber++;
                }
            }
        }
	}
	
	@Override
	protected int getDbProfileTable() {
		return 6;
	}
	
	@Override
	protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
		return RestrictionPolicyMap.mRecognizedPolicyKeysSafe.get(policyId);
	}
	
	private void saveRestrictionProfilePayloadSafe(NSDictionary payloadDict){
		LogUtil.debug(TAG,"saveSAFERestrictionProfilePayload-begin");
		// The payload must hold an NSArray under "content"; only its first entry, cast to
		// NSDictionary, is read.
		NSArray payloadContentArray = (NSArray) payloadDict.objectForKey("content");
		NSObject[] payloadContents = payloadContentArray.getArray();
		LogUtil.info(TAG, "the safe restriction payload has number of contents: "+payloadContents.length);
		//if it is safe device
		boolean isSafeDevice = mSamsungAgentManager.isSAFEDevice();
		// When the array is empty or isSAFEDevice() is false, nothing is written and the stored
		// rows stay as they were.
		if (payloadContents.length >0 && isSafeDevice){
			NSDictionary payloadContent = (NSDictionary) payloadContents[0];
			DBAdapter dbAdapter = DBAdapter.getDBInstance(); 
			List<SimplePolicyObject> safeListInDB = dbAdapter.getProfilePoliciesSAFE(6);
			List<SimplePolicyObject> safeListNew = getSAFERestrictionPolicies(payloadContent);
		
			//synchronize the policy
			Iterator<SimplePolicyObject> iterator = safeListInDB.iterator();
			//delete objects no longer in the payload, modify the policy value
			RestrictionPolicyManager restrictionPolicyManager = RestrictionPolicyMangerFactory.getInstance();
			
			// syncObject removes each matched entry from safeListNew, so after this loop that list
			// holds only keys not yet stored. Example: stored {A=true, B=false}, payload {B=true,
			// C=false}: A is dropped and reset to its default if supported, B becomes true with
			// its set result cleared, and C is left to be appended.
			while (iterator.hasNext()) {
				SimplePolicyObject objectInDB = iterator.next();
				if (!syncObject(objectInDB, safeListNew)) {  //not contain
					iterator.remove();
					if(objectInDB.mPolicySupported){
						//set the default value.
						RestrictionPolicyMap.resetPolicy(objectInDB.mPolicyName, restrictionPolicyManager);
					}
				}
			}
			//insert the new objects into database, merge DB array and new array
			safeListInDB.addAll(safeListNew);
			// Every row of this profile type is deleted before the merged list is written, so
			// dropped keys do not remain in the table.
			dbAdapter.delete("profile",
					"profiletype=?",  new String[] { String.valueOf(getDbProfileTable()) });
			dbAdapter.insertPolicyData2("profile", safeListInDB);
		}
		LogUtil.debug(TAG,"saveSAFERestrictionProfilePayload---->End isSafeDevice: "+isSafeDevice);
	}
	
	private void clearSAFERestrictionPolicy(){
		// Because of this check, resetPolicy does nothing at all, not even the database delete,
		// when isSAFEDevice() is false.
		boolean isSAFE = SamsungAgentManager.getInstance().isSAFEDevice();
		LogUtil.debug(TAG,"clearSAFERestrictionPolicy isSAFE:"+isSAFE);
		if(isSAFE){
			clearPolicy(6);
		}
	}

	//Reset the device policies and remove them from the policy database
	private void clearPolicy(int safePolicyCategory){
		LogUtil.debug(TAG,"clearPolicy: "+safePolicyCategory);
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		// Supported rows are reset on the device before the rows are deleted; unsupported rows are
		// deleted without any device call.
		List<SimplePolicyObject> policyList = dbAdapter.getProfilePoliciesSAFE(safePolicyCategory);
		for(SimplePolicyObject policy : policyList){		
			if(policy.mPolicySupported){
				RestrictionPolicyMap.resetPolicy(policy.mPolicyName, RestrictionPolicyMangerFactory.getInstance());
			}
		}
		int row = dbAdapter.delete("profile",
				"profiletype=?",  new String[] { String.valueOf(safePolicyCategory) });
		LogUtil.debug(TAG,"clearPolicy size: "+policyList.size()+" row deleted: "+row);
	}
	public synchronized void trySetUsbDebuggingWhenContainerIsCreatedRemoved() {
		boolean created = TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
		LogUtil.debug(TAG, "trySetUsbDebuggingWhenContainerIsCreatedRemoved-begin created: "+created);
		boolean usbDebugEnable = false;
		DBAdapter adapter = DBAdapter.getDBInstance();
		// Only the first returned row for key 45 is used; a value of "true" (case ignored) enables
		// debugging, and any other value disables it.
		List<SimplePolicyObject> mUsbDebuggingArray = adapter.getProfilePoliciesSAFE(6,45);
		boolean usbDebbugingGPExist = false;
		if(mUsbDebuggingArray.size()>0){
			//if it has the value, use the gp's value
			usbDebugEnable=Boolean.valueOf(mUsbDebuggingArray.get(0).mPolicyValue);
			usbDebbugingGPExist = true;
		}

		//If no container exists and USBDebugging gp does not exist in the profile, USB debugging should be enabled
		if(!created && !usbDebbugingGPExist)
			usbDebugEnable = true;
		RestrictionPolicyManager restrictionPolicyManager = RestrictionPolicyMangerFactory.getInstance();
		// With no stored row and an existing container, usbDebugEnable stays false, so debugging
		// is turned off if it is on. The setter is called only when the wanted state differs from
		// the current one.
		if(usbDebugEnable!=restrictionPolicyManager.isUsbDebuggingEnabled()){
			restrictionPolicyManager.setUsbDebuggingEnable(usbDebugEnable);

		}
		LogUtil.debug(TAG,"trySetUsbDebuggingWhenContainerIsCreatedRemoved-begin");
	}

    //Re-apply the power off policy when the device state differs from the saved policy value
    public synchronized void reSyncPowerOff(){
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> mTurnPowerOffStatusArray=adapter.getProfilePoliciesSAFE(6,56);
        // Nothing happens without a stored key 56 row. Otherwise the stored value is compared with
        // the status RestrictionPolicyMap reports for key 56 and reapplied only on a mismatch; the
        // result is logged, not stored.
        if(mTurnPowerOffStatusArray.size()>0){
            boolean bValuePolicy=Boolean.valueOf(mTurnPowerOffStatusArray.get(0).mPolicyValue);
            boolean bValueLocal=RestrictionPolicyMap.getPolicyStatus(56);
            if(bValuePolicy != bValueLocal){
                LogUtil.debug(TAG,"reSyncPowerOff-begin");
                RestrictionPolicyManager restrictionPolicyManager = RestrictionPolicyMangerFactory.getInstance();
                boolean result = RestrictionPolicyMap.setPolicyValue(mTurnPowerOffStatusArray.get(0).mPolicyName, bValuePolicy, restrictionPolicyManager);
                LogUtil.debug(TAG,"reSyncPowerOff-result: "+result);
            }
        }
    }
	
	private void loadSAFERestrictionPolicies(){
		LogUtil.debug(TAG,"loadSAFERestrictionPolicies-begin");
		
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		//set the unsupported policy
		List<SimplePolicyObject> safeList = dbAdapter.getProfilePoliciesSAFE(6);
		
		// Support flags must be refreshed before the apply loop, because the loop skips
		// unsupported rows and checkPolicyForSupport clears the set result of some keys so they
		// are applied again.
		checkPolicyForSupport(safeList);
		
		//set the policy object
		RestrictionPolicyManager restrictionPolicyManager = RestrictionPolicyMangerFactory.getInstance();
		for(SimplePolicyObject object : safeList){
			// Rows already set successfully are skipped, so a load applies only new, changed or
			// failed policies. The outcome goes into mPolicySetResult and is written back below,
			// and checkPolicyCompliance later counts it.
			if(object.mPolicySupported && !object.mPolicySetResult){
				boolean bValue = Boolean.valueOf(object.mPolicyValue);
				object.mPolicySetResult = 
							RestrictionPolicyMap.setPolicyValue(object.mPolicyName, bValue, restrictionPolicyManager);
			}
		}
		dbAdapter.insertPolicyData2("profile", safeList);
		//set USB Debug state in the restriction policy
		trySetUsbDebuggingWhenContainerIsCreatedRemoved();
		LogUtil.debug(TAG,"loadSAFERestrictionPolicies-begin");
	}
	
	private List<SimplePolicyObject> getSAFERestrictionPolicies(NSDictionary payloadDict){
		ArrayList<SimplePolicyObject> safeRestrictionPolicyList = new ArrayList<>();
		Object[][] policyList = RestrictionPolicyMap.getPolicyMap();
		SimplePolicyObject simplePolicyObject = null;
		String policyName= ""; 
		int policyKey= 0;
		// Each map row is [payload name, integer key]; only names present in the payload produce
		// an entry, and each such value must be an NSNumber.
		for (int i = 0; i < policyList.length; i++) {
			policyName = (String) policyList[i][0];
			policyKey = (Integer) policyList[i][1];
			if (payloadDict.objectForKey(policyName) != null) {
				//make the policykey and policy value pair
				LogUtil.debug(TAG, "policyName:"+policyName+"  policyKey:"+policyKey);
				simplePolicyObject = new SimplePolicyObject();
				simplePolicyObject.mPolicyName=policyKey;
				boolean bValue = ((NSNumber) payloadDict.objectForKey(policyName)).boolValue();
				// The value is stored as the string "true" or "false". Entries start as supported
				// with set result false, so the next load applies them.
				simplePolicyObject.mPolicyValue=String.valueOf(bValue);
				simplePolicyObject.mPolicyCategory=6;
				simplePolicyObject.mPolicySupported = true;
				simplePolicyObject.mPolicySetResult = false;
				safeRestrictionPolicyList.add(simplePolicyObject);
			}
		}
		return safeRestrictionPolicyList;
	}
	/*
	 * for the object in the DB : if find the object, update the policy value(the policy key is the same)
	 *                            if does not find, return false 
     */
	private boolean syncObject(SimplePolicyObject objectInDB, List<SimplePolicyObject> objectArrayNew){
		// Matches on the integer key. A value that differs (compared ignoring case) replaces the
		// stored one and clears the set result so the next load reapplies it; an equal value
		// leaves the row untouched. The match is removed from objectArrayNew and the loop breaks
		// at once, so the for-each never continues over the changed list.
		boolean bRet = false;
		for (SimplePolicyObject objectNew : objectArrayNew) {
			if (objectNew.mPolicyName != objectInDB.mPolicyName)  {
				continue;
			}
			if(objectNew.mPolicyValue.equalsIgnoreCase(objectInDB.mPolicyValue)){
			}else{
				objectInDB.mPolicyValue = objectNew.mPolicyValue;
				objectInDB.mPolicySetResult = false;
			}
			objectArrayNew.remove(objectNew);
			bRet = true;
			break;
		}
		return bRet;
	}
	
	private void checkPolicyForSupport(List<SimplePolicyObject> array){
		for(SimplePolicyObject object : array){
			LogUtil.debug(TAG, "object: "+object.toString());
			// Keys with no case keep the flags they already have.
			switch (object.mPolicyName){
				case 60:
				case 61:
				case 62:
				case 63:	
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 84:{
					// The keys in this group have their set result cleared on every call, so each
					// load applies them again.
					if(!KnoxVersionUtil.isKnox10OrPlus()){
						object.mPolicySupported = false;
					}
					else{
						object.mPolicySupported = true;
					}					
					object.mPolicySetResult = false;
					break;
				}
				case 80:
				case 81:
				case 82:
				case 83:{
					// Always unsupported; the stored set result is left as it is.
					object.mPolicySupported = false;
					break;
				}
				case 64:{
					// Requires isKnox10Less() false and an NFC adapter. Only the unsupported
					// branch clears the set result, so a supported row that was already set is not
					// applied again.
					if(KnoxVersionUtil.isKnox10Less() || !isNfcAvailable()) {
						object.mPolicySupported = false;
						object.mPolicySetResult = false;
					}
					else{
						object.mPolicySupported = true;
					}
					break;
				}
				case 65:{
					if(KnoxVersionUtil.isKnox10Less() || !isNfcAvailable()){
						object.mPolicySupported=false;
						object.mPolicySetResult=false;
					}
					else{
						object.mPolicySupported=true;
					}
					break;
				}
				case 85:{
					// Requires isKnox20Less() false; the flags are handled the same way as for
					// keys 64 and 65.
					if(KnoxVersionUtil.isKnox20Less()){
						object.mPolicySupported = false;
						object.mPolicySetResult = false;
					}
					else{
						object.mPolicySupported = true;
					}
					break;
				}
				case 87:{
					if(KnoxVersionUtil.isKnox10OrPlus()) {
						// On these versions, support follows multipleUsersSupport() of the policy
						// manager; the set result is kept either way.
						object.mPolicySupported = RestrictionPolicyMangerFactory.getInstance().multipleUsersSupport();
					}
					else{
						object.mPolicySupported = false;
					}
					break;
				}
				case 89:{
					// Supported whenever the phone type is not PHONE_TYPE_NONE; the set result is
					// kept.
					boolean isCallSupport = isSupportCalling();
					object.mPolicySupported = isCallSupport;
					break;
				}
				default:
					break;
			}
		}
	}

	private boolean isNfcAvailable() {
		// A null default adapter means the device has no NFC hardware, which marks keys 64 and 65
		// unsupported.
		NfcManager manager = (NfcManager) TelravioApplication.getAppInstance().getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = manager.getDefaultAdapter();
		return adapter != null;
	}
	
	private boolean isSupportCalling(){
		TelephonyManager tM=(TelephonyManager) TelravioApplication.getAppInstance().getSystemService(Context.TELEPHONY_SERVICE);
		boolean supportCall=false;  
		if(tM.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){  
			LogUtil.debug(TAG, "Does not support call");
			supportCall=false;
		}
		else{
			LogUtil.debug(TAG, "Support call");
			supportCall=true;
		}
		return supportCall;
	}

	public boolean doesPermitSystemChanged() {
		// Reads the database fresh rather than mPoliciesInCache. A missing key 34 row counts as
		// permitted; a stored row permits only when its value is "true" ignoring case, so "false"
		// gives false.
		SimplePolicyObject sPolicyObj= 
			mDbAdapter.getPolicies(6).get(34);
		boolean bPermitted = (sPolicyObj == null) || Boolean.valueOf(sPolicyObj.mPolicyValue); 
		return bPermitted;
	}

	public boolean doesPermitWifiUse() {
		// Same rule for key 36: no row means permitted.
		SimplePolicyObject sPolicyObj= 
			mDbAdapter.getPolicies(6).get(36);
		boolean bPermitted = (sPolicyObj == null) || Boolean.valueOf(sPolicyObj.mPolicyValue); 
		return bPermitted;
	}
}
