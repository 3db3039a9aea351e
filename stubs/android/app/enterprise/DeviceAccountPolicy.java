// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Which accounts may be added, per account type, for one scope; kept in memory. */
public class DeviceAccountPolicy {
    /**
     * The lists are kept only in this process's memory, and nothing reads them when an account is
     * added. The device's SDK instead keeps them in its policy service, which enforces them
     * itself.
     */
    private static final Map<String, Set<String>> sLists = new HashMap<>();

    private final Context mContext;
    private final int mScope;

    public DeviceAccountPolicy(Context context, int scope) {
        mContext = context;
        mScope = scope;
    }

    /** The account types the authenticators offer; a container's own (null context) has none. */
    public List<String> getSupportedAccountTypes() {
        List<String> types = new ArrayList<>();
        if (mContext == null) {
            return types;
        }
        for (AuthenticatorDescription description : AccountManager.get(mContext).getAuthenticatorTypes()) {
            types.add(description.type);
        }
        return types;
    }

    private Set<String> list(String name, String type) {
        String key = mScope + "/" + name + "/" + type;
        Set<String> set = sLists.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(key, set);
        }
        return set;
    }

    public boolean addAccountsToAdditionBlackList(String type, List<String> accounts) {
        synchronized (DeviceAccountPolicy.class) {
            if (accounts == null) {
                return false;
            }
            list("black", type).addAll(accounts);
            return true;
        }
    }

    public boolean clearAccountsFromAdditionBlackList(String type) {
        synchronized (DeviceAccountPolicy.class) {
            list("black", type).clear();
            return true;
        }
    }

    public boolean addAccountsToAdditionWhiteList(String type, List<String> accounts) {
        synchronized (DeviceAccountPolicy.class) {
            if (accounts == null) {
                return false;
            }
            list("white", type).addAll(accounts);
            return true;
        }
    }

    public boolean clearAccountsFromAdditionWhiteList(String type) {
        synchronized (DeviceAccountPolicy.class) {
            list("white", type).clear();
            return true;
        }
    }
}
