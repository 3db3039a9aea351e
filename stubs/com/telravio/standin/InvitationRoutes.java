// Stand-in for the management server's enrollment invitations and browser sign-in sessions paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

public final class InvitationRoutes {

    private InvitationRoutes() {
    }

    public static void install(StandInServer server) {
    }
}
