// Stand-in for the management server's derived credentials (issued by its CA for the device's keys) paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

public final class DerivedCredentialRoutes {

    private DerivedCredentialRoutes() {
    }

    public static void install(StandInServer server) {
    }
}
