// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/** Usage of one app over the last month. */
public class AppInfoLastUsage {
    public String mPackageName;
    public double mUsage;
    public long mLastAppUsage;
    public long mLastLaunchTime;
    public int mLaunchCountPerMonth;
}
