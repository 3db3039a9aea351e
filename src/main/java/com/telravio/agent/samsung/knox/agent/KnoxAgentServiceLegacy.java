/*
 * Implements the agent service by passing each SEAndroid call straight to SEAndroidPolicy for
 * mContext. Every method wraps the SDK call in a SecurityCall and hands it to securityCall with a
 * second value: false for the boolean methods and -1 for the int methods. The SDK instance is
 * fetched again on each call, and the result is logged before it is returned. The ams setters turn
 * a status code into a boolean, while the int methods return the SDK code unchanged.
 */
package com.telravio.agent.samsung.knox.agent;

import android.content.Context;
import android.os.RemoteException;

import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.seandroid.SEAndroidPolicy;

public class KnoxAgentServiceLegacy extends AbstractKnoxAgentService {

    public KnoxAgentServiceLegacy(Context context) {
        super(context);
    }

    @Override
    public boolean amsGetEnforce() throws RemoteException {
        return securityCall(new SecurityCall<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean isEnforced = SEAndroidPolicy.getInstance(mContext).amsGetEnforce();
                LogUtil.debug(TAG,"isEnforced: "+isEnforced);
                return isEnforced;
            }
        }, false);
    }

    @Override
    public boolean amsSetEnforce(final boolean value) throws RemoteException{
        // Only a status of 0 counts as success: 0 returns true, and -1 or any other code returns
        // false. value is final so the anonymous call can read it.
        return securityCall(new SecurityCall<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int ret = SEAndroidPolicy.getInstance(mContext).amsSetEnforce(value);
                LogUtil.debug(TAG,"amsSetEnforce, value: "+value+" ret: "+ret);
                return (ret==0);
            }
        }, false);
    }

    @Override
    public boolean amsSetLogLevel(final int flag) throws RemoteException{
        // Uses the same mapping as amsSetEnforce: flag is passed through unchecked, and only a
        // return of 0 gives true.
        return securityCall(new SecurityCall<Boolean>() {
            @Override
            public Boolean call() throws Exception{
                int ret = SEAndroidPolicy.getInstance(mContext).amsSetLogLevel(flag);
                LogUtil.debug(TAG,"amsSetLogLevel, flag: "+flag+" ret: "+ret);
                return (ret==0);
            }
        }, false);
    }
    @Override
    public boolean setSELinuxEnforcing() throws RemoteException {
        // Unlike the ams setters, the SDK already returns a boolean here, so it is passed on with
        // no status-code check.
        return securityCall(new SecurityCall<Boolean>() {
            @Override
            public Boolean call() throws Exception{
                boolean ret = SEAndroidPolicy.getInstance(mContext).setSELinuxEnforcing();
                LogUtil.debug(TAG,"setSELinuxEnforcing ret: "+ret);
                return ret;
            }
        }, false);
    }
    @Override
    public boolean getSELinuxMode() throws RemoteException {
        return securityCall(new SecurityCall<Boolean>() {
            @Override
            public Boolean call() throws Exception{
                boolean ret = SEAndroidPolicy.getInstance(mContext).getSELinuxMode();
                LogUtil.debug(TAG,"getSELinuxMode ret: "+ret);
                return ret;
            }
        }, false);
    }

    @Override
    public int getSEAndroidAgent() throws RemoteException {
        // Integer results are paired with -1 as the second value, as in the other int methods
        // below.
        return securityCall(new SecurityCall<Integer>() {
            @Override
            public Integer call() throws Exception{
                int agent = SEAndroidPolicy.getInstance(mContext).getSEAndroidAgent();
                LogUtil.debug(TAG,"getSEAndroidAgent: "+agent);
                return agent;
            }
        }, -1);
    }

    @Override
    public int setSEAppContexts(final byte[] seAppContexts) throws RemoteException {
        // The byte array goes to the SDK as given, with no null or length check here, and the
        // SDK's int code is returned as is. setFileContexts, setPropertyContexts and
        // setSELinuxPolicy follow the same pattern.
        return securityCall(new SecurityCall<Integer>() {
            @Override
            public Integer call() throws Exception{
                int ret = SEAndroidPolicy.getInstance(mContext).setSEAppContexts(seAppContexts);
                LogUtil.debug(TAG,"setSEAppContexts: "+ret);
                return ret;
            }
        }, -1);
    }

    @Override
    public int setFileContexts(final byte[] fileContexts) throws RemoteException {
        return securityCall(new SecurityCall<Integer>() {
            @Override
            public Integer call() throws Exception{
                int ret = SEAndroidPolicy.getInstance(mContext).setFileContexts(fileContexts);
                LogUtil.debug(TAG,"setFileContexts: "+ret);
                return ret;
            }
        }, -1);
    }

    @Override
    public int setPropertyContexts(final byte[] propertyContexts) throws RemoteException {
        return securityCall(new SecurityCall<Integer>() {
            @Override
            public Integer call() throws Exception{
                int ret = SEAndroidPolicy.getInstance(mContext).setPropertyContexts(propertyContexts);
                LogUtil.debug(TAG,"setPropertyContexts: "+ret);
                return ret;
            }
        }, -1);
    }

    @Override
    public int setSELinuxPolicy(final byte[] sePolicy) throws RemoteException {
        return securityCall(new SecurityCall<Integer>() {
            @Override
            public Integer call() throws Exception{
                int ret = SEAndroidPolicy.getInstance(mContext).setSELinuxPolicy(sePolicy);
                LogUtil.debug(TAG,"sePolicy: "+ret);
                return ret;
            }
        }, -1);
    }

    @Override
    public int revokeSELinuxPolicy() throws RemoteException {
        // Takes no input and returns the SDK's int code as is.
        return securityCall(new SecurityCall<Integer>() {
            @Override
            public Integer call() throws Exception{
                int ret = SEAndroidPolicy.getInstance(mContext).revokeSELinuxPolicy();
                LogUtil.debug(TAG,"revokeSELinuxPolicy: "+ret);
                return ret;
            }
        }, -1);
    }
}
