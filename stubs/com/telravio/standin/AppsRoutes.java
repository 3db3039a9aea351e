// Stand-in for the management server's app store and web-app paths (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The apps a stand-in server offers, and the paths the client asks about them.
 * <pre>
 * AppsRoutes apps = server.apps();                                       // installed on every server
 * apps.addWebApp("wa1", "Wiki", "https://wiki.example/");                  // opens without credentials
 * apps.addCredentialWebApp("wa2", "Mail", "https://mail.example/");        // asks the user for user name / password
 * apps.addMobileApp("ma1", "Notes", "com.example.notes", 3, "1.3", binary); // in-house, to the device
 * apps.credential("wa2")                                                   // {user, password} the client saved
 * </pre>
 * Paths (device paths need an enrolled device proving itself, otherwise 401):
 * <ul>
 * <li>{@code POST /IosAppRest/GetAllApps} (udid): {"success":true,"Result":{"Apps":[...],"Tags":[],
 * "AllowPasswordView":true,"DefaultTag":null,"PreferredTenantCname":""}}; a credential app carries the
 * user name saved for it ("" when none) and PasswordIsSet.</li>
 * <li>{@code POST /security/SSO}: a new .ASPXAUTH session cookie for the device, {"success":true}.</li>
 * <li>{@code POST /security/GetOneTimePassword} (use): a one-use password in Result, issued to the
 * device's user (it signs in a browser on HandleAppClick, or enrolls a work profile, see EnrollRoutes).</li>
 * <li>{@code GET /uprest/HandleAppClick?appkey=} (the browser, with the session cookie or
 * {@code &OneTimePass=}): 302 to the app's address; 401 without either, 404 for an unknown app.
 * {@code GET /security/Logout?redirecturl=} (an external browser): 302 to the redirect on this server.</li>
 * <li>{@code POST /uprest/GenerateAppBinaryInfo} (appkey): Result {"DownloadUrl","Checksum" (SHA-256 hex)};
 * {@code POST /uprest/GenerateAppBinaryUrl} (appkey): Result = the URL. Refused for an app that is not
 * an in-house mobile app.</li>
 * <li>{@code GET /standin/AppBinary?appkey=}: the package bytes; 404 when the server holds none for the app.</li>
 * <li>{@code GET /standin/AppIcon?appkey=} (each app's Icon): a PNG in a colour taken from the app's name.</li>
 * <li>{@code POST /uprest/SetUserCredsForApp?appkey=} {"Username","Password"?}: stores them (a missing
 * Password keeps the stored one); {@code POST /uprest/GetMCFA} (appkey): Result {"u","p"};
 * {@code GET /uprest/MarkAppVisited?appkey=}: the app is no longer new.</li>
 * </ul>
 */
public final class AppsRoutes {
    public static final String BINARY_PATH = "/standin/AppBinary";
    public static final String ICON_PATH = "/standin/AppIcon";

    private final StandInServer mServer;
    /** The app records in the server's format, in order of adding. */
    private final List<JSONObject> mApps = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> mBinaries = new ConcurrentHashMap<>();
    /** Saved credentials by app key: {user, password}. */
    private final Map<String, String[]> mCredentials = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private AppsRoutes(StandInServer server) {
        mServer = server;
    }

    /** Adds the app paths to the server; returns the app catalogue they answer from. */
    public static AppsRoutes install(StandInServer server) {
        AppsRoutes apps = new AppsRoutes(server);
        server.route("/IosAppRest/GetAllApps", request -> EnrollRoutes.deviceOnly(server, request, device -> apps.allApps()));
        server.route("/security/SSO", request -> EnrollRoutes.deviceOnly(server, request, device ->
                Response.json(new JSONObject().put("success", true))
                        .header("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + server.newSession(device.udid) + "; path=/; secure; HttpOnly")));
        server.route("/security/GetOneTimePassword", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            String otp = Long.toString(apps.mRandom.nextLong() & Long.MAX_VALUE, 36);
            server.oneTimePasswords.put(otp, device.user);
            return Response.json(new JSONObject().put("success", true).put("Result", otp));
        }));
        server.route("/uprest/HandleAppClick", apps::appClick);
        server.route("/security/Logout", request -> {
            String redirect = request.param("redirecturl");
            return redirect == null ? Response.html("<html><body>Signed out.</body></html>")
                    : Response.status(302, "").header("Location", redirect);
        });
        server.route("/uprest/GenerateAppBinaryInfo", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            JSONObject app = apps.inHouseApp(request.param("appkey"));
            if (app == null) {
                return Response.json(refusal("No package for this app."));
            }
            return Response.json(new JSONObject().put("success", true).put("Result", new JSONObject()
                    .put("DownloadUrl", apps.binaryUrl(app)).put("Checksum", apps.checksum(app))));
        }));
        server.route("/uprest/GenerateAppBinaryUrl", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            JSONObject app = apps.inHouseApp(request.param("appkey"));
            return Response.json(app == null ? refusal("No package for this app.")
                    : new JSONObject().put("success", true).put("Result", apps.binaryUrl(app)));
        }));
        server.route(BINARY_PATH, request -> {
            byte[] binary = apps.mBinaries.get(String.valueOf(request.param("appkey")));
            return binary == null ? Response.status(404, "No package for this app.")
                    : new Response(200, "application/vnd.android.package-archive", binary);
        });
        server.route(ICON_PATH, request -> {
            JSONObject app = apps.app(request.param("appkey"));
            return app == null ? Response.status(404, "No such app.") : new Response(200, "image/png", icon(app));
        });
        server.route("/uprest/SetUserCredsForApp", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            String key = request.param("appkey");
            JSONObject body = request.json();
            if (apps.app(key) == null || body == null || !body.has("Username")) {
                return Response.json(refusal("Cannot save the credentials."));
            }
            String[] old = apps.mCredentials.get(key);
            String password = body.has("Password") ? body.getString("Password") : old == null ? "" : old[1];
            apps.mCredentials.put(key, new String[]{body.getString("Username"), password});
            return Response.json(new JSONObject().put("success", true));
        }));
        server.route("/uprest/GetMCFA", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            String[] saved = apps.mCredentials.get(String.valueOf(request.param("appkey")));
            return Response.json(saved == null ? refusal("No credentials for this app.")
                    : new JSONObject().put("success", true).put("Result", new JSONObject().put("u", saved[0]).put("p", saved[1])));
        }));
        server.route("/uprest/MarkAppVisited", request -> EnrollRoutes.deviceOnly(server, request, device -> {
            JSONObject app = apps.app(request.param("appkey"));
            if (app != null) {
                app.put("IsNewApp", false);
            }
            return Response.json(new JSONObject().put("success", app != null));
        }));
        server.apps = apps;
        return apps;
    }

    /** A web app that opens without credentials (a bookmark). */
    public AppsRoutes addWebApp(String key, String name, String url) throws JSONException {
        mApps.add(common(key, name, "Web").put("Url", url).put("WebAppType", "Bookmark").put("Automatic", true));
        return this;
    }

    /** A web app that signs the user in with a user name and password kept for it. */
    public AppsRoutes addCredentialWebApp(String key, String name, String url) throws JSONException {
        mApps.add(common(key, name, "Web").put("Url", url).put("WebAppType", "UsernamePassword")
                .put("Automatic", true).put("credentials", true));
        return this;
    }

    /** An in-house app installed to the device; binary null: the server holds no package for it. */
    public AppsRoutes addMobileApp(String key, String name, String packageName, int versionCode, String versionName,
                                   byte[] binary) throws JSONException {
        mApps.add(common(key, name, "Mobile").put("MobileAppType", "Android").put("MobileAppSource", "InHouse")
                .put("MobileAppPackageId", packageName).put("Version", versionCode).put("VersionName", versionName)
                .put("Destination", "Device").put("Automatic", true));
        if (binary != null) {
            mBinaries.put(key, binary);
        }
        return this;
    }

    /** The {user, password} the client saved for an app, or null. */
    public String[] credential(String key) {
        return mCredentials.get(key);
    }

    private JSONObject common(String key, String name, String type) throws JSONException {
        return new JSONObject().put("AppType", type).put("_RowKey", key).put("_PartitionKey", mServer.tenantId())
                .put("Name", name).put("Description", name + " (" + type.toLowerCase() + " app of the stand-in)")
                .put("AdminTag", "Stand-in apps").put("IsNewApp", true);
    }

    private JSONObject app(String key) {
        synchronized (mApps) {
            for (JSONObject app : mApps) {
                if (app.optString("_RowKey").equals(key)) {
                    return app;
                }
            }
        }
        return null;
    }

    private JSONObject inHouseApp(String key) {
        JSONObject app = app(key);
        return app != null && "InHouse".equals(app.optString("MobileAppSource")) ? app : null;
    }

    private Response allApps() throws JSONException {
        JSONArray list = new JSONArray();
        synchronized (mApps) {
            for (JSONObject app : mApps) {
                JSONObject answer = new JSONObject(app.toString());
                answer.put("Icon", mServer.url() + ICON_PATH + "?appkey=" + app.getString("_RowKey"));
                if (answer.optBoolean("credentials")) {
                    String[] saved = mCredentials.get(app.getString("_RowKey"));
                    answer.put("Username", saved == null ? "" : saved[0]);
                    answer.put("PasswordIsSet", saved != null && !saved[1].isEmpty());
                }
                answer.remove("credentials");
                list.put(answer);
            }
        }
        return Response.json(new JSONObject().put("success", true).put("Result", new JSONObject()
                .put("Apps", list).put("Tags", new JSONArray()).put("AllowPasswordView", true)
                .put("DefaultTag", JSONObject.NULL).put("PreferredTenantCname", "")));
    }

    /** The browser's request: signed in by the session cookie or a one-time password, it goes on to the app. */
    private Response appClick(Request request) throws JSONException {
        String session = request.cookie(StandInServer.SESSION_COOKIE);
        String otp = request.param("OneTimePass");
        boolean signedIn = (session != null && mServer.sessions.containsKey(session))
                || (otp != null && mServer.oneTimePasswords.remove(otp) != null);
        if (!signedIn) {
            return Response.status(401, "Sign in first.");
        }
        JSONObject app = app(request.param("appkey"));
        if (app == null || !app.has("Url")) {
            return Response.status(404, "No such web app.");
        }
        if ("true".equals(request.param("markAppVisited"))) {
            app.put("IsNewApp", false);
        }
        return Response.status(302, "").header("Location", app.getString("Url"));
    }

    private String binaryUrl(JSONObject app) throws JSONException {
        try {
            return mServer.url() + BINARY_PATH + "?appkey=" + URLEncoder.encode(app.getString("_RowKey"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String checksum(JSONObject app) throws JSONException {
        byte[] binary = mBinaries.get(app.getString("_RowKey"));
        if (binary == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(binary)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 96-pixel square in a colour taken from the app's name, lighter in its lower part. */
    private static byte[] icon(JSONObject app) throws IOException {
        Color color = Color.getHSBColor((app.optString("Name").hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, (y > 60 ? color.brighter() : color).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("success", false).put("Message", message);
    }
}
