/*
 * Bound service that hands out one of two AIDL binders chosen by the bind action. It builds both
 * binders in onCreate, using either the new-namespace or the legacy implementations depending on
 * the Knox API level. The choice is made once per service instance. onBind falls back to the SAFE
 * binder when the action is null or unrecognised.
 */
package com.telravio.agent.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.knox.agent.KnoxAgentServiceLegacy;
import com.telravio.agent.samsung.knox.agent.KnoxAgentServiceNewNamespace;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class SAFEAgentService extends Service {
    private static final String TAG = "SAFEAgentService";

    private static final String ACTION_BIND_SAFE_SERVICE = "com.telravio.agent.samsung.action.BIND_SAFE_SERVICE";
    private static final String ACTION_BIND_KNOX_SERVICE = "com.telravio.agent.samsung.action.BIND_KNOX_SERVICE";

    private ISAFEAgentService.Stub mBinder;
    private IKnoxAgentService.Stub mKnoxBinder;

    @Override
    public void onCreate() {
        LogUtil.info(TAG, "onCreate");
        super.onCreate();
        // The instance is requested before the level query, and its return value is discarded.
        EnterpriseDeviceManager.getInstance(this);
        // Queried directly rather than through KnoxVersionUtil, so no caching or exception
        // handling applies here.
        int apiVersion = EnterpriseDeviceManager.getAPILevel();
        LogUtil.info(TAG, "EnterpriseDeviceManager API Level: " + apiVersion);
        // Knox API level 24 (Knox 3.0) introduced the com.samsung.android.knox namespace
        if (apiVersion >= 24) {
            mBinder = new SAFEAgentServiceNewNamespace(this);
            mKnoxBinder = new KnoxAgentServiceNewNamespace(this);
        } else {
            mBinder = new SAFEAgentServiceLegacy(this);
            mKnoxBinder = new KnoxAgentServiceLegacy(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        LogUtil.info(TAG, "onBind, action=" + intent.getAction());
        if (action != null) {
            if (action.equals(ACTION_BIND_SAFE_SERVICE)) {
                return mBinder;
            } else if (action.equals(ACTION_BIND_KNOX_SERVICE)) {
                return mKnoxBinder;
            }
        }
        return mBinder;
    }
}
