package com.telravio.directcontrol.command.payload;

/**
 * Three string keys kept as interface constants, usable unqualified by any implementing class.
 */
public interface ClientSecurityConstant {
    public static final String Enable_Mideria_DC_Provisioning = "EnableMideriaDerivedCredntialProvisioning";
    public static final String Force_FP_For_MA = "ForceFingerprintForMobileAuthenticator";
    public static final String Force_FP_For_MA_ALLOW_FALLBACK_PIN = "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin";
}
