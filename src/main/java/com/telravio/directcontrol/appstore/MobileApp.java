package com.telravio.directcontrol.appstore;

/**
 * A mobile app offered by the app store. Two instances are equal when their rowKey matches.
 */
public class MobileApp extends App {

    /**
     * Package id of the app, never null once parsed (an absent id becomes "").
     */
    public String packageName;
    public boolean recommended;
    /**
     * 0 not installed, 1 installed, 2 installed with a newer version offered.
     */
    public int status;
    /**
     * 0 for a store (Google Play) app, 1 for an in-house app.
     */
    public int type;
    public int versionCode;
    public String versionName;
    /**
     * 0 installs to the device, 1 to the Knox container.
     */
    public int installTarget;
    public String partitionKey;

    /**
     * Binary location and checksum, filled just before a download.
     */
    public String url;
    public String checksum;

    /**
     * Download progress in bytes; totalSize stays 0 while unknown.
     */
    public long totalSize;
    public long downloadedSize;

    public MobileApp() {
        super();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MobileApp)) {
            return false;
        }
        MobileApp app = (MobileApp) obj;
        // equals and hashCode require a non-null rowKey, or they throw.
        return rowKey.equals(app.rowKey);
    }

    @Override
    public int hashCode() {
        return rowKey.hashCode();
    }
}
