/*
 * Implements both the policy-controller and VPNManager contracts with methods that do no work:
 * each is empty or returns a constant, false for most boolean methods, null for both report
 * methods and 0 for both counts. removeVPNCertificate is the one method returning true. A single
 * instance is created on the first getInstance call and returned on every later call.
 */
package com.telravio.directcontrol.vpn.samsung;

import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class VPNManagerNative extends AbstractPolicyController implements VPNManager {
    private static final String TAG = "VPNManagerNative";
    private static VPNManagerNative mInstance = null;

    private VPNManagerNative() {
    }

    public static VPNManagerNative getInstance() {
        if (mInstance == null) {
            mInstance = new VPNManagerNative();
        }
        return mInstance;
    }

    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
        return false;
    }

    @Override
    public void loadPolicy() {

    }

    @Override
    public void resetPolicy(String uuid) {

    }

    @Override
    public void resetAll() {

    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] plist) throws JSONException {
        return null;
    }

    @Override
    public JSONObject getProfileToReport(NSObject content, String uuid) {
        return null;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary policyToCheck) {
        return false;
    }

    @Override
    public void checkPolicyCompliance() {

    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return 0;
    }

    @Override
    public boolean doesPolicyExist() {
        return false;
    }

    @Override
    public void storeVPNProfiletForInstallation(NSDictionary payloadDict) {
        
    }

    @Override
    public void saveVPNProfiles() {
    }

    @Override
    public void storeVPNProfileForRemoval(String uuid) {
    }

    @Override
    public void handleVPNProfileConfig() {
    }

    @Override
    public void startConfigureAgent(MyVPNConfiguration config) {
    }

    @Override
    public boolean removeVPNCertificate(MyVPNConfiguration config) {
        // Returns true, so a caller sees certificate removal as successful, while
        // removeVPNCertificateFile below reports false.
        return true;
    }

    @Override
    public void removeAllAccount() {
    }

    @Override
    public int checkVPNNonCompliance() {
        return 0;
    }

    @Override
    public boolean removeVPNCertificateFile(MyVPNConfiguration config) {
        return false;
    }

    @Override
    public boolean allowOnlySecureConnections(boolean enable) {
        return false;
    }
}
