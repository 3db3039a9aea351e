/*
 * Hostname verifier whose verify returns true for every hostname and session it is given.
 */
package com.telravio.android.retrofit.tools.http.url.connection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class VerifyEverythingHostnameVerifier implements HostnameVerifier {

    ///////////////////////////////////////////////////////////////////////////
    // Interface HostnameVerifier
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }

}
