/*
 * Each public override follows the same path: it wraps one call on a sub-policy of the shared
 * EnterpriseDeviceManager in a lambda and hands it to policyCall, which logs begin and end, runs
 * the caller check and falls back to the method's default. Platform objects (accounts, VPN
 * connections, certificate info) are mapped to their parcelable SAFE types through
 * ObjectConverterUtility inside the lambda, so conversion also runs only after the check passes.
 * Most overrides are synchronized on the binder instance, so those calls reach the policies one at
 * a time. Subclasses get mContext and the manager through getLegacyEDM.
 */
package com.telravio.agent.samsung;

import android.annotation.SuppressLint;
import android.app.enterprise.Account;
import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseVpnConnection;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.EnterpriseVPNConnectionSAFE;
import com.telravio.agent.samsung.aidl.ExchangeAccountSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the SAFE agent binders. It holds the context and the android.app.enterprise
 * EnterpriseDeviceManager, checks the binder caller, and implements the calls that only the
 * android.app.enterprise policies offer (iptables, enterprise VPN, managed apps, device lockout,
 * account listing), so both namespaces share them. Every call here checks ensureCallerPermission()
 * first and returns its default (false, -1, null) without touching a policy when it fails; a
 * SecurityException from the policy gives the same default.
 */
public abstract class SAFEAgentServiceBase extends ISAFEAgentService.Stub {
    /**
     * Tag under which policyCall and the caller check write their LogUtil entries.
     */
    private static final String TAG = "SAFEAgentServiceBase";

    /**
     * Signature permission a caller from another package must hold to use this binder.
     */
    private static final String PERMISSION_SAFE_AGENT_SERVICE = "com.telravio.agent.permission.SAFEAgentService";

    /**
     * Used by ensureCallerPermission for the permission check, and left protected so subclasses
     * can use the same context.
     */
    protected Context mContext;
    /**
     * Looked up once in the constructor and shared by every policy lambda; policyCall catches only
     * SecurityException, so any other runtime exception thrown while reaching a policy through it
     * goes back to the caller.
     */
    private EnterpriseDeviceManager mEDM;

    /**
     * The lookup uses the literal service name "enterprise_policy", which is not one of the
     * Context service constants lint knows, hence the suppression.
     */
    @SuppressLint("WrongConstant")
    public SAFEAgentServiceBase(Context context) {
        mContext = context;
        mEDM = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
    }

    /**
     * Lets subclasses make their own calls on the same manager instance instead of fetching
     * another one.
     */
    protected EnterpriseDeviceManager getLegacyEDM() {
        return mEDM;
    }

    /**
     * Accepts a binder call from this app's own uid, or from a caller holding the signature
     * permission of the agent service. Outside a binder transaction the calling uid is this
     * process's own, so local calls pass.
     */
    protected boolean ensureCallerPermission() {
        // Inside a binder call this is the remote caller's uid; the same-uid shortcut below means
        // this app's own components never need the permission.
        int callingUid = Binder.getCallingUid();
        if (callingUid == Process.myUid()) {
            return true;
        }
        // checkCallingPermission tests the binder caller, not this process, so holding the
        // permission in this app's own manifest does not let outside callers through.
        boolean granted = mContext.checkCallingPermission(PERMISSION_SAFE_AGENT_SERVICE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Only the uid is logged; the denied call then gets the default that policyCall
            // returns.
            LogUtil.warning(TAG, "Caller uid " + callingUid + " does not hold " + PERMISSION_SAFE_AGENT_SERVICE);
        }
        return granted;
    }

    /**
     * call() declares no checked exceptions, so each lambda can throw only unchecked ones, and of
     * those policyCall handles SecurityException alone.
     */
    protected interface PolicyCall<T> {
        T call();
    }

    /**
     * Runs one policy call after the caller check. Returns def when the check fails or the policy
     * throws SecurityException.
     */
    protected <T> T policyCall(String name, PolicyCall<T> call, T def) {
        LogUtil.debug(TAG, name + "-begin");
        // Starting from def means a denied caller or a SecurityException leaves the method's
        // default, e.g. false for a setter, as the returned value.
        T result = def;
        if (ensureCallerPermission()) {
            try {
                // A lambda may itself return null, and that null is returned as it is instead of
                // def.
                result = call.call();
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "SecurityException: " + e);
            }
        }
        // The result goes through string concatenation, so lists print their elements while arrays
        // print only their type and identity hash.
        LogUtil.debug(TAG, name + "-end, result=" + result);
        return result;
    }

    /**
     * A null array maps to null, not to an empty array; otherwise the result has the same length
     * and order, so three platform accounts give three converted entries.
     */
    private static ExchangeAccountSAFE[] convertAccounts(Account[] accounts) {
        if (accounts == null) {
            return null;
        }
        ExchangeAccountSAFE[] result = new ExchangeAccountSAFE[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            result[i] = ObjectConverterUtility.convertFrom(accounts[i]);
        }
        return result;
    }

    // Exchange and email accounts

    @Override
    public synchronized ExchangeAccountSAFE[] getAllEASAccount() {
        // Conversion runs inside the lambda, so it happens only after the caller check passes.
        return policyCall("getAllEASAccount",
                () -> convertAccounts(mEDM.getExchangeAccountPolicy().getAllEASAccounts()), null);
    }

    @Override
    public synchronized ExchangeAccountSAFE getEASAccount(long accId) {
        // The account is fetched by id from the Exchange policy and converted to its parcelable
        // form inside the lambda.
        return policyCall("getEASAccount",
                () -> ObjectConverterUtility.convertFrom(mEDM.getExchangeAccountPolicy().getAccountDetails(accId)), null);
    }

    @Override
    public synchronized boolean setSilentVibrateOnEmailNotification(boolean enable, long accId) {
        // Returns false both when the policy refuses and when the caller check fails; callers
        // cannot tell the two apart.
        return policyCall("setSilentVibrateOnEmailNotification",
                () -> mEDM.getExchangeAccountPolicy().setSilentVibrateOnEmailNotification(enable, accId), false);
    }

    @Override
    public synchronized ExchangeAccountSAFE[] getAllEmailAccounts() {
        // Email accounts go through the same converter as Exchange accounts and come back as the
        // same parcelable type.
        return policyCall("getAllEmailAccounts",
                () -> convertAccounts(mEDM.getEmailAccountPolicy().getAllEmailAccounts()), null);
    }

    @Override
    public synchronized ExchangeAccountSAFE getEmailAccountDetails(long accId) {
        return policyCall("getEmailAccountDetails",
                () -> ObjectConverterUtility.convertFrom(mEDM.getEmailAccountPolicy().getAccountDetails(accId)), null);
    }

    /**
     * Returns the account id the policy reports after the change, or -1.
     */
    @Override
    public synchronized long setEmailAccountAddress(String emailAddress, long accId) {
        // -1L keeps the default the same type as the long the policy returns, so T is Long and
        // unboxes to the long return value.
        return policyCall("setEmailAccountAddress",
                () -> mEDM.getEmailAccountPolicy().setEmailAddress(emailAddress, accId), -1L);
    }

    @Override
    public boolean setEmailSilentVibrateOnEmailNotification(boolean enable, long accountID) {
        // Same call shape as the Exchange variant above, but against the email account policy.
        return policyCall("setEmailSilentVibrateOnEmailNotification",
                () -> mEDM.getEmailAccountPolicy().setSilentVibrateOnEmailNotification(enable, accountID), false);
    }

    // Enterprise (AnyConnect) VPN

    @Override
    public synchronized List<EnterpriseVPNConnectionSAFE> getAllEnterpriseVpnConnections() {
        // The whole conversion loop runs inside the lambda, so a denied caller gets null without
        // the VPN policy being queried.
        return policyCall("getAllEnterpriseVpnConnections", () -> {
            List<EnterpriseVpnConnection> connections = mEDM.getEnterpriseVpnPolicy().getAllEnterpriseVpnConnections();
            List<EnterpriseVPNConnectionSAFE> result = null;
            // A null list from the policy stays null, while an empty list becomes an empty result;
            // elements keep their order.
            if (connections != null) {
                result = new ArrayList<EnterpriseVPNConnectionSAFE>();
                for (EnterpriseVpnConnection connection : connections) {
                    result.add(ObjectConverterUtility.convertFrom(connection));
                }
            }
            return result;
        }, null);
    }

    /**
     * Adds the connection, or replaces the one named oldConnectionName when that is not null.
     */
    @Override
    public synchronized boolean setEnterpriseVpnConnection(EnterpriseVPNConnectionSAFE connection, String oldConnectionName) {
        // The parcelable connection is converted back to the platform type before it reaches the
        // VPN policy.
        return policyCall("setEnterpriseVpnConnection",
                () -> mEDM.getEnterpriseVpnPolicy().setEnterpriseVpnConnection(ObjectConverterUtility.convertFrom(connection), oldConnectionName), false);
    }

    @Override
    public synchronized boolean removeEnterpriseVpnConnection(String name, String adminName) {
        return policyCall("removeEnterpriseVpnConnection",
                () -> mEDM.getEnterpriseVpnPolicy().removeEnterpriseVpnConnection(name, adminName), false);
    }

    @Override
    public synchronized List<CertificateInfoSAFE> getClientCertificates(String vpnType) {
        return policyCall("getClientCertificates", () -> {
            List<CertificateInfo> certificates = mEDM.getEnterpriseVpnPolicy().getClientCertificates(vpnType);
            List<CertificateInfoSAFE> result = null;
            // As with the VPN connections, null stays null and each CertificateInfo is converted
            // one by one in order.
            if (certificates != null) {
                result = new ArrayList<CertificateInfoSAFE>();
                for (CertificateInfo certificate : certificates) {
                    result.add(ObjectConverterUtility.convertFrom(certificate));
                }
            }
            return result;
        }, null);
    }

    @Override
    public synchronized boolean installClientCertificate(String vpnType, byte[] certData, String password) {
        // Certificate bytes and password are handed to the policy unchanged; nothing here parses
        // or stores them.
        return policyCall("installClientCertificate",
                () -> mEDM.getEnterpriseVpnPolicy().installClientCertificate(vpnType, certData, password), false);
    }

    // Firewall (iptables, URL filter, market network)

    @Override
    public synchronized boolean addIptablesAllowRules(List<String> rules) {
        // Rule strings go to the firewall policy unchanged; the boolean is whatever that policy
        // reports, or false for a denied caller.
        return policyCall("addIptablesAllowRules", () -> mEDM.getFirewallPolicy().addIptablesAllowRules(rules), false);
    }

    @Override
    public synchronized boolean addIptablesDenyRules(List<String> rules) {
        return policyCall("addIptablesDenyRules", () -> mEDM.getFirewallPolicy().addIptablesDenyRules(rules), false);
    }

    @Override
    public synchronized boolean addIptablesRedirectExceptionsRules(List<String> rules) {
        return policyCall("addIptablesRedirectExceptionsRules", () -> mEDM.getFirewallPolicy().addIptablesRedirectExceptionsRules(rules), false);
    }

    @Override
    public synchronized boolean addIptablesRerouteRules(List<String> rules) {
        return policyCall("addIptablesRerouteRules", () -> mEDM.getFirewallPolicy().addIptablesRerouteRules(rules), false);
    }

    @Override
    public synchronized boolean removeIptablesDenyRules(List<String> rules) {
        return policyCall("removeIptablesDenyRules", () -> mEDM.getFirewallPolicy().removeIptablesDenyRules(rules), false);
    }

    @Override
    public synchronized boolean cleanIptablesAllowRules() {
        // The clean calls take no arguments and share the false default, so a denied caller looks
        // the same as a failed clean.
        return policyCall("cleanIptablesAllowRules", () -> mEDM.getFirewallPolicy().cleanIptablesAllowRules(), false);
    }

    @Override
    public synchronized boolean cleanIptablesDenyRules() {
        return policyCall("cleanIptablesDenyRules", () -> mEDM.getFirewallPolicy().cleanIptablesDenyRules(), false);
    }

    @Override
    public synchronized boolean cleanIptablesProxyRules() {
        return policyCall("cleanIptablesProxyRules", () -> mEDM.getFirewallPolicy().cleanIptablesProxyRules(), false);
    }

    @Override
    public synchronized boolean cleanIptablesRedirectExceptionsRules() {
        return policyCall("cleanIptablesRedirectExceptionsRules", () -> mEDM.getFirewallPolicy().cleanIptablesRedirectExceptionsRules(), false);
    }

    @Override
    public synchronized boolean cleanIptablesRerouteRules() {
        return policyCall("cleanIptablesRerouteRules", () -> mEDM.getFirewallPolicy().cleanIptablesRerouteRules(), false);
    }

    @Override
    public synchronized List<String> getIptablesAllowRules() {
        // Rule lists are plain strings and need no converter, so the policy's list is returned as
        // it comes, or null when denied.
        return policyCall("getIptablesAllowRules", () -> mEDM.getFirewallPolicy().getIptablesAllowRules(), null);
    }

    @Override
    public synchronized List<String> getIptablesDenyRules() {
        return policyCall("getIptablesDenyRules", () -> mEDM.getFirewallPolicy().getIptablesDenyRules(), null);
    }

    @Override
    public synchronized List<String> getIptablesProxyRules() {
        return policyCall("getIptablesProxyRules", () -> mEDM.getFirewallPolicy().getIptablesProxyRules(), null);
    }

    @Override
    public synchronized List<String> getIptablesRedirectExceptionsRules() {
        return policyCall("getIptablesRedirectExceptionsRules", () -> mEDM.getFirewallPolicy().getIptablesRedirectExceptionsRules(), null);
    }

    @Override
    public synchronized List<String> getIptablesRerouteRules() {
        return policyCall("getIptablesRerouteRules", () -> mEDM.getFirewallPolicy().getIptablesRerouteRules(), null);
    }

    @Override
    public synchronized boolean getIptablesOption() {
        // For this getter false is both the default and a real answer, so a denied caller reads as
        // iptables being off.
        return policyCall("getIptablesOption", () -> mEDM.getFirewallPolicy().getIptablesOption(), false);
    }

    @Override
    public synchronized boolean setIptablesOption(boolean enable) {
        return policyCall("setIptablesOption", () -> mEDM.getFirewallPolicy().setIptablesOption(enable), false);
    }

    @Override
    public synchronized boolean setIptablesProxyOption(boolean enable) {
        return policyCall("setIptablesProxyOption", () -> mEDM.getFirewallPolicy().setIptablesProxyOption(enable), false);
    }

    @Override
    public synchronized boolean setIptablesProxyRules(String ip, String port) {
        // ip and port are both strings here and are forwarded without any check.
        return policyCall("setIptablesProxyRules", () -> mEDM.getFirewallPolicy().setIptablesProxyRules(ip, port), false);
    }

    /**
     * Returns the network type the market may use, or -1.
     */
    @Override
    public synchronized int getNetworkForMarket() {
        // -1 is the default for a denied caller or a SecurityException; any other value comes
        // straight from the firewall policy.
        return policyCall("getNetworkForMarket", () -> mEDM.getFirewallPolicy().getNetworkForMarket(), -1);
    }

    @Override
    public synchronized boolean setNetworkForMarket(int networkType) {
        // networkType is forwarded as given; no range check happens before the policy sees it.
        return policyCall("setNetworkForMarket", () -> mEDM.getFirewallPolicy().setNetworkForMarket(networkType), false);
    }

    @Override
    public synchronized boolean setURLFilterEnabled(boolean enable) {
        return policyCall("setURLFilterEnabled", () -> mEDM.getFirewallPolicy().setURLFilterEnabled(enable), false);
    }

    @Override
    public synchronized boolean setURLFilterList(List<String> urls) {
        return policyCall("setURLFilterList", () -> mEDM.getFirewallPolicy().setURLFilterList(urls), false);
    }

    @Override
    public synchronized boolean setURLFilterReportEnabled(boolean enable) {
        return policyCall("setURLFilterReportEnabled", () -> mEDM.getFirewallPolicy().setURLFilterReportEnabled(enable), false);
    }

    // Applications

    @Override
    public synchronized boolean addPackagesToPermissionBlackList(String permission, List<String> packageList) {
        // The permission name and package list are forwarded together; the clear calls below take
        // no arguments.
        return policyCall("addPackagesToPermissionBlackList",
                () -> mEDM.getApplicationPolicy().addPackagesToPermissionBlackList(permission, packageList), false);
    }

    @Override
    public synchronized boolean addPackagesToPermissionWhiteList(String permission, List<String> packageList) {
        return policyCall("addPackagesToPermissionWhiteList",
                () -> mEDM.getApplicationPolicy().addPackagesToPermissionWhiteList(permission, packageList), false);
    }

    @Override
    public synchronized boolean clearPackagesFromPermissionBlackList() {
        return policyCall("clearPackagesFromPermissionBlackList",
                () -> mEDM.getApplicationPolicy().clearPackagesFromPermissionBlackList(), false);
    }

    @Override
    public synchronized boolean clearPackagesFromPermissionWhiteList() {
        return policyCall("clearPackagesFromPermissionWhiteList",
                () -> mEDM.getApplicationPolicy().clearPackagesFromPermissionWhiteList(), false);
    }

    @Override
    public synchronized boolean setAsManagedApp(String packageName) {
        // setAsManagedApp and deleteManagedAppInfo both key on the package name alone.
        return policyCall("setAsManagedApp", () -> mEDM.getApplicationPolicy().setAsManagedApp(packageName), false);
    }

    @Override
    public synchronized boolean deleteManagedAppInfo(String packageName) {
        return policyCall("deleteManagedAppInfo", () -> mEDM.getApplicationPolicy().deleteManagedAppInfo(packageName), false);
    }

    @Override
    public synchronized boolean installApplication(String apkFilePath, boolean installOnSDCard) {
        // The APK path and SD card flag go to the application policy as given; the result only
        // says whether that call reported success.
        return policyCall("installApplication",
                () -> mEDM.getApplicationPolicy().installApplication(apkFilePath, installOnSDCard), false);
    }

    // Restrictions, Wi-Fi and device lockout

    @Override
    public synchronized boolean setUsbMassStorage(boolean enable) {
        return policyCall("setUsbMassStorage", () -> mEDM.getRestrictionPolicy().setUsbMassStorage(enable), false);
    }

    @Override
    public synchronized boolean isUsbMassStorageEnabled(boolean showMsg) {
        // showMsg is passed through, and false here may also mean the caller check failed.
        return policyCall("isUsbMassStorageEnabled", () -> mEDM.getRestrictionPolicy().isUsbMassStorageEnabled(showMsg), false);
    }

    @Override
    public synchronized boolean setTlsCertificateSecurityLevel(int level) {
        // level is an int handed to the Wi-Fi policy unchanged.
        return policyCall("setTlsCertificateSecurityLevel", () -> mEDM.getWifiPolicy().setTlsCertificateSecurityLevel(level), false);
    }

    /**
     * Locks the device with the password, showing the message and the phone numbers that may
     * still be called.
     */
    @Override
    public synchronized boolean lockoutDevice(String password, String message, List<String> phoneNumbers) {
        // The password, message and number list go straight to the security policy; a denied
        // caller gets false and the policy is never called.
        return policyCall("lockoutDevice",
                () -> mEDM.getSecurityPolicy().lockoutDevice(password, message, phoneNumbers), false);
    }

    @Override
    public synchronized boolean removeDeviceLockout() {
        // Runs under the same caller check as lockoutDevice, so an outside caller without the
        // permission cannot remove a lockout either.
        return policyCall("removeDeviceLockout", () -> mEDM.getSecurityPolicy().removeDeviceLockout(), false);
    }
}
