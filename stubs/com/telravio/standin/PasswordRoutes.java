// Stand-in for the management server's user password change paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

public final class PasswordRoutes {

    private PasswordRoutes() {
    }

    public static void install(StandInServer server) {
    }
}
