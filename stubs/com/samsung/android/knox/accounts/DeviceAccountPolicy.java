// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Account addition lists per account type, kept in memory; account types and removal go to the
 * AccountManager.
 */
public class DeviceAccountPolicy {

    /**
     * The black and white lists are only recorded here, keyed by list kind and account type. On a
     * Knox device these lists also decide whether an account of that type may be added, and
     * nothing in this stub does that check.
     */
    private static final Map<String, Set<String>> sLists = new HashMap<>();

    private final Context mContext;

    public DeviceAccountPolicy(Context context) {
        mContext = context;
    }

    private static synchronized Set<String> list(String name) {
        Set<String> set = sLists.get(name);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(name, set);
        }
        return set;
    }

    public boolean addAccountsToAdditionBlackList(String type, List<String> accounts) {
        synchronized (DeviceAccountPolicy.class) {
            list("additionBlackList." + type).addAll(accounts);
        }
        // This stub returns true in every case, whereas on a device false reports that the policy
        // could not be applied.
        return true;
    }

    public boolean clearAccountsFromAdditionBlackList(String type) {
        synchronized (DeviceAccountPolicy.class) {
            list("additionBlackList." + type).clear();
        }
        return true;
    }

    public boolean addAccountsToAdditionWhiteList(String type, List<String> accounts) {
        synchronized (DeviceAccountPolicy.class) {
            list("additionWhiteList." + type).addAll(accounts);
        }
        return true;
    }

    public boolean clearAccountsFromAdditionWhiteList(String type) {
        synchronized (DeviceAccountPolicy.class) {
            list("additionWhiteList." + type).clear();
        }
        return true;
    }

    public List<String> getSupportedAccountTypes() {
        List<String> types = new ArrayList<>();
        for (AuthenticatorDescription description : AccountManager.get(mContext).getAuthenticatorTypes()) {
            types.add(description.type);
        }
        return types;
    }

    /** Removes the accounts of this type that this application may remove. */
    public boolean removeAccountsByType(String type) {
        AccountManager accountManager = AccountManager.get(mContext);
        boolean removedAll = true;
        for (Account account : accountManager.getAccountsByType(type)) {
            try {
                removedAll &= accountManager.removeAccountExplicitly(account);
            } catch (SecurityException e) {
                removedAll = false;
            }
        }
        return removedAll;
    }
}
