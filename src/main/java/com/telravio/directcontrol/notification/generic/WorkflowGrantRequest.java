/*
 * Answers a workflow button with an assignment type and, for a time window, a start and end time.
 * Both times are formatted in GMT with an RFC 1123-style pattern.
 */
package com.telravio.directcontrol.notification.generic;

import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.GenericNotificationExtraData;
import com.telravio.directcontrol.utilities.DateTimeUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowGrantRequest extends BaseWorkflowRequest {
    /**
     * Day name, date, time and zone name, formatted through a GMT formatter.
     */
    private static final String TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    private final GenericNotificationExtraData.UiData.AssignmentType assignmentType;
    // The request time is in GMT.
    private final Date startTime;
    /**
     * Read only for the window assignment type, so for other types the times may be null without
     * effect.
     */
    private final Date endTime;

    public WorkflowGrantRequest(GenericNotification genericNotification, String buttonIdentifier, GenericNotificationExtraData.UiData.AssignmentType assignmentType, Date startTime, Date endTime) {
        super(genericNotification, buttonIdentifier);
        this.assignmentType = assignmentType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected JSONObject getAdditionalJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The enum constant's name is sent as-is, so renaming a constant changes the wire value.
        jsonObject.put("AssignmentType", assignmentType.name());
        if (assignmentType == GenericNotificationExtraData.UiData.AssignmentType.window) {
            // Removes any "+00:00" from the zone text, so a zone rendered as GMT+00:00 becomes
            // GMT.
            jsonObject.put("StartTime", DateTimeUtil.getSimpleDateFormatGMT(TIME_FORMAT).format(startTime).replace("+00:00", ""));
            jsonObject.put("EndTime", DateTimeUtil.getSimpleDateFormatGMT(TIME_FORMAT).format(endTime).replace("+00:00", ""));
        }
        return jsonObject;
    }
}
