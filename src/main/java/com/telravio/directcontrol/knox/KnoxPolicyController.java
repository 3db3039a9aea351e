package com.telravio.directcontrol.knox;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.SamsungAgentManager;

/**
 * Singleton that turns stored Knox preferences and the current activation state into status codes
 * for the profile view. Each call reads them afresh; no result is cached.
 */
public final class KnoxPolicyController {
    private static KnoxPolicyController mInstance;
    private static final String TAG = KnoxPolicyController.class.getSimpleName();

    /**
     * Status codes returned by both getters. KNOX_MODE_HIDDEN (0) is the default whenever the
     * device is not a licensed Knox device or no relevant policy is present.
     */
    public final static int KNOX_POLICY_READY_TO_APPLY = 3;
    public final static int KNOX_CONTAINER_MISSING = 2;
    public final static int KNOX_MODE_DISABLED = 1;
    public final static int KNOX_MODE_HIDDEN = 0;

    private KnoxPolicyController() {
    }

    public static KnoxPolicyController getInstance() {
        if (mInstance == null) {
            mInstance = new KnoxPolicyController();
        }
        return mInstance;
    }

    /**
     * Get Knox mode status.
     * Knox mode is reported as disabled when a Knox policy or a Knox container create policy is present
     * but Knox is not activated.
     *
     * @return KNOX_MODE_HIDDEN, KNOX_MODE_DISABLED
     */
    public int getKnoxModeStatus() {
        int result = KNOX_MODE_HIDDEN;
        if (SamsungAgentManager.getInstance().isLicensedKnoxDevice()) {
            boolean isKnoxPolicyPresent = TelravioPreferenceUtils.getBoolean("PREF_IS_KNOX_POLICY_PRESENT", false);
            boolean isKnoxActivated = KLMSUtil.isKLMSModeActivated();
            // A KnoxContainerCreate value of 0, which is also the default when it is unset, means
            // no container create policy. Any other value counts as present.
            boolean isKnoxContainerPolicyPresent = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0) != 0;
            if ((isKnoxContainerPolicyPresent || isKnoxPolicyPresent) && !isKnoxActivated) {
                result = KNOX_MODE_DISABLED;
            }
        }

        return result;
    }

    /**
     * Get knox status which is used for profile view.
     * Two independent statuses for Knox mode: Knox container and Knox devicewide.
     * Two independent statuses for Knox policy: Knox container and Knox devicewide.
     * There are three statuses for different combination of Knox mode and policy: KNOX_POLICY_READY_TO_APPLY, KNOX_MODE_DISABLED, KNOX_CONTAINER_MISSING
     *
     * isKnoxContainer is used to indicate whether the status to be fetched is regarding Knox container or Knox devicewide.
     *
     * @return KNOX_MODE_HIDDEN, KNOX_POLICY_READY_TO_APPLY, KNOX_MODE_DISABLED, KNOX_CONTAINER_MISSING
     */
    public int getKnoxPolicyStatus(boolean isKnoxContainer) {
        int result = KNOX_MODE_HIDDEN;
        if (SamsungAgentManager.getInstance().isLicensedKnoxDevice()) {
            if (isKnoxContainer)  {
                boolean isKnoxContainerOwned = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
                boolean isKnoxActivated = KLMSUtil.isKLMSModeActivated();
                boolean isKnoxContainerPolicyPresent = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0) != 0;
                // Owning a container is enough to report a status even without the create policy.
                // If Knox is not activated the result is DISABLED. If it is activated and the
                // container is owned, the result is READY_TO_APPLY. If only the create policy is
                // present, the result is CONTAINER_MISSING.
                if (isKnoxContainerPolicyPresent || isKnoxContainerOwned) {
                    if (isKnoxActivated) {
                        if (isKnoxContainerOwned) {
                            result = KNOX_POLICY_READY_TO_APPLY;
                        } else {
                            result = KNOX_CONTAINER_MISSING;
                        }
                    } else {
                        result = KNOX_MODE_DISABLED;
                    }
                }
            } else {
                boolean isKnoxPolicyPresent = TelravioPreferenceUtils.getBoolean("PREF_IS_KNOX_POLICY_PRESENT", false);
                boolean isKnoxActivated = KLMSUtil.isKLMSModeActivated();
                // For the devicewide case, the result stays HIDDEN without the policy flag,
                // whatever the activation state.
                if (isKnoxPolicyPresent) {
                    if (isKnoxActivated) {
                        result = KNOX_POLICY_READY_TO_APPLY;
                    } else {
                        result = KNOX_MODE_DISABLED;
                    }
                }
            }
        }
        return result;
    }
}
