/*
 * Handles the AFW certificate payload. savePolicy stores and installs each certificate dictionary
 * in the payload's content array through the inherited saveCert. resetPolicy uninstalls and
 * deletes the stored rows whose name follows the shared identifier prefix. loadPolicy retries
 * every stored certificate that is not yet applied. Reports are built from each stored row's
 * status rather than from the device, so a payload reads as succeeded only once its row is marked
 * APPLIED. resetAll does nothing, and both removal and the report precondition depend on AfwUtils
 * reporting AFW mode.
 */
package com.telravio.directcontrol.afw.certs;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.afw.AfwManager;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwCertManager extends AfwCertPolicyController {
    private static final String TAG = "AfwCertManager";

    private static final String AFW_CERTIFICATE_PAYLOAD_ID = "com.telravio.mobile.certificate.androidforwork.payload";

    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
        // Returns false without touching the database or the device, so nothing is queued for a
        // later loadPolicy.
        if(!mDevice.isAfwSupportedClient()){
            LogUtil.info(TAG,"the payload is not saved as the afw profile is not created or entitlement is false");
            return false;
        }
        // Passing null as the CA flag lets each dictionary's own IsCaCert key choose the install
        // path. True is returned once every entry is processed, whatever each install's result
        // was.
        NSArray certList = (NSArray)payloadDict.objectForKey("content");
        for(NSObject certDic:certList.getArray()){
            saveCert((NSDictionary) certDic, null);
        }
        LogUtil.debug(TAG, "handleCert-end");
        return true;
    }

    @Override
    public void resetPolicy(String payloadIdentifier) {
        boolean isInAfwMode = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        LogUtil.debug(TAG, "Afw cert removal:" + payloadIdentifier + " isInAfwMode: " + isInAfwMode);
        // Outside AFW mode nothing is uninstalled or deleted.
        if(isInAfwMode) {
            // The identifier is the shared prefix followed by the cert file name. For example,
            // "com.telravio.mobile.certificate.androidforwork.root.cer" gives "root.cer", and an
            // identifier no longer than the prefix yields "".
            String certName = StringUtils.substring(payloadIdentifier,"com.telravio.mobile.certificate.androidforwork.".length());
            List<AfwCert> dbCertList = getDBCert(certName);
            if (dbCertList != null && dbCertList.size()>0) {
                for (AfwCert cert : dbCertList) {
                    // The uninstall call runs before the row is deleted. For a key pair
                    // uninstallCert only logs, yet the row is still deleted.
                    deleteDBCert(uninstallCert(cert));
                }
            }
        }
    }

    @Override
    public void loadPolicy() {
        // Retries every stored cert whose status is not APPLIED, including ones left PENDING
        // because no screen lock was set.
        reApplyPendingCertPolicy();
    }

    @Override
    public void resetAll() {
    }

    @Override
    public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
        return doGetProfileReport(profile, timestamp);
    }

    @Override
    protected boolean checkPrecondition(NSDictionary parentProfile){
        return AfwUtils.isInAfwMode(mAppContext);
    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] payloads) throws JSONException {
        JSONObject payloadsReport = new JSONObject();
        for(NSObject item: payloads){
            String payloadId = getId(item);
            final JSONObject payloadReport = initializePayloadReport(payloadId);

            // A payload with no id, or one that is not a dictionary, is marked invalid but is
            // still added to the report under its id.
            if(StringUtils.isBlank(payloadId) || !(item instanceof NSDictionary)){
                markInvalid(payloadReport);
            }else{
                // check if the payload is recognized
                if(!isPayloadRecognized(payloadId)){
                    markNotRecognized(payloadReport);
                }else if(!isPayloadSupported(payloadId)){
                    markNotSupported(payloadReport);
                }else{
                    LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                    NSDictionary payloadObj = (NSDictionary)item;
                    // A payload without certificateFileName is looked up under the empty name.
                    String certName = "";
                    if(payloadObj.objectForKey(AfwCert.CLOUD_KEY_CER_FILE_NAME) != null){
                        certName = ((NSString)payloadObj.objectForKey(AfwCert.CLOUD_KEY_CER_FILE_NAME)).toString();
                    }
                    List<AfwCert> certList = getDBCert(certName);
                    AfwCert cert;
                    // Only the first row with this name decides the result, which is recorded
                    // under the certificateFileName key. APPLIED gives Success, PENDING or ERROR
                    // gives Failure, and no stored row gives NotValid.
                    if(certList.size()>0){
                        try {
                            cert = certList.get(0);
                            if (cert.policyStatus == AfwManager.PolicyState.APPLIED) {
                                payloadReport.getJSONObject("Result").getJSONObject("Success").put(AfwCert.CLOUD_KEY_CER_FILE_NAME, new JSONObject());
                            } else {
                                payloadReport.getJSONObject("Result").getJSONObject("Failure").put(AfwCert.CLOUD_KEY_CER_FILE_NAME, new JSONObject());
                            }
                        }catch(JSONException e){
                            LogUtil.error(TAG,e);
                        }
                    }else {
                        payloadReport.getJSONObject("Result").getJSONObject("NotValid").put(AfwCert.CLOUD_KEY_CER_FILE_NAME, new JSONObject());
                    }
                    // Runs after the key result is placed, so the payload status takes it into
                    // account.
                    markPayloadStatusByKeys(payloadReport);
                }
            }
            payloadsReport.put(payloadId, payloadReport);
        }
        return payloadsReport;
    }

    private boolean isPayloadRecognized(String payloadId) {
        // Only the exact payload id constant is recognized; any other id is reported as not
        // recognized before the supported check is made.
        return StringUtils.equals(payloadId, AFW_CERTIFICATE_PAYLOAD_ID);
    }
}
