/*
 * Provides the shared base for policy controllers that keep a cache of type T and report how
 * received profiles were applied. Subclasses supply storage, reset, compliance checks, a
 * precondition and per-payload reporting, while the base holds singleton handles and builds the
 * JSON reports. doGetProfileReport drives reporting: it writes the identifier, timestamp and
 * optional hash, checks the profile's shape, asks the subclass precondition, has getPayloadsReport
 * report the profile's content array, and then rolls the payload statuses up into the profile
 * status. Payload reports hold six result buckets that initializePayloadReport creates and
 * markPayloadStatusByKeys counts to choose Applied, PartiallyApplied or NotApplied.
 */
package com.telravio.directcontrol.policy;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPolicyController<T> {

    private static final String TAG="AbstractPolicyController";

    /**
     * These are the keys of the JSON reports: STATUS holds a Status name, FAILURE_CODE holds a
     * FailureCode name, and SUCCESS through NOT_RECOGNIZED name the six buckets under RESULT.
     */
    protected static final String IDENTIFIER="Identifier";
    protected static final String STATUS="Status";
    protected static final String FAILURE_CODE="FailureCode";
    protected static final String FAILURE_REASON="FailureReason";
    protected static final String PAYLOADS="Payloads";
    protected static final String RESULT="Result";
    protected static final String SUCCESS="Success";
    protected static final String FAILURE="Failure";
    protected static final String PENDING="Pending";
    protected static final String NOT_VALID="NotValid";
    protected static final String NOT_SUPPORTED="NotSupported";
    protected static final String NOT_RECOGNIZED="NotRecognized";
    protected static final String HASH="Hash";
    protected static final String TIMESTAMP="Timestamp";

    /**
     * These values are written into reports as name() strings, so renaming a constant changes the
     * reported text.
     */
    public enum Status{
        Applied, PartiallyApplied, NotApplied
    }

    public enum FailureCode{
        NotRecognized, NotSupported, NotValid, Pending, Failed
    }

    /**
     * These initializers run once per controller instance, in declaration order, before any
     * subclass constructor body runs.
     */
    protected SamsungAgentManager mSamsungAgentManager=SamsungAgentManager.getInstance();

    protected Context mAppContext=TelravioApplication.getAppInstance();

    /**
     * This field must stay below mAppContext, because field initializers run in textual order and
     * moving it up would pass a null context.
     */
    protected ADevice mDevice=ADevice.getInstance(mAppContext);

    protected DBAdapter mDbAdapter=DBAdapter.getDBInstance();

    /**
     * The base class never assigns this field, so getPoliciesInCache returns null until a subclass
     * assigns it.
     */
    protected T mPoliciesInCache;

    protected AbstractPolicyController(){ }

    //initialize the controller from a saved profile; does nothing by default
    public void initialize(File savedProfile){

    }

    //load policy from store(file or database)
    public abstract void loadPolicy();

    //save a single policy
    public abstract boolean savePolicy(NSDictionary policy);

    public abstract void resetAll();

    public abstract void resetPolicy(String id);
    //do reconciliation with the policys in database
    public abstract void checkPolicyCompliance();

    //get number of non complaint policies
    public abstract int getNonCompliantPolicyNumber();

    //check if there is any policy
    public abstract boolean doesPolicyExist();

    //get the single policy report
    public abstract JSONObject getProfileToReport(NSObject profile, String timeStamp) throws JSONException;

    //check if there is a already a policy controller handle the profile
    public void handleProfileIfDependExist(){
        //do nothing by default
    }

    //by default return null which depends on no profile
    public String getDependProfileId(){
        // A null id means this controller depends on no other profile.
        return null;
    }

    //check if the current profile should have higher priority than the dependent profile
    public boolean takePrecedenceToDependProfile(String id){
        // By default, the current profile wins over any dependent profile.
        return true;
    }

    public T getPoliciesInCache(){
        return mPoliciesInCache;
    }

    /**
     * Profile-level failure reports carry the identifier, while the payload-level NotSupported,
     * NotRecognized, NotValid and Pending builders below leave it out.
     */
    public static JSONObject getNotSupportedProfileReport(String id) throws JSONException{
        JSONObject profileReport=new JSONObject();
        profileReport.put(AbstractPolicyController.IDENTIFIER,id);
        profileReport.put(AbstractPolicyController.STATUS,Status.NotApplied.name());
        profileReport.put(AbstractPolicyController.FAILURE_CODE,FailureCode.NotSupported.name());
        return profileReport;
    }

    public static JSONObject getNotRecognizedProfileReport(String id) throws JSONException{
        JSONObject profileReport=new JSONObject();
        profileReport.put(AbstractPolicyController.IDENTIFIER,id);
        profileReport.put(AbstractPolicyController.STATUS,Status.NotApplied.name());
        profileReport.put(AbstractPolicyController.FAILURE_CODE,FailureCode.NotRecognized.name());
        return profileReport;
    }

    public static JSONObject getNotSupportedPayloadReport() throws JSONException{
        JSONObject payloadReport=new JSONObject();
        payloadReport.put(AbstractPolicyController.STATUS,Status.NotApplied.name());
        payloadReport.put(AbstractPolicyController.FAILURE_CODE,FailureCode.NotSupported.name());
        return payloadReport;
    }

    public static JSONObject getNotRecognizedPayloadReport() throws JSONException{
        JSONObject payloadReport=new JSONObject();
        payloadReport.put(AbstractPolicyController.STATUS,Status.NotApplied.name());
        payloadReport.put(AbstractPolicyController.FAILURE_CODE,FailureCode.NotRecognized.name());
        return payloadReport;
    }

    protected JSONObject getNotValidPayloadReport() throws JSONException{
        JSONObject payloadReport=new JSONObject();
        payloadReport.put(AbstractPolicyController.STATUS,Status.NotApplied.name());
        payloadReport.put(AbstractPolicyController.FAILURE_CODE, FailureCode.NotValid.name());
        return payloadReport;
    }

    public static JSONObject getPendingPayLoadReport() throws JSONException{
        JSONObject payloadReport=new JSONObject();
        payloadReport.put(AbstractPolicyController.STATUS,Status.NotApplied.name());
        payloadReport.put(AbstractPolicyController.FAILURE_CODE, FailureCode.Pending.name());
        return payloadReport;
    }

    /**
     * Builds {Identifier: id, Result: {Success, Failure, Pending, NotValid, NotSupported,
     * NotRecognized}} with each bucket as an empty object, so markPayloadStatusByKeys can call
     * getJSONObject on all six without a JSONException.
     */
    protected JSONObject initializePayloadReport(String id) throws JSONException{
        JSONObject payloadReport=new JSONObject();
        payloadReport.put(AbstractPolicyController.IDENTIFIER,id);

        JSONObject resultReport=new JSONObject();

        JSONObject success=new JSONObject();
        resultReport.put(AbstractPolicyController.SUCCESS, success);

        JSONObject failure=new JSONObject();
        resultReport.put(AbstractPolicyController.FAILURE,failure);

        JSONObject pending=new JSONObject();
        resultReport.put(AbstractPolicyController.PENDING, pending);

        JSONObject notValid=new JSONObject();
        resultReport.put(AbstractPolicyController.NOT_VALID, notValid);

        JSONObject notSupported=new JSONObject();
        resultReport.put(AbstractPolicyController.NOT_SUPPORTED,notSupported);

        JSONObject notRecognized=new JSONObject();
        resultReport.put(AbstractPolicyController.NOT_RECOGNIZED, notRecognized);

        payloadReport.put(AbstractPolicyController.RESULT,resultReport);

        return payloadReport;
    }

    /**
     * Derives STATUS from the bucket sizes, starting from PartiallyApplied. At least one success
     * with every other bucket empty gives Applied, because the bitwise OR of non-negative counts
     * is zero only when each count is zero. For example, success 3 with the others at 0 gives
     * Applied, success 2 with failure 1 stays PartiallyApplied, and success 0 gives NotApplied
     * whatever the other counts are. A report without RESULT is left unchanged, but a RESULT that
     * lacks any bucket throws JSONException.
     */
    @NonNull
    protected void markPayloadStatusByKeys(JSONObject payloadReport) throws JSONException {
        JSONObject resultReport=payloadReport.optJSONObject(AbstractPolicyController.RESULT);
        if(resultReport!=null){
            int number_of_success=resultReport.getJSONObject(AbstractPolicyController.SUCCESS).length();
            int number_of_failure=resultReport.getJSONObject(AbstractPolicyController.FAILURE).length();
            int number_of_pending=resultReport.getJSONObject(AbstractPolicyController.PENDING).length();
            int number_of_notValid=resultReport.getJSONObject(AbstractPolicyController.NOT_VALID).length();
            int number_of_notSupported=resultReport.getJSONObject(AbstractPolicyController.NOT_SUPPORTED).length();
            int number_of_notRecognized=resultReport.getJSONObject(AbstractPolicyController.NOT_RECOGNIZED).length();
            LogUtil.info(TAG, "success: " + number_of_success + " failure: " + number_of_failure + " pending: " + number_of_pending
                    + " notValid: " + number_of_notValid + " notSupported: " + number_of_notSupported + " notRecognized:" + number_of_notRecognized);
            LogUtil.info(TAG, "default value set to PartiallyApplied");
            payloadReport.put(AbstractPolicyController.STATUS, Status.PartiallyApplied.name());

            if(number_of_success>0){
                if((number_of_failure | number_of_pending | number_of_notValid | number_of_notSupported | number_of_notRecognized) <=0){
                    LogUtil.info(TAG,"All the policies are applied, set the status to Applied");
                    payloadReport.put(AbstractPolicyController.STATUS,Status.Applied.name());
                }
            }else{
                payloadReport.put(AbstractPolicyController.STATUS, Status.NotApplied.name());
            }
        }
    }

    /**
     * Requires a Payloads object in which every entry has a Status string; otherwise getJSONObject
     * or getString throws JSONException.
     */
    protected void markProfileStatusByPayloads(JSONObject profileReport) throws JSONException {
        JSONObject payloadsReport=profileReport.getJSONObject(AbstractPolicyController.PAYLOADS);
        int number_of_payload=payloadsReport.length();
        Iterator<String> payloadIdIterator=payloadsReport.keys();
        int number_of_applied=0;
        while(payloadIdIterator.hasNext()){
            String id=payloadIdIterator.next();
            JSONObject payloadReport=payloadsReport.getJSONObject(id);
            boolean isApplied= StringUtils.equals(payloadReport.getString(STATUS), Status.Applied.name());
            if(isApplied){
                number_of_applied=number_of_applied+1;
            }
        }
        LogUtil.info(TAG,"number of payloads in the profile: "+number_of_payload+" applied: "+number_of_applied);
        // Applied requires every payload to be Applied and at least one payload to exist. So 3 of
        // 3 gives Applied, while 2 of 3, 0 of 3 or an empty Payloads object each give
        // PartiallyApplied.
        if(number_of_applied==number_of_payload && number_of_applied>0){
            profileReport.put(AbstractPolicyController.STATUS, Status.Applied.name());
        }else{
            profileReport.put(AbstractPolicyController.STATUS, Status.PartiallyApplied.name());
        }
    }

    //get the report for all the payloads in the profile
    protected abstract JSONObject getPayloadsReport(NSObject[] payloads) throws JSONException;

    /**
     * Removes these six metadata names from the given set in place, so the caller's later loop
     * over the set no longer sees them.
     */
    protected void removeNonPolicyKeys(Set<String> keys){
        keys.remove("uuid");
        keys.remove("version");
        keys.remove("description");
        keys.remove("id");
        keys.remove("type");
        keys.remove("name");
    }

    /**
     * There are three outcomes: an invalid profile gets NotValid, a valid profile that fails
     * checkPrecondition gets Pending, and only a valid profile that passes it gets a Payloads
     * section and a status rolled up from it. Both failure paths leave Payloads out.
     */
    protected JSONObject doGetProfileReport(NSObject profile, String timestamp) throws JSONException {
        JSONObject profileToReport= getBasicProfileReport(profile, timestamp);
        if(isProfileValid(profile, timestamp)){
            if(checkPrecondition((NSDictionary) profile)){
                // isProfileValid has already confirmed that the profile is an NSDictionary with a
                // non-empty content array, so these casts match the checked types.
                NSObject[] payloads=((NSArray) ((NSDictionary) profile).objectForKey("content")).getArray();
                JSONObject payloadReport = getPayloadsReport(payloads);
                profileToReport.put(AbstractPolicyController.PAYLOADS, payloadReport);
                markProfileStatusByPayloads(profileToReport);
            }else{
                markPending(profileToReport);
            }
        }else{
            markInvalid(profileToReport);
        }

        return profileToReport;
    }

    /**
     * A missing id is written as an empty string, and the Hash key is written only when the
     * profile has a lowercase hash entry.
     */
    private JSONObject getBasicProfileReport(NSObject profile, String timestamp) throws JSONException {
        JSONObject profileReport=new JSONObject();

        profileReport.put(AbstractPolicyController.IDENTIFIER,getId(profile));

        profileReport.put(AbstractPolicyController.TIMESTAMP, timestamp);

        String hash=getHash(profile);
        if(hash!=null){
            profileReport.put(AbstractPolicyController.HASH,hash);
        }
        return profileReport;
    }

    /**
     * A valid profile is an NSDictionary with a non-blank id, a non-blank timestamp and a content
     * array holding at least one payload. A content array of length zero, or a blank timestamp,
     * makes it invalid. An id that is not an NSString, or content that is not an NSArray, throws
     * ClassCastException instead of returning false.
     */
    private boolean isProfileValid(NSObject profile, String timestamp){
        boolean isValidProfile=false;
        String id="";
        String hash="";
        NSObject[] payloads;
        if(profile instanceof NSDictionary){
            NSDictionary profileDict=(NSDictionary) profile;
            if(profileDict.objectForKey("id")!=null){
                id=((NSString)profileDict.objectForKey("id")).toString();
            }
            if(profileDict.objectForKey("Hash")!=null){
                hash=((NSString)profileDict.objectForKey("Hash")).toString();
            }
            NSObject content=profileDict.objectForKey("content");
            payloads=content!=null?((NSArray)content).getArray():null;
            if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(timestamp) &&
                    payloads!=null && payloads.length>0){
                isValidProfile=true;
            }
        }
        return isValidProfile;
    }

    /**
     * Returns an empty string, not null, when the profile is not a dictionary or has no id.
     */
    protected String getId(NSObject profile){
        String id="";
        if(profile instanceof NSDictionary){
            if(((NSDictionary) profile).objectForKey("id")!=null){
                id=((NSString)((NSDictionary) profile).objectForKey("id")).toString();
            }
        }
        return id;
    }

    /**
     * Returns null when the hash entry is missing; a profile that is not a dictionary also returns
     * null, after an error is logged.
     */
    protected String getHash(NSObject profile){
        String hash=null;
        if(profile instanceof NSDictionary){
            if(((NSDictionary) profile).objectForKey("hash")!=null){
                hash=((NSString)((NSDictionary) profile).objectForKey("hash")).toString();
                LogUtil.info(TAG, "get the hash: " + hash);
            }
        }else{
            LogUtil.error(TAG,"Should not reach here");
        }
        return hash;
    }

    /**
     * Returning false makes doGetProfileReport mark the whole profile Pending without reporting
     * its payloads.
     */
    protected abstract boolean checkPrecondition(NSDictionary profile);

    /**
     * Each mark helper overwrites STATUS with NotApplied and FAILURE_CODE with its own code,
     * replacing any earlier values on the same report.
     */
    protected void markInvalid(JSONObject profileReport) throws JSONException {
        profileReport.put(AbstractPolicyController.STATUS,AbstractPolicyController.Status.NotApplied.name());
        profileReport.put(AbstractPolicyController.FAILURE_CODE,AbstractPolicyController.FailureCode.NotValid.name());
    }

    protected void markNotSupported(JSONObject profileReport) throws JSONException {
        profileReport.put(AbstractPolicyController.STATUS, AbstractPolicyController.Status.NotApplied.name());
        profileReport.put(AbstractPolicyController.FAILURE_CODE, AbstractPolicyController.FailureCode.NotSupported.name());
    }

    protected void markNotRecognized(JSONObject profileReport) throws JSONException {
        profileReport.put(AbstractPolicyController.STATUS,AbstractPolicyController.Status.NotApplied.name());
        profileReport.put(AbstractPolicyController.FAILURE_CODE,AbstractPolicyController.FailureCode.NotRecognized.name());
    }

    protected void markPending(JSONObject profileReport) throws JSONException {
        profileReport.put(AbstractPolicyController.STATUS,AbstractPolicyController.Status.NotApplied.name());
        profileReport.put(AbstractPolicyController.FAILURE_CODE,AbstractPolicyController.FailureCode.Pending.name());
    }

    /**
     * Reports every payload type as supported unless a subclass overrides this method.
     */
    protected boolean isPayloadSupported(String payloadType){
        return true;
    }

    /**
     * This method is protected and non-final, so a subclass may replace this license check.
     */
    protected boolean isSafeLicensed(){
        return Entitlement.isSafeLicensed();
    }
}
