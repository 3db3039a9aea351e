package com.mideria;

/**
 * The data the user needs to obtain an offline unlock code: the serial number and challenge to
 * pass to the administrator, the policy for the new PIN and the device type.
 */
public class UnlockPinRequest {
    public String serialNumber;
    public String challenge;
    public PinPolicy pinPolicy;
    public String deviceType;
}
