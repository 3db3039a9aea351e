// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** Install and control state of one managed package (flags are 0 or 1). */
public class ManagedAppInfo {
    public String mAppPkg;
    public int mAppDisabled;
    public int mAppInstallationDisabled;
    public int mAppInstallCount;
    public int mAppUninstallationDisabled;
    public int mAppUninstallCount;
    public int mControlStateDisableCause;
    public String mControlStateDisableCauseMetadata;
    public int mIsEnterpriseApp;
    public int mIsInstallSourceMDM;
}
