// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.keystore.TimaKeystore;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

/**
 * Hands out the Knox policy objects and the managers of the containers that
 * KnoxContainerManager.createContainer recorded.
 */
public class EnterpriseKnoxManager {

    private final Context mContext;

    private EnterpriseKnoxManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager(context);
    }

    /** Returns null when no container with this id was created. */
    public KnoxContainerManager getKnoxContainerManager(int containerId) {
        return KnoxContainerManager.getContainers().contains(containerId) ? new KnoxContainerManager(mContext, containerId) : null;
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return new AdvancedRestrictionPolicy();
    }

    public TimaKeystore getTimaKeystorePolicy() {
        return new TimaKeystore();
    }

    public CertificatePolicy getCertificatePolicy() {
        return new CertificatePolicy(mContext);
    }

    public AuditLog getAuditLogPolicy() {
        return AuditLog.getInstance(mContext);
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return new ClientCertificateManager();
    }

    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackageName) {
        return new GenericVpnPolicy(vendorPackageName, 0);
    }

    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackageName, int containerId) {
        return new GenericVpnPolicy(vendorPackageName, containerId);
    }
}
