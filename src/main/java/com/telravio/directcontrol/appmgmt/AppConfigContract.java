/*
 * Holds the constant strings shared by code that talks to the app-configuration content provider:
 * the authority, the column names, and the path segments that AppContentUris joins into
 * per-package URIs.
 */
package com.telravio.directcontrol.appmgmt;

import android.net.Uri;

/**
 * Defines the database schema
 *
 */
public final class AppConfigContract {

    public static final String AUTHORITY = "com.telravio.appconfig";

    public static final String NAME = "name";

    public static final String VALUE = "value";

    private AppConfigContract() {
    }


    /**
     * Base URI for database, including authority.
     */
    public static final Uri AUTHORITY_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).build();

    /**
     * CONFIG follows the package name segment, and the other three are appended after CONFIG as
     * one more segment.
     */
    public static final String CONFIG = "config";
    public static final String CONFIG_KEYS = "keys";
    public static final String CONFIG_CHANGES = "changes";
    public static final String CONFIG_COMMANDS = "commands";
}
