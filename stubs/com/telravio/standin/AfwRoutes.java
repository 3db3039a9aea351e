// Stand-in for the management server's Android-for-Work paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AFW paths the client's REST service calls, answered from the AFW setup this object holds
 * ({@code AfwRoutes afw = server.afw();}, installed on every server). All of them are device paths (an enrolled
 * device proving itself, otherwise 401); each "Result" is a JSON-encoded string, as the client's
 * parsers read it.
 * <ul>
 * <li>{@code GET /IosAppRest/GenerateAfwGooglePlaySetupInfo}: {"AfwAccountMode": {@link #accountMode}};
 * in {@link #MODE_MANAGED} with "Token", an enrollment token issued to the device
 * ({@link #tokens}: token to udid); in {@link #MODE_GOOGLE} with "AfwLoginUsers", the JSON array of
 * the Google accounts of the device's user ({@link #googleAccounts}).</li>
 * <li>{@code POST /Afw/GetUserAccountState} {"DeviceId","AfwDeviceId","AfwAccountMode","AfwAccounts"}:
 * {"UserAccountStatus":[{"AfwAccount","UserStatus","DeviceStatus"}]}. Managed mode: the account
 * Google bound to the device ({@link #accountAdded}), "Active"/"Managed", or none yet. Google mode:
 * each account of "AfwAccounts" (a JSON array text), "Active"/"Managed" when it is one of the
 * user's, else "Unknown"/"Unmanaged".</li>
 * <li>{@code POST /Afw/GetProvisioningInfo}: {"ApkPath","ApkChecksum"}: where this server serves
 * the client package ({@code GET /Afw/ClientPackage}, the bytes of {@link #clientPackage}) and
 * the URL-safe Base64 SHA-256 of those bytes, as a device's provisioning checks it.</li>
 * </ul>
 */
public final class AfwRoutes {
    public static final String MODE_MANAGED = "ManagedGooglePlayAccount";
    public static final String MODE_GOOGLE = "GoogleAccount";
    static final String PACKAGE_PATH = "/Afw/ClientPackage";

    /** How the tenant's devices get their Google Play account. */
    public volatile String accountMode = MODE_MANAGED;
    /** Google accounts of each user (user name in lower case to accounts), for {@link #MODE_GOOGLE}. */
    public final Map<String, List<String>> googleAccounts = new ConcurrentHashMap<>();
    /** Enrollment tokens issued, to the udid of the device each was issued to. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The managed Google Play account bound to each device (udid to account). */
    public final Map<String, String> boundAccounts = new ConcurrentHashMap<>();
    /** The client package this server hands out for device-owner provisioning. */
    public volatile byte[] clientPackage = new byte[0];

    private final StandInServer mServer;

    private AfwRoutes(StandInServer server) {
        mServer = server;
    }

    public static AfwRoutes install(StandInServer server) {
        AfwRoutes afw = new AfwRoutes(server);
        server.route("/IosAppRest/GenerateAfwGooglePlaySetupInfo", request -> EnrollRoutes.deviceOnly(server, request,
                afw::googlePlaySetupInfo));
        server.route("/Afw/GetUserAccountState", request -> EnrollRoutes.deviceOnly(server, request,
                device -> afw.userAccountState(device, request)));
        server.route("/Afw/GetProvisioningInfo", request -> EnrollRoutes.deviceOnly(server, request,
                device -> afw.provisioningInfo()));
        server.route(PACKAGE_PATH, request -> new Response(200, "application/vnd.android.package-archive", afw.clientPackage));
        server.afw = afw;
        return afw;
    }

    /** A user's Google accounts, for {@link #MODE_GOOGLE}. */
    public AfwRoutes addGoogleAccounts(String user, String... accounts) {
        googleAccounts.computeIfAbsent(user.toLowerCase(), u -> new CopyOnWriteArrayList<>()).addAll(List.of(accounts));
        return this;
    }

    /**
     * Google's part: a managed account was added on a device with one of the tokens this server
     * issued, which binds it to that device. False for a token this server never issued.
     */
    public boolean accountAdded(String token, String account) {
        String udid = token == null ? null : tokens.get(token);
        if (udid == null) {
            return false;
        }
        boundAccounts.put(udid, account);
        return true;
    }

    private Response googlePlaySetupInfo(Device device) throws JSONException {
        JSONObject info = new JSONObject().put("AfwAccountMode", accountMode);
        if (MODE_MANAGED.equals(accountMode)) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, device.udid);
            info.put("Token", token);
        } else {
            info.put("AfwLoginUsers", new JSONArray(accountsOf(device)).toString());
        }
        return result(info);
    }

    private Response userAccountState(Device device, Request request) throws JSONException {
        JSONObject body = request.json();
        JSONArray states = new JSONArray();
        if (MODE_MANAGED.equals(accountMode)) {
            String account = boundAccounts.get(device.udid);
            if (account != null) {
                states.put(state(account, "Active", "Managed"));
            }
        } else {
            String listed = body == null ? null : body.optString("AfwAccounts", null);
            JSONArray accounts = listed == null ? new JSONArray() : new JSONArray(listed);
            List<String> known = accountsOf(device);
            for (int i = 0; i < accounts.length(); i++) {
                String account = accounts.getString(i);
                boolean mine = known.stream().anyMatch(account::equalsIgnoreCase);
                states.put(state(account, mine ? "Active" : "Unknown", mine ? "Managed" : "Unmanaged"));
            }
        }
        return result(new JSONObject().put("UserAccountStatus", states));
    }

    private Response provisioningInfo() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(clientPackage);
        return result(new JSONObject()
                .put("ApkPath", mServer.url() + PACKAGE_PATH)
                .put("ApkChecksum", Base64.getUrlEncoder().withoutPadding().encodeToString(digest)));
    }

    private List<String> accountsOf(Device device) {
        List<String> stored = device.user == null ? null : googleAccounts.get(device.user.toLowerCase());
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored);
    }

    private static JSONObject state(String account, String userStatus, String deviceStatus) throws JSONException {
        return new JSONObject().put("AfwAccount", account).put("UserStatus", userStatus).put("DeviceStatus", deviceStatus);
    }

    private static Response result(JSONObject result) throws JSONException {
        return Response.json(new JSONObject().put("success", true).put("Result", result.toString()));
    }
}
