/*
 * Builds the JSON bodies sent to the command server. createCommonRequestPayLoad adds the device
 * UDID and CID to every request. An Idle request holds only a Status; an acknowledged request also
 * carries an ACKS array of per-command acks made by makeAcknowledge. Builders return null when
 * input is missing or JSON construction fails, and callers treat null as nothing to send.
 */
package com.telravio.directcontrol.command;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {
    static final String TAG = "RequestUtils";
    public static final String ACKS = "ACKS";
    public static final String STATUS = "Status";
    public static final String UDID = "UDID";
    public static final String CID = "CID";
    public static final String ACKS_CMDUID = "cmdUid";
    public static final String ACKS_STATUS = "status";
    public static final String ACKS_PAYLOAD = "payload";

    public static JSONObject createRequestPayLoad() {
        JSONObject request = null;
        try {
            // The result looks like {"Status":"Idle","UDID":...,"CID":...}; it is null only if a
            // JSONException is thrown.
            request = createCommonRequestPayLoad(new JSONObject()
                    .put(STATUS, ActStatus.Idle.name()));
        } catch (JSONException e) {
            LogUtil.error(TAG, "Failed to construct request message", e);
        }
        return request;
    }

    public static JSONObject createAcknowledgedPayLoad(Map<String, ?> commands) {
        JSONObject request = null;
        if (commands != null) {
            LogUtil.debug(TAG, "Number of commands " + commands.size());
            JSONArray acks = new JSONArray();
            for (Map.Entry<String, ?> command : commands.entrySet()) {
                LogUtil.debug(TAG, "command " + command.getValue());
                // Only string values are used, each holding an ack JSON stored by
                // AcknowledgeHelper; for example, three stored entries with one unparsable give an
                // array of two.
                if (command.getValue() instanceof String) {
                    try {
                        JSONObject ack = new JSONObject(command.getValue().toString());
                        acks.put(ack);
                    } catch (JSONException e) {
                        LogUtil.error(TAG, "should be able to convert to json", e);
                    }
                }else {
                    LogUtil.error(TAG, "should be saved in json string format");
                }
            }
            // An empty array, e.g. from a map with no usable entries, makes this return null.
            request = createAcknowledgedPayLoad(acks);
        } else {
            LogUtil.debug(TAG, "No commands handled");
        }
        return request;
    }

    public static JSONObject makeAcknowledge(String cmdUid, ActStatus status) {
        return makeAcknowledge(cmdUid, status, null);
    }

    public static JSONObject makeAcknowledge(String cmdUid, ActStatus status, String payload) {
        JSONObject request = null;
        if (cmdUid != null && status != null){
            try {
                // The status goes under the "Status" key, e.g. {"cmdUid":"c1","Status":"Failure"}.
                request = new JSONObject().put(ACKS_CMDUID, cmdUid).put(STATUS, status.name());
                // A null, empty or whitespace-only payload is left out entirely.
                if (StringUtils.isNotBlank(payload)) {
                    request.put(ACKS_PAYLOAD, payload);
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "Failed to construct acknowledge ", e);
            }
        } else {
            LogUtil.warning(TAG, "cmdUid "+cmdUid + " status: "+status);
        }
        // Returns null when cmdUid or status is null, and AcknowledgeHelper then refuses to store
        // it.
        return request;
    }

    public static JSONObject createAcknowledgedPayLoad(@NonNull JSONArray ackArray) {
        JSONObject request = null;
        try {

            int len = ackArray.length();
            // With no acks there is nothing to post, so null is returned and BaseCommandService
            // stops its loop.
            if (len > 0) {
                request = createCommonRequestPayLoad(new JSONObject().put(STATUS, ActStatus.Acknowledged.name())
                        .put(ACKS, ackArray));
                // toString(2) indents by two spaces, and only for the log line.
                LogUtil.debug(TAG, "createAcknowledgedPayLoad " + request.toString(2));
            } else {
                LogUtil.warning(TAG, "array size is 0 noting to post");
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "Failed to construct Bulk acknowledge message", e);
        }
        return request;
    }

    @NonNull
    private static JSONObject createCommonRequestPayLoad(@NonNull JSONObject request) throws JSONException{
        ADevice device = ADevice.getInstance(TelravioApplication.getAppInstance());
        // Adds the fields to the passed object and returns that same object, so callers chain it
        // onto their status field.
        return request.put(UDID, BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID())
                      .put(CID, device.getSystemId());
    }
}
