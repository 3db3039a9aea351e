// Stand-in for the management server's client-command channel (part of the server stand-in, see StandInServer): the client commands it keeps for each device, handed out and acknowledged on HandleClientAppCommands.
package com.telravio.standin;

import com.telravio.standin.StandInServer.Device;
import com.telravio.standin.StandInServer.Request;
import com.telravio.standin.StandInServer.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client commands of the stand-in (the channel a server of version 16.11 and above uses for
 * notifications, 18.2 and above for derived credentials):
 * <pre>
 * Map&lt;String, String&gt; push = ClientCommandRoutes.push(device, "SendMessageNotification", content);
 *                                       // queued (pending until acknowledged), and the push that announces it
 * device.clientCommands                 // the pending ones, by cmdUid
 * device.clientAcks                     // every acknowledgement the device sent
 * </pre>
 * {@code POST /IosAppRest/HandleClientAppCommands} (an enrolled device only): the body is the
 * device's request ({"Status":"Idle","UDID","CID"}, or {"Status":"Acknowledged","ACKS":[{"cmdUid",
 * "Status"}],...} with the acks of the batch it ran); each ack is recorded in
 * {@link Device#clientAcks} and its command dropped. The answer is {"Status":true,"operations":[
 * {"cmdUid","UDID","operation","content","generatedDate"}]} with the commands still pending, or
 * {"Status":true} with no list when none are (which ends the device's loop). The content is the
 * command's JSON wrapped as the client reads it (CMS SignedData over UTF-16LE, Base64, as
 * {@link CommandRoutes#wrapProfile}).
 */
public final class ClientCommandRoutes {

    private ClientCommandRoutes() {
    }

    public static void install(StandInServer server) {
        server.route("/IosAppRest/HandleClientAppCommands", request -> EnrollRoutes.deviceOnly(server, request,
                device -> handle(device, request)));
    }

    /**
     * Queues a client command for the device (its cmdUid is the content's "CommandUuid" when it has
     * one, else a new one) and returns the push the server sends for it: {"data_key" (the
     * operation),"data_value" (the content, URL-encoded JSON),"notify_time"}.
     */
    public static Map<String, String> push(Device device, String operation, JSONObject content) throws Exception {
        String cmdUid = content.optString("CommandUuid", UUID.randomUUID().toString());
        device.clientCommands.put(cmdUid, new JSONObject().put("cmdUid", cmdUid).put("UDID", device.udid)
                .put("operation", operation).put("content", CommandRoutes.wrapProfile(content.toString()))
                .put("generatedDate", time(System.currentTimeMillis())));
        Map<String, String> data = new LinkedHashMap<>();
        data.put("data_key", operation);
        data.put("data_value", URLEncoder.encode(content.toString(), "UTF-8"));
        data.put("notify_time", time(System.currentTimeMillis()));
        return data;
    }

    /** A time as the server writes it (UTC, milliseconds). */
    static String time(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    private static Response handle(Device device, Request request) throws JSONException {
        JSONObject body = request.json();
        JSONArray acks = body == null ? null : body.optJSONArray("ACKS");
        for (int i = 0; acks != null && i < acks.length(); i++) {
            JSONObject ack = acks.optJSONObject(i);
            if (ack != null) {
                device.clientAcks.add(ack);
                device.clientCommands.remove(ack.optString("cmdUid"));
            }
        }
        JSONObject answer = new JSONObject().put("Status", true);
        synchronized (device.clientCommands) {
            if (!device.clientCommands.isEmpty()) {
                answer.put("operations", new JSONArray(new ArrayList<>(device.clientCommands.values())));
            }
        }
        return Response.json(answer);
    }
}
