/*
 * Fills the same agent service contract with stubs for Knox 3.0, and none of them makes an
 * SEAndroid call. Every method only logs a warning naming itself and returns a fixed value: false
 * for boolean methods and 0 for int methods. Arguments are ignored.
 */
package com.telravio.agent.samsung.knox.agent;

import android.content.Context;
import android.os.RemoteException;

import com.telravio.agent.samsung.utils.LogUtil;

public class KnoxAgentServiceNewNamespace extends AbstractKnoxAgentService {
    public KnoxAgentServiceNewNamespace(Context context) {
        super(context);
    }

    @Override
    public boolean amsGetEnforce() throws RemoteException {
        LogUtil.warning(TAG, "amsGetEnforce is no longer Supported in Knox 3.0");
        // A false result here does not show whether enforcement is off or the call is unsupported;
        // only the warning log tells them apart.
        return false;
    }

    @Override
    public boolean amsSetEnforce(final boolean value) throws RemoteException{
        LogUtil.warning(TAG, "amsSetEnforce is no longer Supported in Knox 3.0");
        return false;
    }

    @Override
    public boolean amsSetLogLevel(final int flag) throws RemoteException{
        LogUtil.warning(TAG, "amsSetLogLevel is no longer Supported in Knox 3.0");
        return false;
    }
    @Override
    public boolean setSELinuxEnforcing() throws RemoteException {
        LogUtil.warning(TAG, "setSELinuxEnforcing is no longer Supported in Knox 3.0");
        return false;
    }
    @Override
    public boolean getSELinuxMode() throws RemoteException {
        LogUtil.warning(TAG, "getSELinuxMode is no longer Supported in Knox 3.0");
        return false;
    }

    @Override
    public int getSEAndroidAgent() throws RemoteException {
        LogUtil.warning(TAG, "getSEAndroidAgent is no longer Supported in Knox 3.0");
        // The int methods return 0 here, while the legacy class pairs these calls with -1 and
        // returns the SDK's own code.
        return 0;
    }

    @Override
    public int setSEAppContexts(final byte[] seAppContexts) throws RemoteException {
        // The byte array is never read, so a null argument is accepted without complaint.
        LogUtil.warning(TAG, "setSEAppContexts is no longer Supported in Knox 3.0");
        return 0;
    }

    @Override
    public int setFileContexts(final byte[] fileContexts) throws RemoteException {
        LogUtil.warning(TAG, "setFileContexts is no longer Supported in Knox 3.0");
        return 0;
    }

    @Override
    public int setPropertyContexts(final byte[] propertyContexts) throws RemoteException {
        LogUtil.warning(TAG, "setPropertyContexts is no longer Supported in Knox 3.0");
        return 0;
    }

    @Override
    public int setSELinuxPolicy(final byte[] sePolicy) throws RemoteException {
        LogUtil.warning(TAG, "setSELinuxPolicy is no longer Supported in Knox 3.0");
        return 0;
    }

    @Override
    public int revokeSELinuxPolicy() throws RemoteException {
        LogUtil.warning(TAG, "revokeSELinuxPolicy is no longer Supported in Knox 3.0");
        return 0;
    }
	
}
