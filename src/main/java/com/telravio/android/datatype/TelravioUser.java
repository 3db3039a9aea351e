package com.telravio.android.datatype;

/**
 * The registered user as stored on the device.
 */
public class TelravioUser {
    /** Customer (tenant) ID the user is registered with */
    public String customerId;
    /** User name, empty when none was stored */
    public String user;
}
