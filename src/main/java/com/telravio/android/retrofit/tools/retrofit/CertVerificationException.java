/*
 * IOException subtype with no fields of its own; each constructor passes its message or cause, if
 * it has one, straight to IOException.
 */
package com.telravio.android.retrofit.tools.retrofit;

import java.io.IOException;

/**
 * Checked exception signalling a certificate verification failure.
 *
 */

public class CertVerificationException  extends IOException{
    public CertVerificationException() {

    }

    public CertVerificationException(String msg) {
        super(msg);
    }

    public CertVerificationException(Throwable throwable) {
        super(throwable);
    }

}
