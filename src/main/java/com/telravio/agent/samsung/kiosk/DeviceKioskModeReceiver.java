/*
 * Relays Knox kiosk-mode broadcasts to the receiver component named by the string below, within
 * the same package context. It renames the three known Knox result actions to this app's own
 * action strings and copies any extras across. Other non-null actions are forwarded under their
 * original name.
 */
package com.telravio.agent.samsung.kiosk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;

public class DeviceKioskModeReceiver extends BroadcastReceiver {
    private static final String TAG="DeviceKioskModeReceiver";
    public static final String ACTION_KIOSK_MODE_ENABLE_RESULT="com.telravio.directcontrol.action.KIOSK.MODE.ENABLE.RESULT";
    public static final String ACTION_KIOSK_MODE_DISABLE_RESULT="com.telravio.directcontrol.action.KIOSK.MODE.DISBALE.RESULT";
    public static final String ACTION_KIOSK_UNEXPECTED_BEHAVIOR="com.telravio.directcontrol.action.KIOSK.UNEXPECTED.BEHAVIOR";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        // A broadcast with no action is logged and dropped, so getKioskModeAction never switches
        // on null.
        if(action==null){
            LogUtil.warning(TAG, " DeviceKioskModeReceiver action received is null");
            return;
        }
        LogUtil.info(TAG," DeviceKioskModeReceiver onReceive called action = "+action);
        Intent kioskIntent = new Intent(getKioskModeAction(action));
        // Setting the component makes the relayed intent explicit, so only that class receives it.
        ComponentName serviceComponents = new ComponentName(context, "com.telravio.directcontrol.kiosk.DirectControlDeviceKioskModeReceiver");
        kioskIntent.setComponent(serviceComponents);
        Bundle extras=intent.getExtras();
        // Extras are copied only when present; an intent without extras is forwarded bare.
        if(extras!=null){
            kioskIntent.putExtras(extras);
        }
        context.sendBroadcast(kioskIntent);
    }

    @NonNull
    private String getKioskModeAction(String action) {
        // An unmatched action falls through and is returned as given; for example, "foo" is
        // forwarded as "foo".
        switch(action){
            case "com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT":
                action=ACTION_KIOSK_MODE_ENABLE_RESULT;
                break;
            case "com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT":
                action=ACTION_KIOSK_MODE_DISABLE_RESULT;
                break;
            case "com.samsung.android.knox.intent.action.UNEXPECTED_KIOSK_BEHAVIOR":
                action=ACTION_KIOSK_UNEXPECTED_BEHAVIOR;
                break;
        }
        return action;
    }
}
