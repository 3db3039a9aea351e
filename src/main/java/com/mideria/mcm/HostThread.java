/*
 * Runs one worker thread that serves a first-in, first-out queue of workflow messages. Callers add
 * messages under the thread's monitor and wake it, and run takes them one at a time, handling
 * resets in Java and passing other messages to the native processMessage. At start it reads the
 * server URL, initialises the application, HTTP and log components, and runs the initialisation
 * sequence that broadcasts local intents and sets the client validity state. The invalidClient
 * flag, set by queueReset or by a failed client check, makes the loop skip non-reset messages
 * until the next reset is handled. applyProperties must be called before start, because run reads
 * the pending properties first.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.i18n.TranslationStore;
import com.mideria.logging.LoggerAndroid;
import com.mideria.smartcard.ILogger;
import com.mideria.util.Logger;
import com.mideria.util.Prefs;
import com.mideria.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class HostThread extends Thread {

    public enum HomeMode {
        eHomeScreen,
        eHomeScreenNoQRCode,
        eUnconfiguredMode,
        eRenewCertMode,
        eCollectMode,
        eChooseMode,
        eGetJobsEmailLaunchMode
    }

    /**
     * Checked only when the loop catches an exception, where it decides whether run returns.
     */
    private boolean stopRequested; // true to stop the thread
    private Context appContext;                 // context to be used during the thread

    /** application specific properties */
    private String serverUrl;                    // main server url
    private String keySize;
    private String hostName;
    private String deviceName;

    private String unlockCode;
    private String protocol;
    private String proxyUrl;
    private String proxyPort;
    private String clientName;
    private String dataUrl;
    private String clientVersion;

    private boolean clientValid = false;

    private boolean headless;
    private LoggerAndroid androidLogger;

    /**
     * Properties for the next reset; they are stored by queueReset and read when the reset message
     * is handled.
     */
    private WorkflowProperties pendingReset;
    /**
     * Set by applyProperties and consumed once by readServerUrl at the start of run.
     */
    private WorkflowProperties pendingProperties;

    private List<QueuedMessage> messageQueue = null;
    /**
     * While this is true, queued messages other than eReset are dropped without reaching native
     * code.
     */
    private boolean invalidClient;

    private ILogger logger = null;
    private ActivityMarker keystore;

    /** host components instances */
    private HostApplication application;
    private HostHttp http;
    private HostLog hostLog;

    /**
     * headless is unboxed, so it must not be null. HTTP and preferences use the application
     * context, while the application component receives the context as passed.
     */
    public HostThread(Context appContext, String keySize, ActivityMarker keystore, ILogger logger, Boolean headless) {

        stopRequested = false;
        serverUrl = "";

        deviceName = "qwerty";
        unlockCode = "3215";

        clientValid = false;
        this.appContext = appContext.getApplicationContext();
        this.keySize = keySize;
        this.headless = headless;
        this.logger = logger;
        messageQueue = new ArrayList<QueuedMessage>();
        messageQueue.clear();
        androidLogger = new LoggerAndroid();

        if ( headless ) {
            application = new HostApplicationHeadless(this, logger, appContext);
        } else {
            application = new HostApplicationUI(this, logger, appContext);
        }

        http = new HostHttp(this, logger, this.appContext);
        hostLog = new HostLog(this, logger);
        this.keystore = keystore;
        invalidClient = false;

    }

    private void saveServerUrl(String serverUrl) {
         Prefs.putString(appContext, "main_url", serverUrl);
    }

    private final native void checkVersioning();

    public static native boolean doesPINMeetPolicy(String policyXml, String pin, String confirmPin, boolean[] pinsMatch, boolean[] correctCharCombo, boolean[] notNumericCombo, boolean[] meetsPatternRegex, boolean[] conformsToEndUserRestrictions,
                                                   boolean[] validLength, boolean[] notSequentialCombo, boolean[] notRepeatedCombo);

    public static boolean isClientEstablished() {
        return ClientValidity.current() != ClientValidity.NotEstablished;
    }

    public static boolean isClientValidNow() {
        return ClientValidity.current() == ClientValidity.Valid;
    }

    /*
     * Initialise the host thread by configuring this device with the URL we're interested in
     */
    private void initialiseWorkflow() {
        // The order matters: the native side is configured first, then versioning, settings and
        // translations are loaded, and only then is ClientValidity read. invalidServer is a
        // snapshot taken before the Invalid check below, so the call that first detects an invalid
        // client still broadcasts the state change. Example: validity Invalid with invalidClient
        // false gives the broadcast, clientValid false and invalidClient true.
        clientValid = false;
        init(serverUrl, keySize, proxyUrl, proxyPort, hostName, clientName, clientVersion, headless);
        Intent intent = new Intent("CommandThreadInitialisationStarted");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        checkVersioning();
        getSettingsAndPolicies();
        applyTranslations();

        ClientValidity validity = ClientValidity.current();
        boolean invalidServer = invalidClient;

        if(!invalidServer) {
            Log.d("HostThread", "Broadcasting CommandThreadInitialisationStateChange");
            Intent localCopy = new Intent("CommandThreadInitialisationStateChange");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(localCopy);
            clientValid = (validity == ClientValidity.Valid);
        }

        if (validity == ClientValidity.Invalid) {
            Log.e("com.mideria.mcm", "Client is invalid (too old?) to be used with MyID Server: " + serverUrl);
            invalidClient = true;
        }
    }

    /**
     * Copies the reset properties into the same fields applyProperties fills, plus serverUrl. It
     * then clears the invalidClient flag that queueReset set and reinitialises, so later queued
     * messages reach native code again.
     */
    private void loadProperties() {
        serverUrl = pendingReset.getUrl();
        hostName = pendingReset.getLanguage();
        deviceName = pendingReset.getSecondaryId();
        unlockCode = pendingReset.getJob();
        protocol = pendingReset.getGuid();
        proxyUrl = pendingReset.getDeviceSerialNumber();
        proxyPort = pendingReset.getDeviceType();
        clientName = pendingReset.getApiLevel();
        dataUrl = pendingReset.getVersionDescription();
        clientVersion = pendingReset.getHashedTranslations();

        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.i("com.mideria.mcm", "No Server URL set");
        }

        invalidClient = false;
        initialiseWorkflow();
    }

    private void markWorkflowStarted() {
        logger.writeLog("setWorkflowStarted");
        application.clearWorkflowAborted();
    }

    /**
     * A URL saved in preferences takes precedence over the one in the properties, which serves
     * only as the default. The chosen URL is written back into the properties before the reference
     * is dropped.
     */
    private void readServerUrl() {
        serverUrl = Prefs.getString(appContext, "main_url", pendingProperties.getUrl());

        if (serverUrl == null || serverUrl.isEmpty()) {
            Log.i("com.mideria.mcm", "No Server URL set");
        }

        pendingProperties.setUrl(serverUrl);
        pendingProperties = null;
        Intent intent = new Intent("CommandThreadInitialisationReadURL");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Sets invalidClient before queuing, so any messages still ahead of the reset are skipped.
     * Example: with eGetJobs queued, calling this makes the loop drop eGetJobs and then process
     * eReset, which clears the flag. The URL is saved so a restarted thread reads it in
     * readServerUrl.
     */
    public void queueReset(WorkflowProperties workflowProperties) {
        Log.d("com.mideria.mcm", "HostThread.addResetCommandThreadToQueue");

        /* try to terminate any existing workflow immediately */
        invalidClient = true;

        abortRetryingNetworkConnection();

        pendingReset = workflowProperties;
        queueMessage(WorkflowType.eReset, "Reset");
        saveServerUrl(pendingReset.getUrl());
    }

    /**
     * Stores the workflow type in the WorkflowProperties shared by the HostThreadWrapper.
     * @param messageId The workflow type being started
     */
    void forwardMessage(WorkflowType messageId) {
        HostThreadWrapper.getInstance().getWorkflowProperties().setWorkflowType(messageId);
    }

    public final synchronized void queueMessage(WorkflowType messageId, String param1) {
        queueMessageWithParams(messageId, param1, null, null);
    }

    /**
     * Synchronized on this thread, the same monitor run waits on, so notifyAll wakes the loop
     * after the message is appended.
     */
    public final synchronized void queueMessageWithParams(WorkflowType messageId, String param1, String param2, String param3) {
        Logger.log("queueMessage called: " + messageId);
        QueuedMessage queueMessage = new QueuedMessage(messageId, param1, param2, param3);
        messageQueue.add(queueMessage);
        notifyAll();
    }

    /** Tells the HostThread that a new GetJobs workflow is starting */
    public void startGetJobs(String cardserialnumber) {
        Logger.log("startGetJobsWorkflow");

        // Records the workflow type in the shared properties and clears the aborted flag and the
        // HTTP session cookie. Only then is the message queued, so the loop cannot see it before
        // that state is reset.
        forwardMessage(WorkflowType.eGetJobs);
        markWorkflowStarted();
        waitForHttp();
        queueMessage(WorkflowType.eGetJobs, cardserialnumber);
    }

    public boolean isHeadless() {
        return headless;
    }

    public final native void abortRetryingNetworkConnection();

    public final native boolean authenticateUserPin();

    /** Called from HostThreadWrapper to tell the HostThread that we are going to start a new ProvisionDevice workflow */
    void startProvisionDevice(WorkflowProperties properties) {
        // The fields are updated before queuing, and the same three values travel with the message
        // as its parameters.
        markWorkflowStarted();
        waitForHttp();
        this.deviceName = properties.getSecondaryId();
        this.unlockCode = properties.getJob();
        this.protocol = properties.getGuid();
        Logger.log("startProvisionDeviceWorkflow", deviceName, unlockCode, protocol);
        queueMessageWithParams(WorkflowType.eProvisionDevice, deviceName, unlockCode, protocol);
    }

    public final native String getTranslation(String key);
    public final native String getDefaultTranslation(String key);
    public final native String getTranslations();
    public final native void setTranslations(String translations);

    public boolean isClientValid() {
        return clientValid;
    }

    public HostApplication getApplication() {
        return application;
    }


    /**
     * Fills every field except serverUrl, which readServerUrl sets from these same properties when
     * run starts.
     */
    public void applyProperties(WorkflowProperties properties) {
        hostName = properties.getLanguage();
        deviceName = properties.getSecondaryId();
        unlockCode = properties.getJob();
        protocol = properties.getGuid();
        proxyUrl = properties.getDeviceSerialNumber();
        proxyPort = properties.getDeviceType();
        clientName = properties.getApiLevel();
        dataUrl = properties.getVersionDescription();
        clientVersion = properties.getHashedTranslations();
        pendingProperties = properties;
    }

    public HostHttp getHttp() {
        return http;
    }

    public LoggerAndroid getAndroidLogger() { return androidLogger; }



    public String getDataUrl() {
        return dataUrl;
    }

    public String getClientName() {
        return clientName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUnlockCode() {
        return unlockCode;
    }

    /**
     * Configures the native side of the host thread.
     */
    public final native void init(String serverUrl, String keySize, String proxyAddress, String proxyPort,
                             String platformName, String serviceUrl, String mode, boolean isHeadless);

    private final native void getSettingsAndPolicies();

    /**
     * Drops all pending messages and queues an abort message.
     */
    public final synchronized void abortWorkflow() {

        Logger.log("HostThread abort called");
        // Both steps run under the monitor, so nothing can be queued between the clear and the
        // abort, which becomes the only pending message. A pending eReset is dropped too.
        messageQueue.clear();
        queueMessageWithParams(WorkflowType.eAbort, "", null, null);
    }

    /**
     * Loads the translations natively and stores them, or falls back to the stored translations.
     */
    public void applyTranslations() {
        // On success the native translations are saved for later runs; on failure the saved copy,
        // if it is not blank, is pushed back to native code.
        if (loadTranslations(hostName, keySize)) {
            String allTranslations = getTranslations();

            if (StringUtils2.isNotBlank(allTranslations)) {
                TranslationStore.save(appContext, allTranslations);
            }
        } else {
            String storedTranslations = TranslationStore.load(appContext);

            if (StringUtils2.isNotBlank(storedTranslations)) {
                setTranslations(storedTranslations);
            }
        }
    }

    public final native boolean loadTranslations(String hostName, String keySize);

    public void startUnblockPin() {
        Logger.log("startUnblockPinWorkflow");
        forwardMessage(WorkflowType.ePinUnblock);
        markWorkflowStarted();
        waitForHttp();
        queueMessage(WorkflowType.ePinUnblock, "");
    }

    public void startRemoteUnlockPin() {
        Logger.log("startRemoteUnlockPinWorkflow");
        // Network retries are aborted only while client validity is not yet established, before
        // the workflow state is prepared.
        if(!isClientEstablished()) {
            abortRetryingNetworkConnection();
        }
        forwardMessage(WorkflowType.eRemotePinUnlock);
        markWorkflowStarted();
        getApplication().clearRemoteUnlockPinData();
        getApplication().showProgressView();
        waitForHttp();
        queueMessage(WorkflowType.eRemotePinUnlock, "");
    }    @Override
    public final void run() {
        // Needs pendingProperties from applyProperties; a null URL is then normalised to an empty
        // string before the components start.
        readServerUrl();

        if (serverUrl == null) {
            serverUrl = "";
        }

        application.init();
        http.init();
        hostLog.init(logger.getLoggingLevel());

        Logger.warn("__ host thread params", "", keySize, proxyUrl, proxyPort, hostName, dataUrl);

        boolean result = androidLogger.init();

        Logger.warn("LoggerAndroid init(): ", result);
        initialiseWorkflow();

        while (true) {
            QueuedMessage queueMessage;
            WorkflowType messageId;
            String param1;
            String param2;
            String param3;
            try {
                synchronized (this) {
                    if (messageQueue.isEmpty()) {
                        wait();
                    }
                    // Taken from the head while the monitor is still held, which gives first-in,
                    // first-out order.
                    queueMessage = messageQueue.get(0);
                    messageQueue.remove(0);
                }

                messageId = queueMessage.getMessageId();
                // Null parameters become empty strings before logging and the native call.
                param1 = (queueMessage.getParam1() == null) ? "" : queueMessage.getParam1();
                param2 = (queueMessage.getParam2() == null) ? "" : queueMessage.getParam2();
                param3 = (queueMessage.getParam3() == null) ? "" : queueMessage.getParam3();

                Logger.log("Message id = " + messageId);
                Logger.log("Message param1 = ", param1);
                Logger.log("Message param2 = ", param2);
                Logger.log("Message param3 = ", param3);

                // eReset is always handled, even while invalidClient is set; everything else is
                // skipped in that state.
                switch (messageId) {
                    case eReset:
                        Logger.log("reset called from HostThread: " + messageId);
                        loadProperties();
                        break;
                    default:
                        if(!invalidClient) {
                            Logger.log("processMessage called from HostThread: ", messageId, param1, param2, param3);
                            // The native side receives the enum ordinal, so the declaration order
                            // of WorkflowType is part of that interface.
                            processMessage(messageId.ordinal(), param1, param2, param3);
                        }
                }

            } catch (InterruptedException e) {
                // Exceptions from one message are logged, and the loop continues unless
                // stopRequested is set.
                Logger.error("InterruptedException: " + e.getMessage());
                if (stopRequested) {
                    break;
                }
            } catch (Throwable throwable) {
                Logger.error("CommandThread exception: " + throwable.getMessage());
                if (stopRequested) {
                    break;
                }
            }
        }
    }



    public final native boolean processMessage(int messageId, String param1, String param2, String param3);

    public final native boolean hasAtLeastOneSendSoapRequestFailure();

    public final native void updateLogFiles();

    public static enum CommsState {
        CommsOk,
        CommsConnecting,
        CommsFail
    }

    /**
     * Only clears the HTTP session cookie; it does not block.
     */
    public final void waitForHttp() {
        getHttp().clearSessionCookie();
    }
}
