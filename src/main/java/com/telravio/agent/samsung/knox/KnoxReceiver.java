/*
 * Reacts to KNOX migration and SSO broadcasts by updating a preference flag or handing work to
 * KnoxIntentService. A migration success clears the SSO setup flag, unmarks the version-one state
 * and starts the service to apply pending policies. An SSO setup success reaches the service only
 * when the current KNOX instance supports SSO, and an SSO disconnect only clears the flag.
 */
package com.telravio.agent.samsung.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

public class KnoxReceiver extends BroadcastReceiver {
    private static final String TAG = "KnoxReceiver";

    private static final String MIGRATION_SUCCESS = "com.sec.knox.migrationagent.MIGRATION_SUCCESS";
    private static final String INTENT_SSO_SERVICE_SETUP_SUCCESS = "sso.enterprise.container.setup.success";
    private static final String INTENT_SSO_SERVICE_DISCONNECTED = "sso.enterprise.container.disconnected";

    private static final String INTENT_CONTAINER_ID = "containerid";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action falls back to an empty string, because a switch on a null String
        // throws NullPointerException; the empty string reaches the default branch.
        String action="";
        if(intent!=null && intent.getAction()!=null)
            action=intent.getAction();
        LogUtil.info(TAG, "onReceive: "+action);
        switch (action) {
            case KnoxReceiver.MIGRATION_SUCCESS:
                markSSONeedSetup();
                AbstractKnoxManager.markForKnoxVersionOne(false);
                // The flag is reset and the version mark is cleared before the service starts, so
                // the pending policies are applied against the updated state.
                KnoxIntentService.startWakefulService(context, new Intent(context, KnoxIntentService.class).setAction("com.telravio.directcontrol.actions.ACTION_APPLY_PENDING_POLICIES"));
                break;
            case KnoxReceiver.INTENT_SSO_SERVICE_SETUP_SUCCESS:
                // If SSO is unsupported, the break leaves the switch without starting the service.
                if(!KnoxManagerFactory.getKnoxInstance().isSSOSupported()) {
                    LogUtil.info(TAG, "We don't support sso in knox 3.0.");
                    break;
                }
                KnoxIntentService.startWakefulService(context, new Intent(context, KnoxIntentService.class).setAction(INTENT_SSO_SERVICE_SETUP_SUCCESS));
                break;
            case KnoxReceiver.INTENT_SSO_SERVICE_DISCONNECTED:
                markSSONeedSetup();
                break;
            default:
                break;
        }
    }

    private void markSSONeedSetup() {
        // Writing false under pref_sso_service_setup records that SSO setup has not been done.
        TelravioPreferenceUtils.putBoolean("pref_sso_service_setup", false);
    }
}
