/*
 * Exposes PIN management and two PIN unlock workflows on top of the host workflow engine. The
 * synchronous methods read the secure keystore and turn its state into typed exceptions.
 * offlineUnlockPin and onlineUnlockPin mark the gate busy, store a callback and start a host
 * thread workflow. The host then calls back through the StatusListener methods, which post prompts
 * to the main thread, and the app answers through the setResult overloads, which hand data to the
 * host application and call unlock. Completion goes through provisionDeviceDone and failure
 * through reportUnlockFailure; both free the gate, pick a callback by workflow type and then set
 * the type to eDone.
 */
package com.mideria;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mideria.dialog.PinPolicyFile;
import com.mideria.mcm.HostApplication;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.StatusListener;
import com.mideria.mcm.WorkflowType;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.util.StringUtils2;

public final class Authentication extends ActionGate implements IReturnChallengeResponseAndUserPin, IReturnSecurityAnswers, IReturnUserPin, StatusListener
{
    private Context                   context;
    private HostThreadWrapper         threadWrapper;
    /**
     * Set by displayErrorDialog during eRemotePinUnlock and consumed by the next
     * promptRemotePinUnlock, which then passes a FailedUnlockException with the prompt; both
     * unlock starters clear it so a flag left from an earlier run cannot mark the first prompt as
     * failed.
     */
    private boolean                   unlockFailed;

    /**
     * Kept from the last offlineUnlockPin call and not cleared afterwards; host events reach it
     * only when the current workflow type is eRemotePinUnlock.
     */
    private OfflineUnlockCallback     offlineUnlockCallback;
    private OnlineUnlockCallback      onlineUnlockCallback;
    /**
     * Bound to the main looper, so every callback to the app runs on the UI thread whichever
     * thread the host reports from.
     */
    private Handler                   handler;

    /**
     * Instantiates an Authentication object.
     *
     * @param context The Android application context. Used to access data and resources including device storage.
     *
     * @throws UnlicencedException Thrown when the device has not been licenced to use the SDK.
     */
    public Authentication(Context context) throws UnlicencedException
    {
        this.unlockFailed   = false;

        this.context        = context;
        this.handler        = new Handler(Looper.getMainLooper());
        this.threadWrapper  = HostThreadWrapper.getInstance();

        // initActivity is where UnlicencedException can come from; it runs before the listener is
        // registered, so an unlicensed construction leaves no listener behind.
        this.threadWrapper.initActivity(this.context, true);
        // Registering here is what routes the host's status, prompt and error events into the
        // StatusListener methods below.
        this.threadWrapper.setStatusListener(this);
    }

    /*******************/
    /* General Methods */
    /*******************/

    private void reportUnlockFailure(final Exception exception)
    {
        // The gate is freed before dispatch, so the failure callback, which is posted and runs
        // later, already finds the gate available and can start another operation.
        markFree();

        WorkflowType workflowType = threadWrapper.getWorkflowProperties().getWorkflowType();

        // Only eRemotePinUnlock (the offline flow) and ePinUnblock (the online flow) have
        // callbacks. Any other type reports nothing, but the workflow is still set to eDone below.
        switch (workflowType)
        {
            case eRemotePinUnlock:
            {
                if (this.offlineUnlockCallback != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            offlineUnlockCallback.onOfflineUnlockFail(exception);
                        }
                    });
                }
                break;
            }
            case ePinUnblock:
            {
                if (this.onlineUnlockCallback != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onlineUnlockCallback.onOnlineUnlockFail(exception);
                        }
                    });
                }
                break;
            }
        }

        // Once the type is eDone, a further completion or failure event for the same workflow
        // matches neither case and reports nothing, unless the type is changed again first.
        threadWrapper.getWorkflowProperties().setWorkflowType(WorkflowType.eDone);
    }

    private boolean meetsPinPolicy(String pin)
    {
        boolean result;

        // With no stored policy XML the result is false, so changeUserPin rejects every new PIN
        // with PinPolicyNotMetException.
        String xml = HostJavaSecureKeystore.getPinPolicyXML();
        if (xml == null)
        {
            result = false;
        }
        else
        {
            // The candidate is passed as both the PIN and its confirmation. The eight
            // single-element flag arrays are created for this call and dropped afterwards, so only
            // the overall boolean is used.
            result = HostThread.doesPINMeetPolicy(xml, pin, pin, new boolean[1], new boolean[1], new boolean[1], new boolean[1], new boolean[1], new boolean[1], new boolean[1], new boolean[1]);
        }
        return result;
    }

    /**
     * Cancels any PIN entry in progress.
     */
    private void cancelPinEntry()
    {
        // Each level is null-checked, so abort does nothing when no host thread or application
        // exists yet.
        HostThread hostThread = this.threadWrapper.getHostThread();

        if (hostThread != null)
        {
            HostApplication hostApplication = hostThread.getApplication();

            if (hostApplication != null)
            {
                hostApplication.cancel();
                // After cancel, unlock is called as well; the setResult methods use the same call
                // to hand control back to the host application.
                hostApplication.unlock();
            }
        }
    }

    /**
     * Aborts any in progress authentication activity such as offline unlock or online unlock.
     */
    public void abort()
    {
        cancelPinEntry();
    }

    /*********************************************/
    /* Methods Inherited From StatusListener     */
    /*********************************************/

    @Override
    public void abort(int abortType, String abortReason)
    {
        // Every abort is reported as a user abort, whatever its type and reason.
        reportUnlockFailure(new UserAbortedException());
    }

    @Override
    public void provisionDeviceDone()
    {
        // Mirrors reportUnlockFailure, but posts the success callback of whichever unlock flow is
        // current.
        markFree();

        WorkflowType workflowType = threadWrapper.getWorkflowProperties().getWorkflowType();

        switch (workflowType)
        {
            case eRemotePinUnlock:
            {
                if (this.offlineUnlockCallback != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            offlineUnlockCallback.onOfflineUnlockSuccess();
                        }
                    });
                }
                break;
            }
            case ePinUnblock:
            {
                if (this.onlineUnlockCallback != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onlineUnlockCallback.onOnlineUnlockSuccess();
                        }
                    });
                }
                break;
            }
        }

        threadWrapper.getWorkflowProperties().setWorkflowType(WorkflowType.eDone);
    }

    /**
     * Progress messages from the host are ignored; the app is told only of prompts, success and
     * failure.
     */
    @Override
    public void showProgressView(Bundle messages)
    {
    }

    /*****************************/
    /* Methods for PIN Management */
    /*****************************/

    /**
     * Change the user PIN currently used to unlock the keystore.
     *
     * @param oldPin The current unlock PIN.
     * @param newPin The new unlock PIN to use from now on.
     *
     * @throws PinLockedException Thrown when the keystore is locked and the unlock PIN cannot be changed.
     * @throws PinNotSetException Thrown when the keystore is not yet in a state where the unlock PIN can be changed. Perhaps non-export provisioning has not occurred.
     * @throws IdentityDoesNotExistException Thrown when the keystore has not been provisioned.
     * @throws IncorrectPinException Thrown when the old PIN is incorrect and more attempts are allowed.
     * @throws PinPolicyNotMetException Thrown when the new PIN does not comply with the PIN policy.
     * @throws NewPinMustBeDifferentException Thrown if the new PIN is the same as the old PIN.
     */
    public void changeUserPin(@NonNull String oldPin, @NonNull String newPin)
            throws PinLockedException, PinNotSetException, IdentityDoesNotExistException, IncorrectPinException, PinPolicyNotMetException, NewPinMustBeDifferentException
    {
        // The checks run in a fixed order, so the first one that fails decides the exception. For
        // example, an unprovisioned keystore gives IdentityDoesNotExistException even if its PIN
        // is also blocked.
        if (!HostJavaSecureKeystore.isProvisioned())
        {
            throw new IdentityDoesNotExistException();
        }

        if (HostJavaSecureKeystore.isAutoGeneratedUserPinInUse())
        {
            throw new PinNotSetException();
        }

        if (HostJavaSecureKeystore.isPinBlocked())
        {
            throw new PinLockedException();
        }

        // Ensure we can change the PIN
        if (newPin.equalsIgnoreCase(oldPin))
        {
            throw new NewPinMustBeDifferentException();
        }

        // Policy is checked before forUserChangePIN, so a new PIN that does not comply never
        // reaches the keystore.
        if (!meetsPinPolicy(newPin))
        {
            throw new PinPolicyNotMetException();
        }

        if (HostJavaSecureKeystore.forUserChangePIN(oldPin, newPin))
        {
            // Successfully changed
        }
        else
        {
            // Failed to change, determine why
            int remAttempts = Integer.parseInt(HostJavaSecureKeystore.remainingAttempts());
            if (remAttempts == 0)
            {
                throw new PinLockedException();
            }
            else
            {
                throw new IncorrectPinException(remAttempts);
            }
        }
    }

    /**
     * Tells if the keystore is protected by a biometric, typically a fingerprint, as well as PIN.
     *
     * @return True if biometric authentication is enabled, false otherwise.
     */
    public boolean isBiometricAuthenticationEnabled()
    {
        return HostJavaSecureKeystore.hasTouchIDEncryptedKey();
    }

    /**
     * Enables biometric authentication after verifying the user PIN.
     *
     * @param pin The current user PIN for the keystore.
     *
     * @throws IdentityDoesNotExistException Thrown when the keystore has not been provisioned.
     * @throws PinLockedException Thrown when the keystore is PIN locked.
     * @throws NoBioEnrolledException Thrown when the biometric conditions have not been met on the device.
     * @throws IncorrectPinException Thrown when the PIN is incorrect and more attempts are allowed.
     * @throws BiometricAuthenticationEnabledException Thrown when biometric authentication is already enabled.
     * @throws BiometricAuthenticationConflictsWithPolicyException Thrown when biometric authentication cannot be enabled because it conflicts with the user PIN policy.
     */
    public void enableBiometricAuthentication(@NonNull String pin)
            throws IdentityDoesNotExistException, PinLockedException, NoBioEnrolledException, IncorrectPinException, BiometricAuthenticationEnabledException, BiometricAuthenticationConflictsWithPolicyException
    {
        // Readiness is checked with isSecureKeystoreReady here, while changeUserPin and
        // getPinPolicy check isProvisioned.
        if (!HostThreadWrapper.isSecureKeystoreReady())
        {
            Log.v("Authentication", "Not enabling biometric authentication as there are no credentials on the device");
            throw new IdentityDoesNotExistException();
        }

        if (HostJavaSecureKeystore.isPinBlocked())
        {
            Log.v("Authentication", "Not enabling biometric authentication as the PIN is blocked");
            throw new PinLockedException();
        }

        if (!HostJavaSecureKeystore.touchIDAllowed())
        {
            Log.v("Authentication", "Not enabling biometric authentication as the fingerprint conditions have not been met");
            throw new NoBioEnrolledException();
        }

        if (HostJavaSecureKeystore.hasTouchIDEncryptedKey())
        {
            Log.v("Authentication", "Biometric authentication has already been enabled");
            throw new BiometricAuthenticationEnabledException();
        }

        // The keystore returns a code: 0 is success and 1 is a policy conflict. Any other value is
        // treated as a PIN failure, and the blocked state is read again to tell a lock from a
        // wrong PIN.
        int result = HostJavaSecureKeystore.verifyUserPinAndEnableBiometric(pin);

        if (result == 0)
        {
            Log.v("Authentication", "Biometric authentication successfully enabled");
        }
        else if (result == 1)
        {
            Log.v("Authentication", "Enable biometric authentication failed because it conflicts with PIN Policy");
            throw new BiometricAuthenticationConflictsWithPolicyException();
        }
        else
        {
            if (HostJavaSecureKeystore.isPinBlocked())
            {
                Log.v("Authentication", "Enable biometric authentication failed as PIN is locked");
                throw new PinLockedException();
            }
            else
            {
                Log.v("Authentication", "Enable biometric authentication failed as PIN is incorrect");
                throw new IncorrectPinException(Integer.parseInt(HostJavaSecureKeystore.remainingAttempts()));
            }
        }
    }

    /**
     * Fetches the pin policy requirements.
     *
     * @return The properties defining the current PIN policy. For instance a minimum and maximum length.
     *
     * @throws IdentityDoesNotExistException Thrown when the keystore has not been provisioned.
     */
    public PinPolicy getPinPolicy() throws IdentityDoesNotExistException
    {
        if (!HostJavaSecureKeystore.isProvisioned())
        {
            throw new IdentityDoesNotExistException();
        }

        return  HostJavaSecureKeystore.loadPinPolicy();
    }

    /**
     * Checks whether the user PIN is locked.
     *
     * @return The locked state reported by the host thread wrapper.
     *
     * @throws PinNotSetException Thrown when a user PIN has not been set because non-export provisioning has not been performed yet.
     */
    public boolean isPinLocked() throws PinNotSetException
    {
        if (!HostThreadWrapper.isSecureKeystoreReady() || HostJavaSecureKeystore.isAutoGeneratedUserPinInUse())
        {
            Log.v("Authentication", "Not checking PIN locked status because a user PIN has not been set");
            throw new PinNotSetException();
        }

        return this.threadWrapper.isUserPinLocked();
    }

    /*******************************************/
    /* Methods Relating to Offline Unlock PIN  */
    /******************************************/

    /**
     * Start the process of unlocking the PIN when offline.
     */
    public void offlineUnlockPin(@NonNull final OfflineUnlockCallback callback)
    {
        // When the gate is busy, the new callback is told NotReadyException and is not stored, so
        // the callback of the workflow already running stays in place.
        if (!isAvailable())
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onOfflineUnlockFail(new NotReadyException());
                }
            });
        }
        else
        {
            // The gate is marked busy before the checks below, and each early-exit path frees it
            // again before posting its failure.
            markBusy();

            // Stored before the checks so that the failure paths and all later host events post
            // through the same field.
            this.offlineUnlockCallback = callback;

            if (!HostThreadWrapper.isSecureKeystoreReady() || HostJavaSecureKeystore.isAutoGeneratedUserPinInUse())
            {
                markFree();

                Log.e("Authentication", "User PIN has not been set (check a non-export provision has been performed)");

                if (this.offlineUnlockCallback != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            offlineUnlockCallback.onOfflineUnlockFail(new IdentityDoesNotExistException());
                        }
                    });
                }
            }
            else
            {
                // Checked only after the user PIN check, so a keystore without a user PIN reports
                // IdentityDoesNotExistException even when the Security Officer PIN is blocked.
                if (HostJavaSecureKeystore.isSopinBlocked())
                {
                    markFree();

                    Log.e("Authentication", "Not attempting to start offline unlock PIN workflow as the Security Officer PIN is locked");

                    if (this.offlineUnlockCallback != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                offlineUnlockCallback.onOfflineUnlockFail(new SopinLockedException());
                            }
                        });
                    }
                }
                else
                {
                    this.unlockFailed = false;

                    // Update checking is turned off before the workflow starts; the gate stays
                    // busy until provisionDeviceDone or reportUnlockFailure frees it.
                    this.threadWrapper.getWorkflowProperties().setCheckForUpdates(false);
                    this.threadWrapper.getHostThread().startRemoteUnlockPin();
                }
            }
        }
    }


    /********************************************/
    /* Methods Relating to Online Unlock PIN   */
   /******************************************/

    /**
     * Start the process of unlocking the PIN when online.
     */
    public void onlineUnlockPin(@NonNull final OnlineUnlockCallback callback)
    {
        // Same structure as offlineUnlockPin, but it stores the online callback and starts the
        // unblock workflow, whose events are routed by the ePinUnblock workflow type.
        if (!isAvailable())
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onOnlineUnlockFail(new NotReadyException());
                }
            });
        }
        else
        {
            markBusy();

            this.onlineUnlockCallback = callback;

            if (!HostThreadWrapper.isSecureKeystoreReady() || HostJavaSecureKeystore.isAutoGeneratedUserPinInUse())
            {
                markFree();

                Log.e("Authentication", "User PIN has not been set (check a non-export provision has been performed)");

                if (this.onlineUnlockCallback != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onlineUnlockCallback.onOnlineUnlockFail(new IdentityDoesNotExistException());
                        }
                    });
                }
            }
            else
            {
                if (HostJavaSecureKeystore.isSopinBlocked())
                {
                    markFree();

                    Log.e("Authentication", "Not attempting to start online unlock PIN workflow as the Security Officer PIN is locked");

                    if (this.onlineUnlockCallback != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onlineUnlockCallback.onOnlineUnlockFail(new SopinLockedException());
                            }
                        });
                    }
                }
                else
                {
                    this.unlockFailed = false;

                    this.threadWrapper.getWorkflowProperties().setCheckForUpdates(false);
                    // From here the online flow continues through promptForPassPhrases and
                    // promptForNewUserPinWithConfirmAndPolicy, with replies through the setResult
                    // overloads.
                    this.threadWrapper.getHostThread().startUnblockPin();
                }
            }
        }
    }

    /*********************************/
   /* Steps in Unlock Process */
  /*********************************/


    @Override
    public void onPromptForUserPin(int attemptsRemaining, boolean bUserCancelledPreviousEntry)
    {
    }

    @Override
    public void setResult(String userPin)
    {
        // No null check on the host thread, so this must only be called while a workflow is
        // running; the PIN is set first and unlock then resumes the host application.
        HostThread hostThread = this.threadWrapper.getHostThread();

        hostThread.getApplication().setPin(userPin);
        hostThread.getApplication().unlock();
    }

    @Override
    public void promptForPassPhrases(String title, final String[] questions)
    {
        // Security questions are forwarded only to the online flow. This object is passed as the
        // IReturnSecurityAnswers the app uses to reply with setResult(String[]).
        if (this.onlineUnlockCallback != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onlineUnlockCallback.onOnlineUnlockAnswerSecurityQuestions(Authentication.this, questions);
                }
            });
        }
    }

    @Override
    public void getAnswerToQuestion(String title, String string, String prompt)
    {
    }

    @Override
    public void setResult(String[] answers)
    {
        HostThread hostThread = this.threadWrapper.getHostThread();

        // Answers go to the host application in the order they are given, then unlock resumes the
        // workflow.
        hostThread.getApplication().setSecurityQuestions(answers);
        hostThread.getApplication().unlock();
    }

    @Override
    public void promptForNewUserPinWithConfirmAndPolicy(String title, String newPinPrompt, String confirmNewPinPrompt, String confirmPromptFormat, String errorMessage, int minLength, int maxLength, String customMessage)
    {
        // Limits come from the stored PinPolicyFile, not from the minLength and maxLength
        // arguments, which this method does not use.
        PinPolicyFile.PolicyData policyData = new PinPolicyFile(this.context).readPolicy();

        final PinPolicy pinPolicy = new PinPolicy(policyData.minLength, policyData.maxLength);

        if (this.onlineUnlockCallback != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // This object is passed as the reply target, so the app answers with
                    // setResult(unlockCode, newPin).
                    onlineUnlockCallback.onOnlineUnlockCreateNewPin(Authentication.this, pinPolicy);
                }
            });
        }
    }

    @Override
    public void setResult(String unlockCode, String newPin)
    {
        // The new PIN is supplied as both the PIN and its confirmation
        String unlockData = StringUtils2.format("<remoteUnlock><newPin>{0}</newPin><confirmNewPin>{1}</confirmNewPin><unlockCode>{2}</unlockCode></remoteUnlock>",
                newPin, newPin, unlockCode);

        HostThread hostThread = this.threadWrapper.getHostThread();

        // The unlock code is passed twice: inside the XML and as its own argument.
        hostThread.getApplication().setRemoteUnlockPinData(unlockData, unlockCode);
        hostThread.getApplication().unlock();
    }

    @Override
    public void onPromptForRetryOTP(int attemptsRemaining)
    {
    }

    @Override
    public void promptForSelectOption(String title, String optionTable, String tag, String itemsTag, String[] promt)
    {
        // We do not support the scenario where choice is required
    }

    @Override
    public void localError(int errorCode, String errorMessage)
    {
        // This shorter form reports every error code as unrecoverable, with an empty technical
        // summary.
        reportUnlockFailure(new UnrecoverableErrorException(errorMessage, ""));
    }

    @Override
    public void localError(int errorCode, String errorMessage, String errorId, String details, String technicalSummary)
    {
        // Switching on a String means a null errorId would throw NullPointerException. The IDs are
        // grouped by the exception each one maps to.
        switch (errorId)
        {
            case "891323":
            case "891348":
            case "891090":
                reportUnlockFailure(new UnrecoverableErrorException(errorMessage, technicalSummary));
                break;
            case "891091":
                reportUnlockFailure(new NetworkFailureException(errorMessage, technicalSummary, details));
                break;
            case "891362":
                reportUnlockFailure(new PinLockedException(errorMessage, technicalSummary));
                break;
            case "891373":
                reportUnlockFailure(new NoUpdatesAvailableException());
                break;
            case "":
                // An empty error ID is treated as a user abort
                reportUnlockFailure(new UserAbortedException(errorMessage));
                break;
            // An ID not listed here is ignored: no callback is posted, the gate stays busy and the
            // workflow type is not changed.
            default:
                break;
        }
    }

    @Override
    public void remoteError(String errorTag, String title, String errorMessage, String technicalSummary)
    {
        // The title is used as the exception message, and errorMessage is not used.
        reportUnlockFailure(new UnrecoverableErrorException(title, technicalSummary));
    }

    @Override
    public void displayErrorDialog(String errorTitle, String errorMessage)
    {
        WorkflowType workflowType = this.threadWrapper.getWorkflowProperties().getWorkflowType();

        switch (workflowType)
        {
            // No dialog is shown. The failure is only recorded during eRemotePinUnlock, so the
            // next challenge prompt can report it; other workflow types are ignored.
            case eRemotePinUnlock:          { this.unlockFailed = true; break; }
        }
    }

    @Override
    public void promptRemotePinUnlock(String challengeString, String responseString)
    {
        // The two parameters are used positionally: the first becomes the request's serial number
        // and the second its challenge. Both are copied into finals so the posted Runnables can
        // capture them.
        final String serialNumber   = challengeString;
        final String challenge      = responseString;

        PinPolicyFile.PolicyData policyData = new PinPolicyFile(this.context).readPolicy();

        final PinPolicy pinPolicy = new PinPolicy(policyData.minLength, policyData.maxLength);

        if (this.offlineUnlockCallback != null)
        {
            // The flag is consumed only when an offline callback exists; otherwise it stays set
            // until the next unlock starts.
            if (this.unlockFailed)
            {
                this.unlockFailed = false;

                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        UnlockPinRequest request = new UnlockPinRequest();

                        request.serialNumber = serialNumber;
                        request.challenge    = challenge;
                        request.pinPolicy    = pinPolicy;
                        request.deviceType   = "Android PKCS";

                        // The remaining SOPIN count is read when the Runnable runs on the main
                        // thread, not when the prompt arrived. For example, a count of "3" gives
                        // "Failed to unlock user PIN.\n3 SOPIN attempts remaining".
                        String errorString = "Failed to unlock user PIN.\n" + HostJavaSecureKeystore.remainingSopinAttempts() + " SOPIN attempts remaining";

                        offlineUnlockCallback.onRequireChallengeResponseAndUserPin(request, Authentication.this, new FailedUnlockException(errorString));
                    }
                });
            }
            else
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        UnlockPinRequest request = new UnlockPinRequest();

                        request.serialNumber = serialNumber;
                        request.challenge    = challenge;
                        request.pinPolicy    = pinPolicy;
                        request.deviceType   = "Android PKCS";

                        // A null error marks a first or clean prompt. The app replies through this
                        // object's setResult(unlockCode, newPin).
                        offlineUnlockCallback.onRequireChallengeResponseAndUserPin(request, Authentication.this, null);
                    }
                });
            }
        }
    }
}
