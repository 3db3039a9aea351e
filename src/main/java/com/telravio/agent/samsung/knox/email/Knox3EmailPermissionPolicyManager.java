/*
 * Applies the loaded email permission policy through the com.samsung.android.knox.accounts APIs of
 * the container from getKnoxContainerManager, then reports the counts. loadPolicy stores
 * permissions read from KnoxProviderUtils, and applyPolicy casts getPolicy back to
 * KnoxEmailPermissionPolicy, so loading comes first. Addresses in the forwarding or HTML lists
 * have that setting turned off, device accounts outside the lists have it turned on, and listed
 * addresses absent from the device are set by address. Account addition is then matched to the
 * policy flag. Every counted outcome is recorded in a status map and sent to KnoxNotificationUtils
 * with the totals.
 */
package com.telravio.agent.samsung.knox.email;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knox 3.x implementation of email permission policy
 */
public final class Knox3EmailPermissionPolicyManager extends AbstractKnoxPolicyManager<Knox3Manager> {

    public Knox3EmailPermissionPolicyManager(@NonNull Knox3Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        // The cast is outside the try. A wrongly typed policy throws ClassCastException here, and
        // a null policy throws inside the try with an exception that neither catch covers.
        KnoxEmailPermissionPolicy policy = (KnoxEmailPermissionPolicy) getPolicy();
        try {
            KnoxContainerManager ecm = getKnoxManger().getKnoxContainerManager();
            EmailAccountPolicy emailAccountPolicy = ecm.getEmailAccountPolicy();
            EmailPolicy emailPolicy = ecm.getEmailPolicy();
            ExchangeAccountPolicy easPolicy = ecm.getExchangeAccountPolicy();
            int totalOperations = 0;
            int successCount = 0;
            HashMap<String, Boolean> statusDetails = new HashMap<>();
            // Copies of the policy lists: repeated addresses merge, and handled addresses are
            // removed so the later loops see only those with no device account. A null list makes
            // the HashSet constructor throw.
            Set<String> emailsForwardings = new HashSet<>(policy.getAllowedEmailForwardings());
            Set<String> emailsAllowHtmls = new HashSet<>(policy.getAllowedHtmlEmails());
            // One operation per distinct address per setting, plus one for account addition below.
            // For example, forwardings [x, y] and HTML [x, x] give 2 + 1 here and 4 at the end.
            totalOperations += emailsForwardings.size() + emailsAllowHtmls.size();

            Account[] emails = emailAccountPolicy.getAllEmailAccounts();
            Account[] exchanges = easPolicy.getAllEASAccounts();
            // Email accounts come first, then Exchange accounts; an address found in both arrays
            // appears twice.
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
                    LogUtil.debug(TAG, "handle account:" + account.emailAddress);
                    boolean result;
                    // Matching is exact and case-sensitive. Forwarding is switched off only when
                    // currently on. If it is already off, result remains true and counts as a
                    // success with no platform call.
                    if (emailsForwardings.contains(account.emailAddress)) {
                        result = true;
                        if (emailPolicy.getAllowEmailForwarding(account.emailAddress)) {
                            result = emailPolicy.setAllowEmailForwarding(account.emailAddress, false);
                            LogUtil.debug(TAG, "actually setAllowEmailForwarding0:false");
                        }
                        LogUtil.info(TAG, "Set allow email forwarding for " + account.emailAddress + ", result=" + result);
                        statusDetails.put("knox_email_permission_allow_forwarding" + account.emailAddress, result);
                        if (result) {
                            ++successCount;
                        }
                        // After removal, the leftover loop skips this address, and a later account
                        // with the same address takes the branch below.
                        emailsForwardings.remove(account.emailAddress);
                    } else if (!policy.getAllowedEmailForwardings().contains(account.emailAddress)) {
                        // Tested against the original list, so a repeated account for an address
                        // already handled keeps its restriction rather than being re-enabled. Each
                        // unlisted account gets forwarding allowed, and that call's result is not
                        // counted or stored.
                        emailPolicy.setAllowEmailForwarding(account.emailAddress, true);
                    }
                    // Mirrors the forwarding logic for HTML mail, using its own key prefix.
                    if (emailsAllowHtmls.contains(account.emailAddress)) {
                        result = true;
                        if (emailPolicy.getAllowHtmlEmail(account.emailAddress)) {
                            result = emailPolicy.setAllowHtmlEmail(account.emailAddress, false);
                            LogUtil.debug(TAG, "actually setAllowHtmlEmail0:false");
                        }
                        LogUtil.info(TAG, "Set allowed html email for " + account.emailAddress + ", result=" + result);
                        statusDetails.put("knox_email_permission_allow_html" + account.emailAddress, result);
                        if (result) {
                            ++successCount;
                        }
                        emailsAllowHtmls.remove(account.emailAddress);
                    } else if (!policy.getAllowedHtmlEmails().contains(account.emailAddress)) {
                        emailPolicy.setAllowHtmlEmail(account.emailAddress, true);
                    }
                }
            } else {
                LogUtil.debug(TAG, "getAllEmailAccounts is null");
            }
            // Listed addresses that matched no account are applied by address here. Each distinct
            // listed address is handled exactly once in total, so successCount stays at or below
            // totalOperations.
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
            // The platform is called only if the current value differs from the policy flag. A
            // value that already matches is a success.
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
            // Set even when individual operations failed; only the two caught errors prevent it.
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
        // Replaces any previous policy with a new one built from the current provider data.
        KnoxEmailPermissionPolicy policy = new KnoxEmailPermissionPolicy(KnoxProviderUtils.getEmailPermissions());
        setPolicy(policy);
    }
}
