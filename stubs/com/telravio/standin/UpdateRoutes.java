// Stand-in for the management server's client-update paths: which client build it offers a device, and the download of that build (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Response;

import org.json.JSONObject;

/**
 * The client build the server offers, set with {@link #publish} (its versionCode and APK bytes).
 * <ul>
 * <li>{@code GET /IosAppRest/GetClientUpdateInfo?deviceId=...}, from an enrolled device proving
 * itself (otherwise 401): {"Status":true,"AppId","Version","Url","AppLatestVersion","AppMinVersion"}
 * naming the published build and its download URL on this server, or {"Status":false} when none
 * is published.</li>
 * <li>{@code GET /ClientUpdate/client.apk}: the published build's bytes (404 when none).</li>
 * </ul>
 */
public final class UpdateRoutes {
    private static final String DOWNLOAD = "/ClientUpdate/client.apk";

    private final StandInServer mServer;
    private volatile String mPackage;
    private volatile int mVersion;
    private volatile int mMinVersion;
    private volatile byte[] mApk;

    private UpdateRoutes(StandInServer server) {
        mServer = server;
    }

    public static UpdateRoutes install(StandInServer server) {
        UpdateRoutes routes = new UpdateRoutes(server);
        server.route("/IosAppRest/GetClientUpdateInfo", request -> EnrollRoutes.deviceOnly(server, request,
                device -> Response.json(routes.updateInfo())));
        server.route(DOWNLOAD, request -> routes.download());
        server.updates = routes;
        return routes;
    }

    /** Offers the build of packageName with versionCode (minVersion: the lowest the server accepts). */
    public UpdateRoutes publish(String packageName, int versionCode, int minVersion, byte[] apk) {
        mPackage = packageName;
        mVersion = versionCode;
        mMinVersion = minVersion;
        mApk = apk;
        return this;
    }

    /** Puts the published build's version and lowest accepted version into a settings answer (nothing when none is published). */
    void putVersions(JSONObject answer) throws org.json.JSONException {
        if (mApk != null) {
            answer.put("AppLatestVersion", String.valueOf(mVersion)).put("AppMinVersion", String.valueOf(mMinVersion));
        }
    }

    private JSONObject updateInfo() throws Exception {
        if (mApk == null) {
            return new JSONObject().put("Status", false);
        }
        return new JSONObject().put("Status", true).put("AppId", mPackage).put("Version", String.valueOf(mVersion))
                .put("Url", mServer.url() + DOWNLOAD)
                .put("AppLatestVersion", String.valueOf(mVersion)).put("AppMinVersion", String.valueOf(mMinVersion));
    }

    private Response download() {
        byte[] apk = mApk;
        if (apk == null) {
            return Response.status(404, "Not Found");
        }
        return new Response(200, "application/vnd.android.package-archive", apk);
    }
}
