// Stand-in for the management server's device-log upload paths and the states its report answers tell a device (part of the server stand-in, see StandInServer).
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log uploads and report answers.
 * <ul>
 * <li>{@code POST /DeviceLog/PostDeviceLog} and {@code POST /DeviceLog/PostDeviceAuditLog}, from an
 * enrolled device proving itself (otherwise 401): a multipart form with the device id
 * ("DeviceId"/"deviceId"), "MailPayload" and the log file; each is kept as an {@link Upload}
 * ({@link #uploads(StandInServer)}) and answered {"success":true}. A form without a file part is
 * refused.</li>
 * <li>What the administrator did to a device, told in its report answers (UpdateDevSettings and
 * ObtainDevSettings merge {@link Device#settings}): {@link #deleteDevice} (Status false, ErrorCode
 * -2), {@link #terminateDevice} (DeviceState 4), {@link #disableTenant} (Status false, ErrorCode
 * -15), {@link #requireMinVersion} (AppMinVersion).</li>
 * </ul>
 */
public final class ReportRoutes {
    /** One uploaded log. */
    public static final class Upload {
        public final String path;
        /** The udid the upload proved. */
        public final String identity;
        public final String deviceId;
        public final String mailPayload;
        public final String fileField;
        public final String fileName;
        /** The file part as the server read it (text; binary bytes don't survive exactly). */
        public final String file;

        Upload(String path, String identity, String deviceId, String mailPayload, String fileField, String fileName, String file) {
            this.path = path;
            this.identity = identity;
            this.deviceId = deviceId;
            this.mailPayload = mailPayload;
            this.fileField = fileField;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private static final Map<StandInServer, List<Upload>> UPLOADS = Collections.synchronizedMap(new WeakHashMap<>());

    private ReportRoutes() {
    }

    public static void install(StandInServer server) {
        server.route("/DeviceLog/PostDeviceLog", request -> upload(server, request));
        server.route("/DeviceLog/PostDeviceAuditLog", request -> upload(server, request));
    }

    /** The logs uploaded to the server, in order of arrival. */
    public static List<Upload> uploads(StandInServer server) {
        List<Upload> list = UPLOADS.get(server);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** The administrator deleted the device: its reports are answered with error -2. */
    public static void deleteDevice(Device device, String message) throws JSONException {
        answer(device, new JSONObject().put("Status", false).put("ErrorCode", -2).put("ErrorMessage", message));
    }

    /** The device is terminated: its settings answers carry DeviceState 4. */
    public static void terminateDevice(Device device) throws JSONException {
        answer(device, new JSONObject().put("DeviceState", 4));
    }

    /** The device's tenant is disabled: its reports are answered with error -15. */
    public static void disableTenant(Device device) throws JSONException {
        answer(device, new JSONObject().put("Status", false).put("ErrorCode", -15).put("ErrorMessage", "The tenant is disabled."));
    }

    /** The lowest client version (versionCode) the server accepts. */
    public static void requireMinVersion(Device device, int versionCode) throws JSONException {
        answer(device, new JSONObject().put("AppMinVersion", String.valueOf(versionCode)));
    }

    private static void answer(Device device, JSONObject fields) throws JSONException {
        synchronized (device.settings) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.settings.put(key, fields.get(key));
            }
        }
    }

    private static Response upload(StandInServer server, Request request) throws Exception {
        return EnrollRoutes.deviceOnly(server, request, device -> {
            Map<String, String[]> parts = multipart(request);
            String deviceId = null;
            String mail = null;
            String[] file = null;
            for (Map.Entry<String, String[]> part : parts.entrySet()) {
                if (part.getValue()[0] != null) {
                    file = new String[]{part.getKey(), part.getValue()[0], part.getValue()[1]};
                } else if (part.getKey().equalsIgnoreCase("DeviceId")) {
                    deviceId = part.getValue()[1];
                } else if (part.getKey().equals("MailPayload")) {
                    mail = part.getValue()[1];
                }
            }
            if (file == null) {
                return Response.json(EnrollRoutes.refusal("The upload carries no log file."));
            }
            UPLOADS.computeIfAbsent(server, s -> Collections.synchronizedList(new ArrayList<>()))
                    .add(new Upload(request.path, device.udid, deviceId, mail, file[0], file[1], file[2]));
            return Response.json(new JSONObject().put("success", true));
        });
    }

    /** The parts of a multipart/form-data body: name to {file name or null, content}. */
    static Map<String, String[]> multipart(Request request) {
        Map<String, String[]> parts = new LinkedHashMap<>();
        String type = String.valueOf(request.header("Content-Type"));
        int b = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (b < 0 || request.body == null) {
            return parts;
        }
        String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        for (String part : request.body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, new String[]{attribute(headers, "filename"), content});
            }
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                String[] kv = item.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1].replace("\"", "");
                }
            }
        }
        return null;
    }
}
