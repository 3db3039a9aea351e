/*
 * Answers a workflow button with a free-text reason, placed under "Reason" in the additional
 * response object.
 */
package com.telravio.directcontrol.notification.generic;

import com.telravio.directcontrol.notification.GenericNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowReasonRequest extends BaseWorkflowRequest {
    private final String reason;

    public WorkflowReasonRequest(GenericNotification genericNotification, String buttonIdentifier, String reason) {
        super(genericNotification, buttonIdentifier);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    protected JSONObject getAdditionalJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Reason", reason);
        return jsonObject;
    }
}
