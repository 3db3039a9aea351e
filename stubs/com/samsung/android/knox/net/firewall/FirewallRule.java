// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

/**
 * One IP rule of the firewall.
 */
public class FirewallRule {

    /** Rule types; each has its own bit in the Firewall bitmasks (1, 2, 4, 8 in this order). */
    public enum RuleType {
        ALLOW,
        DENY,
        REDIRECT,
        REDIRECT_EXCEPTION
    }

    /** ENABLED while the firewall is on, DISABLED while it is off. */
    public enum Status {
        ENABLED,
        DISABLED
    }

    private final RuleType mRuleType;
    private final Firewall.AddressType mAddressType;
    private String mIpAddress;
    private String mPortNumber;
    private AppIdentity mApplication;
    private Firewall.NetworkInterface mNetworkInterface;
    private Firewall.Protocol mProtocol;
    private Firewall.PortLocation mPortLocation;
    private Firewall.Direction mDirection;
    private String mTargetIpAddress;
    private String mTargetPortNumber;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        mRuleType = ruleType;
        mAddressType = addressType;
    }

    public RuleType getRuleType() {
        return mRuleType;
    }

    public Firewall.AddressType getAddressType() {
        return mAddressType;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getPortNumber() {
        return mPortNumber;
    }

    public void setPortNumber(String portNumber) {
        mPortNumber = portNumber;
    }

    public AppIdentity getApplication() {
        return mApplication;
    }

    public void setApplication(AppIdentity application) {
        mApplication = application;
    }

    public Firewall.NetworkInterface getNetworkInterface() {
        return mNetworkInterface;
    }

    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) {
        mNetworkInterface = networkInterface;
    }

    public Firewall.Protocol getProtocol() {
        return mProtocol;
    }

    public void setProtocol(Firewall.Protocol protocol) {
        mProtocol = protocol;
    }

    public Firewall.PortLocation getPortLocation() {
        return mPortLocation;
    }

    public void setPortLocation(Firewall.PortLocation portLocation) {
        mPortLocation = portLocation;
    }

    public Firewall.Direction getDirection() {
        return mDirection;
    }

    public void setDirection(Firewall.Direction direction) {
        mDirection = direction;
    }

    public String getTargetIpAddress() {
        return mTargetIpAddress;
    }

    public void setTargetIpAddress(String targetIpAddress) {
        mTargetIpAddress = targetIpAddress;
    }

    public String getTargetPortNumber() {
        return mTargetPortNumber;
    }

    public void setTargetPortNumber(String targetPortNumber) {
        mTargetPortNumber = targetPortNumber;
    }

    private String key() {
        return mRuleType + "|" + mAddressType + "|" + mIpAddress + "|" + mPortNumber + "|"
                + (mApplication == null ? null : mApplication.getPackageName()) + "|" + mNetworkInterface + "|" + mProtocol + "|"
                + mPortLocation + "|" + mDirection + "|" + mTargetIpAddress + "|" + mTargetPortNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FirewallRule && key().equals(((FirewallRule) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
