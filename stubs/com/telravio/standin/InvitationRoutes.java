// Stand-in for the management server's enrollment invitations and browser sign-in sessions paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Account;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Invitations to enroll without a password, and browser sign-in sessions that an enrolled device
 * approves:
 * <pre>
 * String link = server.invitations().invite(user);      // https://LINK_HOST/apppasswordlessenrollment?EnrollmentData=...
 * String id = server.invitations().newSsoSession();     // a browser sign-in waiting for a device
 * String link = server.invitations().ssoLink(id);       // https://LINK_HOST/appsso?SsoRequest={"SessionId":id}
 * server.invitations().approvedBy(id);                  // the udid of the device that approved it, or null
 * </pre>
 * An invitation is a one-time password for the user, kept with the others this server issued
 * ({@link StandInServer#oneTimePasswords}: /mobile/FastAndroidEnrollV2 takes it once, as the
 * "OneTimePass" header, see EnrollRoutes), handed out in the link's EnrollmentData
 * {"EnrollInviteId","OneTimePass","UserName","CloudUrl","PodFqdn"} naming this server. (The client
 * sends the EnrollInviteId back only in its first reports, after it has enrolled; nothing here
 * depends on it.)
 * <p>
 * {@code POST /zso/AuthenticateSession}, from an enrolled device proving itself (otherwise 401),
 * form field "sessionId": a waiting session is approved by that device, {"success":true};
 * otherwise a refusal.
 * <p>
 * The links name {@link #LINK_HOST}: the client takes links only from hosts of its cloud's domain
 * (R.string.host_pattern), which this server's address, 127.0.0.1:PORT, is not. The client never
 * calls the link's host; it calls the server the EnrollmentData names, or the one it is enrolled
 * with.
 */
public final class InvitationRoutes {
    /** The host the links name: one of the cloud's domain. */
    public static final String LINK_HOST = "standin.telravio.com";

    private final StandInServer mServer;
    /** Browser sign-in sessions by id: the udid of the device that approved it, "" while waiting. */
    private final Map<String, String> mSsoSessions = new ConcurrentHashMap<>();

    private InvitationRoutes(StandInServer server) {
        mServer = server;
    }

    public static InvitationRoutes install(StandInServer server) {
        InvitationRoutes routes = new InvitationRoutes(server);
        server.route("/zso/AuthenticateSession", request -> EnrollRoutes.deviceOnly(server, request,
                device -> routes.approve(request, device.udid)));
        server.invitations = routes;
        return routes;
    }

    /** Invites a user of this server to enroll a device without a password: the invitation's link. */
    public String invite(String user) throws Exception {
        Account account = mServer.account(user);
        if (account == null) {
            throw new IllegalArgumentException("No such account: " + user);
        }
        String oneTimePass = UUID.randomUUID().toString();
        mServer.oneTimePasswords.put(oneTimePass, account.user);
        JSONObject data = new JSONObject()
                .put("EnrollInviteId", UUID.randomUUID().toString())
                .put("OneTimePass", oneTimePass)
                .put("UserName", account.user)
                .put("CloudUrl", mServer.url())
                .put("PodFqdn", mServer.host());
        return link("apppasswordlessenrollment", "EnrollmentData", data);
    }

    /** Starts a browser sign-in that waits for a device's approval: its session id. */
    public String newSsoSession() {
        String id = UUID.randomUUID().toString();
        mSsoSessions.put(id, "");
        return id;
    }

    /** The link the sign-in page opens on the device for the session. */
    public String ssoLink(String sessionId) throws Exception {
        return link("appsso", "SsoRequest", new JSONObject().put("SessionId", sessionId));
    }

    /** The udid of the device that approved the session, or null while none has. */
    public String approvedBy(String sessionId) {
        String udid = mSsoSessions.get(sessionId);
        return udid == null || udid.isEmpty() ? null : udid;
    }

    private Response approve(Request request, String udid) throws Exception {
        String id = request.param("sessionId");
        if (id == null || !mSsoSessions.replace(id, "", udid)) {
            return Response.json(EnrollRoutes.refusal("No sign-in session waiting: " + id));
        }
        return Response.json(new JSONObject().put("success", true));
    }

    private static String link(String action, String name, JSONObject value) throws Exception {
        return "https://" + LINK_HOST + "/" + action + "?" + name + "="
                + URLEncoder.encode(value.toString(), StandardCharsets.UTF_8.name());
    }
}
