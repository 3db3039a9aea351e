/*
 * Binds the account policy manager base to AbstractNewKnoxManager and returns a new
 * EmailAccountPolicyNewImpl each time a policy is requested.
 */
package com.telravio.agent.samsung.knox.email;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;

public class Knox3EmailAccountPolicyManager extends AbstractKnoxEmailAccountPolicyManager<AbstractNewKnoxManager> {


    public Knox3EmailAccountPolicyManager(AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
    }

    @Override
    protected IEmailAccountPolicy provideEmailAccountPolicy() {
        return new EmailAccountPolicyNewImpl(getKnoxManger());
    }
}
