/*
 * Binds the account policy manager base to Knox2Manager and returns a new
 * EmailAccountPolicyKnox2Impl each time a policy is requested.
 */
package com.telravio.agent.samsung.knox.email;

import com.telravio.agent.samsung.knox.agent.Knox2Manager;

public final class Knox2EmailAccountPolicyManager extends AbstractKnoxEmailAccountPolicyManager<Knox2Manager> {


    public Knox2EmailAccountPolicyManager(Knox2Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    protected IEmailAccountPolicy provideEmailAccountPolicy() {
        return new EmailAccountPolicyKnox2Impl(getKnoxManger());
    }
}
