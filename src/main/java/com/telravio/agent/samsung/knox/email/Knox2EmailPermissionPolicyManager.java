/*
 * Applies the loaded email permission policy to the email and Exchange accounts in the container
 * from getOldKnoxContainerManager, then reports how many operations succeeded. loadPolicy reads
 * permissions from KnoxProviderUtils and stores them; applyPolicy casts getPolicy back to
 * KnoxEmailPermissionPolicy, so loadPolicy must run first. Listed addresses get forwarding or HTML
 * switched off, and unlisted device accounts get it switched on. Listed addresses with no device
 * account are still set by address, and account addition is aligned with the policy flag. Per-item
 * outcomes collect in a status map that KnoxNotificationUtils receives along with the counts.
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
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knox 2.x implementation of email permission policy
 */
public final class Knox2EmailPermissionPolicyManager extends AbstractKnoxPolicyManager<Knox2Manager> {

    public Knox2EmailPermissionPolicyManager(@NonNull Knox2Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        // The cast sits outside the try. A policy of another type throws ClassCastException here,
        // and a null policy fails inside the try with an exception that neither catch handles.
        KnoxEmailPermissionPolicy policy = (KnoxEmailPermissionPolicy) getPolicy();
        try {
            KnoxContainerManager ecm = getKnoxManger().getOldKnoxContainerManager();
            EmailAccountPolicy emailAccountPolicy = ecm.getEmailAccountPolicy();
            EmailPolicy emailPolicy = ecm.getEmailPolicy();
            ExchangeAccountPolicy easPolicy = ecm.getExchangeAccountPolicy();
            int totalOperations = 0;
            int successCount = 0;
            HashMap<String, Boolean> statusDetails = new HashMap<>();
            // Working copies: duplicate addresses in a policy list collapse, and entries are
            // removed as matching accounts are handled, so only addresses without a device account
            // reach the loops further down. The HashSet constructor throws if a list is null.
            Set<String> emailsForwardings = new HashSet<>(policy.getAllowedEmailForwardings());
            Set<String> emailsAllowHtmls = new HashSet<>(policy.getAllowedHtmlEmails());
            // Counts one operation per distinct listed address per setting, and account addition
            // adds one more later. For example, forwardings [a, b, a] and HTML [a] give 2 + 1 here
            // and 4 in total.
            totalOperations += emailsForwardings.size() + emailsAllowHtmls.size();

            Account[] emails = emailAccountPolicy.getAllEmailAccounts();
            Account[] exchanges = easPolicy.getAllEASAccounts();
            // Email and Exchange accounts are merged into one list, so an address present in both
            // is visited twice.
            List<Account> accounts = new ArrayList<>();
            if (emails != null) {
                for (Account account : emails) {
                    accounts.add(account);
                }
            }
            if (exchanges != null) {
                for (Account account : exchanges) {
                    accounts.add(account);
                }
            }
            if (accounts != null) {
                for (Account account : accounts) {
                    LogUtil.debug(TAG, "handle account:" + account.mEmailAddress);
                    boolean result;
                    // Matching is exact and case-sensitive. Forwarding is turned off only if it is
                    // currently on. When it is already off, result stays true and counts as a
                    // success without any platform call.
                    if (emailsForwardings.contains(account.mEmailAddress)) {
                        result = true;
                        if (emailPolicy.getAllowEmailForwarding(account.mEmailAddress)) {
                            result = emailPolicy.setAllowEmailForwarding(account.mEmailAddress, false);
                            LogUtil.debug(TAG, "actually setAllowEmailForwarding0:false");
                        }
                        LogUtil.info(TAG, "Set allow email forwarding for " + account.mEmailAddress + ", result=" + result);
                        statusDetails.put("knox_email_permission_allow_forwarding" + account.mEmailAddress, result);
                        if (result) {
                            ++successCount;
                        }
                        // Removing the address keeps it out of the leftover loop and makes a
                        // second account with the same address fall to the branch below.
                        emailsForwardings.remove(account.mEmailAddress);
                    } else if (!policy.getAllowedEmailForwardings().contains(account.mEmailAddress)) {
                        // This check uses the original policy list, not the working set, so a
                        // second account sharing an already handled address is left alone instead
                        // of being switched back. Each unlisted account is set to allow
                        // forwarding, but that result is neither counted nor recorded.
                        emailPolicy.setAllowEmailForwarding(account.mEmailAddress, true);
                    }
                    // Same handling as forwarding, applied to HTML mail under its own status key
                    // prefix.
                    if (emailsAllowHtmls.contains(account.mEmailAddress)) {
                        result = true;
                        if (emailPolicy.getAllowHtmlEmail(account.mEmailAddress)) {
                            result = emailPolicy.setAllowHtmlEmail(account.mEmailAddress, false);
                            LogUtil.debug(TAG, "actually setAllowHtmlEmail0:false");
                        }
                        LogUtil.info(TAG, "Set allowed html email for " + account.mEmailAddress + ", result=" + result);
                        statusDetails.put("knox_email_permission_allow_html" + account.mEmailAddress, result);
                        if (result) {
                            ++successCount;
                        }
                        emailsAllowHtmls.remove(account.mEmailAddress);
                    } else if (!policy.getAllowedHtmlEmails().contains(account.mEmailAddress)) {
                        emailPolicy.setAllowHtmlEmail(account.mEmailAddress, true);
                    }
                }
            } else {
                LogUtil.debug(TAG, "getAllEmailAccounts is null");
            }
            // Listed addresses with no matching account are still applied by address. Each
            // distinct listed address is therefore processed exactly once overall, so successCount
            // never exceeds totalOperations.
            for (String email : emailsForwardings) {
                boolean result = true;
                if (emailPolicy.getAllowEmailForwarding(email)) {
                    result = emailPolicy.setAllowEmailForwarding(email, false);
                    LogUtil.debug(TAG, "actually setAllowEmailForwarding1:false");
                }
                LogUtil.info(TAG, "Set allow email forwarding for " + email + ", result=" + result);
                statusDetails.put("knox_email_permission_allow_forwarding" + email, result);
                if (result) {
                    ++successCount;
                }
            }

            for (String email : emailsAllowHtmls) {
                boolean result = true;
                if (emailPolicy.getAllowHtmlEmail(email)) {
                    result = emailPolicy.setAllowHtmlEmail(email, false);
                    LogUtil.debug(TAG, "actually setAllowHtmlEmail1:false");
                }
                LogUtil.info(TAG, "Set allowed html email for " + email + ", result=" + result);
                statusDetails.put("knox_email_permission_allow_html" + email, result);
                if (result) {
                    ++successCount;
                }
            }
            boolean result = true;
            // The platform is called only when the current state differs from the policy. An
            // already matching state counts as a success.
            if (emailPolicy.isAccountAdditionAllowed() != policy.isAllowAccountAddition()) {
                result = emailPolicy.allowAccountAddition(policy.isAllowAccountAddition());
                LogUtil.debug(TAG, "actually allowAccountAddition:" + policy.isAllowAccountAddition());
            }
            LogUtil.info(TAG, "Set allow account addition to " + policy.isAllowAccountAddition() + ", result=" + result);
            statusDetails.put("knox_email_permission_addition", result);
            ++totalOperations;
            if (result) {
                ++successCount;
            }
            // Marked applied even when some operations returned false; only the two caught errors
            // skip this.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_email_permission", totalOperations, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply email permission policy. \n" + e);
            KnoxNotificationUtils.notify("knox_email_permission", false);
        } catch (NoSuchMethodError nme) {
            LogUtil.warning(TAG, "Api is not supported", nme);
            KnoxNotificationUtils.notify("knox_email_permission", false);
        }
    }

    @Override
    public void loadPolicy() {
        // Builds a fresh policy from the provider data on every call, replacing whatever getPolicy
        // held before.
        KnoxEmailPermissionPolicy policy = new KnoxEmailPermissionPolicy(KnoxProviderUtils.getEmailPermissions());
        setPolicy(policy);
    }
}
