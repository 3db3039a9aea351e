/*
 * CertificateException subtype thrown when a server's leaf certificate fails the pinning check, so
 * it can be caught separately.
 */
package com.telravio.android.retrofit.tools.http.url.connection;

import java.security.cert.CertificateException;

public class CertPinningException extends CertificateException {
    public CertPinningException() {
        super();
    }
    public CertPinningException(String msg){
        super(msg);
    }
}
