// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/** Facts about the device, read from the platform. */
public class DeviceInventory {
    private final Context mContext;

    public DeviceInventory(Context context) {
        mContext = context;
    }

    /** Free bytes on removable storage (SD cards); 0 when there is none. */
    public long getAvailableCapacityExternal() {
        File[] dirs = mContext.getExternalFilesDirs(null);
        long available = 0;
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                available += new StatFs(dirs[i].getPath()).getAvailableBytes();
            }
        }
        return available;
    }
}
