/*
 * Loads the audit logging policy from provider-stored key/value settings and brings the device's
 * audit logging state in line with it. A single enable flag drives both Knox audit logging and IP
 * tables logging. Each outcome is reported through KnoxNotificationUtils. Subclasses must assign
 * mAuditLogService in their constructors, because applyPolicy does nothing while it is null.
 */
package com.telravio.agent.samsung.knox.auditlog;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * this class is related to Audit log feature policy
 */

public abstract class AbstractAuditLogPolicyManager<M extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<M> {

    /**
     * Version-specific audit log backend, set by subclass constructors. AuditLogCommandController
     * also reads it through getAuditLogService to dump logs.
     */
    IAuditLogService mAuditLogService;

    AbstractAuditLogPolicyManager(@NonNull M knoxManager) {
        super(knoxManager);
    }

    @Override
    public void loadPolicy() {
        Map<Integer, String> policyMap = KnoxProviderUtils.getAuditLogPolicies();
        // An empty map means no settings are stored, so a freshly constructed AuditLogPolicy is
        // applied with its default values.
        if (policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(new AuditLogPolicy());
        } else {
            AuditLogPolicy newPolicies = new AuditLogPolicy();

            // Key 5501 holds the enable flag as text. Boolean.valueOf returns true only for "true"
            // in any letter case, so any other stored text disables logging.
            String strVal = policyMap.get(5501);
            if (strVal != null) {
                newPolicies.setAuditLoggingEnabled(Boolean.valueOf(strVal));
            }
            setPolicy(newPolicies);
        }
    }
    @Override
    protected boolean isContainerPolicy() {
        return false;
    }
    @Override
    protected boolean isAllowed() { return true; }

    public IAuditLogService getAuditLogService() {
        return mAuditLogService;
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply auditLog policy.");

        // Without a backend the method returns before sending any notification, so no status is
        // reported.
        if (mAuditLogService == null) {
            LogUtil.debug(TAG, "AuditLogService is null return");
            return;
        }
        int total = 0;
        int successCount = 0;
        // Starts as true so that when both states already match the policy, nothing is called and
        // the apply still counts as a success.
        boolean result = true;
        HashMap<String, Boolean> statusDetails = new HashMap<>();
        AuditLogPolicy policy = (AuditLogPolicy)getPolicy();
        try {
            // set audit log
            if (policy.isAuditLoggingEnabled() != mAuditLogService.isAuditLogEnabled()) {
                // The enable or disable call is made only when the current state differs from the
                // policy.
                if (policy.isAuditLoggingEnabled()) {
                    result = mAuditLogService.enableAuditLog();
                } else {
                    result = mAuditLogService.disableAuditLog();
                }
                LogUtil.debug(TAG, "set AuditLog " + policy.isAuditLoggingEnabled() + " result: " + result);
            }
            // iptable log
            if (policy.isAuditLoggingEnabled() != mAuditLogService.isIPTablesLoggingEnabled()) {
                // The &= keeps an earlier audit log failure, so the reported result is true only
                // if every call actually made succeeded.
                if (policy.isAuditLoggingEnabled()) {
                    result &= mAuditLogService.enableIPTablesLogging();
                } else {
                    result &= mAuditLogService.disableIPTablesLogging();
                }
                LogUtil.debug(TAG, "set IPTableLogging " + policy.isAuditLoggingEnabled() + " result: " + result);
            }
            LogUtil.debug(TAG, "apply AuditLog " + policy.isAuditLoggingEnabled() + " result: " + result);


            // Only one item is ever counted, so total is 1 and successCount is 0 or 1.
            total++;
            if (result) {
                successCount++;
            }
            statusDetails.put("knox_auditlog_enable", result);
            // The policy is marked applied even when result is false. Only a SecurityException
            // skips this step.
            policy.setPolicyApplied(true);

            KnoxNotificationUtils.notify("knox_auditlog", total, successCount, statusDetails);
        } catch (SecurityException exception) {
            LogUtil.warning(TAG, "Failed to apply AuditLog policy. \n" + exception);
            KnoxNotificationUtils.notify("knox_auditlog", false);
        }
    }
}
