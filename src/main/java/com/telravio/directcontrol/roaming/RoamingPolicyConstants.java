/*
 * Holds the payload key names for the four roaming switches and the payload identifier; the
 * utility maps these keys to policy codes 601 through 604.
 */
package com.telravio.directcontrol.roaming;

final class RoamingPolicyConstants {

    public static final String ROAMING_DATA_ENABLED = "RoamingDataEnabled";

    public static final String ROAMING_PUSH_ENABLED = "RoamingPushEnabled";

    public static final String ROAMING_SYNC_ENABLED = "RoamingSyncEnabled";

    public static final String ROAMING_VOICE_CALL_ENABLED = "RoamingVoiceCallsEnabled";

    public static final String POLICY_ID = "com.telravio.mobile.roaming.safe.payload";

    private RoamingPolicyConstants() {
        
    }
}
