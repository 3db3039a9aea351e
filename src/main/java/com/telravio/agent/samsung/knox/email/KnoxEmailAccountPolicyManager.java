/*
 * Binds the shared email-account policy manager logic to a Knox1Manager by supplying an
 * EmailAccountPolicyOldImpl built from that same manager.
 */
package com.telravio.agent.samsung.knox.email;

import com.telravio.agent.samsung.knox.agent.Knox1Manager;

public final class KnoxEmailAccountPolicyManager extends AbstractKnoxEmailAccountPolicyManager<Knox1Manager> {

    /**
     * Constructor.
     */
    public KnoxEmailAccountPolicyManager(Knox1Manager manager) {
        super(manager);
    }

    @Override
    protected IEmailAccountPolicy provideEmailAccountPolicy() {
        return new EmailAccountPolicyOldImpl(getKnoxManger());
    }

}
