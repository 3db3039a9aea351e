/*
 * Checks that the Knox SSO service registered as "telravio" is installed and ready, starting its
 * setup and polling when it is not. prepareSSOService returns false early when the install flag in
 * preferences is false or the Knox manager reports SSO unsupported; otherwise it casts that
 * manager to Knox2Manager to reach the EnterpriseSSOPolicy.
 */
package com.telravio.agent.samsung.knox;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.sec.enterprise.knox.EnterpriseSSOPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;

/**
 * Helpers that check and prepare the Knox SSO service registered as "telravio".
 */
public final class Knox2SSOUtils {
    private final static String TAG = "Knox2SSOUtils";
    /**
     * Poll limit after setupSSO; with 500 ms sleeps the loop runs at most 11 times, about 5.5
     * seconds.
     */
    private final static int MAX_RETRY_FOR_SSO_SETUP = 10;

    private Knox2SSOUtils() {
    }

    /**
     * Whether current SSO service has been installed and is ready, triggering its setup if needed
     * @return true if SSO is ready
     */
    public static boolean prepareSSOService() {
        if (!isSSOServiceInstalled()) {
            //Installation is not finished, just skip it.
            LogUtil.warning(TAG, "SSO Service is not installed, skip prepare.");
            return false;
        }

        AbstractKnoxManager knoxManager = KnoxManagerFactory.getKnoxInstance();
        if (!knoxManager.isSSOSupported()) {
            LogUtil.warning(TAG, "SSO Service is no longer support in knox 3.0");
            return false;
        }

        Knox2Manager knoxAgent = (Knox2Manager)knoxManager;
        KnoxContainerManager kcm = knoxAgent.getOldKnoxContainerManager();
        EnterpriseSSOPolicy sso = kcm.getEnterpriseSSOPolicy();
        // When SSO is already ready, the setup branch is skipped and this value is returned.
        boolean isReady = sso.isSSOReady("telravio");
        if (isReady) {
            LogUtil.debug(TAG, "SSO is ready, no need to run setup");
        } else {
            try {
                sso.setupSSO("telravio");
                LogUtil.info(TAG, "Trigger SSO Setup, then sleep for a while");
                int count = 0;
                while (!isReady) {
                    Thread.sleep(500);
                    isReady = sso.isSSOReady("telravio");
                    LogUtil.debug(TAG, "Sleep 0.5 second, isReady=" + isReady);
                    // Because of the pre-increment, count reaches 11 on the eleventh poll, and 11
                    // > 10 ends the loop.
                    if (++count > MAX_RETRY_FOR_SSO_SETUP) {
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.warning(TAG, e);
            }

            // Re-read after the loop so the result holds even when the loop stopped at the limit
            // or setupSSO or the sleep threw.
            isReady = sso.isSSOReady("telravio");
            LogUtil.info(TAG, "Returning SSO ready:" + isReady);
        }
        return isReady;
    }

    private static boolean isSSOServiceInstalled() {
        // Reads the flag that KnoxIntentService writes after checking or installing the SSO
        // package; when the flag is absent, the result is false.
        return TelravioPreferenceUtils.getBoolean("pref_sso_service_installed", false);
    }

}
