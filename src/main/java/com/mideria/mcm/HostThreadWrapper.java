/*
 * Eager singleton that loads the native library and initialises its OID file when the class is
 * first used. Through initActivity it then configures debug flags and logging, checks the licence
 * and starts the HostThread. Its single WorkflowProperties object is shared: initActivity fills
 * it, the thread copies it at start, and resetHostThread, startProvisionDevice and the thread's
 * forwardMessage all work on that same object. Callbacks and listeners are only stored here for
 * other classes to fetch. initActivity must have run with an Activity before any method that uses
 * hostThread, because the field stays null until then.
 */
package com.mideria.mcm;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.mideria.ChangePinCallback;
import com.mideria.CollectUpdatesResponseCallback;
import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.ProvisionResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.cardlayout.CardLayoutFlags;
import com.mideria.debug.DebugFlags;
import com.mideria.i18n.TranslateHelper;
import com.mideria.i18n.TranslationStore;
import com.mideria.mcm_framework.R;
import com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.smartcard.FileLogger;
import com.mideria.smartcard.ILogger;
import com.mideria.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Singleton that creates and keeps the {@link HostThread}, together with the callbacks
 * and the workflow properties it uses.
 */
public class HostThreadWrapper {
    /**
     * Created during class initialisation, so the native library loads on first access to this
     * class.
     */
    private static final HostThreadWrapper instance = new HostThreadWrapper();

    private AssetManager assets;

    private HostThread hostThread;
    private InstallationListener workflowListener;

    private ProvisionResponseCallback provisionCallback;
    private StatusListener statusListener = null;

    private UnlockResponseCallback unlockCallback;
    private ChangePinCallback changePinCallback;
    private CollectUpdatesResponseCallback collectUpdatesCallback;
    private EnableFingerprintResponseCallback enableFingerprintCallback;

    private ILogger logger;
    private ActivityMarker keystore;
    private MyIDSecurityLibrary.SecurityLibraryLogging securityLogging;
    /**
     * Cleared only when initActivity runs with an Activity, so first-run setup repeats for calls
     * made with other contexts.
     */
    private boolean firstRun = true;
    private native void initialiseOIDFile(String oidFileName, String readAssetFileName);

    /**
     * The details of the next workflow that will be executed.
     */
    private final WorkflowProperties workflowProperties = new WorkflowProperties();

    /**
     * Private constructor -- use getInstance
     */
    private HostThreadWrapper() {
        // The library is loaded first because initialiseOIDFile is native.
        loadNativeLibrary();
        initialiseOIDFile("oid.csv", "readAssetFile");
    }

    /**
     * Returns an instance of the HostThreadWrapper object.
     *
     * @return an instance of the HostThreadWrapper object.
     */
    public static HostThreadWrapper getInstance() {
        return instance;
    }

    /**
     * Starts a new HostThread unless a running one with the same headless mode exists.
     */
    private void startHostThread(Context context, Boolean headless) {

        // A new thread is made when there is none, it has ended, its interrupt flag is set, or its
        // headless mode differs. Example: a running UI thread and a call with headless true start
        // a new headless thread, and the old thread is not stopped here. headless is unboxed in
        // the comparison, so it must not be null.
        if (hostThread == null || !hostThread.isAlive() || hostThread.isInterrupted() || hostThread.isHeadless() != headless ) {

            hostThread = new HostThread(context,
                    "256",
                    keystore,
                    logger, headless);

            // The properties are applied before start because run reads them straight away.
            hostThread.applyProperties(workflowProperties);
            hostThread.start();
        }
    }

    /**
     * This enables or disables logging on the MyID stack.
     */
    private boolean configureLogging(Context context) {
        // Returns true only when debug logging is enabled in the debug flags; logcat output is
        // switched off in both cases.
        final boolean isDebugOptsEnabled = DebugFlags.isLogEnabled(context);
        context.getResources().getBoolean(R.bool.log_file);
        Logger.setLogcatEnabled(false);
        boolean bEnableMyIDLogging = false;

        if(!isDebugOptsEnabled) {
            Logger.disable();
        } else {
            bEnableMyIDLogging = true;
        }

        // History needs both extra logging and the debug options.
        if(CardLayoutFlags.extraLogging && isDebugOptsEnabled) {
            Logger.enableHistory();
        }

        return bEnableMyIDLogging;
    }

    private void configureFlags(Context context) {
        // Flags are only switched on here and never switched off, except menuOptionFive.
        if(firstRun) {

            // Initialise security library logging
            initSecurityLogging(context.getApplicationContext());

            HostJavaSecureKeystore.setApplicationContext(context.getApplicationContext());
            HostJavaSecureKeystore.setProvisionerName("MideriaSoftProvisionerName");

            InputStream inputStream;
            // The raw resource is optional, and identifier 0 means it is absent, so reading is
            // skipped. Its lines are read to the end and discarded, and lookup or read errors are
            // ignored.
            int invalidCaName = context.getResources().getIdentifier("key_store_redirection", "raw", context.getPackageName());

            if (invalidCaName != 0) {
                try {
                    inputStream = context.getResources().openRawResource(invalidCaName);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

                    while (bufferedReader.readLine() != null) { }

                    bufferedReader.close();
                } catch (Resources.NotFoundException e) {
                    // Ignore the exception
                }
                    catch (IOException e){
                    // Ignore the exception
                }

            }

            if(DebugFlags.isSdEnabled(context)) {
                CardLayoutFlags.sdEnabled = true;
            }

            if(DebugFlags.isCardDeleteEnabled(context)) {
                CardLayoutFlags.cardDeleteEnabled = true;
            }

            if(DebugFlags.isMenuEnabled(context)) {
                CardLayoutFlags.menuOptionOne = true;
                CardLayoutFlags.menuOptionTwo = true;
                if(CardLayoutFlags.extraLogging) {
                    CardLayoutFlags.menuOptionThree = true;
                }
                CardLayoutFlags.menuOptionFour = true;
                CardLayoutFlags.menuOptionFive = false;
                CardLayoutFlags.menuOptionSix = true;
                CardLayoutFlags.menuOptionSeven = true;
            }
            if(DebugFlags.isListEnabled(context)) {
                CardLayoutFlags.listEnabled = true;
            }

            TranslateHelper.setResources(context.getResources());
        }
    }

    private void initLogger(Context context) {
        // Called only on the first Activity run, so the previous log is deleted once for the
        // singleton.
        logger = new FileLogger(context);

        logger.deleteLog();
    }

    /**
     * Checks if the HostJavaSecureKeystore is ready to provision a card
     */
    public static boolean isSecureKeystoreReady() {
        // Any exception while checking counts as not ready.
        boolean secureKeystoreExists = false;

        try{
            secureKeystoreExists = HostJavaSecureKeystore.isProvisioned();
        } catch (Exception e) {
            // Do nothing
        }


        return secureKeystoreExists;
    }



    private void populateWorkflowProperties(Context applicationContext) {
        // Recomputed on every Activity initialisation; these are the values
        // HostThread.applyProperties copies when a new thread is started.
        workflowProperties.loadVersionInfo("4.0",applicationContext);
        workflowProperties.setDeviceSerialNumber(HostJavaSecureKeystore.getUniqueID());
        workflowProperties.setLanguage(TranslateHelper.getNormalizedLocaleTag());
        CarrierIdProvider carrierIdProvider = new CarrierIdProvider(applicationContext);
        String carrierId = carrierIdProvider.getOrCreateCarrierId();
        workflowProperties.setCarrierId(carrierId);
        workflowProperties.setDeviceType("Android PKCS");
        workflowProperties.setHashedTranslations(getTranslationHash(applicationContext));
    }

    private void initSecurityLogging(Context context) {
        securityLogging = (configureLogging(context)) ?
                MyIDSecurityLibrary.SecurityLibraryLogging.debugLogging :
                MyIDSecurityLibrary.SecurityLibraryLogging.fatalLogging;
    }

    /**
     * Computed lazily if initActivity's first-run setup has not yet done so.
     */
    public MyIDSecurityLibrary.SecurityLibraryLogging getSecurityLogging(Context context) {
       if(securityLogging == null) {
           initSecurityLogging(context);
       }
       return securityLogging;
    }

    /**
     * Configures the framework, checks the licence and, when called from an activity,
     * starts the HostThread.
     *
     * @param context      The context which called this method.
     * @param headless Indicates whether this is a headless application
     */
    public void initActivity(Context context, Boolean headless) throws UnlicencedException {
        Log.d("com.mideria.mcm", "Starting HostThreadWrapper.initActivity");

        // Snapshot of the first-run state for this call; the field is cleared further down once
        // the one-time Activity setup has run.
        final boolean firstRun = this.firstRun;

        configureFlags(context);

        assets = context.getAssets();

        final Context applicationContext = context.getApplicationContext();

        // The licence check runs on every call, before any thread is started. A failure throws
        // UnlicencedException and leaves the existing thread and properties untouched.
        if(!StartupRegistration.doRegistrationWithBothContexts(context, applicationContext,
                getSecurityLogging(applicationContext).getValue())) {
            throw new UnlicencedException("Identity Agent Framework is unlicenced");
        }

        // Only an Activity context fills the properties and starts the thread; other contexts stop
        // after configuration and the licence check.
        if (context instanceof Activity) {

            populateWorkflowProperties(applicationContext);

            if (firstRun) {
                initLogger(applicationContext);
                noOp();
                this.firstRun = false;
            }

            startHostThread(context,headless);

        }
        Log.d("com.mideria.mcm", "Exiting HostThreadWrapper.initActivity");
    }

    private void loadNativeLibrary() {
        try {
            System.loadLibrary("MCMAppNativeLibrary");
        } catch (UnsatisfiedLinkError e) {
            // A missing library is only fatal on the Dalvik VM
            if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
                throw e;
            }
        }
    }

    private void noOp() {
    }

    private String getTranslationHash(Context appContext) {
        // TranslationStore.load must not return null here; empty stored translations give an empty
        // hash string.
        String translations = TranslationStore.load(appContext);

        return !translations.isEmpty() ? TranslateHelper.computeTranslationHash(translations) : "";
    }

    /**
     * Stores the supplied {@link ChangePinCallback} instance.
     *
     * @param changePinCallback the callback instance
     */
    public void setChangePinCallback(ChangePinCallback changePinCallback) {
        this.changePinCallback = changePinCallback;
    }

    /**
     * Stores the supplied {@link CollectUpdatesResponseCallback} instance.
     *
     * @param collectUpdatesCallback the callback instance
     */
    public void setCollectUpdatesCallback(CollectUpdatesResponseCallback collectUpdatesCallback) {
        this.collectUpdatesCallback = collectUpdatesCallback;
    }

    /**
     * Stores the supplied {@link EnableFingerprintResponseCallback} instance.
     *
     * @param enableFingerprintCallback the callback instance
     */
    public void setEnableFingerprintCallback(EnableFingerprintResponseCallback enableFingerprintCallback) {
        this.enableFingerprintCallback = enableFingerprintCallback;
    }

    /**
     * Stores the supplied {@link ProvisionResponseCallback} instance.
     *
     * @param provisionCallback the callback instance
     */
    public void setProvisionCallback(ProvisionResponseCallback provisionCallback) {
        this.provisionCallback = provisionCallback;
    }

    /**
     * Stores the supplied {@link UnlockResponseCallback} instance.
     *
     * @param unlockCallback the callback instance
     */
    public void setUnlockCallback(UnlockResponseCallback unlockCallback) {
        this.unlockCallback = unlockCallback;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setWorkflowListener(InstallationListener workflowListener) {
        this.workflowListener = workflowListener;
    }

    /**
     * Retrieves the HostThreadWrapper's logger instance.
     *
     * @return the HostThreadWrapper's logger.
     */
    public ILogger getLogger() {
        return logger;
    }


    /**
     * Set only through the package-private setter; this class never changes it itself.
     */
    private boolean initialised = false;

    public boolean isUserPinLocked() {
        return HostJavaSecureKeystore.isPinBlocked();
    }

    void setInitialised(boolean initialised) {
        this.initialised = initialised;
    }

    /**
     * @return whether the host thread has been marked as initialised.
     */
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Null until initActivity has run with an Activity.
     */
    public HostThread getHostThread() {
        return hostThread;
    }

    /**
     * Returns the shared {@link WorkflowProperties} instance.
     *
     * @return the shared workflow properties that will be used whenever a workflow is executed
     */
    public WorkflowProperties getWorkflowProperties() {
        return workflowProperties;
    }
    
    /**
     * Queues a reset on the current thread with the shared properties, so hostThread must already
     * exist.
     */
    public void resetHostThread() {
        hostThread.queueReset(workflowProperties);
    }

    /**
     * The thread copies its device name, unlock code and protocol from the shared properties
     * before queuing.
     */
    public void startProvisionDevice() {
        hostThread.startProvisionDevice(workflowProperties);
    }

    public InstallationListener getWorkflowListener() {
        return workflowListener;
    }

    ProvisionResponseCallback getProvisionCallback() {
        return provisionCallback;
    }

    StatusListener getStatusListener() {
        return statusListener;
    }

    public UnlockResponseCallback getUnlockCallback() {
        return unlockCallback;
    }

    public ChangePinCallback getChangePinCallback() {
        return changePinCallback;
    }

    public EnableFingerprintResponseCallback getEnableFingerprintCallback() {
        return enableFingerprintCallback;
    }

    public CollectUpdatesResponseCallback getCollectUpdatesCallback() {
        return collectUpdatesCallback;
    }

    /**
     * Requires a started host thread, like the two methods above.
     */
    public void abortNetworkRetry() {
        this.getHostThread().abortRetryingNetworkConnection();
    }
}
