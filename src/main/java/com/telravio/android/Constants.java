package com.telravio.android;

/**
 * Defines common constants.
 */
public final class Constants {
    /** Determines whether or not debugging is enabled */
    public static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Device type code sent as "devicetype" in the fast-enroll payload. The separate "os" field
     * carries "Android".
     */
    public static final String OS = "A";
    public static final String DEFAULT_DOMAIN_URL = "https://cloud.telravio.com";

    /** Intent action used for broadcast an intent when contact cloud failed */
    public static final String ACTION_CONTACT_CLOUD_FAILED = "com.telravio.android.action.CONTACT_CLOUD_FAILED";
    /** Intent action used for broadcast an intent when contact cloud resumed */
    public static final String ACTION_CONTACT_CLOUD_RESUMED = "com.telravio.android.action.CONTACT_CLOUD_RESUMED";

    /**
     * Package name of the mobile manager app.
     */
    public static final String MOBILE_MANAGER_PACKAGE_NAME = "com.telravio.mdm.samsung";

    /**
     * Constructor is private to ensure that no objects can be created from this class.
     */
    private Constants() { }
}
