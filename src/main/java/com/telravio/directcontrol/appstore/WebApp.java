/*
 * Holds one web application's server-side settings and credential state, and lets it travel
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel must read
 * and write the same fields in the same order. Booleans are stored as int 1 or 0. Equality and
 * hashing depend only on rowKey, so two instances with the same rowKey are interchangeable in sets
 * and maps.
 */
package com.telravio.directcontrol.appstore;

import android.os.Parcel;
import android.os.Parcelable;

public class WebApp extends App implements Parcelable{

    public static final int WEB_APP_TYPE_UNKNOWN = 0;
    public static final int WEB_APP_TYPE_USERPASSWORD = 1;
    public static final int WEB_APP_TYPE_BOOKMARK = 2;
    public static final int WEB_APP_TYPE_SAML = 3;
    public static final int WEB_APP_TYPE_WSFED = 4;

    public static final int SHOWSTATE_UNKNOWN = 0;//No permission info
    public static final int SHOWSTATE_ELEVATE = 1;//have permission and show Elevate for commands
    public static final int SHOWSTATE_LOCKED = 2;//have permission but show Locked for commands

    public static final int USER_AUTH_WEB_APP = 0;
    public static final int NO_AUTH_WEB_APP = 1;
    
    /**
     * Carried through the parcel like the other flags.
     */
    public boolean isUnsupportedCBEVersion;

    /**
     * Required by the Parcelable contract so the framework can rebuild instances and arrays.
     */
    public static final Parcelable.Creator<WebApp> CREATOR = new Parcelable.Creator<WebApp>() {

        @Override
        public WebApp createFromParcel(Parcel in) {
            return new WebApp(in);
        }

        @Override
        public WebApp[] newArray(int size) {
            return new WebApp[size];
        }
    };

    public WebApp() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a mismatch in order or type
     * shifts every later field.
     */
    WebApp(Parcel in) {
        super();
        rowKey = in.readString();
        icon = in.readString();
        name = in.readString();
        description = in.readString();
        url = in.readString();
        username = in.readString();
        // Any int other than 1 reads as false.
        isPasswordSet = (1 == in.readInt() ? true : false);
        usernameRO = (1 == in.readInt() ? true : false);
        webAppType = in.readInt();
        webUPAppType = in.readInt();
        showState = in.readInt();
        needMobileBrowerPlugin = (1 == in.readInt() ? true : false);
        needBrowserExtension = (1 == in.readInt() ? true : false);
        lockReason = in.readString();
        minCBEVersion = in.readString();
        isUnsupportedCBEVersion = (1 == in.readInt() ? true : false);
        desktopView = (1 == in.readInt() ? true : false);
        isUsernameShared = (1 == in.readInt() ? true : false);
        isNewApp = (1 == in.readInt() ? true : false);
        adminTag = in.readString();
        category = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes rowKey, icon, name and description from the parent class first, then this class's
     * fields; isDerivedCredsSupported is not written, so it is false after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(rowKey);
        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(username);
        dest.writeInt(isPasswordSet ? 1 : 0);
        dest.writeInt(usernameRO ? 1 : 0);
        dest.writeInt(webAppType);
        dest.writeInt(webUPAppType);
        dest.writeInt(showState);
        dest.writeInt(needMobileBrowerPlugin? 1 : 0);
        dest.writeInt(needBrowserExtension? 1 : 0);
        dest.writeString(lockReason);
        dest.writeString(minCBEVersion);
        dest.writeInt(isUnsupportedCBEVersion? 1 : 0);
        dest.writeInt(desktopView? 1 : 0);
        dest.writeInt(isUsernameShared? 1: 0);
        dest.writeInt(isNewApp? 1: 0);
        dest.writeString(adminTag);
        dest.writeString(category);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof WebApp)) {
            return false;
        }
        WebApp app = (WebApp) obj;
        return rowKey.equals(app.rowKey);
    }

    @Override
    public int hashCode() {
        return rowKey.hashCode();
    }

    public int webAppType = WEB_APP_TYPE_UNKNOWN;
    /**
     * New instances start with no user authentication until the type is set.
     */
    public int webUPAppType = NO_AUTH_WEB_APP;
    public String url;
    public String username;
    public boolean isPasswordSet;
    public boolean usernameRO;
    public int showState = SHOWSTATE_UNKNOWN;
    public boolean needMobileBrowerPlugin;
    public boolean needBrowserExtension;
    public String lockReason;
    public String minCBEVersion;
    public boolean desktopView;
    public boolean isUsernameShared;
    public boolean isDerivedCredsSupported;
    public boolean isNewApp;
    public String adminTag;
    public String category;
}
