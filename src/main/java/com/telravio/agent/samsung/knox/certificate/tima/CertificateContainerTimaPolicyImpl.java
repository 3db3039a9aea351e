/*
 * Points the base certificate logic at the Knox container's ClientCertificateManager, so
 * certificates are installed into and deleted from the container.
 */
package com.telravio.agent.samsung.knox.certificate.tima;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.samsung.android.knox.keystore.ClientCertificateManager;

public class CertificateContainerTimaPolicyImpl extends BaseCertificateTimaPolicyImpl {

    protected final String TAG = this.getClass().getSimpleName();

    public CertificateContainerTimaPolicyImpl(@NonNull AbstractNewKnoxManager newKnoxManager) {
        super(newKnoxManager);
    }

    @Override
    protected ClientCertificateManager getClientCertificateManager() throws Exception{
        return mKnoxManager.getKnoxContainerManager().getClientCertificateManagerPolicy();
    }
}
