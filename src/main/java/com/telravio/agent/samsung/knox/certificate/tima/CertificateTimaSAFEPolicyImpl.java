/*
 * Points the base certificate logic at the ClientCertificateManager from the enterprise Knox
 * manager, whereas the container variant reads it from the container manager.
 */
package com.telravio.agent.samsung.knox.certificate.tima;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.samsung.android.knox.keystore.ClientCertificateManager;

public class CertificateTimaSAFEPolicyImpl extends BaseCertificateTimaPolicyImpl {

    protected final String TAG = this.getClass().getSimpleName();

    public CertificateTimaSAFEPolicyImpl(AbstractNewKnoxManager mKnoxManager) {
        super(mKnoxManager);
    }

    @Override
    protected ClientCertificateManager getClientCertificateManager() {
        return mKnoxManager.getEnterpriseKnoxManager().getClientCertificateManagerPolicy();
    }
}
