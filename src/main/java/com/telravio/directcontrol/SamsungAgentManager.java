/*
 * Manages this app's connection to an agent's bound services, on two paths: a SAFE service and a
 * Knox service, each with its own AIDL interface, ServiceConnection, monitor object and stop flag.
 * A caller gets a service proxy through a synchronized getter. The getter checks device and
 * licence state, picks the package to bind and calls bindService. It then blocks on the monitor
 * for up to 30 seconds until the connection callback stores the proxy and notifies. Later calls
 * reuse the cached proxy until a disconnect or unBindAgent clears it. The class also copies the
 * bundled agent apk into the files dir, compares its version with the installed agent, and sends
 * container, attestation and debug-mode calls through the proxies.
 */
package com.telravio.directcontrol;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.samsung.ELMUtils;
import com.telravio.directcontrol.utilities.GenericUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One process-wide instance from getInstance; its fields are shared by every calling thread and by
 * the connection callbacks.
 */
public final class SamsungAgentManager {
    private static final String TAG = "SamsungAgentManager";
    private static final String AGENT_PACKAGE_SAMSUNG = "com.telravio.agent.samsung";
    private static final String AGENT_PACKAGE_GENERIC = "com.telravio.agent.samsung";
    /**
     * Not a compile-time constant, so the ACTION_AGENT_* fields below rely on it being declared
     * above them: static fields initialize in textual order, and placed after them it would still
     * be null when they concatenate it.
     */
    public static final String AGENT_PACKAGE = getAgentPackageName();
    private static final String AGENT_BIND_SERVICE = "com.telravio.agent.samsung.SAFEAgentService";
	private static final String AGENT_DARECEIVER = "com.telravio.agent.samsung.DAReceiver";
    private static final String ACTION_ACTIVIATE_AGENT_SAMSUNG = "com.telravio.agent.samsung.ACTION_ACTIVATE_DA";
    private static final String ACTION_ACTIVIATE_AGENT_GENERIC = "com.telravio.agent.samsung.ACTION_ACTIVATE_DA";
    private static final String ACTION_DEACTIVIATE_AGENT_SAMSUNG = "com.telravio.agent.samsung.ACTION_DEACTIVATE_DA";
    private static final String ACTION_DEACTIVIATE_AGENT_GENERIC = "com.telravio.agent.samsung.ACTION_DEACTIVATE_DA";
    private static final String ACTION_BIND_SAFE_SERVICE = "com.telravio.agent.samsung.action.BIND_SAFE_SERVICE";
    private static final String ACTION_BIND_KNOX_SERVICE = "com.telravio.agent.samsung.action.BIND_KNOX_SERVICE";
	public static final int ENTERPRISE_SDK_VERSION_2 = 0;
	public static final int ENTERPRISE_SDK_VERSION_2_1 = 1;
	public static final int ENTERPRISE_SDK_VERSION_2_2 = 2;
	public static final int ENTERPRISE_SDK_VERSION_3 = 3;
	public static final int ENTERPRISE_SDK_VERSION_4 = 4;
	public static final int ENTERPRISE_SDK_VERSION_5 = 5;

    public static final String ACTION_AGENT_INSTALL = AGENT_PACKAGE + ".ACTION_AGENT_INSTALL";
    public static final String ACTION_AGENT_UPDATE = AGENT_PACKAGE + ".ACTION_AGENT_UPDATE";
    public static final String ACTION_AGENT_ACTIVATE_DA = AGENT_PACKAGE + ".ACTION_AGENT_ACTIVATE_DA";
    /**
     * These call static methods that return constants declared above, so their values are ready
     * during class initialization; getAgentDeactivateAction also logs during that initialization.
     */
    public static final String ACTION_ACTIVIATE_AGENT = getAgentActivateAction();
    private static final String ACTION_DEACTIVIATE_AGENT = getAgentDeactivateAction();

    private static SamsungAgentManager sInstance;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Context mContext;
    private ADevice mDevice;
    private Callback mCallback;
    /**
     * mStop is raised just before a SAFE bind and cleared either by onServiceConnected under
     * mWaitingObject or after the waiting thread's wait returns; mKnoxStop plays the same role for
     * the Knox bind.
     */
    private boolean mStop;
    private boolean mKnoxStop;

    private ISAFEAgentService mAgentService;
    private IKnoxAgentService mKnoxAgentService;
    /**
     * Monitors that the getters wait on and the connection callbacks notify; both are created in
     * the constructor, before any bind can start.
     */
    private Object mWaitingObject;
    private Object mKnoxWaitingObject;
    /**
     * Upper bound for one wait on a monitor, in milliseconds: 30 * 1000 = 30 000 ms, that is 30
     * seconds.
     */
    private static final long TIMEOUT = 30 * 1000;
    public static final String AGENT_CACHED_FILE = "samsung_agent.apk";
    /*ServiceConnection for SAFEAgentService*/
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	LogUtil.info(TAG,"onServiceConnected-Begin");
            // The proxy is stored before the lock is taken, so the woken getter returns the
            // connected proxy. Clearing mStop under the same lock also covers a connection that
            // arrives before the getter reaches wait: its while check then finds mStop false and
            // it does not wait at all.
            mAgentService = ISAFEAgentService.Stub.asInterface(service);
            LogUtil.debug(TAG, "mStop: " + mStop);
            synchronized (mWaitingObject) {
                mStop = false;
                mWaitingObject.notify();
            }
            LogUtil.info(TAG,"onServiceConnected-End");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.info(TAG,"onServiceDisconnected-Begin, name:" + name.toString()  + ", mStop: " + mStop);
            // Clears the cached proxy so the next getAgentService call binds again, then starts an
            // InitializeAgentService task; the Knox connection below only clears its proxy.
            mAgentService = null;            
        	new InitializeAgentService().execute();    
            LogUtil.info(TAG,"onServiceDisconnected-End");
        }

    };
    
    /*ServiceConnection for the Knox agent service*/
    private ServiceConnection mKnoxServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	LogUtil.info(TAG,"onServiceConnected-Begin");
            // Same store-then-notify handshake as the SAFE connection, using mKnoxWaitingObject
            // and mKnoxStop.
            mKnoxAgentService = IKnoxAgentService.Stub.asInterface(service);
            LogUtil.debug(TAG, "mKnoxStop: " + mKnoxStop);
            synchronized (mKnoxWaitingObject) {
            	mKnoxStop = false;
            	mKnoxWaitingObject.notify();
            }
            LogUtil.info(TAG,"onServiceConnected-End");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.info(TAG,"onServiceDisconnected-Begin, name: " + name.toString() + ", mKnoxStop: " + mKnoxStop);
            mKnoxAgentService = null;            
            LogUtil.info(TAG,"onServiceDisconnected-End");
        }

    };
    /**
     * Creates the instance lazily under the class lock, so concurrent first calls get the same
     * object.
     */
    public static synchronized SamsungAgentManager getInstance() {
        if (sInstance == null) {
            sInstance = new SamsungAgentManager();
        }
        return sInstance;
    }

    /**
     * A non-null value set here makes getAgentService return it at once without binding.
     */
    public void setAgentService(ISAFEAgentService agentService) {
        mAgentService = agentService;
    }
    
    public void setAgentKnoxService(IKnoxAgentService ikas) {
    	mKnoxAgentService = ikas;
    }

    public void setADevice(ADevice adevice) {
        mDevice = adevice;
    }

    /**
     * Does nothing before getInstance has run. Otherwise it refreshes the device object from the
     * current context and, when ELM is supported, passes the context to SamsungAgent again; that
     * cast requires mContext to be an Application.
     */
    public static synchronized void resetInstance() {
        if(sInstance!=null) {
            sInstance.mDevice  = ADevice.getInstance(sInstance.mContext);
            if(ELMUtils.isELMSupported(sInstance.mContext)){
                SamsungAgent.getInstance().setApplication((Application)sInstance.mContext);
            }
        }
    }
    
    public static String getAgentPackageName() {
        return AGENT_PACKAGE_SAMSUNG;
    }

    private static String getAgentActivateAction() {
        return ACTION_ACTIVIATE_AGENT_SAMSUNG;
    }

    private static String getAgentDeactivateAction() {
    	LogUtil.debug(TAG,"getAgentDeactivateAction-begin");
    	return ACTION_DEACTIVIATE_AGENT_SAMSUNG;
    }

    private SamsungAgentManager() {
        mContext = TelravioApplication.getAppInstance();
        mDevice = ADevice.getInstance(mContext);
        mWaitingObject = new Object();
        mKnoxWaitingObject = new Object();
        SamsungAgent.getInstance().setApplication((Application)mContext);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isLicensedSAFEDevice() {
        final boolean isSAFELicensed = Entitlement.isSafeLicensed();
        final boolean isSAFEDevice = isSAFEDevice();
        return isSAFEDevice && isSAFELicensed;
    }

    public boolean isSAFEDevice() {
        // MDM is enabled, the device is not in AfW mode and supports SAFE or later.
        return MDMUtils.isMDMEnabled() && !AfwUtils.isInAfwMode(TelravioApplication.getAppInstance()) &&
        KnoxVersionUtil.isSafeOrPlus();
    }

    /**
     * True only when the device is a Knox device, Knox is entitled, and ELM is supported with an
     * activated licence. Without ELM support ELMLicensedKnox stays false, so the result is false
     * even when the other two checks hold.
     */
    public boolean isLicensedKnoxDevice() {
        final boolean isKnoxLicensed = Entitlement.isKnoxLicensed();
        final boolean isKnoxDevice = isKnoxDevice();
        boolean ELMLicensedKnox = false;
        if(ELMUtils.isELMSupported(mContext))
        {
            ELMLicensedKnox = ELMUtils.isELMLicenseActivated();
        }        
        return isKnoxDevice && isKnoxLicensed && ELMLicensedKnox;
    }

    public boolean isKnoxDevice() {
        // MDM is enabled and the device supports Knox 1.0 or later.
        return MDMUtils.isMDMEnabled() && KnoxVersionUtil.isKnox10OrPlus();
    }
    
    public boolean isSSOSupported() {
		// Native SSO is supported from Knox 1.0 up to, but not including, Knox 3.0
    	return KnoxVersionUtil.isKnox10OrPlus()&& KnoxVersionUtil.isKnox30Less(); 
    }
    
    /**
     * Asks DevicePolicyManager whether the agent's DAReceiver is an active device admin; it
     * neither binds nor blocks.
     */
    public boolean hasDA()
    {
    	 LogUtil.debug(TAG,"hasDA()--->Begin");
    	
	    {
	        ComponentName cn = new ComponentName(SamsungAgentManager.AGENT_PACKAGE,SamsungAgentManager.AGENT_DARECEIVER);

	        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
	        if(dpm.isAdminActive(cn))
	        {
                 LogUtil.debug(TAG,"hasDA()--->end,  has DA right");
	        	return true;
	        }
	        else
	        {
                 LogUtil.debug(TAG,"hasDA()--->end,  no DA right");
	        	return false;
	        }
	    }
    }

    /**
     * Getting the proxy may bind and block the caller for up to 30 seconds. A null proxy or a
     * RemoteException leaves state false, and the result is only logged.
     */
    public void deactivateAgentDA() {
        LogUtil.debug(TAG,"deactivateAgentDA-begin");

        boolean state = false;
        ISAFEAgentService service = getAgentService();
        if (service != null) {
            try {
                state = service.removeAgentDeviceAdminRight();
            } catch (RemoteException e) {
                LogUtil.debug(TAG,e.getLocalizedMessage());
            }
        }

        LogUtil.debug(TAG,"removeAgentDeviceAdminRight: " + state);

        LogUtil.debug(TAG,"deactivateAgentDA-end");
    }
    
    public boolean isAgentInstalled() {
        return GenericUtil.checkPackageExistence(AGENT_PACKAGE);
    }

    /**
     * Compares the installed agent's versionCode with the cached apk's: installed 5 and cached 7
     * gives true, while installed 7 and cached 7 gives false. An agent that is not installed
     * throws NameNotFoundException and gives false. A missing cached apk reports -1, so any
     * installed versionCode of -1 or more gives false.
     */
    public boolean isAgentUpgradable() {
        PackageInfo oldInfo = null;
        try {
            oldInfo = mContext.getPackageManager().getPackageInfo(AGENT_PACKAGE, 0);
        	LogUtil.debug(TAG,"AGENT_PACKAGE" + AGENT_PACKAGE);
            if (oldInfo == null) {
                return true;
            }
            LogUtil.debug(TAG,"oldInfo.versionCode: " + oldInfo.versionCode);
            if (oldInfo.versionCode < getVersionCodeFromAgentApk()) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Sets the flag before syncApkFile reads it, so the bundled apk overwrites the cached copy
     * even after an earlier successful copy.
     */
    public void updateAgentApkFile() {
    	 LogUtil.debug(TAG,"updateAgentApkFile--->Begin");
        TelravioPreferenceUtils.putBoolean("COPY_AGENT_APK_REQUIRED", true);
        syncApkFile();
        LogUtil.debug(TAG,"updateAgentApkFile--->end");
    }

    /**
     * Returns null when the device is not a SAFE device or no package qualifies. Otherwise it
     * returns the cached proxy or the result of a new bind. The method lock serializes callers, so
     * a second thread waits while the first one blocks for the connection.
     */
    public synchronized ISAFEAgentService getAgentService() {
        // This check only logs. Connection callbacks are delivered on the main thread, so a
        // main-thread caller keeps its own callback from running, waits the full 30 seconds and
        // then gets null.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            LogUtil.debug(TAG, "WE SHOULDN'T RUN IT IN THE UI THREAD");
        }

        if (!isSAFEDevice()) {
        	LogUtil.debug(TAG,"This is not a SAFE device");	
            return null;
        }

        if (mAgentService != null) {
            LogUtil.debug(TAG,"mAgentService is not null, return");

            return mAgentService;
        }
        String agentServicePackage = getAgentServicePackageForSAFE();
        if (agentServicePackage == null) {
        	LogUtil.debug(TAG,"agentServicePackage is null");	
            return null;
        }

        // Raised before bindService, so the connection callback finds the flag set whenever it
        // runs and clears it.
        mStop = true;
        Intent intent = new Intent();
        intent.setClassName(agentServicePackage, AGENT_BIND_SERVICE);
        intent.setAction(ACTION_BIND_SAFE_SERVICE);
        boolean ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.debug(TAG,"mContext.bindService: " + ret + ",bind to " + agentServicePackage);
        if (ret) {
            // wait until the service is connected or the timeout expires
            synchronized (mWaitingObject) {
                // Each pass waits once. After a notify or the 30-second timeout the flag is
                // cleared and the loop ends, returning whatever mAgentService then holds, which is
                // null on timeout. Only an interrupt leaves mStop true and starts another full
                // wait. If bindService returned false, there is no wait and null comes back.
                while (mStop) {
                    try {
                        mWaitingObject.wait(TIMEOUT);
                        mStop = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mAgentService;
    }
    
    /**
     * Besides a Knox device, this needs KLMS mode to be activated and an ELM package.
     * getAgentServicePackageForKnox returns either this app's own package or null, so this bind
     * can only target this app.
     */
    public synchronized IKnoxAgentService getKnoxAgentService() {
    	if(!isKnoxDevice())
    	{
            LogUtil.debug(TAG,"This is not a Knox device");	
            return null;
    	}
    	boolean isKnoxModeActivated = KLMSUtil.isKLMSModeActivated();
    	if(!isKnoxModeActivated)  {
            LogUtil.debug(TAG,"Knox mode is not activated.");	
    		return null;
    	}
        if (mKnoxAgentService != null) {
            LogUtil.debug(TAG,"mKnoxAgentService is not null, return");
            return mKnoxAgentService;
        }        
        
        String agentServicePackage = getAgentServicePackageForKnox();
        if (agentServicePackage == null) {
            LogUtil.warning(TAG, "Failed to get agent service package");
            return null;
        }
        // Same handshake and single-wait loop as the SAFE getter, using the Knox flag and monitor.
        mKnoxStop = true;
        Intent intent = new Intent();
        intent.setClassName(agentServicePackage, AGENT_BIND_SERVICE);
        intent.setAction(ACTION_BIND_KNOX_SERVICE);
        boolean ret = mContext.bindService(intent, mKnoxServiceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.debug(TAG,"mContext.bindService: " + ret + ",agent service package:" + agentServicePackage);

        if (ret) {
            // wait until the service is connected or the timeout expires
            synchronized (mKnoxWaitingObject) {
                while (mKnoxStop) {
                    try {
                        mKnoxWaitingObject.wait(TIMEOUT);
                        mKnoxStop = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mKnoxAgentService;
    }
    
    /**
     * Returns false when no Knox proxy is available, on a RemoteException, or when
     * getContainerStatus returns -1, 93 or 94; any other status counts as created. The call can
     * block up to 30 seconds inside getKnoxAgentService.
     */
    public boolean isContainerCreated() {
    	LogUtil.debug(TAG,"isContainerCreated-start");
    	IKnoxAgentService ikas = getKnoxAgentService();
    	int status;
    	try {    		
    		if(ikas!=null) {
    			status = ikas.getContainerStatus();

    			if(status==-1||status==93 ||status== 94) {
                    LogUtil.debug(TAG,"isContainerCreated-end " + false);
    				return false;
    			}
    			else {
                    LogUtil.debug(TAG,"isContainerCreated-end " + true);	                    
        			return true;
    			}
		
    		}
    	}
		catch(RemoteException e) {
			LogUtil.warning(TAG, e);
		}
    	return false;
    	
    }

    public void unBindAgent() {
        LogUtil.debug(TAG,"unbindAgent-Begin");
        try {
            // unbindService throws if the connection was never bound. Each call has its own catch,
            // so a throw from one does not skip the other. Both fields are cleared regardless.
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            LogUtil.error(TAG,"mContext.unbindService " + e);
        }
        try {
            mContext.unbindService(mKnoxServiceConnection);
        } catch (Exception e) {
            LogUtil.error(TAG,"mContext.unbindService " + e);
        }
        mAgentService = null;
        mKnoxAgentService = null;
        LogUtil.debug(TAG,"unbindAgent-End");
    }

    private void callback() {
        if (mCallback != null) {
            mCallback.callback();
        }
    }

    /**
     * Implemented by callers and registered through setCallback, which replaces any earlier one.
     */
    public interface Callback {
        void callback();

    }

    // Copies the agent apk bundled in the raw resources into the app's files dir
    public void syncApkFile() {
    	LogUtil.debug(TAG,"syncApkFile-->Begin");
        // The flag defaults to true, so the first call on a fresh install copies the apk; within
        // this class only updateAgentApkFile sets it back to true.
        boolean isNeedCopy = TelravioPreferenceUtils.getBoolean("COPY_AGENT_APK_REQUIRED",
                true);

        LogUtil.debug(TAG,"isNeedCopy=" + isNeedCopy);
        if (!isNeedCopy) {            
            return;
        }
        // Any older copy is removed first, so a failed copy cannot leave a previous apk behind
        // under the same name.
        File apk = new File(mContext.getFilesDir(), AGENT_CACHED_FILE);
        if (apk.exists()) {
            apk.delete();
        }
        try {
            InputStream input = mContext.getResources().openRawResource(R.raw.samsung_agent);
            FileOutputStream output = mContext.openFileOutput(AGENT_CACHED_FILE, Context.MODE_PRIVATE);
            try {
                // Streams the apk in 1024-byte chunks until read returns -1. Writing count bytes
                // keeps a shorter final chunk exact: a 2500-byte apk is written as 1024, 1024 and
                // 452 bytes.
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();

            } finally {
                output.close();
                input.close();
            }
        } catch (IOException e) {
            LogUtil.warning(TAG,e.getMessage());
            // Removes the partly written file, so getVersionCodeFromAgentApk finds no archive
            // rather than a truncated one.
            apk.delete();
            return;
        }

        LogUtil.debug(TAG,"save value COPY_AGENT_APK_REQUIRED=false");
        // Cleared only after a successful copy. After an IOException the flag stays set, so the
        // next call copies again.
        TelravioPreferenceUtils.putBoolean("COPY_AGENT_APK_REQUIRED", false);
        LogUtil.debug(TAG,"syncApkFile-->Begin end");
    }

    /**
     * Reads the cached apk with getPackageArchiveInfo without installing it. It returns -1 when
     * the file is absent or cannot be parsed, which makes isAgentUpgradable false for an installed
     * agent.
     */
    private int getVersionCodeFromAgentApk() {
    	LogUtil.debug(TAG,"getVersionCodeFromAgentApk-begin");
        File apk = new File(mContext.getFilesDir(), AGENT_CACHED_FILE);
        if (apk.exists()) {
            PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info != null) {
            	LogUtil.debug(TAG,"getVersionCodeFromAgentApk-end info.versionCode: " + info.versionCode);
                return info.versionCode;
            }
        }
        LogUtil.debug(TAG,"getVersionCodeFromAgentApk-end agent version code not found");
        return -1;
    }

    private boolean isAgentSignedWithSystemSignature() {
        return true;
    }

    /**
     * Runs on a new single-thread executor because getKnoxAgentService can block for up to 30
     * seconds. Calling shutdown right after execute lets the queued task finish and then ends the
     * thread. A nonzero creation status is logged and shown as a long toast, posted to the main
     * looper because the worker thread has no looper.
     */
    public void createKnoxContainer() {
        LogUtil.info(TAG, "Create container based on policy");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IKnoxAgentService ikas = SamsungAgentManager.this.getKnoxAgentService();
                    if (ikas != null) {
                        int creationStatus = ikas.createContainer();
                        if (creationStatus != 0) {
                            LogUtil.error(TAG, "Create creation failed" + creationStatus);
                            final String displayString = TelravioApplication.getAppInstance().getString(R.string.container_creation_error, Integer.toString(creationStatus));
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TelravioApplication.getAppInstance(),
                                            displayString, Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                } catch (RemoteException e) {
                    LogUtil.warning(TAG, e);
                }

            }
        });
        executor.shutdown();
    }

    /**
     * The nonce is stored only when a Knox proxy is available, just before the agent call, so
     * ATTESTATION_NONCE keeps the last nonce passed to startAttestationProcess. Runs on the
     * caller's thread and may block while binding.
     */
    public void initiateAttestation(String nonceValue) {
        try {
            LogUtil.info(TAG, "initiateAttestation begin");
            IKnoxAgentService ikas = getKnoxAgentService();
            if (ikas != null) {
                TelravioPreferenceUtils.putString("ATTESTATION_NONCE", nonceValue);
                ikas.startAttestationProcess(nonceValue);
            }
        }
        catch (RemoteException e) {
            LogUtil.warning(TAG, e);
        }
	
    }

    /**
     * Same bind-and-wait as getAgentService, but it always targets AGENT_PACKAGE and skips the
     * ELM, device-admin and version checks. It shares the SAFE connection, flag and cached proxy,
     * so a proxy obtained here is also what getAgentService returns.
     */
    public synchronized ISAFEAgentService getAgentService2() {
        LogUtil.debug(TAG,"getAgentService2-begin");
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            LogUtil.debug(TAG, "WE SHOULDN'T RUN IT IN THE UI THREAD");
        }

        if (!isSAFEDevice()) {
        	LogUtil.debug(TAG,"This is not a SAFE device");
            return null;
        }

        if (mAgentService != null) {
            LogUtil.debug(TAG,"mAgentService is not null, return");

            return mAgentService;
        }

        mStop = true;
        Intent intent = new Intent();
        intent.setClassName(AGENT_PACKAGE, AGENT_BIND_SERVICE);
        intent.setAction(ACTION_BIND_SAFE_SERVICE);
        boolean ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.debug(TAG,"mContext.bindService: " + ret);
        if (ret) {
            // wait until the service is connected or the timeout expires
            synchronized (mWaitingObject) {
                while (mStop) {
                    try {
                        mWaitingObject.wait(TIMEOUT);
                        mStop = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mAgentService;
    }
    
    /**
     * Chooses the SAFE bind target. With ELM supported and its licence activated, the target is
     * this app's own package. Otherwise it is the standalone agent, but only if its DAReceiver is
     * an active admin and isAgentUpgradable is false. Example: ELM unsupported, admin granted,
     * installed version 7, cached version 9: the agent is upgradable, so the result is null and
     * getAgentService returns null without binding.
     */
    private String getAgentServicePackageForSAFE() {
        LogUtil.debug(TAG,"getAgentServicePackageForSAFE-begin");        
        String agentServicePackage = null;
        if (ELMUtils.isELMSupported(mContext) && ELMUtils.isELMLicenseActivated()) {
            agentServicePackage = mContext.getPackageName();
        } else {
			boolean hasda = GenericUtil.hasDA(mContext, AGENT_PACKAGE_GENERIC, AGENT_DARECEIVER);	        			
	        if (hasda)
	        {
	            // only bind to the standalone agent when it is up to date
	            if (!isAgentUpgradable())
	            {
	                agentServicePackage = AGENT_PACKAGE;
	            }
	                
	        }
        }
        
        LogUtil.debug(TAG,"getAgentServicePackageForSAFE-end");
        return agentServicePackage;
    }
    
    private String getAgentServicePackageForKnox() {
        LogUtil.debug(TAG,"getAgentServicePackageForKnox-begin");        
        String agentServicePackage = null;
        if (ELMUtils.isELMSupported(mContext) && ELMUtils.isELMLicenseActivated()) {
            agentServicePackage = mContext.getPackageName();
        } 
        
        LogUtil.debug(TAG,"getAgentServicePackageForKnox-end"); 
        return agentServicePackage;
    }
    
    /**
     * Acts only when ELM is not supported and the device is a SAFE device. The agent call is
     * queued on ThreadModule because getAgentService can block while binding. The ENABLE_LOGGING
     * value is read when the task runs, not when it is queued.
     */
    public void enableAgentDebugMode(){
        
    	LogUtil.debug(TAG,"enableAgentDebugMode->Begin");
    	
		if(!ELMUtils.isELMSupported(mContext))
		{
			if(isSAFEDevice())
			{
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        ISAFEAgentService agentService = getAgentService();
                        if(agentService!=null)
                        {
                             LogUtil.debug(TAG,"service is not null");
                             try {
                                 boolean isLoggingEnabled = TelravioPreferenceUtils.getBoolean("ENABLE_LOGGING", false);
                             	 LogUtil.debug(TAG,"enabled="+isLoggingEnabled);
                                 agentService.enableAgentDebugMode(isLoggingEnabled);
                             } catch (RemoteException e) {
                                  LogUtil.debug(TAG,e);
                             }
                        }    
                    }
                });
				
			}
		}
    	
    	LogUtil.debug(TAG,"enableAgentDebugMode-->end");
    }

    /**
     * Replaces the context used for binding, file access and DevicePolicyManager. resetInstance
     * casts this context to Application when ELM is supported, so it must be an Application there.
     */
    public void setContext(Context c)
    {
    	mContext  = c;
    }

    /**
     * Delegates to KnoxManagerFactory on every call; nothing is cached here.
     */
    public AbstractKnoxManager getKnoxManager(){
    	return KnoxManagerFactory.getKnoxInstance();
    }    
    
}
