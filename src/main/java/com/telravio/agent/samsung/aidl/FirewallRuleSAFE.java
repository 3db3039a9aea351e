/*
 * Mirrors a Knox firewall rule as a Parcelable so it can cross a Binder call, and converts between
 * it, JSON parameters and Knox FirewallRule objects. Fields start as "*" wildcards and ALL enum
 * values. Most string setters fall back to those ALL values when a name doesn't match, so partial
 * input still yields a full rule. Enums travel as their names through writeToParcel and are parsed
 * back by the Parcel constructor in the same fixed order. ALLOW and DENY rules use port location
 * and direction, while REDIRECT rules use the target address and port instead.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.security.InvalidParameterException;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FirewallRuleSAFE implements Parcelable {
    public static final Parcelable.Creator<FirewallRuleSAFE> CREATOR = new Parcelable.Creator<FirewallRuleSAFE>() {
        @Override
        public FirewallRuleSAFE createFromParcel(Parcel in) {
            return new FirewallRuleSAFE(in);
        }

        @Override
        public FirewallRuleSAFE[] newArray(int size) {
            return new FirewallRuleSAFE[size];
        }
    };
    /**
     * These wildcard defaults stay in place only in the RuleType-only constructor. The JSON and
     * Knox constructors overwrite address, port and package.
     */
    private String IpAddress = "*";
    private String portNumber = "*";
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private String packageName = "*";
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.Direction direction = Firewall.Direction.ALL;
    private Firewall.Protocol protocol = Firewall.Protocol.ALL;

    /**
     * These have no default: a null or unmatched name from a parcel leaves them null, unlike the
     * fields above.
     */
    private FirewallRule.RuleType ruleType;
    private Firewall.AddressType addressType;

    /**
     * These are used only by REDIRECT rules and stay null unless set.
     */
    private String targetIpAddress;
    private String targetPortAddress;

    /**
     * Reads strings in exactly the order writeToParcel writes them, so changing either order
     * shifts every later field. The enum setters turn a null name into its ALL default, so a rule
     * written with a null protocol comes back as Protocol.ALL.
     */
    public FirewallRuleSAFE(Parcel in) {
        setRuleType(in.readString())
                .setAddressType(in.readString())
                .setIpAddress(in.readString())
                .setPortNumber(in.readString())
                .setPortLocation(in.readString())
                .setPackageName(in.readString())
                .setNetworkInterface(in.readString())
                .setDirection(in.readString())
                .setProtocol(in.readString())
                .setTargetIpAddress(in.readString())
                .setTargetPortAddress(in.readString());
    }

    /**
     * Starts an IPv4 rule with every other field at its wildcard default.
     */
    public FirewallRuleSAFE(FirewallRule.RuleType ruleType) {
        this.ruleType = ruleType;
        this.addressType = Firewall.AddressType.IPV4;
    }

    /**
     * getString throws JSONException when PackageName, IP or Port is missing. optString instead
     * gives an empty string, which setNetworkInterface and setPortLocation map to their ALL
     * defaults. Direction and protocol are not read and stay ALL.
     */
    public FirewallRuleSAFE(@NonNull FirewallRule.RuleType ruleType, @NonNull JSONObject params) throws JSONException {
        this.ruleType = ruleType;
        this.addressType = Firewall.AddressType.IPV4;
        this.packageName = params.getString("PackageName");
        this.IpAddress = params.getString("IP");
        this.portNumber = params.getString("Port");

        setNetworkInterface(params.optString("NetworkInterface"));

        // Switching on a null enum throws NullPointerException, so ruleType must be set.
        switch (ruleType) {
            case ALLOW:
            case DENY:
                setPortLocation(params.optString("PortLocation"));
                break;
            case REDIRECT:
                // For REDIRECT, a missing TargetIP or TargetPort is stored as an empty string, not
                // null.
                setTargetIpAddress(params.optString("TargetIP")).setTargetPortAddress(params.optString("TargetPort"));
                break;
            default:
                break;
        }
    }

    /**
     * Copies a Knox rule field by field, taking the package name from its AppIdentity.
     */
    public FirewallRuleSAFE(FirewallRule rule) {
        this.ruleType = rule.getRuleType();
        this.addressType = rule.getAddressType();
        this.IpAddress = rule.getIpAddress();
        this.portNumber = rule.getPortNumber();
        this.packageName = rule.getApplication().getPackageName();
        this.networkInterface = rule.getNetworkInterface();
        this.protocol = rule.getProtocol();

        // Direction and port location are copied only for ALLOW and DENY, and the targets only for
        // REDIRECT. Any other rule type leaves those fields at their defaults.
        switch (ruleType) {
            case ALLOW:
            case DENY:
                this.direction = rule.getDirection();
                this.portLocation = rule.getPortLocation();
                break;
            case REDIRECT:
                this.targetIpAddress = rule.getTargetIpAddress();
                this.targetPortAddress = rule.getTargetPortNumber();
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written by name and null is written as a null string, so the parcel always
        // holds eleven strings.
        dest.writeString(ruleType == null ? null : ruleType.name());
        dest.writeString(addressType == null ? null : addressType.name());
        dest.writeString(IpAddress);
        dest.writeString(portNumber);
        dest.writeString(portLocation == null ? null : portLocation.name());
        dest.writeString(packageName);
        dest.writeString(networkInterface == null ? null : networkInterface.name());
        dest.writeString(direction == null ? null : direction.name());
        dest.writeString(protocol == null ? null : protocol.name());
        dest.writeString(targetIpAddress);
        dest.writeString(targetPortAddress);
    }

    /**
     * Builds a new Knox FirewallRule from the fields. As in the Knox constructor, only the fields
     * that belong to the rule type are set, and a null ruleType makes the switch below throw
     * NullPointerException.
     */
    public FirewallRule getFirewallRule() throws InvalidParameterException {

        // Create the FirewallRule object
        FirewallRule rule = new FirewallRule(ruleType, addressType);
        rule.setIpAddress(IpAddress);
        rule.setPortNumber(portNumber);
        // The AppIdentity carries only the package name, with null as its second argument.
        rule.setApplication(new AppIdentity(packageName, null));
        rule.setNetworkInterface(networkInterface);
        rule.setProtocol(protocol);

        switch (ruleType) {
            case ALLOW:
            case DENY:
                rule.setPortLocation(portLocation);
                rule.setDirection(direction);
                break;
            case REDIRECT:
                rule.setTargetIpAddress(targetIpAddress);
                rule.setTargetPortNumber(targetPortAddress);
                break;
        }
        return rule;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIpAddress() {
        return IpAddress;
    }

    public String getPortNumber() {
        return portNumber;
    }

    /**
     * Unlike the later enum setters, this one has no fallback: a null or unmatched name sets
     * ruleType to null.
     */
    public FirewallRuleSAFE setRuleType(String ruleType) {
        this.ruleType = EnumUtils.getEnum(FirewallRule.RuleType.class, ruleType);
        return this;
    }

    /**
     * An unmatched name leaves addressType null, as with setRuleType.
     */
    public FirewallRuleSAFE setAddressType(String addressType) {
        this.addressType = EnumUtils.getEnum(Firewall.AddressType.class, addressType);
        return this;
    }

    public FirewallRuleSAFE setIpAddress(String ipAddress) {
        IpAddress = ipAddress;
        return this;
    }

    public FirewallRuleSAFE setPortNumber(String portNumber) {
        this.portNumber = portNumber;
        return this;
    }

    /**
     * EnumUtils.getEnum returns null for a null or unmatched name and matches case-sensitively. So
     * the "" that optString gives for a missing key, or a lowercase name, both end up as
     * PortLocation.ALL.
     */
    public FirewallRuleSAFE setPortLocation(String portLocation) {
        Firewall.PortLocation port = EnumUtils.getEnum(Firewall.PortLocation.class, portLocation);
        if (port == null) {
            port = Firewall.PortLocation.ALL;
        }

        this.portLocation = port;
        return this;
    }

    public FirewallRuleSAFE setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * Example: a missing NetworkInterface key in the JSON constructor gives "", which matches no
     * constant and so becomes ALL_NETWORKS.
     */
    public FirewallRuleSAFE setNetworkInterface(String networkInterface) {
        Firewall.NetworkInterface network = EnumUtils.getEnum(Firewall.NetworkInterface.class, networkInterface);
        if (network == null) {
            network = Firewall.NetworkInterface.ALL_NETWORKS;
        }

        this.networkInterface = network;
        return this;
    }

    /**
     * Falls back to Direction.ALL for a null or unmatched name, which is how a parcel holding null
     * restores the default.
     */
    public FirewallRuleSAFE setDirection(String direction) {
        Firewall.Direction direct = EnumUtils.getEnum(Firewall.Direction.class, direction);
        if (direct == null) {
            direct = Firewall.Direction.ALL;
        }

        this.direction = direct;
        return this;
    }

    /**
     * Falls back to Protocol.ALL the same way.
     */
    public FirewallRuleSAFE setProtocol(String protocol) {
        Firewall.Protocol proto = EnumUtils.getEnum(Firewall.Protocol.class, protocol);
        if (proto == null) {
            proto = Firewall.Protocol.ALL;
        }

        this.protocol = proto;
        return this;
    }

    public FirewallRuleSAFE setTargetIpAddress(String targetIpAddress) {
        this.targetIpAddress = targetIpAddress;
        return this;
    }

    public FirewallRuleSAFE setTargetPortAddress(String targetPortAddress) {
        this.targetPortAddress = targetPortAddress;
        return this;
    }

    @Override
    public String toString() {
        return "FirewallRuleSAFE{" +
                "ruleType=" + ruleType +
                ", addressType=" + addressType +
                ", IpAddress='" + IpAddress + '\'' +
                ", portNumber='" + portNumber + '\'' +
                ", portLocation=" + portLocation +
                ", packageName='" + packageName + '\'' +
                ", networkInterface=" + networkInterface +
                ", direction=" + direction +
                ", protocol=" + protocol +
                ", targetIpAddress='" + targetIpAddress + '\'' +
                ", targetPortAddress='" + targetPortAddress + '\'' +
                '}';
    }

    /**
     * Two rules are equal only when all eleven fields match. Enums compare by identity and strings
     * by equals, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirewallRuleSAFE that = (FirewallRuleSAFE) o;

        if (ruleType != that.ruleType) return false;
        if (addressType != that.addressType) return false;
        if (IpAddress != null ? !IpAddress.equals(that.IpAddress) : that.IpAddress != null)
            return false;
        if (portNumber != null ? !portNumber.equals(that.portNumber) : that.portNumber != null)
            return false;
        if (portLocation != that.portLocation) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
            return false;
        if (networkInterface != that.networkInterface) return false;
        if (direction != that.direction) return false;
        if (protocol != that.protocol) return false;
        if (targetIpAddress != null ? !targetIpAddress.equals(that.targetIpAddress) : that.targetIpAddress != null)
            return false;
        return targetPortAddress != null ? targetPortAddress.equals(that.targetPortAddress) : that.targetPortAddress == null;

    }

    /**
     * Combines the same eleven fields in the same order with the usual multiply-by-31 step, so
     * equal rules get equal hashes. A null field adds 0.
     */
    @Override
    public int hashCode() {
        int result = ruleType != null ? ruleType.hashCode() : 0;
        result = 31 * result + (addressType != null ? addressType.hashCode() : 0);
        result = 31 * result + (IpAddress != null ? IpAddress.hashCode() : 0);
        result = 31 * result + (portNumber != null ? portNumber.hashCode() : 0);
        result = 31 * result + (portLocation != null ? portLocation.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (networkInterface != null ? networkInterface.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
        result = 31 * result + (targetIpAddress != null ? targetIpAddress.hashCode() : 0);
        result = 31 * result + (targetPortAddress != null ? targetPortAddress.hashCode() : 0);
        return result;
    }
}
