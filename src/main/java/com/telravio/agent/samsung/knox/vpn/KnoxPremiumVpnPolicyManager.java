/*
 * Pushes the VPN mode of operation held in KnoxPremiumVPNPolicy to the Knox
 * EnterprisePremiumVpnPolicy and records whether the platform accepted it. loadPolicy must run
 * first to create the policy object. applyPolicy then deletes the stored mode through
 * KnoxProviderUtils.
 */
package com.telravio.agent.samsung.knox.vpn;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;

public class KnoxPremiumVpnPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {
    protected boolean isContainerPolicy() {
        return false;
    }

    public KnoxPremiumVpnPolicyManager(@NonNull Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        LogUtil.debug(TAG, "applyPolicy-start");
        KnoxPremiumVPNPolicy policy = (KnoxPremiumVPNPolicy) getPolicy();
        try {
            EnterprisePremiumVpnPolicy vpnPolicy = getKnoxManger().getEnterpriseKnoxManager().getEnterpriseVpnPolicy();
            // A null policy object returns at once, so neither setPolicyApplied nor the
            // stored-mode deletion runs, and the stored mode is left in place.
            if(vpnPolicy == null) {
                LogUtil.warning(TAG, "EnterprisePremiumVpnPolicy object is null, may because we call the GenericVpnPolicy before. Reboot may solve the issue");
                return;
            }

            boolean success = vpnPolicy.setVpnModeOfOperation(policy.mVpnModeOfOperation);
            policy.setPolicyApplied(success);
        }
        catch (SecurityException e) {
            LogUtil.warning(TAG, "SecurityException: " + e);
        } catch (UnsupportedOperationException e) {
            LogUtil.warning(TAG, "UnsupportedOperationException: " + e);
        }

        // This line runs after success, after rejection, and after a caught SecurityException or
        // UnsupportedOperationException, so the stored mode is removed even when the platform
        // refused it. Any other exception skips it.
        KnoxProviderUtils.deleteVPNModeOfOperation();
        LogUtil.debug(TAG, "applyPolicy-end");
    }

    @Override
    public void loadPolicy() {
        KnoxPremiumVPNPolicy policy = new KnoxPremiumVPNPolicy ();
        setPolicy(policy);
    }
}
