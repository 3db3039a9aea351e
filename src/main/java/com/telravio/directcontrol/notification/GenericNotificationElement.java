/*
 * Describes one item of a generic notification, such as a button, with its kind, confirmation
 * dialog, identifier, text, colors and optional extra data. GenericNotification creates it from
 * parsed JSON through the package-private constructor, and getJSONObject writes it back to JSON
 * under the same keys. writeToParcel and the private Parcel constructor move it between processes,
 * storing the enums by ordinal. equals compares every field, the enums by identity and the strings
 * and extra data by value.
 */
package com.telravio.directcontrol.notification;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericNotificationElement implements Parcelable {
    /**
     * Keys shared with GenericNotification, which reads each entry of its Items array under these
     * names.
     */
    static final String TAG_Type = "Type";
    static final String TAG_ButtonType = "ButtonType";
    static final String TAG_ConfirmationDialogType = "ConfirmationDialogType";
    static final String TAG_Identifier = "Identifier";
    static final String TAG_Text = "Text";
    static final String TAG_TextColor = "TextColor";
    static final String TAG_BackgroundColor = "BackgroundColor";
    static final String TAG_ExtData = "ExtData";

    public static final String TAG = GenericNotificationElement.class.getSimpleName();
    private ItemType type;
    private ButtonType buttonType;
    private ConfirmationDialogType confirmationDialogType;
    private String identifier;
    private String text;
    private String textColor;
    private String backgroundColor;
    private GenericNotificationExtraData extData;

    /**
     * Constant names are matched against JSON text exactly, and the Parcel form records each
     * constant's position in its list, so writer and reader must see the same constant order.
     */
    public enum ItemType {
        Unknown, Button
    }

    public enum ButtonType {
        Default, Ok, Cancel
    }

    public enum ConfirmationDialogType {
        WorkFlowJobDialogCheckoutLoginGrant,
        WorkFlowJobDialogReason,
        None
    }

    /**
     * Extra data is created only when extData is non-empty and not the literal text null, which is
     * what org.json's optString returns for a JSON null; otherwise extData stays null.
     */
    GenericNotificationElement(ItemType type, ButtonType buttonType, ConfirmationDialogType confirmationDialogType,
                               String identifier, String text, String textColor, String backgroundColor, String extData) {

        this.type = type;
        this.buttonType = buttonType;
        this.confirmationDialogType = confirmationDialogType;
        this.identifier = identifier;
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        if (StringUtils.isNotEmpty(extData) && !StringUtils.equals(extData, "null"))
            this.extData = new GenericNotificationExtraData(extData);
    }

    /**
     * Enums are written by name, the form GenericNotification's parse helpers accept, and ExtData
     * is added only when present. The three enum fields must be non-null here, since name() is
     * called on each.
     */
    public JSONObject getJSONObject() throws JSONException{
        JSONObject obj = new JSONObject();
        obj.put(TAG_Type, this.type.name());
        obj.put(TAG_ButtonType, this.buttonType.name());
        obj.put(TAG_ConfirmationDialogType, this.confirmationDialogType.name());
        obj.put(TAG_Identifier, this.identifier);
        obj.put(TAG_Text, this.text);
        obj.put(TAG_TextColor, this.textColor);
        obj.put(TAG_BackgroundColor, this.backgroundColor);
        if (this.extData != null)
            obj.put(TAG_ExtData, this.extData.getJSONObject());
        return obj;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public ConfirmationDialogType getConfirmationDialogType() {
        return confirmationDialogType;
    }

    public GenericNotificationExtraData getExtData() {
        return extData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each enum goes out as its ordinal, or -1 for null, followed by the four strings and the
     * extra data; the Parcel constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.buttonType == null ? -1 : this.buttonType.ordinal());
        dest.writeInt(this.confirmationDialogType == null ? -1 : this.confirmationDialogType.ordinal());
        dest.writeString(this.identifier);
        dest.writeString(this.text);
        dest.writeString(this.textColor);
        dest.writeString(this.backgroundColor);
        dest.writeParcelable(this.extData, flags);
    }

    /**
     * A -1 ordinal gives back null; any other value indexes values(), so for example a ButtonType
     * of 2 reads back as Cancel.
     */
    private GenericNotificationElement(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : ItemType.values()[tmpType];
        int tmpButtonType = in.readInt();
        this.buttonType = tmpButtonType == -1 ? null : ButtonType.values()[tmpButtonType];
        int tmpConfirmationDialogType = in.readInt();
        this.confirmationDialogType = tmpConfirmationDialogType == -1 ? null : ConfirmationDialogType.values()[tmpConfirmationDialogType];
        this.identifier = in.readString();
        this.text = in.readString();
        this.textColor = in.readString();
        this.backgroundColor = in.readString();
        this.extData = in.readParcelable(GenericNotificationExtraData.class.getClassLoader());
    }

    /**
     * The enum fields compare by identity and the strings with StringUtils.equals, where two nulls
     * count as equal; extData uses ObjectUtils.equals, which also treats two nulls as equal and
     * otherwise defers to that object's equals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof GenericNotificationElement) {
            GenericNotificationElement element = (GenericNotificationElement)obj;
            result = (this.type == element.type
                    && this.buttonType == element.buttonType
                    && this.confirmationDialogType == element.confirmationDialogType
                    && StringUtils.equals(this.identifier, element.identifier)
                    && StringUtils.equals(this.text, element.text)
                    && StringUtils.equals(this.textColor, element.textColor)
                    && StringUtils.equals(this.backgroundColor, element.backgroundColor)
                    && ObjectUtils.equals(this.extData, element.extData));
        }
        return result;
    }

    /**
     * Used by GenericNotification to rebuild its element list from a Parcel.
     */
    public static final Parcelable.Creator<GenericNotificationElement> CREATOR = new Parcelable.Creator<GenericNotificationElement>() {
        @Override
        public GenericNotificationElement createFromParcel(Parcel source) {
            return new GenericNotificationElement(source);
        }

        @Override
        public GenericNotificationElement[] newArray(int size) {
            return new GenericNotificationElement[size];
        }
    };
}
