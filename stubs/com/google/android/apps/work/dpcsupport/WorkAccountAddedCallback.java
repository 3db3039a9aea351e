// Stand-in for Google's DPC support library (not served): result of adding a managed Google Play account.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public interface WorkAccountAddedCallback {

    enum Error {
        /** The authenticator failed or added no account. */
        EXCEPTION_ADDING_ACCOUNT
    }

    void onAccountReady(Account account, String deviceHint);

    void onFailure(Error error);
}
