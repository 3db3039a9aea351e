// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise.multiuser;

import android.content.Context;
import android.os.UserManager;

/** Whether the device may run several users; the setting is kept in memory. */
public class MultiUserManager {
    private static Boolean sAllowed;

    public static MultiUserManager getInstance(Context context) {
        return new MultiUserManager();
    }

    public boolean multipleUsersSupported() {
        return UserManager.supportsMultipleUsers();
    }

    public boolean allowMultipleUsers(boolean allow) {
        synchronized (MultiUserManager.class) {
            sAllowed = allow;
            return true;
        }
    }

    /** Until set, multiple users are allowed wherever the device supports them. */
    public boolean multipleUsersAllowed() {
        synchronized (MultiUserManager.class) {
            return sAllowed == null ? multipleUsersSupported() : sAllowed;
        }
    }
}
