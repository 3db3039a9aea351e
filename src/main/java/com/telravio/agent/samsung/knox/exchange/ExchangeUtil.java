package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helpers that match a payload Exchange account against the accounts already in the
 * container.
 */
public final class ExchangeUtil {
    private static final String TAG = "ExchangeUtilKnox";
    public static final String AT = "@";

    /**
     * A single backslash character; Java needs the escape.
     */
    public static final String BACK_SLASH_ASCII = "\\";

    private ExchangeUtil() {
    }

    /**
     * Updates the status of the payload account by comparing it with the accounts in the container.
     * Returns 4 when server, login and email all match an account in the container, 16 when only
     * some of them match, and 1 when none matches (unless the status is 32).
     * Statuses 8 and 2 are returned unchanged.
     *
     * @param accountFromPayload the account from the policy payload
     * @param device the accounts in the container, may be null
     * @return the updated status
     */
    public static int updateStatusWithContainer(ExchangeAccount accountFromPayload, List<ExchangeAccount> device) {
        // Statuses 8 and 2 skip all matching and are returned as they came in.
        int status = accountFromPayload.mStatus;

        if (ExchangeAccount.STATUS_DELETE != accountFromPayload.mStatus && ExchangeAccount.STATUS_NEW != accountFromPayload.mStatus) {
            status = accountFromPayload.mStatus;
            // An empty list runs no iterations and leaves the status unchanged, while null sets 1
            // (unless the status is 32).
            if (device != null) {
                boolean isHostServerUserNameTheSameWithContainer = false;
                boolean isExchangeEmailTheSameWithContainer = false;

                // The flags are never reset, but any iteration that sets one breaks out. So they
                // only ever reflect the current container account.
                for (ExchangeAccount accountFromDevice : device) {
                    LogUtil.debug(TAG, "email in payload: " + accountFromPayload.mEmail + " email in the device: " + accountFromDevice.mEmail);
                    if (StringUtils.equalsIgnoreCase(accountFromDevice.mEmail, accountFromPayload.mEmail)) {
                        // The exchange email is the same, so set the flag as true
                        isExchangeEmailTheSameWithContainer = true;
                    }

                    if (compareUserIdDomainAndServer(accountFromDevice, accountFromPayload)) {
                        // If the username / domain and server is same.
                        isHostServerUserNameTheSameWithContainer = true;
                    }

                    // If the server, username, domain and email are the same, that means they are the same account.
                    if (isHostServerUserNameTheSameWithContainer && isExchangeEmailTheSameWithContainer) {
                        // Mutates the payload account: it takes the id of the first container
                        // account that matches on either side.
                        accountFromPayload.mAccountID = accountFromDevice.mAccountID;
                        status = ExchangeAccount.STATUS_COMPLETE;
                        break;
                    } else if (isHostServerUserNameTheSameWithContainer != isExchangeEmailTheSameWithContainer) {
                        // Only the username or only the exchange email matches
                        accountFromPayload.mAccountID = accountFromDevice.mAccountID;
                        status = ExchangeAccount.STATUS_UPDATE;
                        break;
                    }

                    // This container account matched on neither side. A status of 32 survives a
                    // full miss; any other status becomes 1.
                    if (ExchangeAccount.STATUS_PENDING != accountFromPayload.mStatus) {
                        status = ExchangeAccount.STATUS_UNKNOWN;
                    }
                }
            } else {
                if (ExchangeAccount.STATUS_PENDING != accountFromPayload.mStatus) {
                    status = ExchangeAccount.STATUS_UNKNOWN;
                }
            }
        }
        return status;
    }

    /**
     * Checks whether the login matches one of the user id forms derived from the payload account.
     *
     * @param username the login of the account in the container
     * @param accountInDB the account from the payload
     * @return true when the login matches
     */
    private static boolean compareUsernameDomain(String username, ExchangeAccount accountInDB) {
        LogUtil.debug(TAG, "compareUsernameDomain-begin login: " + username);
        boolean usernameMatch = false;
        String domain = accountInDB.mDomain;
        if (StringUtils.isBlank(domain)) {
            // If the domain is blank, parse the domain from other parameter.
            if (accountInDB.mUserID.contains(AT)) {
                // username@domain.com
                int position = accountInDB.mUserID.indexOf(AT);
                domain = accountInDB.mUserID.substring(position + 1);
            } else if (accountInDB.mEmail.contains(AT)) {
                // email@domain.com
                int position = accountInDB.mEmail.indexOf(AT);
                domain = accountInDB.mEmail.substring(position + 1);
            }
        }

        String policyUsername = accountInDB.mUserID;
        if (accountInDB.mUserID.contains(AT)) {
            // username@domain.com
            int position = accountInDB.mUserID.indexOf(AT);
            policyUsername = accountInDB.mUserID.substring(0, position);
        }

        LogUtil.debug(TAG, "The username and domain got from the policy are: " + policyUsername + " " + domain);
        String userIdInAndroidContainer1 = policyUsername + AT + domain; // username@domain
        String userIdInAndroidContainer2 = domain + BACK_SLASH_ASCII + policyUsername; // domain\\username
        String userIdInAndroidContainer3 = domain + BACK_SLASH_ASCII + policyUsername + AT + domain; // domain\\username@domain
        String userIdInAndroidContainer4 = policyUsername;
        String userIdInAndroidContainer5 = accountInDB.mDomain + BACK_SLASH_ASCII + accountInDB.mUserID;
        String userIdInAndroidContainer6 = accountInDB.mUserID;
        // The first matching form wins; the branches differ only in the log line.
        if (StringUtils.equalsIgnoreCase(username, userIdInAndroidContainer1)) {
            usernameMatch = true;
            LogUtil.debug(TAG, "login: " + username + " And accountInDB.mUserID: " + accountInDB.mUserID + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, userIdInAndroidContainer2)) {
            usernameMatch = true;
            LogUtil.debug(TAG, "login: " + username + " And possibleDomainUsername2: " + userIdInAndroidContainer2 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, userIdInAndroidContainer3)) {
            usernameMatch = true;
            LogUtil.debug(TAG, "login: " + username + " And possibleDomainUsername3: " + userIdInAndroidContainer3 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, userIdInAndroidContainer4)) {
            usernameMatch = true;
            LogUtil.debug(TAG, "login: " + username + " And possibleDomainUsername4: " + userIdInAndroidContainer4 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, userIdInAndroidContainer5)) {
            usernameMatch = true;
            LogUtil.debug(TAG, "login: " + username + " And possibleDomainUsername5: " + userIdInAndroidContainer5 + " are equal");
        } else if (StringUtils.equalsIgnoreCase(username, userIdInAndroidContainer6)) {
            usernameMatch = true;
            LogUtil.debug(TAG, "login: " + username + " And possibleDomainUsername6: " + userIdInAndroidContainer6 + " are equal");
        }

        LogUtil.debug(TAG, "compareUsernameDomain-end: " + usernameMatch);
        return usernameMatch;
    }

    /**
     * Compare the host/userId/username interested parameters
     * @param accountInContainer
     * @param accountInPayload
     * @return true when all equal
     */
    private static boolean compareUserIdDomainAndServer(ExchangeAccount accountInContainer, ExchangeAccount accountInPayload) {
        boolean isSameServer = false;
        String serverInAndroidContainer = accountInContainer.mServer;
        // The container account's mDomain field is the login compared against the payload's user
        // id forms.
        String login = accountInContainer.mDomain;
        // Case-insensitive; the username forms are checked only when the servers match.
        if (StringUtils.equalsIgnoreCase(serverInAndroidContainer, accountInPayload.mServer)) {
            isSameServer = true;
        }

        boolean isUsernameDomainTheSameWithContainer = false;
        // If the host/server is the same, compare the username/domain.
        if (isSameServer) {
            isUsernameDomainTheSameWithContainer = compareUsernameDomain(login, accountInPayload);
        }
        return isUsernameDomainTheSameWithContainer ;
    }
}
