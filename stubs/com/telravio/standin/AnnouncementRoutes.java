// Stand-in for the management server's answers to an enrollment announcement: the paths a device asks to remove or wipe another device of its user (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import org.json.JSONObject;

/**
 * {@code POST /mobile/RemoveDeviceProfile?deviceId=X} and {@code POST /mobile/WipeDevice?deviceId=X},
 * from an enrolled device proving itself (otherwise 401): X must be an enrolled device of the same
 * user (otherwise a refusal). The server then queues for X what the administrator's action would
 * (see CommandRoutes): RemoveProfile of the MDM profile, or EraseDevice; answered {"success":true}.
 */
public final class AnnouncementRoutes {
    private AnnouncementRoutes() {
    }

    public static void install(StandInServer server) {
        server.route("/mobile/RemoveDeviceProfile", request -> act(server, request, false));
        server.route("/mobile/WipeDevice", request -> act(server, request, true));
    }

    private static Response act(StandInServer server, Request request, boolean wipe) throws Exception {
        return EnrollRoutes.deviceOnly(server, request, caller -> {
            String deviceId = request.param("deviceId");
            Device target = deviceId == null ? null : server.device(deviceId);
            if (target == null || !target.enrolled || caller.user == null || !caller.user.equalsIgnoreCase(target.user)) {
                return Response.json(EnrollRoutes.refusal("No such device of this user."));
            }
            if (wipe) {
                CommandRoutes.eraseDevice(target);
            } else {
                CommandRoutes.removeProfile(target, "com.telravio.MDM");
            }
            return Response.json(new JSONObject().put("success", true));
        });
    }
}
