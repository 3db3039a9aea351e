package com.telravio.android.rest;

/**
 * This interface define the constant valued used in Mobile Manager HTTP protocol.
 *
 */
public interface RestConstants {

    /**
     * Mobile manager version code. New HTTP feature requires the remote
     * cloud server to be compatible with new client code.
     */
    public static final String MOBILE_MANAGER_PROTOCOL = "A_2";

    /**
     * HTTP Header Entry to target multiple cloud request.
     */
    public static final String HTTP_HEADER_MM_MULTI_COMMAND = "X-MM-Multi-Command";

    /**
     * HTTP Header Entry to specify a mobile manager protocol
     */
    public static final String HTTP_HEADER_MM_PROTOCOL = "X-MM-Protocol";

    /**
     * Android Device Owner client
     */
    public final static String AFW_DEVICE_OWNER_CLIENT = "X-AFW-DEVICE-OWNER-CLIENT";

    /**
     * Android profile Owner client
     */
    public final static String AFW_PROFILE_OWNER_CLIENT = "X-AFW-PROFILE-OWNER-CLIENT";
}
