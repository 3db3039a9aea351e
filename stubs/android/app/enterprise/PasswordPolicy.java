// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.LinkedHashSet;
import java.util.Set;

/** Password rules of the device, kept in memory. */
public class PasswordPolicy {
    private static final Set<String> sRequiredPatterns = new LinkedHashSet<>();

    public boolean addRequiredPasswordPattern(String pattern) {
        synchronized (PasswordPolicy.class) {
            if (pattern == null) {
                return false;
            }
            sRequiredPatterns.add(pattern);
            return true;
        }
    }
}
