/*
 * Maps a helper type to a single cached ICertInstallationHelper, building it on first request.
 * Each type's helper is built from its matching source: the SAFE agent service, the current Knox
 * instance, or a new AFW helper. Whatever comes back is stored, so an absent fallback created once
 * stays in place for that type.
 */
package com.telravio.directcontrol.certauth.zso;

import android.util.SparseArray;

import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CertInstallationHelperFactory {
    private static final String TAG = CertInstallationHelperFactory.class.getSimpleName();

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int SAFE = 1;
        int CONTAINER = 2;
        int AFW = 3;
        int SAFE_TIMA = 4;
        int CONTAINER_TIMA = 5;
    }

    private static final SparseArray<ICertInstallationHelper> mHelperMap = new SparseArray<>();

    public static ICertInstallationHelper get(@Type int type) {
        // indexOfKey returns a negative value for a missing key, so creation runs only on the
        // first request per type.
        if (mHelperMap.indexOfKey(type) < 0) {
            switch (type) {
                case Type.SAFE:
                    mHelperMap.put(type, CertSAFEInstallationHelper.create(SamsungAgentManager.getInstance().getAgentService()));
                    break;
                case Type.CONTAINER:
                    mHelperMap.put(type, CertContainerInstallationHelper.create(KnoxManagerFactory.getKnoxInstance()));
                    break;
                case Type.AFW:
                    mHelperMap.put(type, new CertAFWInstallationHelper());
                    break;
                case Type.SAFE_TIMA:
                    mHelperMap.put(type, CertSAFETimaInstallationHelper.create(KnoxManagerFactory.getKnoxInstance()));
                    break;
                case Type.CONTAINER_TIMA:
                    mHelperMap.put(type, CertContainerTimaInstallationHelper.create(KnoxManagerFactory.getKnoxInstance()));
                    break;
                default:
                    LogUtil.error(TAG, "Unknown type: " + type);
                    // Unknown types are cached too. For example, get(9) logs the error once, and
                    // later calls return the same absent helper without logging.
                    mHelperMap.put(type, AbsentCertInstallationHelper.create());
                    break;
            }
        }
        return mHelperMap.get(type);
    }
}
