/*
 * Carries a notification whose content holds text fields, an expiry time and a list of elements
 * such as buttons. parseContent turns a JSON content object into the fields, mapping each entry of
 * the Items array to a GenericNotificationElement with enum values checked against known names,
 * and getContent builds the reverse JSON. writeToParcel and the Parcel constructor pass the same
 * fields, element list included, in one fixed order after the superclass data. Callers then read
 * the text, look up an element by identifier or ask for the expiry in milliseconds.
 */
package com.telravio.directcontrol.notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericNotification extends NotificationItem {

    private static final String TAG_NOTIFICATION_ID = "NotificationId";
    private static final String TAG_SUMMARY_TEXT = "SummaryText";
    private static final String TAG_SUBTITLE = "Subtitle";
    private static final String TAG_LOCATION = "Location";
    private static final String TAG_EXPIRES = "Expires";
    private static final String TAG_FULL_TEXT = "FullText";
    private static final String TAG_ITEMS = "Items";

    public static final String TAG = GenericNotification.class.getSimpleName();
    private String notificationId;
    private String summaryText;
    private String subtitle;
    private String location;
    private String expires;
    private String fullText;
    private List<GenericNotificationElement> mElementList;

    public GenericNotification(String notiType, String notiStr, String notifyTime) throws JSONException, ParseException {
        super(notiType, notiStr, notifyTime);
    }

    public GenericNotification(BaseOperation operation) throws JSONException, ParseException {
        super(operation);
    }

    public GenericNotification(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    /**
     * Each text field goes through checkIfKeyIsNull, so a missing or JSON-null key gives null
     * rather than an empty string. When Items is absent or not an array the element list stays
     * null; otherwise it gets one element per entry in array order, and an entry that is not an
     * object makes getJSONObject throw JSONException.
     */
    @Override
    protected void parseContent(@NonNull JSONObject content) throws JSONException {
        this.notificationId = checkIfKeyIsNull(content, TAG_NOTIFICATION_ID);
        this.summaryText = checkIfKeyIsNull(content, TAG_SUMMARY_TEXT);
        this.subtitle = checkIfKeyIsNull(content, TAG_SUBTITLE);
        this.location = checkIfKeyIsNull(content, TAG_LOCATION);
        this.expires = checkIfKeyIsNull(content, TAG_EXPIRES);
        this.fullText = checkIfKeyIsNull(content, TAG_FULL_TEXT);

        JSONArray arr = content.optJSONArray(TAG_ITEMS);
        if (arr != null) {
            mElementList = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonItem = arr.getJSONObject(i);

                // Missing item keys read as empty strings, which the enum helpers map to Unknown,
                // Default and None; an ExtData object arrives here as its JSON text.
                GenericNotificationElement gnItem = new GenericNotificationElement(
                        getItemType(jsonItem.optString(GenericNotificationElement.TAG_Type)),
                        getButtonType(jsonItem.optString(GenericNotificationElement.TAG_ButtonType)),
                        getConfirmationDialogType(jsonItem.optString(GenericNotificationElement.TAG_ConfirmationDialogType)),
                        jsonItem.optString(GenericNotificationElement.TAG_Identifier),
                        jsonItem.optString(GenericNotificationElement.TAG_Text),
                        jsonItem.optString(GenericNotificationElement.TAG_TextColor),
                        jsonItem.optString(GenericNotificationElement.TAG_BackgroundColor),
                        jsonItem.optString(GenericNotificationElement.TAG_ExtData));
                mElementList.add(gnItem);
            }
        }
    }

    /**
     * Items is always written, as an empty array when the list is null, so parsing content without
     * Items, calling getContent and parsing again yields an empty list instead of null. Null text
     * fields are dropped, because org.json's put removes a key given a null value, and they parse
     * back to null.
     */
    @Override
    @NonNull
    protected JSONObject getContent() throws JSONException {
        JSONObject content = new JSONObject();
        content.put(TAG_NOTIFICATION_ID, this.notificationId);
        content.put(TAG_SUMMARY_TEXT, this.summaryText);
        content.put(TAG_SUBTITLE, this.subtitle);
        content.put(TAG_LOCATION, this.location);
        content.put(TAG_EXPIRES, this.expires);
        content.put(TAG_FULL_TEXT, this.fullText);
        JSONArray jsonArray = new JSONArray();
        if (mElementList != null) {
            for (int i = 0; i < mElementList.size(); i++) {
                jsonArray.put(mElementList.get(i).getJSONObject());
            }
        }
        content.put(TAG_ITEMS, jsonArray);
        return content;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLocation() {
        return location;
    }

    public String getFullText() {
        return fullText;
    }

    /**
     * Returns 0 when expires is null, empty or whitespace, or when getMillisecondFrom throws
     * ParseException, which is logged; a result of 0 therefore also stands for no usable expiry.
     */
    public long getExpiredDateInMills() {
        long expiryDateInMills = 0;
        if (StringUtils.isNoneBlank(expires)) {
            try {
                expiryDateInMills = getMillisecondFrom(expires);
            } catch (ParseException e) {
                LogUtil.error(TAG, "getExpiredDateInMills", e);
            }
        }
        return expiryDateInMills;
    }

    public List<GenericNotificationElement> getElementList() {
        return mElementList;
    }


    public String getNotificationId() {
        return notificationId;
    }

    /**
     * isNull is true for an absent key and for JSON null; any other value is read as text, so a
     * number 5 becomes the string 5.
     */
    private String checkIfKeyIsNull(JSONObject json, String key) {
        return (json.isNull(key)) ? null : json.optString(key);
    }

    /**
     * Returns the first element whose identifier matches ignoring case, for example OK matching
     * ok, or null when the list is null or nothing matches.
     */
    public GenericNotificationElement getElement(String identifier) {
        GenericNotificationElement element = null;
        if (mElementList == null) {
            return null;
        }
        for (GenericNotificationElement item : mElementList) {
            if (StringUtils.equalsIgnoreCase(item.getIdentifier(), identifier)) {
                element = item;
                break;
            }
        }
        return element;
    }

    /**
     * EnumUtils matches the exact constant name, case-sensitive, so Button maps to Button while
     * button, an empty string or null map to Unknown. The two helpers below follow the same rule,
     * with Default and None as fallbacks.
     */
    @NonNull
    private GenericNotificationElement.ItemType getItemType(String itemType) {
        return EnumUtils.isValidEnum(GenericNotificationElement.ItemType.class, itemType) ?
                EnumUtils.getEnum(GenericNotificationElement.ItemType.class, itemType) :
                GenericNotificationElement.ItemType.Unknown;
    }

    @NonNull
    private GenericNotificationElement.ButtonType getButtonType(String buttonType) {
        return EnumUtils.isValidEnum(GenericNotificationElement.ButtonType.class, buttonType) ?
                EnumUtils.getEnum(GenericNotificationElement.ButtonType.class, buttonType) :
                GenericNotificationElement.ButtonType.Default;
    }

    @NonNull
    private GenericNotificationElement.ConfirmationDialogType getConfirmationDialogType(String type) {
        return EnumUtils.isValidEnum(GenericNotificationElement.ConfirmationDialogType.class, type) ?
                EnumUtils.getEnum(GenericNotificationElement.ConfirmationDialogType.class, type) :
                GenericNotificationElement.ConfirmationDialogType.None;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * After the superclass data, writes the six strings and then the element list; a null list is
     * written as a marker that createTypedArrayList reads back as null, keeping null distinct from
     * empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.notificationId);
        dest.writeString(this.summaryText);
        dest.writeString(this.subtitle);
        dest.writeString(this.location);
        dest.writeString(this.expires);
        dest.writeString(this.fullText);
        dest.writeTypedList(this.mElementList);
    }

    /**
     * Reads the fields in the order writeToParcel writes them, rebuilding each element through
     * GenericNotificationElement.CREATOR.
     */
    protected GenericNotification(Parcel in) {
        super(in);
        this.notificationId = in.readString();
        this.summaryText = in.readString();
        this.subtitle = in.readString();
        this.location = in.readString();
        this.expires = in.readString();
        this.fullText = in.readString();
        this.mElementList = in.createTypedArrayList(GenericNotificationElement.CREATOR);
    }

    public static final Parcelable.Creator<GenericNotification> CREATOR = new Parcelable.Creator<GenericNotification>() {
        @Override
        public GenericNotification createFromParcel(Parcel source) {
            return new GenericNotification(source);
        }

        @Override
        public GenericNotification[] newArray(int size) {
            return new GenericNotification[size];
        }
    };
}
