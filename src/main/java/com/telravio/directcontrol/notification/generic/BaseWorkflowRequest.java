/*
 * Adds an extra response object to the submit payload of a generic notification button. It is
 * keyed by the button identifier plus "_AdditionalResponse", and subclasses supply its contents.
 */
package com.telravio.directcontrol.notification.generic;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.notification.GenericNotification;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWorkflowRequest extends GenericNotificationRequest {
    /**
     * Package-private, so only classes in this package can extend it.
     */
    BaseWorkflowRequest(GenericNotification genericNotification, String buttonIdentifier) {
        super(genericNotification, buttonIdentifier);
    }

    @NonNull
    @Override
    protected JSONObject getPayloadJsonObject() throws JSONException {
        // Starts from the parent's payload, so a button "Approve" yields {"Approve": true,
        // "Approve_AdditionalResponse": {...}}.
        JSONObject jsonObject = super.getPayloadJsonObject();
        jsonObject.put(getButtonIdentifier() + "_AdditionalResponse", getAdditionalJSONObject());
        return jsonObject;
    }

    /**
     * It should return a JSONObject object which includes all additional response of the request button. 
     */
    protected abstract JSONObject getAdditionalJSONObject() throws JSONException;
}
