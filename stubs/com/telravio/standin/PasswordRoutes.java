// Stand-in for the management server's user password change paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Account;
import com.telravio.standin.StandInServer.Response;

import org.json.JSONObject;

/**
 * The user's password change; installed on every new {@link StandInServer}.
 * <ul>
 * <li>{@code POST /UserMgmt/ChangeUserPassword} {"oldPassword","newPassword"}, from an enrolled device
 * (see {@link EnrollRoutes#deviceOnly}): when saves need an MFA challenge
 * ({@link AuthenticatorRoutes#challengeSaves}), the change needs a completed one in the
 * X-CFY-CHALLENGEID header, as a save does. The old password must be the account's (of the
 * device's user) and the new one not blank: then the account keeps the new one (the next
 * enrollment needs it) and the answer is {"success":true}; otherwise a refusal with a Message.</li>
 * </ul>
 */
public final class PasswordRoutes {

    private PasswordRoutes() {
    }

    public static void install(StandInServer server) {
        server.route("/UserMgmt/ChangeUserPassword", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            JSONObject body = request.json();
            if (body == null) {
                return Response.json(AuthenticatorRoutes.refusal("The passwords are missing."));
            }
            JSONObject refused = server.authenticator().challenge(device, request, "Changing the password needs a second factor.");
            if (refused != null) {
                return Response.json(refused);
            }
            Account account = server.account(device.user);
            synchronized (account) {
                if (!account.password.equals(body.optString("oldPassword"))) {
                    return Response.json(AuthenticatorRoutes.refusal("The current password is not correct."));
                }
                if (body.optString("newPassword").trim().isEmpty()) {
                    return Response.json(AuthenticatorRoutes.refusal("The new password is missing."));
                }
                account.password = body.getString("newPassword");
            }
            return Response.json(new JSONObject().put("success", true).put("Result", JSONObject.NULL));
        }));
    }
}
