/*
 * Applies the email permission policy through the email, email-account and Exchange policies of
 * the EnterpriseContainerManager. loadPolicy builds the policy from KnoxProviderUtils, and
 * applyPolicy reads it back through getPolicy. applyPolicy walks every regular and Exchange
 * account on the device: addresses in the policy lists get forwarding or HTML mail turned off, and
 * others are reset to on. It then handles listed addresses that match no device account and syncs
 * the account-addition switch. Attempts and successes are counted and reported with a per-key
 * detail map through KnoxNotificationUtils.
 */
package com.telravio.agent.samsung.knox.email;

import android.app.enterprise.Account;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knox Email Permission Policy Manager.
 */

public final class KnoxEmailPermissionPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {

    /**
     * Constructor.
     */
    public KnoxEmailPermissionPolicyManager(@NonNull Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        KnoxEmailPermissionPolicy policy = (KnoxEmailPermissionPolicy) getPolicy();
        try {
            EnterpriseContainerManager manager = getKnoxManger().getEnterpriseContainerManager();
            EmailAccountPolicy accountPolicy = manager.getEmailAccountPolicy();
            EmailPolicy emailPolicy = manager.getEmailPolicy();
            ExchangeAccountPolicy exchangePolicy = manager.getExchangeAccountPolicy();

            int totalCount = 0, successCount = 0;
            HashMap<String, Boolean> detail = new HashMap<>();
            Set<String> allowForwards = new HashSet<> (policy.getAllowedEmailForwardings());
            Set<String> allowHtmls = new HashSet<> (policy.getAllowedHtmlEmails());
            // The HashSet copies drop duplicates, so each distinct address counts once per list.
            // For example, forwarding {a, b} and HTML {a} give 3, and the account-addition step
            // later adds 1 for a total of 4.
            totalCount += allowForwards.size() + allowHtmls.size();

            // Regular and Exchange (EAS) accounts are merged into one list; a null array is
            // skipped.
            Account[] emailAccounts = accountPolicy.getAllEmailAccounts();
            Account[] exchangeAccounts = exchangePolicy.getAllEASAccounts();
            List<Account> currentAccounts = new ArrayList<>();

            if (emailAccounts != null) {
                currentAccounts.addAll(Arrays.asList(emailAccounts));
            }

            if (exchangeAccounts != null) {
                currentAccounts.addAll(Arrays.asList(exchangeAccounts));
            }

            if (currentAccounts != null) {
                for (Account ac : currentAccounts) {
                    LogUtil.debug(TAG, "handle account:" + ac.mEmailAddress);
                    boolean result;
                    // A listed address has forwarding switched off only if it is currently on; if
                    // it is already off, it counts as a success with no call. The else branch
                    // checks the original policy list rather than the shrinking set. So a second
                    // account with an already-handled address, for example one present in both
                    // arrays, is left alone instead of being reset to true. Resets are neither
                    // counted nor recorded in detail.
                    if (allowForwards.contains(ac.mEmailAddress)) {
                        result = true;
                        if (emailPolicy.getAllowEmailForwarding(ac.mEmailAddress)) {
                            result = emailPolicy.setAllowEmailForwarding(ac.mEmailAddress, false);
                            LogUtil.debug(TAG, "actually setAllowEmailForwarding0:" + false);
                        }
                        LogUtil.info(TAG, "Set allow email forwarding for " + ac.mEmailAddress + ", result=" + result);
                        detail.put("knox_email_permission_allow_forwarding" + ac.mEmailAddress, result);

                        if (result)  {
                            successCount ++;
                        }
                        // Handled here, so the loop below skips this address
                        allowForwards.remove(ac.mEmailAddress);
                    } else if (!policy.getAllowedEmailForwardings().contains(ac.mEmailAddress)) {
                        // Back to default value
                        emailPolicy.setAllowEmailForwarding(ac.mEmailAddress, true);
                    }

                    // Same rules for HTML mail, using its own set and its own detail key prefix.
                    if (allowHtmls.contains(ac.mEmailAddress)) {
                        result = true;
                        if (emailPolicy.getAllowHtmlEmail(ac.mEmailAddress)) {
                            result = emailPolicy.setAllowHtmlEmail(ac.mEmailAddress, false);
                            LogUtil.debug(TAG, "actually setAllowHtmlEmail0:" + false);
                        }
                        LogUtil.info(TAG, "Set allowed html email for " + ac.mEmailAddress + ", result=" + result);
                        detail.put("knox_email_permission_allow_html" + ac.mEmailAddress, result);

                        if (result)  {
                            successCount ++;
                        }
                        // Handled here, so the loop below skips this address
                        allowHtmls.remove(ac.mEmailAddress);
                    } else if (!policy.getAllowedHtmlEmails().contains(ac.mEmailAddress)) {
                        // Back to default value
                        emailPolicy.setAllowHtmlEmail(ac.mEmailAddress, true);
                    }
                }
            } else {
                LogUtil.debug(TAG, "getAllEmailAccounts is null");
            }

            // Policy addresses without a matching account on the device
            for(String email : allowForwards) {
                // Addresses still in the set matched no device account. They are applied by
                // address alone, with the same only-if-on rule and counting.
                boolean result = true;
                if (emailPolicy.getAllowEmailForwarding(email)) {
                    result = emailPolicy.setAllowEmailForwarding(email, false);
                    LogUtil.debug(TAG, "actually setAllowEmailForwarding1:" + false);
                }

                LogUtil.info(TAG, "Set allow email forwarding for " + email + ", result=" + result);
                detail.put("knox_email_permission_allow_forwarding" + email, result);
                if (result) {
                    successCount ++;
                }
            }

            for(String email : allowHtmls) {
                // Same handling for HTML addresses that matched no device account.
                boolean result = true;
                if (emailPolicy.getAllowHtmlEmail(email)) {
                    result = emailPolicy.setAllowHtmlEmail(email, false);
                    LogUtil.debug(TAG, "actually setAllowHtmlEmail1:" + false);
                }

                LogUtil.info(TAG, "Set allowed html email for " + email + ", result=" + result);
                detail.put("knox_email_permission_allow_html" + email, result);
                if (result) {
                    successCount ++;
                }
            }

            // Handle allow account addition
            boolean result = true;
            // allowAccountAddition is called only when the device value differs from the policy;
            // an equal value counts as success without a call.
            if (emailPolicy.isAccountAdditionAllowed() != policy.isAllowAccountAddition()) {
                result = emailPolicy.allowAccountAddition(policy.isAllowAccountAddition());
                LogUtil.debug(TAG, "actually allowAccountAddition:" + policy.isAllowAccountAddition());
            }

            LogUtil.info(TAG, "Set allow account addition to " + policy.isAllowAccountAddition() + ", result=" + result);
            detail.put("knox_email_permission_addition", result);
            totalCount += 1; // The addition
            if (result) {
                successCount++;
            }

            // This line is reached even when some steps returned false. A SecurityException or
            // NoSuchMethodError skips it, so the policy stays unapplied and only a failure
            // notification is sent.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_email_permission", totalCount, successCount, detail);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply email permission policy. \n" + e);
            KnoxNotificationUtils.notify("knox_email_permission", false);
        } catch (NoSuchMethodError e) {
            LogUtil.warning(TAG, "Api is not supported", e);
            KnoxNotificationUtils.notify("knox_email_permission", false);
        }
    }

    @Override
    public void loadPolicy() {
        // Builds a fresh policy from the stored email permissions on each call and replaces any
        // earlier one through setPolicy.
        KnoxEmailPermissionPolicy policy = new KnoxEmailPermissionPolicy(KnoxProviderUtils.getEmailPermissions());
        setPolicy(policy);
    }
}
