/*
 * Specializes Knox2Manager for Knox 3. The command, advanced-restriction, certificate and
 * email-permission getters create Knox 3 managers. The firewall, Exchange and email-account
 * getters return the inherited Knox 2 managers through super, and the SSO getter returns null.
 * Each override writes the same inherited field the parent uses, so on this class the cached
 * object is the type created here.
 */
package com.telravio.agent.samsung.knox.agent;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.advancedrestrictions.Knox3AdvancedRestrictionsPolicyManager;
import com.telravio.agent.samsung.knox.certificate.Knox3CertificatePolicyManager;
import com.telravio.agent.samsung.knox.command.Knox3CommandManager;
import com.telravio.agent.samsung.knox.email.Knox3EmailPermissionPolicyManager;

public class Knox3Manager extends Knox2Manager {

    @Override
    public synchronized AbstractKnoxPolicyManager getCommandManager() {
        if(mKnoxCommandManager == null){
            mKnoxCommandManager = new Knox3CommandManager(this);
        }
        return mKnoxCommandManager;
    }

    /**
     * Delegating to super keeps the Knox2FirewallPolicyManager; the parent's synchronized method
     * re-enters the same lock.
     */
    @Override
    public synchronized AbstractKnoxPolicyManager getFirewallPolicyManager() {
        return super.getFirewallPolicyManager();
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getExchangePolicyManager() {
        return super.getExchangePolicyManager();
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getEmailAccountPolicyManager() {
        return super.getEmailAccountPolicyManager();
    }

    /**
     * Returns null and creates no manager, so callers must check for null before using the SSO
     * manager.
     */
    @Override
    public synchronized AbstractKnoxPolicyManager getKnoxSSOPolicyManager() {
        return null;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getAdvancedRestrictionManager() {
        if (mKnoxAdavancedRestrictionsPolicyManager == null){
            mKnoxAdavancedRestrictionsPolicyManager = new Knox3AdvancedRestrictionsPolicyManager(this);
        }
        return  mKnoxAdavancedRestrictionsPolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getKnoxCertPolicyManager() {
        if (mKnoxCertPolicyManager == null){
            mKnoxCertPolicyManager = new Knox3CertificatePolicyManager(this);
        }
        return mKnoxCertPolicyManager;
    }

    @Override
    public synchronized AbstractKnoxPolicyManager getEmailPermissionPolicyManager() {
        if (mEmailPermissionPolicyManager == null){
            mEmailPermissionPolicyManager = new Knox3EmailPermissionPolicyManager(this);
        }
        return mEmailPermissionPolicyManager;
    }
}
