// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-account email permissions of one scope (the device, or one container), kept in memory.
 * Everything is allowed until a setter says otherwise.
 */
public class EmailPolicy {
    private static final Map<String, Boolean> sForwarding = new HashMap<>();
    private static final Map<String, Boolean> sHtml = new HashMap<>();
    private static final Map<Integer, Boolean> sAccountAddition = new HashMap<>();

    private final int mScope;

    public EmailPolicy(int scope) {
        mScope = scope;
    }

    public boolean setAllowEmailForwarding(String account, boolean allow) {
        synchronized (EmailPolicy.class) {
            sForwarding.put(mScope + "/" + account, allow);
            return true;
        }
    }

    public boolean getAllowEmailForwarding(String account) {
        synchronized (EmailPolicy.class) {
            return !Boolean.FALSE.equals(sForwarding.get(mScope + "/" + account));
        }
    }

    public boolean setAllowHtmlEmail(String account, boolean allow) {
        synchronized (EmailPolicy.class) {
            sHtml.put(mScope + "/" + account, allow);
            return true;
        }
    }

    public boolean getAllowHtmlEmail(String account) {
        synchronized (EmailPolicy.class) {
            return !Boolean.FALSE.equals(sHtml.get(mScope + "/" + account));
        }
    }

    public boolean allowAccountAddition(boolean allow) {
        synchronized (EmailPolicy.class) {
            sAccountAddition.put(mScope, allow);
            return true;
        }
    }

    public boolean isAccountAdditionAllowed() {
        synchronized (EmailPolicy.class) {
            return !Boolean.FALSE.equals(sAccountAddition.get(mScope));
        }
    }
}
