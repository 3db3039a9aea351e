// Stand-in for Google's DPC support library (not served): result of adding a managed Google Play account.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public interface WorkAccountAddedCallback {

    enum Error {
        /** Adding the account needs Google's library, which this stand-in replaces. */
        ACCOUNT_SUPPORT_UNAVAILABLE
    }

    void onAccountReady(Account account, String deviceHint);

    void onFailure(Error error);
}
