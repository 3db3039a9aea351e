/*
 * Base for controllers of client-side profiles; subclasses give the profile id and the apply and
 * delete hooks. savePolicy parses a cloud profile dictionary into a policy set and merges it into
 * the shared mPolicySet, marking each policy. loadPolicy then walks the stored policies, applying
 * NotApplied ones and running the delete hook for Deleted ones, and persists the outcome.
 * Reporting turns each cloud key's stored Result into a report bucket, and a reset runs the delete
 * hook on every policy before wiping them.
 */
package com.telravio.directcontrol.command.controller;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.Policy.ClientPolicySet;
import com.telravio.directcontrol.command.payload.ClientPolicySetParser;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientPolicyController extends AbstractPolicyController {
    /**
     * This initializer runs before any subclass constructor body and calls the abstract
     * getProfileID, so that method must not rely on subclass fields; the null map defers loading.
     */
    protected ClientPolicySet mPolicySet = new ClientPolicySet(getProfileID(),
            null);

    protected ClientPolicyController() {

    }

    /**
     * Returns null when no policy is stored for that payload and key in this profile.
     */
    public ClientPolicy getPolicy(String payLoadID, String policyKey) {
        ClientPolicy dataRet = null;
        Map<String, ClientPolicy> policyMap = mPolicySet.getPolicyMap();
        if (policyMap != null) {
            String uuid = ClientPolicy.generateUUID(getProfileID(), payLoadID,
                    policyKey);
            dataRet = policyMap.get(uuid);
        }
        return dataRet;
    }

    public void initialize(List<NSDictionary> noUse) {
        // reload the policy set from the database
        mPolicySet.syncWithDB();
    }

    @Override
    public boolean savePolicy(NSDictionary profileDict) {
        LogUtil.debug(getClass().getSimpleName(), "savePolicy");
        ClientPolicySetParser policySetParser = new ClientPolicySetParser(
                getProfileID());
        ClientPolicySet cloudPolicy = policySetParser.parse(profileDict)
                .getPolicySet();
        // The merge only marks results and values; nothing is applied or written until loadPolicy
        // runs. The method returns true in every case.
        mPolicySet.sync(cloudPolicy);
        return true;
    }

    @Override
    public void checkPolicyCompliance() {

    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        // client status profile always pass check no preconditions
        return true;
    }

    @Override
    public void loadPolicy() {
        //mPolicySet will load from db first time
        LogUtil.debug(getClass().getSimpleName(), "loadPolicy");
        // The first access loads the policies from the database.
        Collection<ClientPolicy> policies = mPolicySet.getPolicyMap().values();
        for (ClientPolicy policy : policies) {
            LogUtil.debug(getClass().getSimpleName(),
                    "Load policy " + policy.getKey());
            ClientPolicy.Result result = policy.getResult();
            // A null result means the status held no readable Result; such a policy is skipped and
            // left untouched.
            if (result == null) {
                LogUtil.debug(getClass().getSimpleName(),
                        policy.getKey() + " result: " + result);
                continue;
            }
            switch (result) {
                case NotApplied:
                    // The base hook does nothing and returns true; subclasses that set Applied
                    // raise the changed flag, so updateToDB stores the new result.
                    applyPolicy(policy);
                    break;

                case Deleted:
                    // Deleted policies were flagged as changed by sync, so the updateToDB below
                    // removes them after this hook has run; the hooks must come before that call.
                    deletePolicy(policy);
                    break;

                default:
                    LogUtil.debug(getClass().getSimpleName(),
                            policy.getKey() + " result: " + result);
                    break;
            }
        }
        mPolicySet.updateToDB();
    }

    protected boolean applyPolicy(ClientPolicy policy) {
        //Default is true.
        return true;
    }

    protected boolean deletePolicy(ClientPolicy policy) {
        //Default is true.
        return true;
    }

    @Override
    public void resetPolicy(String id) {
        LogUtil.debug(getClass().getSimpleName(), "resetPolicy");
        Collection<ClientPolicy> policies = mPolicySet.getPolicyMap().values();
        for (ClientPolicy policy : policies) {
            // The delete hook runs for every stored policy, whatever its result, before all rows
            // for the profile are removed.
            deletePolicy(policy);
        }
        mPolicySet.reset();
    }

    @Override
    public void resetAll() {
        LogUtil.debug(getClass().getSimpleName(), "resetAll");
        // resetPolicy ignores its id, so null is fine.
        resetPolicy(null);
    }

    /**
     * Used as profile_id in the database and as the first part of every uuid.
     */
    @NonNull
    abstract String getProfileID();

    @Override
    public JSONObject getProfileToReport(final NSObject profile, String profileID)
            throws JSONException {
        return doGetProfileReport(profile, profileID);
    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] payloads)
            throws JSONException {
        // Payloads with a blank id get a not-valid report; the others get a per-key report from
        // getSubPayLoadReport. Each report is put under its id.
        JSONObject out = new JSONObject();
        for (NSObject payload : payloads) {
            String id = getId(payload);
            JSONObject payLoadObj;
            if (StringUtils.isBlank(id)) {
                payLoadObj = getNotValidPayloadReport();
            } else {
                payLoadObj = getSubPayLoadReport(id, (NSDictionary) payload);
            }
            markPayloadStatusByKeys(payLoadObj);
            out.put(id, payLoadObj);
        }
        return out;
    }

    @Override
    public boolean doesPolicyExist() {
        // Client profiles report no enforced policy existence and zero non-compliant policies.
        return false;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return 0;
    }

    public JSONObject getSubPayLoadReport(@NonNull String payLoadID, @NonNull NSDictionary payLoad) throws JSONException {
        JSONObject payloadObj = initializePayloadReport(payLoadID);
        // The "Result" object must already hold the bucket objects that updateResultPayLod writes
        // into, otherwise getJSONObject throws JSONException.
        JSONObject payloadResultObj = payloadObj
                .getJSONObject("Result");
        removeNonPolicyKeys(payLoad.keySet());
        Map<String, ClientPolicy> existPolices = mPolicySet.getPolicyMap();
        Set<String> cloudKeySet = payLoad.keySet();
        for (String cloudKey : cloudKeySet) {
            // This ClientPolicy is built only to compute the uuid for looking up the stored
            // policy.
            ClientPolicy cloudPolicy = new ClientPolicy(getProfileID(), payLoadID, cloudKey);
            ClientPolicy existPolicy = existPolices.get(cloudPolicy.getUUID());
            updateResultPayLod(existPolicy, cloudKey, payloadResultObj);
        }
        return payloadObj;
    }

    /**
     * No stored policy goes to NotRecognized and a null result to NotValid. Applied goes to
     * Success. Deleted, NotApplied, Failed and PartiallyApplied go to Failure. Pending goes to
     * Pending and NotSupport to NotSupported. Each key gets an empty object as its value.
     */
    public void updateResultPayLod(ClientPolicy existPolicy, String cloudKey, JSONObject payLoadResult) throws JSONException {
        if (existPolicy == null) {
            LogUtil.debug(getClass().getSimpleName(), " cloud Key " + cloudKey + " not recognized");
            payLoadResult.getJSONObject("NotRecognized").put(cloudKey, new JSONObject());
        } else {
            ClientPolicy.Result ret = existPolicy.getResult();
            if (ret == null) {
                LogUtil.debug(getClass().getSimpleName(), " cloud Key " + cloudKey + " not valid");
                payLoadResult.getJSONObject("NotValid").put(cloudKey, new JSONObject());
            } else {
                LogUtil.debug(getClass().getSimpleName(), " cloud Key " + cloudKey + " ret: " + ret);
                switch (ret) {
                    case Applied:
                        payLoadResult.getJSONObject("Success").put(cloudKey, new JSONObject());
                        break;

                    case Deleted:
                    case NotApplied:
                    case Failed:
                    case PartiallyApplied:
                        payLoadResult.getJSONObject("Failure").put(cloudKey, new JSONObject());
                        break;

                    case Pending:
                        payLoadResult.getJSONObject("Pending").put(cloudKey, new JSONObject());
                        break;

                    case NotSupport:
                        payLoadResult.getJSONObject("NotSupported").put(cloudKey, new JSONObject());
                        break;

                    default:
                        payLoadResult.getJSONObject("NotValid").put(cloudKey, new JSONObject());
                        break;
                }
            }
        }
    }
}
