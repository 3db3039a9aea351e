/*
 * Broadcast receiver that maps incoming intent actions to conversion callbacks and rebroadcasts
 * the converted intent inside this app's own package. Subclasses fill the action map through
 * addConverter from obtainConverters, which the constructor calls. onReceive converts only when
 * the Knox API level is between 1 and 20. An unknown action is logged and dropped, and a converter
 * returning null sends nothing.
 */
package com.telravio.agent.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.HashMap;
import java.util.Map;

abstract public class AbstractIntentConverter extends BroadcastReceiver {
    protected final String TAG = getClass().getSimpleName();

    private Map<String, OnConvertListener> mMap = new HashMap<>();

    public interface OnConvertListener {
        Intent onConvert(Intent intent);
    }

    protected void addConverter(@NonNull String action, @NonNull OnConvertListener l) {
        mMap.put(action, l);
    }

    abstract protected void obtainConverters();

    /**
     * obtainConverters runs during construction, before any subclass field initializers, so
     * implementations must not rely on their own instance fields.
     */
    public AbstractIntentConverter() {
        obtainConverters();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        Intent rtIntent = null;
        int knoxAPILevel = 0;
        try {
            knoxAPILevel = EnterpriseDeviceManager.getAPILevel();
        } catch (Exception e) {
            LogUtil.debug(TAG, "getKnoxApiLevel", e);
        } catch (NoSuchMethodError e) {
            LogUtil.debug(TAG, "getKnoxApiLevel" + e.getMessage());
        }
        // The level stays 0 when the query throws, and then nothing is converted; devices above
        // level 20 also get no conversion.
        if (knoxAPILevel != 0 && knoxAPILevel <= 20) {
            OnConvertListener l = mMap.get(action);
            if (l != null) {
                rtIntent = l.onConvert(intent);
            } else {
                LogUtil.warning(TAG, "Failed to handle intent action: " + action);
            }
        }
        if (rtIntent != null) {
            // Pinning the package keeps the converted broadcast inside this app.
            rtIntent.setPackage(context.getPackageName());
            context.sendBroadcast(rtIntent);
        }
    }
}
