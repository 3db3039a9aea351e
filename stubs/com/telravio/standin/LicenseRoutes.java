// Stand-in for the management server's Samsung licence keys (part of the server stand-in, see StandInServer): the ELM and KLMS keys it issues to a Knox device.
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tenant's Samsung licences, as keys this server issues to each Knox device (the device's
 * licence service refuses them: no key passes the SDK stand-in's activation). Each key comes with
 * its checksum, the Base64 SHA-256 of the key; a device keeps its keys for the server's life.
 * <ul>
 * <li>At enrollment (EnrollRoutes), a device whose payload reports a "KnoxApiLevel" above 0 gets
 * "ELMLicenseKey" and "ELMLicenseChecksum" ({@link #putElmLicense}).</li>
 * <li>{@code POST /IosAppRest/GetLicenseKey} (form: udid, configKey), a device path: for configKey
 * "KLMSLicenseKey", Result {"KLMSLicenseKey","KLMSLicenseChecksum","ELMLicenseKey",
 * "ELMLicenseChecksum"}; any other configKey is refused.</li>
 * </ul>
 */
public final class LicenseRoutes {
    private static final Map<Device, JSONObject> KEYS = Collections.synchronizedMap(new WeakHashMap<>());

    private LicenseRoutes() {
    }

    public static void install(StandInServer server) {
        server.route("/IosAppRest/GetLicenseKey", request -> EnrollRoutes.deviceOnly(server, request,
                device -> licenseKey(device, request)));
    }

    /** The keys issued to the device: ELMLicenseKey/Checksum and KLMSLicenseKey/Checksum. */
    public static JSONObject keys(Device device) {
        synchronized (KEYS) {
            JSONObject keys = KEYS.get(device);
            if (keys == null) {
                try {
                    keys = new JSONObject();
                    issue(keys, "ELMLicense", "ELM");
                    issue(keys, "KLMSLicense", "KLMS");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                KEYS.put(device, keys);
            }
            return keys;
        }
    }

    /** Adds the device's ELM key and checksum to an enrollment result. */
    public static void putElmLicense(Device device, JSONObject result) throws JSONException {
        JSONObject keys = keys(device);
        result.put("ELMLicenseKey", keys.getString("ELMLicenseKey"))
                .put("ELMLicenseChecksum", keys.getString("ELMLicenseChecksum"));
    }

    private static Response licenseKey(Device device, Request request) throws JSONException {
        if (!"KLMSLicenseKey".equals(request.param("configKey"))) {
            return Response.json(new JSONObject().put("success", false).put("Message", "No licence of that kind."));
        }
        JSONObject keys = keys(device);
        JSONObject result = new JSONObject();
        for (String name : new String[] {"KLMSLicenseKey", "KLMSLicenseChecksum", "ELMLicenseKey", "ELMLicenseChecksum"}) {
            result.put(name, keys.getString(name));
        }
        return Response.json(new JSONObject().put("success", true).put("Result", result));
    }

    private static void issue(JSONObject keys, String name, String kind) throws JSONException {
        String key = "STANDIN-" + kind + "-" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        try {
            keys.put(name + "Key", key).put(name + "Checksum", Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
