/*
 * Applies the restriction policy to a Knox 1.x container through the container restriction policy
 * of its enterprise container manager. It covers only share list, camera and secure keypad. Each
 * setting is compared with the device value and written only when they differ, then counted and
 * recorded under the same keys the Knox 2.x manager uses. One notification reports the totals.
 */
package com.telravio.agent.samsung.knox.restriction;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.ContainerRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.HashMap;

/**
 * Class that manages Knox Container 1.x related restriction policies.
 */
public final class KnoxRestrictionPolicyManager extends AbstractKnoxRestrictionPolicyManager<Knox1Manager> {

    public KnoxRestrictionPolicyManager(@NonNull Knox1Manager knoxManger) {
        super(knoxManger);
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply restriction policy.");
        KnoxRestrictionPolicy policy = (KnoxRestrictionPolicy)getPolicy();
        try {
            // A SecurityException from any call skips the remaining settings, leaves the policy
            // not marked as applied, and sends a failure notification instead of counts.
            EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
            ContainerRestrictionPolicy restrictionPolicy = ecm.getContainerRestrictionPolicy();
            int total = 0;
            int successCount = 0;
            HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
            // result starts true so a setting that already matches counts as a success, and it is
            // reset before each following setting.
            boolean result = true;
            boolean allow;

            allow = policy.isAllowShareList();
            if (allow != restrictionPolicy.isShareListAllowed()) {
                result = restrictionPolicy.allowShareList(allow);
                LogUtil.debug(TAG, "actually allowShareList:" + allow);
            }
            LogUtil.info(TAG, "Allow share list:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_allow_sharelist", result);
            total++;
            if (result) {
                successCount++;
            }

            result = true;
            allow = policy.isAllowCamera();
            if (allow != restrictionPolicy.isCameraEnabled(false)) {
                result = restrictionPolicy.setCameraState(allow);
                LogUtil.debug(TAG, "actually setCameraState:" + allow);
            }
            LogUtil.info(TAG, "Allow camera:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_allow_camera", result);
            total++;
            if (result) {
                successCount++;
            }

            result = true;
            allow = policy.isUseSecureKeypad();
            if (allow != restrictionPolicy.isUseSecureKeypadEnabled()) {
                result = restrictionPolicy.setUseSecureKeypad(allow);
                LogUtil.debug(TAG, "actually setUseSecureKeypad:" + allow);
            }
            LogUtil.info(TAG, "Use secure keypad:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_use_securekeypad", result);
            total++;
            if (result) {
                successCount++;
            }

            // With three settings the notification always reports a total of 3, for example 3 and
            // 2 when one write fails, and the policy is marked applied even then.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_restriction", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply restriction policy. \n" + e);
            KnoxNotificationUtils.notify("knox_restriction", false);
        }
    }
}
