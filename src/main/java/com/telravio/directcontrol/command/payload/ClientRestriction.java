/*
 * Holds the restriction payload ID, the key names used inside that payload, and enums for the
 * allowed values of two settings.
 */
package com.telravio.directcontrol.command.payload;

public class ClientRestriction {
    public static final String PAYLOAD_ID = "com.telravio.client.restrictions.payload";
    public static final String ALLOW_DEVICE_UNENROLLMENT_BY_USER = "AllowDeviceUnenrollmentByUser";
    public static final String ADMIN_LOCATION_TRACKING = "AdminLocationTracking";
    public static final String DAY_UNTIL_DISABLE_ACTION = "DaysUntilDisableAction";
    public static final String DISABLE_ACTION = "DisableAction";
    public static final String LOCATION_TRACKING = "LocationTracking";
    public static final String SHOW_PASSCODES_INTERFACE = "ShowPasscodesInterface";
    public static final String DISABLE_UNREACHABLE_CLIENT = "DisableUnreachableClient"; // for DisableUnreachableClient

    /**
     * Constant names are lowercase as written, so valueOf matches a setting string only in that
     * exact spelling, such as opt_in.
     */
    public enum AdminLocationTracking {
        disable,opt_in,force
    }
    public enum UnreachableAction {
        adminLock,unenroll
    }
}
