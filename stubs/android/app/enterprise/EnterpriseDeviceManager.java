// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import android.content.Context;

/**
 * Hands out the device-wide policy objects (scope 0; containers use their own ids). The SDK and
 * key versions are what the device reports: the start sets them, null until then.
 */
public class EnterpriseDeviceManager {
    /** Scope of device-wide policies. */
    static final int DEVICE = 0;

    public static String sEnterpriseSdkVer;
    public static String sEnterpriseKeyVer;

    private final Context mContext;

    public EnterpriseDeviceManager(Context context) {
        mContext = context;
    }

    public String getEnterpriseSdkVer() {
        return sEnterpriseSdkVer;
    }

    public String getEnterpriseKeyVer() {
        return sEnterpriseKeyVer;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(mContext, DEVICE);
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return new ApnSettingsPolicy();
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory(mContext);
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy(DEVICE);
    }

    public EnterpriseVpnPolicy getEnterpriseVpnPolicy() {
        return new EnterpriseVpnPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy(DEVICE);
    }

    public FirewallPolicy getFirewallPolicy() {
        return new FirewallPolicy(DEVICE);
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public SecurityPolicy getSecurityPolicy() {
        return new SecurityPolicy(mContext, DEVICE);
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }
}
