/*
 * Caches the Knox API level reported by EnterpriseDeviceManager and answers version questions by
 * comparing that number against fixed thresholds. Every predicate goes through getApiLevel, which
 * queries the device once and stores the result in a static field. A failed query is stored as 0,
 * so every "OrPlus" check is then false and every "Less" check true.
 */
package com.telravio.agent.samsung;

import android.support.annotation.VisibleForTesting;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.DeviceUtils;
import com.samsung.android.knox.EnterpriseDeviceManager;

public final class KnoxVersionUtil {
    private static final String TAG = KnoxVersionUtil.class.getSimpleName();
    /**
     * -1 marks "not yet queried": any value at or below it makes getApiLevel query again, while a
     * 0 from a failed query is kept and not retried.
     */
    private static int mApiLevel = -1;
    private static int SAFE_V3_IN_KNOX_API_LEVEL = 5;

    private KnoxVersionUtil() {
    }
    /**
     * Overwrites the cached level so tests can force a version; passing -1 or less makes the next
     * getApiLevel call query the device again.
     */
    @VisibleForTesting
    public static void setApiLevel(int apiLevel) {
        mApiLevel = apiLevel;
    }

    public static int getApiLevel() {
        if (mApiLevel <= -1) {
            try {
                mApiLevel = EnterpriseDeviceManager.getAPILevel();
            } catch (Exception e) {
                LogUtil.debug(TAG, "getKnoxApiLevel", e);
                // Storing 0 instead of leaving -1 means a failed query is not repeated on later
                // calls.
                mApiLevel = 0;
            } catch (NoSuchMethodError e) {
                LogUtil.debug(TAG, "getKnoxApiLevel" + e.getMessage());
                mApiLevel = 0;
            }
        }
        return mApiLevel;
    }

    public static boolean isSafeV3() {
        return getApiLevel() == SAFE_V3_IN_KNOX_API_LEVEL;
    }

    public static boolean isGeneric() {
        // Levels below 5, including 0 after a failed query, count as generic.
        return getApiLevel() < SAFE_V3_IN_KNOX_API_LEVEL;
    }

    public static boolean isSafeOrPlus() {
        return getApiLevel() >= SAFE_V3_IN_KNOX_API_LEVEL;
    }

    public static boolean isKnox10Less() {
        return getApiLevel() < 6;
    }

    public static boolean isKnox10OrPlus() {
        return getApiLevel() >= 6;
    }

    public static boolean isKnox12OrPlus() {
        return getApiLevel() >= 10;
    }

    public static boolean isKnox20OrPlus() {
        // Besides level 11 or higher, this also requires DeviceUtils.isKnoxEnterprise20OrPlus() to
        // be true, so unlike the other OrPlus checks it does not depend on the API level alone.
        return getApiLevel() >= 11 && DeviceUtils.isKnoxEnterprise20OrPlus();
    }

    public static boolean isKnox20Plus() {
        // Strictly greater than 11, so level 11 itself is false here but passes the level test in
        // isKnox20OrPlus and in isKnox20OrLess.
        return getApiLevel() > 11;
    }

    public static boolean isKnox20Less() {
        return getApiLevel() < 11;
    }

    public static boolean isKnox20OrLess() {
        return getApiLevel() <= 11;
    }

    public static boolean isKnox21OrPlus() {
        return getApiLevel() >= 12;
    }

    public static boolean isKnox22OrPlus() {
        return getApiLevel() >= 13;
    }

    public static boolean isKnox23OrPlus() {
        return getApiLevel() >= 14;
    }

    public static boolean isKnox24OrPlus() {
        return getApiLevel() >= 15;
    }

    public static boolean isKnox25OrPlus() {
        // The threshold is 17, so level 16 (isKnox241) still counts as below this version.
        return getApiLevel() >= 17;
    }

    public static boolean isKnox25Less() {
        return getApiLevel() < 17;
    }

    public static boolean isKnox26OrPlus() {
        return getApiLevel() >= 19;
    }

    public static boolean isKnox27OrPlus() {
        return getApiLevel() >= 20;
    }

    public static boolean isKnox30OrPlus() {
        // Level 24 is also the point where SAFEAgentService switches to the new-namespace binders.
        return getApiLevel() >= 24;
    }

    public static boolean isKnox30Less() {
        return getApiLevel() < 24;
    }

    public static boolean isKnox10() {
        return getApiLevel() == 6;
    }

    public static boolean isKnox101() {
        return getApiLevel() == 7;
    }

    public static boolean isKnox102() {
        return getApiLevel() == 8;
    }

    public static boolean isKnox11OrPlus() {
        return getApiLevel() >= 9;
    }

    public static boolean isKnox11() {
        return getApiLevel() == 9;
    }

    public static boolean isKnox12() {
        return getApiLevel() == 10;
    }

    public static boolean isKnox20() {
        return getApiLevel() == 11;
    }

    public static boolean isKnox21() {
        return getApiLevel() == 12;
    }

    public static boolean isKnox22() {
        return getApiLevel() == 13;
    }

    public static boolean isKnox23() {
        return getApiLevel() == 14;
    }

    public static boolean isKnox24() {
        return getApiLevel() == 15;
    }

    public static boolean isKnox241() {
        return getApiLevel() == 16;
    }

    public static boolean isKnox25() {
        return getApiLevel() == 17;
    }

    public static boolean isKnox251() {
        return getApiLevel() == 18;
    }

    public static boolean isKnox26() {
        return getApiLevel() == 19;
    }

    public static boolean isKnox27() {
        return getApiLevel() == 20;
    }

    public static boolean isKnox271() {
        return getApiLevel() == 21;
    }

    public static boolean isKnox28() {
        return getApiLevel() == 22;
    }

    public static boolean isKnox29() {
        return getApiLevel() == 23;
    }

    public static boolean isKnox30() {
        return getApiLevel() == 24;
    }

    public static boolean isKnox31() {
        return getApiLevel() == 25;
    }
}
