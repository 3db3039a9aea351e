// Stand-in for the management server's login, enrollment, report and MDM-callback paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.android.TelravioSDKImpl;
import com.telravio.standin.StandInServer.Account;
import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paths a device needs to sign in, enroll and keep in touch; installed on every new
 * {@link StandInServer}. Answers are in the forms the client's parsers read
 * (com.telravio.android.rest.parser.*); {"success":false,"Message":...} is a refusal.
 * <ul>
 * <li>{@code GET /} (and {@code /login}): the login page that LoginMfaActivity loads from LOGINURL.
 * Its script asks {@code POST /login/StartAuthentication} {"User"} for a login session and hands the
 * client, through the AndroidJsInterface bridge, the password the user typed
 * ({@code setUserPassword}) and the login data ({@code setLoginData}
 * {"loginresult":{"PodFqdn","Auth","User","UserId"}}), then moves on to {@code /login/done}.
 * The page names the user; the password is checked where the client sends it, at enrollment.</li>
 * <li>{@code POST /login/StartAuthentication} {"User"}: a known user gets a login session ("Auth",
 * good for one enrollment request); an unknown one is refused.</li>
 * <li>{@code POST /mobile/FastAndroidEnrollV2}: the request carries the login session as the
 * "Auth" header and the device's payload ("user", "password", "udid", ...). The session must be
 * one this server gave that user, and the password must be the account's; or, instead of both, the
 * "OneTimePass" header carries a one-time password this server issued for that user
 * (/security/GetOneTimePassword: a new work profile enrolls with it; an invitation, see
 * InvitationRoutes). Then the device is
 * enrolled: Result {"Status":0, "userCert": Base64 PKCS#12 for that udid (opened with
 * TelravioSDKImpl.REST_API_CERT_PASSWORD), customer and user fields, "UseTelravioMDM",
 * "MobileAuthenticatorEnabled", "AfwManagedProfilesEnabled" (the account's
 * {@link Account#workProfile}), plus the account's {@link Account#enrollOptions}} and an
 * .ASPXAUTH session cookie; a device whose payload reports a "KnoxApiLevel" above 0 also gets its
 * ELM licence key and checksum (see LicenseRoutes, installed here too). A device of an account
 * with a work profile gets the work-profile policy queued ({@link #WORK_PROFILE_POLICY},
 * EnableManagedProfiles). Otherwise a refusal.</li>
 * <li>{@code POST /Mobile/GetSignedServerCert}: Result = Base64 CMS signed by this server's CA over
 * {"HostCertificatePinningDisabled":"0","ServerCertInfoList":[{"CertData","PublicKey"}]} naming its
 * TLS certificate. (The client checks it against the signer it ships, which is not this CA.)</li>
 * <li>Device paths, from an enrolled device proving itself (clientIdentity or session cookie;
 * otherwise 401), see {@link #deviceOnly}: {@code POST /IosAppRest/UpdateDevSettings} (records the
 * report in {@link Device#reports}) and {@code POST /IosAppRest/ObtainDevSettings}, both answering
 * with the settings the client reads for an account with this server's features on
 * ({@link #settingsAnswer}, with the device's DerivedCredsData, see DerivedCredentialRoutes), then
 * {@link Device#settings}; {@code POST /IosAppRest/UpdateDevicePolicy};
 * {@code POST /IosAppRest/AnnounceUnenroll} (the device is no longer enrolled);
 * {@code POST /ios/callback}: the body is the client's JSON property list ({"Status","UDID",...});
 * a body whose Status is not Idle is recorded in {@link Device#acks}; the answer hands out every
 * command queued in {@link Device#commands} as {"operations":[...]}, or an empty body when none.</li>
 * </ul>
 */
public final class EnrollRoutes {
    /** The server's version, as its settings answers tell it (CloudVersionInfo). */
    public static final String CLOUD_VERSION = "18.2";
    /** The work-profile policy's identifier. */
    public static final String WORK_PROFILE_POLICY = "com.telravio.mobile.androidforwork";

    private EnrollRoutes() {
    }

    public static void install(StandInServer server) {
        StandInServer.Handler page = request -> Response.html(loginPage());
        server.route("/", page);
        server.route("/login", page);
        server.route("/login/done", request -> Response.html("<html><body>Signed in.</body></html>"));
        server.route("/login/StartAuthentication", request -> startAuthentication(server, request));
        server.route("/mobile/FastAndroidEnrollV2", request -> enroll(server, request));
        server.route("/Mobile/GetSignedServerCert", request -> signedServerCert(server));
        server.route("/IosAppRest/UpdateDevSettings", request -> deviceOnly(server, request, device -> {
            JSONObject report = request.json();
            device.reports.add(report == null ? new JSONObject() : report);
            return Response.json(settingsAnswer(server, device, request));
        }));
        server.route("/IosAppRest/ObtainDevSettings", request -> deviceOnly(server, request,
                device -> Response.json(settingsAnswer(server, device, request))));
        server.route("/IosAppRest/UpdateDevicePolicy", request -> deviceOnly(server, request,
                device -> Response.json(new JSONObject().put("success", true))));
        server.route("/IosAppRest/AnnounceUnenroll", request -> deviceOnly(server, request, device -> {
            device.enrolled = false;
            return Response.json(new JSONObject().put("success", true));
        }));
        server.route("/ios/callback", request -> deviceOnly(server, request, device -> callback(device, request)));
        LicenseRoutes.install(server);
    }

    /** Handles a request on a device path for the device it comes from. */
    public interface DeviceHandler {
        Response handle(Device device) throws Exception;
    }

    /**
     * For device paths (other parts' routes too): the request must prove its device (clientIdentity
     * or session cookie) and that device must be enrolled; otherwise 401, as the client expects.
     */
    public static Response deviceOnly(StandInServer server, Request request, DeviceHandler handler) throws Exception {
        String udid = request.identity();
        if (udid == null || !server.device(udid).enrolled) {
            return Response.status(401, "Unauthorized");
        }
        return handler.handle(server.device(udid));
    }

    private static Response startAuthentication(StandInServer server, Request request) throws JSONException {
        JSONObject body = request.json();
        Account account = server.account(body == null ? null : body.optString("User", null));
        if (account == null) {
            return Response.json(refusal("Unknown user."));
        }
        String auth = UUID.randomUUID().toString();
        server.loginTokens.put(auth, account.user);
        JSONObject login = new JSONObject()
                .put("PodFqdn", server.host())
                .put("Auth", auth)
                .put("User", account.user)
                .put("UserId", account.userId);
        return Response.json(new JSONObject().put("success", true)
                .put("Result", new JSONObject().put("loginresult", login)));
    }

    private static Response enroll(StandInServer server, Request request) throws Exception {
        JSONObject payload = request.json();
        if (payload == null) {
            return Response.json(refusal("The enrollment request has no device data."));
        }
        String user = payload.optString("user", null);
        String udid = payload.optString("udid", null);
        String auth = request.header("Auth");
        String otp = request.header("OneTimePass");
        Account account = server.account(user);
        // The login session (or one-time password) is spent by this request, whatever its outcome.
        String sessionUser = auth == null ? null : server.loginTokens.remove(auth);
        String otpUser = otp == null ? null : server.oneTimePasswords.remove(otp);
        boolean byOtp = account != null && otpUser != null && otpUser.equalsIgnoreCase(account.user);
        if (account == null || (!byOtp && (sessionUser == null || !sessionUser.equalsIgnoreCase(account.user)))) {
            return Response.json(refusal("Authentication failed: no valid login session."));
        }
        if (!byOtp && !account.password.equals(payload.optString("password", null))) {
            return Response.json(refusal("Authentication failed: wrong user name or password."));
        }
        if (udid == null || udid.isEmpty()) {
            return Response.json(refusal("The enrollment request names no device."));
        }

        Device device = server.device(udid);
        device.user = account.user;
        device.enrolled = true;
        JSONObject result = new JSONObject()
                .put("Status", 0)
                .put("CustomerID", server.tenantId())
                .put("CustomerName", "Stand-in tenant")
                .put("UserName", account.user)
                .put("UseTelravioMDM", true)
                .put("MobileAuthenticatorEnabled", true)
                .put("AfwManagedProfilesEnabled", account.workProfile)
                .put("userCert", server.ca().issueDeviceCert(udid, TelravioSDKImpl.REST_API_CERT_PASSWORD));
        if (payload.optInt("KnoxApiLevel", 0) > 0) {
            LicenseRoutes.putElmLicense(device, result);
        }
        if (account.workProfile) {
            CommandRoutes.installProfile(device, new JSONObject().put("id", WORK_PROFILE_POLICY).put("name", "Work profile")
                    .put("version", 1).put("content", new JSONArray().put(new JSONObject()
                            .put("id", WORK_PROFILE_POLICY + ".payload").put("EnableManagedProfiles", true))).toString());
        }
        for (Iterator<String> keys = account.enrollOptions.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, account.enrollOptions.get(key));
        }
        return Response.json(new JSONObject().put("success", true).put("Result", result))
                .header("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + server.newSession(udid) + "; Path=/; Secure; HttpOnly");
    }

    private static Response signedServerCert(StandInServer server) throws Exception {
        byte[] tlsCert = server.ca().serverCertificate().getEncoded();
        JSONObject info = new JSONObject()
                .put("CertData", Base64.getEncoder().encodeToString(tlsCert))
                .put("PublicKey", Base64.getEncoder().encodeToString(server.ca().serverCertificate().getPublicKey().getEncoded()));
        JSONObject content = new JSONObject()
                .put("HostCertificatePinningDisabled", "0")
                .put("ServerCertInfoList", new JSONArray().put(info));
        byte[] signed = server.ca().sign(content.toString().getBytes(StandardCharsets.UTF_8));
        return Response.json(new JSONObject().put("success", true)
                .put("Result", Base64.getEncoder().encodeToString(signed)));
    }

    /**
     * The settings a device reads from its report answers (ReportResultParser), as this server
     * gives them to an account with its features on: its version, MDM, app store, the Samsung
     * licences, the authenticator, the vault's resources and device admin passwords (CPS, LAPM),
     * Android for Work (entitlement and device-owner provisioning), log mail; the lowest and latest
     * client version when a build is published (UpdateRoutes); the device's ELM licence when it is a
     * Samsung device that asks with its licence checksum. Then {@link Device#settings}.
     */
    private static JSONObject settingsAnswer(StandInServer server, Device device, Request request) throws JSONException {
        JSONObject answer = new JSONObject().put("success", true).put("Status", true)
                .put("CloudVersionInfo", new JSONObject().put("Version", CLOUD_VERSION).toString())
                .put("UseTelravioMDM", true)
                .put("DisableAppStore", false)
                .put("SamsungSafeLicensed", true)
                .put("SamsungKnoxLicensed", true)
                .put("MobileAuthenticatorEnabled", true)
                .put("ShowCpsOnMobile", true)
                .put("ShowLapmOnMobile", true)
                .put("HasAfwEntitlement", true)
                .put("AllowAfwProvisioningMode", true)
                .put("EmailSystemEnabled", true);
        if (server.updates() != null) {
            server.updates().putVersions(answer);
        }
        if (server.derivedCredentials() != null) {
            server.derivedCredentials().putData(device, answer);
        }
        JSONObject body = request.json();
        if (body != null && body.has("ELMLicenseChecksum")) {
            LicenseRoutes.putElmLicense(device, answer);
        }
        synchronized (device.settings) {
            for (Iterator<String> keys = device.settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, device.settings.get(key));
            }
        }
        return answer;
    }

    private static Response callback(Device device, Request request) throws JSONException {
        JSONObject body = request.json();
        if (body != null && !"Idle".equals(body.optString("Status"))) {
            device.acks.add(body);
        }
        JSONArray operations = new JSONArray();
        JSONObject command;
        while ((command = device.commands.poll()) != null) {
            operations.put(command);
        }
        if (operations.length() == 0) {
            return Response.text(200, "text/plain; charset=utf-8", "");
        }
        return Response.json(new JSONObject().put("operations", operations));
    }

    /** A refusal in the form the client's parsers read: success false with a Message. */
    public static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("success", false).put("Message", message).put("ErrorCode", "AuthenticationFailed");
    }

    private static String loginPage() {
        return "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head>\n"
                + "<body><h3>Sign in</h3>\n"
                + "<form id=\"f\"><input id=\"user\" placeholder=\"User name\" autocomplete=\"username\"><br>\n"
                + "<input id=\"password\" type=\"password\" placeholder=\"Password\"><br>\n"
                + "<button type=\"submit\">Next</button></form><p id=\"error\"></p>\n"
                + "<script>\n"
                + "document.getElementById('f').onsubmit = function (e) {\n"
                + "  e.preventDefault();\n"
                + "  var user = document.getElementById('user').value, password = document.getElementById('password').value;\n"
                + "  var x = new XMLHttpRequest();\n"
                + "  x.open('POST', '/login/StartAuthentication');\n"
                + "  x.setRequestHeader('Content-Type', 'application/json');\n"
                + "  x.onload = function () {\n"
                + "    var answer = JSON.parse(x.responseText);\n"
                + "    if (!answer.success) { document.getElementById('error').textContent = answer.Message; return; }\n"
                + "    AndroidJsInterface.setUserPassword(password);\n"
                + "    AndroidJsInterface.setLoginData(JSON.stringify(answer.Result));\n"
                + "    window.location = '/login/done';\n"
                + "  };\n"
                + "  x.send(JSON.stringify({User: user}));\n"
                + "};\n"
                + "</script></body></html>\n";
    }
}
