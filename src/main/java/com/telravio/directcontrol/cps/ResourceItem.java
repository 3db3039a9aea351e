/*
 * Holds one CPS resource as plain public fields. It also defines string constants for result and
 * field keys, for the computer class and session type values that CPSUtils matches ignoring case,
 * and for status values. Callers fill the fields directly or through the four-argument
 * constructor, which sets only class, name, IP address and last state. equalTo compares two items
 * field by field, and clone builds a new instance field by field with its own account map.
 */
package com.telravio.directcontrol.cps;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class ResourceItem{
    public static final String RESULTS                = "Results";
    public static final String ROW                    = "Row";
    public static final String RESULT                 = "Result";

    public static final String COMPUTER_CLASS_UNIX             = "Unix";
    public static final String COMPUTER_CLASS_WINDOWS          = "Windows";
    public static final String COMPUTER_CLASS_GENERIC_SSH      = "GenericSsh";
    public static final String COMPUTER_CLASS_CISCO_IOS        = "CiscoIOS";
    public static final String COMPUTER_CLASS_CISCO_NXOS       = "CiscoNXOS";
    public static final String COMPUTER_CLASS_CISCO_ASYNC_OS   = "CiscoAsyncOS";
    public static final String COMPUTER_CLASS_JUNIPER_JUNOS_OS = "JuniperJunos";
    public static final String COMPUTER_CLASS_HP_NONSTOP_OS    = "HpNonStopOS";
    public static final String COMPUTER_CLASS_CHECK_POINT_GAIA = "CheckPointGaia";
    public static final String COMPUTER_CLASS_IBMI             = "IBMi";
    public static final String COMPUTER_CLASS_F5_NETWORK       = "F5NetworksBIGIP";
    public static final String COMPUTER_CLASS_PALO_ALTO_NETWORKS_PANOS = "PaloAltoNetworksPANOS";

    public static final String SESSION_TYPE_RDP       = "Rdp";
    public static final String SESSION_TYPE_SSH       = "SSH";

    public static final String ID                     = "ID";
    public static final String NAME                   = "Name";
    public static final String DESCRIPTION            = "Description";
    public static final String COMPUTER_CLASS         = "ComputerClass";
    public static final String JOINED                 = "Joined";
    public static final String LAST_STATE             = "LastState";
    public static final String REACHABLE              = "Reachable";
    public static final String AGENT_VERSION          = "AgentVersion";
    public static final String PORT                   = "Port";
    public static final String PROXY_USER             = "ProxyUser";
    public static final String PROXY_USER_IS_MANAGED  = "ProxyUserIsManaged";
    public static final String FQDN                   = "FQDN";
    public static final String IP_ADDRESS             = "IPAddress";
    public static final String ALLOW_REMOTE           = "AllowRemote";
    public static final String ALLOW_MULTIPLE_CHECKOUTS = "AllowMultipleCheckouts";
    public static final String ACCOUNT                = "Account";
    public static final String ACTIVE_CHECKOUTS       = "ActiveCheckouts";
    public static final String SESSION_TYPE           = "SessionType";
    public static final String IS_FAVORITE            = "IsFavorite";
    public static final String DEFAULT_CHECKOUT_TIME  = "DefaultCheckoutTime";
    public static final String TOTAL_CHECKOUTS_COUNT  = "TotalCheckoutsCount";
    public static final String OPERATION_SYSTEM       = "OperatingSystem";
    public static final String STATUS_UNREACHABLE     = "Unreachable";
    public static final String STATUS_OK              = "OK";

    public static final int DEFAULT_CHECKOUT_LIFE = 60;

    public String id;
    public String name;
    public String description;
    public String computerClass;
    public boolean joined;
    public String lastState;
    public boolean isReachable;
    public String agentVersion;
    public int port;
    public String proxyUser;
    /**
     * A boxed Boolean, unlike the primitive flags, so it stays null until set.
     * allowMultipleCheckouts works the same way.
     */
    public Boolean proxyUserIsManaged;
    public String fqdn;
    public String ipAddress;
    public Boolean allowMultipleCheckouts;
    /**
     * clone copies this field but equalTo does not compare it, so two items that differ only in
     * active checkouts compare as equal.
     */
    public int activeCheckouts;
    public String sessionType;
    public boolean isFavorite;
    public int defaultCheckoutTime;
    public int totalCheckoutsCount;
    /**
     * May be null; clone checks for that before copying.
     */
    public LinkedHashMap<String, AccountItem> accountList;
    public String operatingSystem;

    /**
     * Leaves every field at its Java default: null references, false and 0.
     */
    public ResourceItem(){
    }

    public ResourceItem(String computerClass, String name, String ipAddress, String lastState) {
        this.computerClass = computerClass;
        this.name = name;
        this.ipAddress = ipAddress;
        this.lastState = lastState;
    }


    /**
     * Returns true only when item is non-null and every listed field matches. Strings are compared
     * with StringUtils.equals, which treats two nulls as equal. activeCheckouts and accountList
     * are not part of the comparison.
     */
    public boolean equalTo(ResourceItem item) {
        // Starts as false, so a null argument returns false.
        boolean updateNeeded = false;
        if (item != null) {
            updateNeeded = StringUtils.equals(item.agentVersion, this.agentVersion) &&
                    item.joined == this.joined &&
                    item.isFavorite == this.isFavorite &&
                    StringUtils.equals(item.description, this.description) &&
                    StringUtils.equals(item.lastState, this.lastState) &&
                    item.isReachable == this.isReachable &&
                    StringUtils.equals(item.computerClass, this.computerClass) &&
                    StringUtils.equals(item.sessionType, this.sessionType) &&
                    StringUtils.equals(item.proxyUser, this.proxyUser) &&
                    StringUtils.equals(item.name, this.name) &&
                    item.port == this.port &&
                    StringUtils.equals(item.ipAddress, this.ipAddress) &&
                    item.proxyUserIsManaged == this.proxyUserIsManaged &&
                    StringUtils.equals(item.id, this.id) &&
                    item.allowMultipleCheckouts == this.allowMultipleCheckouts &&
                    StringUtils.equals(item.operatingSystem, this.operatingSystem) &&
                    StringUtils.equals(item.fqdn, this.fqdn) &&
                    item.defaultCheckoutTime == this.defaultCheckoutTime &&
                    item.totalCheckoutsCount == this.totalCheckoutsCount;
        }

        return updateNeeded;
    }

    /**
     * Returns null for null input. Strings and boxed values are shared, which is harmless because
     * they are immutable. The account map is copied into a new LinkedHashMap, so adding or
     * removing entries on the clone leaves the source's map unchanged, but the AccountItem objects
     * inside are shared.
     */
    public static ResourceItem clone(ResourceItem item){
        ResourceItem newResourceitem = null;
        if(item == null)
            return newResourceitem;
        newResourceitem = new ResourceItem();
        newResourceitem.agentVersion = item.agentVersion;
        newResourceitem.joined  = item.joined;
        newResourceitem.isFavorite = item.isFavorite;
        newResourceitem.description = item.description;
        newResourceitem.lastState = item.lastState;
        newResourceitem.computerClass = item.computerClass;
        newResourceitem.sessionType = item.sessionType;
        newResourceitem.activeCheckouts = item.activeCheckouts;
        newResourceitem.proxyUser = item.proxyUser;
        newResourceitem.name = item.name;
        newResourceitem.port = item.port;
        newResourceitem.ipAddress = item.ipAddress;
        newResourceitem.proxyUserIsManaged = item.proxyUserIsManaged;
        newResourceitem.id = item.id;
        newResourceitem.allowMultipleCheckouts = item.allowMultipleCheckouts;
        newResourceitem.operatingSystem = item.operatingSystem;
        newResourceitem.fqdn = item.fqdn;
        newResourceitem.defaultCheckoutTime = item.defaultCheckoutTime;
        newResourceitem.totalCheckoutsCount = item.totalCheckoutsCount;

        // A null account list stays null on the clone rather than becoming an empty map.
        if(item.accountList!=null)
            newResourceitem.accountList = new LinkedHashMap<>(item.accountList);

        return newResourceitem;
    }
}
