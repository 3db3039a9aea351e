/*
 * Parses a JSON extra-data string into a confirmation-dialog text, a title and an optional nested
 * UiData block, and turns them back into JSON or a Parcel. The outer constructor fills the fields
 * from JSON, and getJSONObject with UiData.getJSONContent rebuilds the same keys, so parsed data
 * can be written back out. Both classes implement Parcelable, so in each one writeToParcel must
 * write fields in the order its Parcel constructor reads them. Equality compares every field with
 * checks that treat two nulls as equal.
 */
package com.telravio.directcontrol.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericNotificationExtraData implements Parcelable {
    private String confirmationDialogText;
    private String confirmationDialogTitle;
    private UiData confirmationDialogUiData;

    private static final String TAG = GenericNotificationExtraData.class.getSimpleName();

    private static final String KEY_ConfirmationDialogText = "ConfirmationDialogText";
    private static final String KEY_ConfirmationDialogTitle = "ConfirmationDialogTitle";
    private static final String KEY_ConfirmationDialogUiData = "ConfirmationDialogUiData";

    /**
     * Missing keys become empty strings through optString, while UiData stays null unless the key
     * holds a JSON object. If the string is not valid JSON, the error is logged and every field
     * stays null instead of the constructor throwing.
     */
    GenericNotificationExtraData(String extDataJsonStr) {
        try {
            JSONObject extDataJsonObj = new JSONObject(extDataJsonStr);

            confirmationDialogText = extDataJsonObj.optString(KEY_ConfirmationDialogText);
            confirmationDialogTitle = extDataJsonObj.optString(KEY_ConfirmationDialogTitle);
            JSONObject uiDataJsonObj = extDataJsonObj.optJSONObject(KEY_ConfirmationDialogUiData);
            if (uiDataJsonObj != null) {
                confirmationDialogUiData = new UiData(uiDataJsonObj);
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        }
    }

    public String getConfirmationDialogText() {
        return confirmationDialogText;
    }

    public UiData getConfirmationDialogUiData() {
        return confirmationDialogUiData;
    }

    /**
     * Keys match the ones the constructor reads, so the output can be parsed back into an equal
     * object. A null text or title leaves its key out, because JSONObject.put with a null value
     * removes the mapping.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(KEY_ConfirmationDialogText, confirmationDialogText);
        jsonObject.put(KEY_ConfirmationDialogTitle, confirmationDialogTitle);

        if (confirmationDialogUiData != null) {
            jsonObject.put(KEY_ConfirmationDialogUiData, confirmationDialogUiData.getJSONContent());
        }

        return jsonObject;
    }

    /**
     * Holds the assignment details for the confirmation dialog: an assignment type, start and end
     * time strings and a read-only flag, read from JSON or from a Parcel.
     */
    public static class UiData implements Parcelable {
        private static final String KEY_AssignmentType = "AssignmentType";
        private static final String KEY_StartTime = "StartTime";
        private static final String KEY_EndTime = "EndTime";
        private static final String KEY_ReadOnly = "ReadOnly";

        /**
         * The constant names are lowercase because the JSON value is lowercased before lookup, and
         * any value matching none of them maps to unknown.
         */
        public enum AssignmentType {
            window,
            perm,
            unknown
        }

        private AssignmentType assignmentType;
        private String startTime;
        private String endTime;
        private boolean readOnly;

        JSONObject getJSONContent() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(KEY_AssignmentType, assignmentType.name());
            jsonObject.put(KEY_StartTime, startTime);
            jsonObject.put(KEY_EndTime, endTime);
            jsonObject.put(KEY_ReadOnly, readOnly);

            return jsonObject;
        }

        /**
         * Missing strings become empty and a missing ReadOnly gives false. For example, "Window"
         * is lowercased to "window" and parsed as window, while an absent AssignmentType gives ""
         * and therefore unknown.
         */
        UiData(JSONObject uiDataJson) {
            assignmentType = parseAssignmentType(uiDataJson.optString(KEY_AssignmentType).toLowerCase());
            startTime = uiDataJson.optString(KEY_StartTime);
            endTime = uiDataJson.optString(KEY_EndTime);
            readOnly = uiDataJson.optBoolean(KEY_ReadOnly, false);
        }

        public AssignmentType getAssignmentType() {
            return assignmentType;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        /**
         * EnumUtils matching is exact and case-sensitive, which is why the caller lowercases
         * first. The result is never null, because unmatched input falls back to unknown.
         */
        @NonNull
        private AssignmentType parseAssignmentType(String type) {
            return EnumUtils.isValidEnum(AssignmentType.class, type) ? EnumUtils.getEnum(AssignmentType.class, type) : AssignmentType.unknown;
        }

        /**
         * Times are compared with StringUtils.equals, so two null times count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            boolean ret = false;
            if (obj instanceof UiData) {
                UiData uiData = (UiData) obj;
                ret = assignmentType == uiData.assignmentType &&
                        StringUtils.equals(startTime, uiData.startTime) &&
                        StringUtils.equals(endTime, uiData.endTime) &&
                        readOnly == uiData.readOnly;
            }
            return ret;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The type travels as its ordinal, with -1 standing for null. For example, perm is
            // written as 1.
            dest.writeInt(this.assignmentType == null ? -1 : this.assignmentType.ordinal());
            dest.writeString(this.startTime);
            dest.writeString(this.endTime);
            dest.writeByte(this.readOnly ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads in write order: ordinal, start, end, then the flag byte. The ordinal is turned
         * back with values()[n], so both sides rely on the same constant order, and -1 restores
         * null.
         */
        protected UiData(Parcel in) {
            int tmpAssignmentType = in.readInt();
            this.assignmentType = tmpAssignmentType == -1 ? null : AssignmentType.values()[tmpAssignmentType];
            this.startTime = in.readString();
            this.endTime = in.readString();
            this.readOnly = in.readByte() != 0;
        }

        public static final Creator<UiData> CREATOR = new Creator<UiData>() {
            @Override
            public UiData createFromParcel(Parcel source) {
                return new UiData(source);
            }

            @Override
            public UiData[] newArray(int size) {
                return new UiData[size];
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof GenericNotificationExtraData) {
            GenericNotificationExtraData extraData = (GenericNotificationExtraData) obj;
            // ObjectUtils.equals lets two absent UiData blocks match and otherwise delegates to
            // UiData.equals.
            ret = ObjectUtils.equals(confirmationDialogUiData, extraData.confirmationDialogUiData) &&
                    StringUtils.equals(confirmationDialogTitle, extraData.confirmationDialogTitle) &&
                    StringUtils.equals(confirmationDialogText, extraData.confirmationDialogText);
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.confirmationDialogText);
        dest.writeString(this.confirmationDialogTitle);
        // writeParcelable records the class before UiData's own fields, so readParcelable can find
        // UiData.CREATOR. A null UiData is written as null and read back as null.
        dest.writeParcelable(this.confirmationDialogUiData, flags);
    }

    /**
     * Reads text, title, then UiData, the same order writeToParcel uses. Swapping any two reads
     * would put values into the wrong fields.
     */
    private GenericNotificationExtraData(Parcel in) {
        this.confirmationDialogText = in.readString();
        this.confirmationDialogTitle = in.readString();
        this.confirmationDialogUiData = in.readParcelable(UiData.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract so that Parcel readers can rebuild instances through the
     * private Parcel constructor.
     */
    public static final Creator<GenericNotificationExtraData> CREATOR = new Creator<GenericNotificationExtraData>() {
        @Override
        public GenericNotificationExtraData createFromParcel(Parcel source) {
            return new GenericNotificationExtraData(source);
        }

        @Override
        public GenericNotificationExtraData[] newArray(int size) {
            return new GenericNotificationExtraData[size];
        }
    };
}
