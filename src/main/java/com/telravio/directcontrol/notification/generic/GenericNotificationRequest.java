/*
 * Builds the JSON a device sends back for a generic notification. It wraps the device udid and a
 * one-element "Notifications" array holding the notification id and a user response. That response
 * is either a Delete action or a Submit action carrying a payload, and subclasses can enlarge the
 * payload by overriding getPayloadJsonObject.
 */
package com.telravio.directcontrol.notification.generic;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.notification.GenericNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericNotificationRequest {
    private final GenericNotification genericNotification;
    private final String buttonIdentifier;

    public GenericNotificationRequest(GenericNotification genericNotification, String buttonIdentifier) {
        this.genericNotification = genericNotification;
        this.buttonIdentifier = buttonIdentifier;
    }

    public GenericNotification getGenericNotification() {
        return genericNotification;
    }

    public String getButtonIdentifier() {
        return buttonIdentifier;
    }

    /**
     * A delete yields {"udid": …, "Notifications": [{"NotificationId": …, "UserResponse":
     * {"Action": "Delete"}}]}. A submit instead adds "Payload", and getPayloadJsonObject is called
     * only in that case.
     */
    public JSONObject getJSONObject(Context appContext, boolean isDelete) throws JSONException{
        JSONObject payload = new JSONObject();
        payload.put("udid", BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());

        JSONArray jsonArray = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("NotificationId", genericNotification.getNotificationId());

        JSONObject objAction = new JSONObject();
        if(isDelete){
            objAction.put("Action", "Delete");
        } else {
            objAction.put("Action", "Submit");
            objAction.put("Payload", getPayloadJsonObject());
        }

        obj.put("UserResponse", objAction);
        jsonArray.put(obj);
        payload.put("Notifications", jsonArray);
        return payload;
    }

    @NonNull
    protected JSONObject getPayloadJsonObject() throws JSONException{
        JSONObject btnIdentifier = new JSONObject();
        btnIdentifier.put(buttonIdentifier, true);
        return btnIdentifier;
    }
}
