/*
 * Abstracts four roaming switches (data, push, sync, voice calls) as getters and setters whose
 * boolean results report state or success.
 */
package com.telravio.directcontrol.roaming;

public interface RoamingManager {
    boolean isRoamingDataEnabled();
    
    boolean isRoamingPushEnabled();
    
    boolean isRoamingSyncEnabled();
    
    boolean isRoamingVoiceCallsEnabled();
    
    boolean setRoamingData(boolean enabled);
    
    boolean setRoamingPush(boolean enabled);
    
    boolean setRoamingSync(boolean enabled);
    
    boolean setRoamingVoiceCalls(boolean enabled);
}
