/*
 * Wraps a shared host-thread engine so an app can provision an identity, check for and collect
 * credential updates, and read badge data, with results reported through callback interfaces. Each
 * async start method first consults the static busy flag inherited from ActionGate and sets it,
 * and a completion path clears it, so gated operations do not overlap. Long work runs in
 * AsyncTasks or on the host thread. The host thread reports back through the StatusListener
 * methods, which read the workflow type in the wrapper's WorkflowProperties to pick the stored
 * callback, then reset it to eDone. Every callback to the app is posted to the main looper.
 */
package com.mideria;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.mcm.CarrierIdProvider;
import com.mideria.mcm.HeadlessDialogActivity;
import com.mideria.mcm.HostApplication;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.StatusListener;
import com.mideria.mcm.WorkflowProperties;
import com.mideria.mcm.WorkflowType;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.List;

/**
 * Identity Wallet API.
 */
@SuppressWarnings("unused")
public final class IdentityWallet extends ActionGate
                                  implements StatusListener,
                                             IReturnUserPin,
                                             IReturnHelpDone,
                                             ICollectUpdatesReturnUserPin {

  /**
   * @throws UnlicencedException    the library has not been correctly licenced
   */
  public IdentityWallet(Context context) throws UnlicencedException {
    this.context = context;
    mainHandler = new Handler(Looper.getMainLooper());
    credentialUpdates = new CredentialUpdates(context);
    // The wrapper comes from getInstance, so its host thread and WorkflowProperties are state
    // shared with any other user of the wrapper; registering this wallet as status listener is
    // what routes the host-thread callbacks below to this object.
    hostThreadWrapper = HostThreadWrapper.getInstance();
    hostThreadWrapper.initActivity(this.context, true);
    hostThreadWrapper.setStatusListener(this);
    // Starting null means helpDialogDone opens no progress dialog until showProgressView has
    // stored arguments.
    progressExtras = null;
  }

  /**
   * Only receivers registered with LocalBroadcastManager in this process see this broadcast;
   * abort() sends it even when there is no host thread to cancel.
   */
  private void sendAbortBroadcast(Context context){
      Intent intent = new Intent("UserAbortedCheckForUpdates");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * The async start methods use this to decide whether AsyncTask.execute can be called directly or
   * the start must first be posted to the main thread.
   */
  private boolean isOnMainThread() {
    final Thread mainThread = Looper.getMainLooper().getThread();
    final Thread currentThread = Thread.currentThread();

    return mainThread == currentThread;
  }

  /**
   * Posts callbacks to the main thread.
   */
  private final Handler mainHandler;

  /**
   * Occasionally required to know how retries are remaining.
   */
  private int attemptsRemaining;
  /**
   * Set together with attemptsRemaining by onPromptForUserPin and read back by the app through
   * getIsFirstAttempt after the PIN request has been posted.
   */
  private boolean firstAttempt;

  /**
   * Stored by the start methods. Posted runnables read these fields when they run rather than
   * capturing them, so a newer start that replaces a field before a runnable runs redirects that
   * call to the new callback.
   */
  private IProvisionCallback provisionCallback = null;
  private ICheckForUpdatesCallback checkUpdatesCallback = null;
  private ICollectUpdatesCallback collectUpdatesCallback = null;
  private IGetBadgeDataCallback badgeDataCallback = null;
  private HostThreadWrapper hostThreadWrapper = null;
  /**
   * helpDone is the handshake between showProgressView, which waits on this object's monitor until
   * it is true, and helpDialogDone, which sets it and notifies; helpDialogShown limits the help
   * prompt to one per provisioning run.
   */
  private boolean helpDone;
  private boolean helpDialogShown = false;
  /**
   * Last arguments given to showProgressView, reused by helpDialogDone to open the progress dialog
   * once help is dismissed.
   */
  private Bundle progressExtras;
  private CredentialUpdates credentialUpdates;
  private Context context;

  /**
   * Selects the provisioner name stored in HostJavaSecureKeystore: provisionIdentityForExport
   * passes true and gets the name without a user PIN, provisionIdentity passes false and gets the
   * other one.
   */
  private void applyProvisionerName(boolean skipPin) {
    if (skipPin)
      HostJavaSecureKeystore.setProvisionerName("MideriaSoftProvisionerWithoutUserPinName");
    else {
      HostJavaSecureKeystore.setProvisionerName("MideriaSoftProvisionerName");
    }
  }

  private void startProvisioning(final boolean skipPin,
                                 final @NonNull ProvisionLink link,
                                 final @NonNull IProvisionCallback callback) {
    // When busy, the failure is still posted so the callback always arrives on the main thread,
    // and the stored callback and workflow of the running operation are left untouched.
    if (!isAvailable()) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onProvisionIdentityFail(new BusyException());
        }
      });
    }
    else {
      // The gate is set before any state changes; it is cleared again only by provisionDeviceDone
      // or failPendingOperation, when the host thread reports back.
      markBusy();
      provisionCallback = callback;
      // Reset so this run shows the help prompt on its first progress update.
      helpDialogShown = false;
      WorkflowProperties wp = hostThreadWrapper.getWorkflowProperties();

      // The link's values are copied into the shared WorkflowProperties; the workflow type set
      // below is what later routes StatusListener calls to provisionCallback instead of
      // collectUpdatesCallback.
      wp.setJob(link.mJobId);
      wp.setGuid(link.mGuid.toString());
      wp.setSecondaryId(link.mOtp);
      wp.setUrl(link.mServerAddress.toString());
      applyProvisionerName(skipPin);
      wp.setWorkflowType(WorkflowType.eProvisionDevice);
      wp.setProvisionForExport(false);

      Log.d("IdentityWallet", "Calling reset before starting waiting for valid client");
      // All workflow properties are filled in before the reset and startProvisionDevice calls.
      hostThreadWrapper.resetHostThread();
      hostThreadWrapper.startProvisionDevice();

    }
  }

  /**
   * Fail pending async operation with given error.
   */
  private void failPendingOperation(final Exception error) {
    // Frees the gate first, then reports to the callback matching the current workflow type; for
    // eDone or any other type nothing is reported. Example: a network error while the type reads
    // eGetJobs reaches collectUpdatesCallback.onCollectUpdatesFail on the main thread.
    markFree();
    WorkflowType workflowType = hostThreadWrapper
                                  .getWorkflowProperties()
                                  .getWorkflowType();
    switch (workflowType) {
      case eProvisionDevice:
        if (null != provisionCallback) {
          mainHandler.post(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
              provisionCallback.onProvisionIdentityFail(error);
            }
          });
        }

        break;
      case eGetJobs:
        if (null != collectUpdatesCallback) {
          mainHandler.post(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
              collectUpdatesCallback.onCollectUpdatesFail(error);
            }
          });
        }

        break;
      case eDone:
      default:
        break;
    }

    // Resetting to eDone after dispatch means a later error or done report for the same run finds
    // eDone and reports nothing again.
    hostThreadWrapper.getWorkflowProperties().setWorkflowType(WorkflowType.eDone);
  }

  /**
   * Runs on the CollectUpdatesTask background thread; any exception thrown here becomes the task's
   * error and reaches the app through onCollectUpdatesError.
   */
  private void checkCanCollectUpdates()
	      throws InvalidContextException, UnlicencedException, PinLockedException,
	             IdentityDoesNotExistException, NoUpdatesAvailableException, NoServerUrlException,
	             NetworkFailureException, InvalidClientVersionException, UserAbortedException {

	  // Check if SecureKeystore is open - if it isn't then there are no certificates
	  if (!HostThreadWrapper.isSecureKeystoreReady()) {
		Log.v("IdentityWallet", "Not attempting to collect updates because there are no credentials on the device");
		throw new IdentityDoesNotExistException();
	  }

	  // Repeat the check for updates to better deliver the reason for errors
	  CheckUpdatesStatus checkUpdatesResult = credentialUpdates.checkUpdates();
	  // Each status other than UpdatesPresent ends the collection with its matching exception;
	  // UpdatesPresent and any unlisted status go on to the PIN lock check.
	  switch (checkUpdatesResult) {
	    case UpdatesPresent:
		    break;
		  case NoUpdates:
		    throw new NoUpdatesAvailableException();
		  case NoCredentials:
			throw new IdentityDoesNotExistException();
		  case NoServerURL:
 		    throw new NoServerUrlException();
		  case NoNetwork:
			  throw new NetworkFailureException();
		  case InvalidClient:
		 	throw new InvalidClientVersionException();
		  case UserAborted:
		 	throw new UserAbortedException();
      default:
    }

    if (hostThreadWrapper.isUserPinLocked()) {
      Log.v("IdentityWallet", "Not attempting to collect updates because the user PIN is locked");
      throw new PinLockedException();
    }
    // Only reached when credentials exist, updates are present and the user PIN is not locked.
    hostThreadWrapper.getHostThread().startGetJobs("email");
  }

  /** {@inheritDoc} */
  @Override
  public void helpDialogDone() {
    // Setting the flag under the same monitor the waiter uses means showProgressView's loop sees
    // true even if this runs before that wait starts.
    synchronized (this) {
      helpDone = true;
      notify();
    }

    // showProgressView opens no dialog on its help path, so the stored progress arguments are
    // shown here once help is dismissed.
    if (null != progressExtras) {

      Intent dialogIntent = new Intent(context, HeadlessDialogActivity.class);
      dialogIntent.putExtras(progressExtras);
      context.startActivity(dialogIntent);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setResult(String result) {
    // Called by the app with the entered PIN; the PIN is stored on the host application before
    // unlock() is called, and abort() uses the same unlock after cancel().
    HostThread hostThread = hostThreadWrapper.getHostThread();
    hostThread.getApplication().setPin(result);
    hostThread.getApplication().unlock();
  }

  /**
   * Cancels and unlocks the host application only when both it and the host thread exist, but
   * always sends the abort broadcast. It does not touch the busy gate.
   */
  public void abort() {
    HostThread hostThread = hostThreadWrapper.getHostThread();
    if(hostThread != null){
        HostApplication application = hostThread.getApplication();
        if (application != null) {
          application.cancel();
          application.unlock();
        }
    }
    sendAbortBroadcast(context);
  }

  /** {@inheritDoc} */
  @Override
  public int getAttemptsRemaining() {
    return attemptsRemaining;
  }

  /** {@inheritDoc} */
  @Override
  public boolean getIsFirstAttempt() {
    return firstAttempt;
  }

  /**
   * When user must enter pin to collect updates onPromptForUserPin is called.  This begins an async
   * callback to get the pin to unlock the certificate store to collect updates and return it to the
   * library via the return pin object
   */
  @Override
  public void onPromptForUserPin(int attempts, boolean isFirstAttempt) {
    // Stored so the app can read them through the wallet passed to the callback.
    attemptsRemaining = attempts;
    firstAttempt = isFirstAttempt;

    WorkflowType workflowType = hostThreadWrapper
                                .getWorkflowProperties()
                                .getWorkflowType();

    // Only a collection in progress forwards the prompt; provisioning asks for a new PIN through
    // promptForNewUserPinWithConfirmAndPolicy instead, and other workflow types drop it.
    switch (workflowType) {
      case eGetJobs:
        if (collectUpdatesCallback != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              collectUpdatesCallback.onCollectUpdatesRequireUserPin(IdentityWallet.this);
            }
          });
        }

        break;
      case eProvisionDevice:
      case eDone:
      default:
        break;
    }
  }

  @Override
  public void promptForNewUserPinWithConfirmAndPolicy(String title, String message,
                                  String pinPrompt, String confirmationPrompt,
                                  String mismatchAlert, final int minLength,
                                  final int maxLength, String incorrectLengthAlert) {

    // Only minLength and maxLength reach the app, wrapped in a PinPolicy; the titles, prompts and
    // alerts are ignored. The wallet itself is passed as the object the app answers through.
    if (null != provisionCallback) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          PinPolicy pinPolicy = new PinPolicy(minLength, maxLength);

          provisionCallback.onProvisionIdentityRequireSetUserPin(pinPolicy, IdentityWallet.this);
        }
      });
    }
  }

  @Override
  public void getAnswerToQuestion(String question, String answer, String hint) {
    // Host prompts that are not supported here only log, so nothing is answered back to the host.
    Log.v("IdentityWallet", "getAnswerToQuestion not implemented");
  }

  @Override
  public void promptForSelectOption(String title, String message,
                             String select, String cancel, String[] options) {
    Log.v("IdentityWallet", "promptForSelectOption not implemented");
  }

  @Override
  public void promptForPassPhrases(String message, String[] challenges) {
    Log.v("IdentityWallet", "promptForPassPhrases not implemented");
  }

  @Override
  public void showProgressView(Bundle arguments) {

    // Stored on every call so helpDialogDone can open the dialog with the latest arguments.
    progressExtras = arguments;

    // Show help prompt.
    if (!helpDialogShown && null != provisionCallback) {

      helpDialogShown = true;
      // Cleared before the help callback is posted, so a quick helpDialogDone is not lost.
      helpDone = false;

      if (null != provisionCallback) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            provisionCallback.onProvisionIdentityDisplayHelpDialog(IdentityWallet.this);
          }
        });
      }

      // Wait until user is finished helping.
      synchronized (this) {
        // Blocks the calling thread until helpDialogDone sets helpDone. The help callback is
        // posted to the main looper, so this must not run on the main thread or that runnable
        // could never run. The loop re-checks the flag, so a wakeup only ends the wait once
        // helpDone is true.
        while (!helpDone) {
          try {
            wait();
          } catch (InterruptedException ie) {
          }
        }
      }

    } else {

      // After the first call, or with no provisioning callback, each progress update opens the
      // dialog activity directly.
      Intent dialogIntent = new Intent(context, HeadlessDialogActivity.class);
      dialogIntent.putExtras(progressExtras);
      context.startActivity(dialogIntent);
    }
  }

  @Override
  public void promptRemotePinUnlock(String message, String serial) {
    Log.v("IdentityWallet", "promptRemotePinUnlock not implemented");
  }

  @Override
  public void remoteError(String errorCode, String message, String description, String details) {

    // Any remote error ends the pending operation as unrecoverable, carrying message and details;
    // the error code and description are not used.
    failPendingOperation(new UnrecoverableErrorException(message, details));
  }

  @Override
  public void localError(int categoryId, String errorMessage) {

    // This form always fails the pending operation as unrecoverable; the category is not used.
    failPendingOperation(new UnrecoverableErrorException(errorMessage, ""));
  }

  @Override
  public void localError(int categoryId, String errorMessage, String actionId, String accountId, String trUrl) {

    // Chooses the exception by actionId. An actionId not listed falls to default, which does not
    // call failPendingOperation, so the gate is not freed and no callback is made.
    switch (actionId) {
      case "891091":

        // Network problem.
        failPendingOperation(new NetworkFailureException(errorMessage, trUrl, accountId));
        break;
      case "":
        // User has aborted the operation.
          failPendingOperation(new UserAbortedException(errorMessage));
        break;
      case "891362":
        // PIN is currently locked.
        failPendingOperation(new PinLockedException(errorMessage, trUrl));
        break;
      case "891090":

        // Anything else that we can't recover from.
        failPendingOperation(new UnrecoverableErrorException(errorMessage, trUrl));
        break;
      case "891348":
        failPendingOperation(new UnrecoverableErrorException(errorMessage, trUrl));
        break;
      case "891373":
        // No updates available.
        failPendingOperation(new NoUpdatesAvailableException());
        break;
      case "891323":

        failPendingOperation(new UnrecoverableErrorException(errorMessage, trUrl));
        break;
      default:
        break;
    }
  }

  /**
   * An OTP retry prompt from the host is neither forwarded nor answered.
   */
  @Override
  public void onPromptForRetryOTP(int attemptsRemaining) {
  }

  @Override
  public void abort(int status, String message) {
      // A host-side abort fails the pending operation as user-aborted whatever status and message
      // are given.
      failPendingOperation(new UserAbortedException());
  }

  @Override
  public void displayErrorDialog(String title, String message) {
    Log.v("IdentityWallet", "displayErrorDialog not implemented");
  }
  
  @Override
  public void provisionDeviceDone() {
    // Success counterpart of failPendingOperation: frees the gate, reports success to the callback
    // matching the workflow type, then resets the type to eDone. It serves both provisioning and
    // update collection, since CollectUpdatesTask reports no success of its own.
    markFree();
    WorkflowType workflowType = hostThreadWrapper.getWorkflowProperties().getWorkflowType();
    switch (workflowType) {
      case eProvisionDevice:
        if (null != provisionCallback) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              provisionCallback.onProvisionIdentitySuccess();
            }
          });
        }

        break;
      case eGetJobs:
        if (null != collectUpdatesCallback) {
          mainHandler.post(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
              collectUpdatesCallback.onCollectUpdatesSuccess();
            }
          });
        }

        break;
      case eDone:
      default:
        break;
    }

    hostThreadWrapper.getWorkflowProperties().setWorkflowType(WorkflowType.eDone);
  }

  public boolean hasIdentity() {
    // Same keystore test that getBadgeData and checkCanCollectUpdates use to decide that
    // credentials exist.
    return HostThreadWrapper.isSecureKeystoreReady();
  }

  /**
   * The cast holds because the application context is an Application, which extends
   * ContextWrapper.
   */
  public String getCarrierId() {
    // Get or create carrier ID using provider and return it
    return (new CarrierIdProvider((ContextWrapper)context.getApplicationContext())).getOrCreateCarrierId();
  }

  /**
   * Synchronous form, used by BadgeDataTask and the off-main-thread path below; it neither checks
   * nor sets the busy gate. With no credentials it throws before building anything.
   */
  @NonNull
  public BadgeData[] getBadgeData(int offset, int limit)
      throws IdentityDoesNotExistException
  {
      // Must check we have some credentials before continuing
    if (!HostThreadWrapper.isSecureKeystoreReady()) {
        Log.v("IdentityWallet", "Not attempting to get badge data because there are no credentials on the device");
        throw new IdentityDoesNotExistException();
    }

    return IdentityAgentInterface.buildBadgeData(offset, limit);
  }

  /**
   * These keystore operations run directly on the caller's thread and do not check or set the busy
   * gate.
   */
  public boolean deleteSoftwareCertificates() {
      return HostJavaSecureKeystore.deleteCertificates();
  }

  public List<KeychainEntry> exportKeychainContents() {
      return IdentityAgentInterface.getKeychainEntries();
  }

  public boolean renameCertificateWithThumbprintToUserSpecifiedName(@NonNull byte[] certificateThumbprint,
                                                                    @NonNull String userSpecifiedName) {
      return IdentityAgentInterface.renameCertificateCommon(certificateThumbprint, userSpecifiedName);
  }

  /**
   * Do an async check for updates and report back through the callback.
   */
  private class CheckUpdatesTask
                extends AsyncTask<Void, Integer, AsyncTaskResult<CheckUpdatesStatus> > {
    /**
     * Both the status and any exception are wrapped in one AsyncTaskResult, so onPostExecute on
     * the main thread decides which path to take.
     */
    @Override
    protected AsyncTaskResult<CheckUpdatesStatus> doInBackground(Void... whatever) {
      AsyncTaskResult<CheckUpdatesStatus> result;

      try {
        CheckUpdatesStatus updateStatus = credentialUpdates.checkUpdates();

        result = new AsyncTaskResult<CheckUpdatesStatus>(updateStatus);
      }
      catch (Exception error) {

        result = new AsyncTaskResult<CheckUpdatesStatus>(error);
      }

      return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<CheckUpdatesStatus> result) {
      // An error takes precedence over a status; either path frees the gate in onCheckUpdatesError
      // or onCheckUpdatesStatus.
      Exception error = result.getError();

      if (null != error) {

        onCheckUpdatesError(error);
      }
      else if (isCancelled()) {

        onCheckUpdatesError(new UserAbortedException());
      }
      else {
        CheckUpdatesStatus updateStatus = result.getResult();

        onCheckUpdatesStatus(updateStatus);
      }
    }
  }

  private class CollectUpdatesTask
                extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean> > {
    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... whatever) {
      AsyncTaskResult<Boolean> result;

      try {
        // Either throws or starts the host job collection.
        checkCanCollectUpdates();

        // Success here reports nothing, because onPostExecute ignores a result without error; the
        // gate stays busy until provisionDeviceDone or failPendingOperation runs for the eGetJobs
        // workflow.
        return new AsyncTaskResult<Boolean>(true);
      }
      catch (Exception error) {
        result = new AsyncTaskResult<Boolean>(error);
      }

      return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
      Exception error = result.getError();

      if (null != error) {

        onCollectUpdatesError(error);
      }
      else if (isCancelled()) {

        onCollectUpdatesError(new UserAbortedException());
      }
    }
  }

  private class BadgeDataTask
                extends AsyncTask<Void, Integer, AsyncTaskResult<BadgeData[]> > {
    /**
     * Captured at construction because doInBackground runs later on a background thread.
     */
    private int offset;
    private int limit;

    public BadgeDataTask(int offset, int limit) {
      this.offset = offset;
      this.limit = limit;
    }

    @Override
    protected AsyncTaskResult<BadgeData[]> doInBackground(Void... whatever) {
      AsyncTaskResult<BadgeData[]> result;

      try {
        // Going through the synchronous getBadgeData means a missing identity arrives as the
        // result's error.
        BadgeData[] badgeData = getBadgeData(offset, limit);

        result = new AsyncTaskResult<BadgeData[]>(badgeData);
      }
      catch (Exception error) {

        result = new AsyncTaskResult<BadgeData[]>(error);
      }

      return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<BadgeData[]> result) {
      // Both paths free the gate and post to badgeDataCallback.
      Exception error = result.getError();

      if (null != error) {

        onBadgeDataError(error);
      }
      else {
        BadgeData[] badgeData = result.getResult();

        onBadgeDataReady(badgeData);
      }
    }
  }

  /**
   * Start an async credential update check.
   */
  public void checkForUpdates(final @NonNull ICheckForUpdatesCallback callback) {
    if (!isAvailable()) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onCheckForUpdatesFail(new BusyException());
        }
      });
    }
    else {
      // Busy is set before the task is created, so a second call made before the task starts
      // already gets BusyException.
      markBusy();
      checkUpdatesCallback = callback;
      // AsyncTask.execute is called on the main thread; from any other thread the start is posted
      // to mainHandler, so the task begins after the main thread's current work.
      if (isOnMainThread()) {

        new CheckUpdatesTask().execute();
      }
      else {
        Runnable starter = new Runnable() {
          @Override
          public void run() {
            new CheckUpdatesTask().execute();
          }
        };

        mainHandler.post(starter);
      }
    }
  }

  /**
   * Start an async update collection.
   */
  public void collectUpdates(final @NonNull ICollectUpdatesCallback callback) {
    if (!isAvailable()) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onCollectUpdatesFail(new BusyException());
        }
      });
    }
    else {
      markBusy();

      // Stored before the task starts; the host-thread callbacks also read this field while the
      // workflow type is eGetJobs.
      collectUpdatesCallback = callback;

      if (isOnMainThread()) {

        new CollectUpdatesTask().execute();
      }
      else {
        Runnable starter = new Runnable() {
          @Override
          public void run() {
            new CollectUpdatesTask().execute();
          }
        };

        mainHandler.post(starter);
      }
    }
  }

  /**
   * Start an async fetch of credential badges.
   */
  public void getBadgeData(final int offset,
                           final int limit,
                           final @NonNull IGetBadgeDataCallback callback) {
    if (!isAvailable()) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.getBadgeDataDidFailWithError(new BusyException());
        }
      });
    }
    else {
      markBusy();

      badgeDataCallback = callback;

      // Either way the result goes through onBadgeDataReady or onBadgeDataError, which free the
      // gate and post the callback to the main thread, so a caller off the main thread gets its
      // callback only after this method has returned.
      if (isOnMainThread()) {

        new BadgeDataTask(offset, limit).execute();
      }
      else {
        // Off the main thread the badge data is fetched synchronously
        try {
          BadgeData[] badgeData = getBadgeData(offset, limit);

          onBadgeDataReady(badgeData);
        }
        catch (IdentityDoesNotExistException error) {

          onBadgeDataError(error);
        }
      }
    }
  }

  /**
   * Implementation of public param-less check interface.
   */
  void onCheckUpdatesStatus(@NonNull final CheckUpdatesStatus status) {
    // Frees the gate, then maps the status on the main thread: UpdatesPresent gives success true,
    // NoUpdates success false, and the other listed statuses a matching failure. A status not
    // listed in the switch produces no callback at all.
    markFree();

    if (null != checkUpdatesCallback) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          switch (status) {
            case UpdatesPresent:
              checkUpdatesCallback.onCheckForUpdatesSuccess(true);
              break;
            case NoUpdates:
              checkUpdatesCallback.onCheckForUpdatesSuccess(false);
              break;
            case NoCredentials:
              checkUpdatesCallback.onCheckForUpdatesFail(new IdentityDoesNotExistException());
              break;
            case NoServerURL:
              checkUpdatesCallback.onCheckForUpdatesFail(new NoServerUrlException());
              break;
            case NoNetwork:
              checkUpdatesCallback.onCheckForUpdatesFail(new NetworkFailureException());
              break;
            case InvalidClient:
              checkUpdatesCallback.onCheckForUpdatesFail(new InvalidClientVersionException());
              break;
            case UserAborted:
              checkUpdatesCallback.onCheckForUpdatesFail(new UserAbortedException());
              break;
          }
        }
      });
    }
  }

  /**
   * Implementation of public exception check callback.
   */
  void onCheckUpdatesError(@NonNull final Exception error) {
    // The exception is logged and handed to the app unchanged after the gate is freed.
    Log.e("IdentityWallet", error.getMessage());

    markFree();

    if (null != checkUpdatesCallback) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          checkUpdatesCallback.onCheckForUpdatesFail(error);
        }
      });
    }
  }

  /**
   * Implementation of public callback for update collection error.
   */
  void onCollectUpdatesError(@NonNull final Exception error) {
    Log.e("IdentityWallet", error.getMessage());

    markFree();

    if (null != collectUpdatesCallback) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          collectUpdatesCallback.onCollectUpdatesFail(error);
        }
      });
    }
  }

  void onBadgeDataError(@NonNull final Exception error) {
    Log.e("IdentityWallet", error.getMessage());

    markFree();

    if (null != badgeDataCallback) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          badgeDataCallback.getBadgeDataDidFailWithError(error);
        }
      });
    }
  }

  void onBadgeDataReady(final BadgeData[] badgeData) {
    // The gate is freed before posting, so the app may start another operation from inside
    // getBadgeDataDidFinish.
    markFree();

    if (null != badgeDataCallback) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          badgeDataCallback.getBadgeDataDidFinish(badgeData);
        }
      });
    }
  }

  /**
   * Resets library to prepare for provisioning an identity onto this device.
   */
  public void removeIdentity() {

    Log.v("IdentityWallet", "removeIdentity Entered");

    // Runs directly on the caller's thread without checking the busy gate, so it can run while
    // another operation holds it.
    HostJavaSecureKeystore.factoryReset();

    Log.v("IdentityWallet", "removeIdentity Exiting");
  }

  public void provisionIdentity(@NonNull final ProvisionLink link,
                                @NonNull final IProvisionCallback callback) {
    // Passes skipPin false; provisionIdentityForExport below takes the other branch of
    // applyProvisionerName.
    startProvisioning(false, link, callback);
  }

  public void provisionIdentityForExport(@NonNull final ProvisionLink link,
                                         @NonNull final IProvisionCallback callback) {
    startProvisioning(true, link, callback);
  }
}
