/*
 * IOException subtype with no state of its own, created either empty or wrapping a cause.
 */
package com.telravio.android.retrofit.tools.retrofit;

import java.io.IOException;

public class CertPinningRetryException extends IOException {
    public CertPinningRetryException() {
    }

    public CertPinningRetryException(Throwable throwable) {
        super(throwable);
    }
}
