package com.mideria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Allows checking whether updates are available for the credentials on the device.
 */
public final class CredentialUpdates
{
    /*****************/
    /* Class Members */
    /*****************/

    private Context                     context;
    private LocalBroadcastManager       broadcastManager;

    /**
     * waitingForInit and userAborted are written by the broadcast receiver and read by the waiting
     * thread. The condition belongs to lock.
     */
    private boolean                     waitingForInit;
    private boolean                     userAborted;
    private Lock                        lock;
    private Condition                   condition;

    /**
     * Instantiates and initialized a new CredentialUpdates object.
     *
     * @param context The application context of the application this is used in.
     */
    public CredentialUpdates(Context context)
    {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();
    }

    /**
     * Checks for available updates.
     *
     * @return A boolean value indicating whether updates are available or not.
     */
    private native boolean checkForUpdates(String initialURL);

    /**
     * Resets the host thread and waits for its initialisation to complete or for the user to abort.
     */
    public CheckUpdatesStatus waitForUpdateCheck()
    {
        // Both flags are reset first, so state from an earlier call cannot end this wait at once.
        this.userAborted = false;
        this.waitingForInit = true;
        if (HostThreadWrapper.getInstance().getHostThread() != null)
        {
            // Any HTTP request in progress on the old host thread is cancelled before the thread
            // is reset.
            HostThreadWrapper.getInstance().getHostThread().getHttp().cancel();
        }

        final BroadcastReceiver mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                // Either broadcast ends the wait. Only the abort action also sets userAborted.
                if (intent.getAction().equals("CommandThreadInitialisationStateChange") || intent.getAction().equals("UserAbortedCheckForUpdates"))
                {
                    waitingForInit = false;

                    if (intent.getAction().equals("UserAbortedCheckForUpdates"))
                    {
                        userAborted = true;
                    }
                    lock.lock();
                    try
                    {
                        condition.signal();
                    }
                    finally
                    {
                        lock.unlock();
                    }
                }
            }
        };

        Log.d("IdentityAgentInterface", "Registering for broadcast CommandThreadInitialisationStateChange");
        IntentFilter processingInitialisationIntent = new IntentFilter("CommandThreadInitialisationStateChange");
        IntentFilter userAbortedCheckForUpdates = new IntentFilter("UserAbortedCheckForUpdates");

        this.broadcastManager.registerReceiver(mReceiver, processingInitialisationIntent);
        this.broadcastManager.registerReceiver(mReceiver, userAbortedCheckForUpdates);
        // Reset only once the receiver is registered, so a quick initialisation is not missed.
        HostThreadWrapper.getInstance().resetHostThread();
        lock.lock();
        try
        {
            while (this.waitingForInit)
            {
                // The timed await rechecks waitingForInit every 10 seconds, so a signal missed
                // before the await began delays the loop by at most that long. There is no overall
                // time limit.
                condition.await(10, TimeUnit.SECONDS);
            }
        }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        finally
        {
            // An interrupt ends the wait, keeping the thread's interrupt flag set, and the status
            // below is still computed.
            lock.unlock();
        }
        // The receiver is unregistered however the wait ended.
        this.broadcastManager.unregisterReceiver(mReceiver);

        CheckUpdatesStatus result;
        // Priority order: user abort, then no established client, then an invalid client.
        // UpdatesPresent here only means the client is ready; checkUpdates then asks whether
        // updates exist.
        if (this.userAborted)
        {
            result = CheckUpdatesStatus.UserAborted;
        }
        else if (!HostThread.isClientEstablished())
        {
            result = CheckUpdatesStatus.NoNetwork;
        }
        else if (!HostThread.isClientValidNow())
        {
            result = CheckUpdatesStatus.InvalidClient;
        }
        else
        {
            result = CheckUpdatesStatus.UpdatesPresent;
        }
        return result;
    }

    /**
     * Initiates an update check if updates are available to download.
     *
     * Network connectivity is required for this to succeed.
     *
     * @return {@link CheckUpdatesStatus#UpdatesPresent} if updates are available, {@link CheckUpdatesStatus#NoUpdates} if not.
     *
     * @throws InvalidContextException Thrown when <a href=https://developer.android.com/reference/android/os/Looper.html>Loopers</a> are being used and
     * there are no prepared loopers associated with the current thread of execution.
     *
     * @throws UnlicencedException Thrown when the device has not been licenced to use the SDK.
     *
     * @see CredentialUpdates#checkUpdates(Context)
     */
    public CheckUpdatesStatus checkUpdates() throws InvalidContextException, UnlicencedException
    {
        // Besides UpdatesPresent and NoUpdates, the result can be NoCredentials, NoServerURL or
        // any status returned by waitForUpdateCheck.
        CheckUpdatesStatus result;

        HostThreadWrapper threadWrapper = HostThreadWrapper.getInstance();

        threadWrapper.initActivity(this.context, true);

        if (!HostJavaSecureKeystore.isProvisioned())
        {
            Log.v("checkForUpdates", "Not checking for updates as there are no credentials on the device");
            result = CheckUpdatesStatus.NoCredentials;
        }
        else
        {
            String serverURL = threadWrapper.getWorkflowProperties().getUrl();

            // A null or empty server URL returns NoServerURL without waiting on the host thread.
            if (serverURL != null && !serverURL.isEmpty())
            {
                result = waitForUpdateCheck();

                if (result == CheckUpdatesStatus.UpdatesPresent)
                {
                    // Only reached when the client is established and valid. The native call
                    // decides between UpdatesPresent and NoUpdates.
                    if (checkForUpdates(threadWrapper.getWorkflowProperties().getUrl()))
                    {
                        result = CheckUpdatesStatus.UpdatesPresent;
                    }
                    else
                    {
                        result = CheckUpdatesStatus.NoUpdates;
                    }
                }
            }
            else
            {
                Log.v("checkForUpdates", "Not checking for updates as there is no MyID server url set");
                result = CheckUpdatesStatus.NoServerURL;
            }
        }

        return result;
    }

    /**
     * Initiates an update check if updates are available to download.
     *
     * Network connectivity is required for this to succeed.
     *
     * @param activityContext The application context of the Activity this is used in.
     *
     * @return {@link CheckUpdatesStatus#UpdatesPresent} if updates are available, {@link CheckUpdatesStatus#NoUpdates} if not.
     *
     * @throws UnlicencedException Thrown when the device has not been licenced to use the SDK.
     *
     * @see CredentialUpdates#checkUpdates()
     */
    public CheckUpdatesStatus checkUpdates(@NonNull Context activityContext) throws UnlicencedException
    {
        CheckUpdatesStatus result;

        HostThreadWrapper threadWrapper = HostThreadWrapper.getInstance();

        // Same flow as checkUpdates(), except that the Activity context and false are passed to
        // initActivity.
        threadWrapper.initActivity(activityContext, false);

        if (!HostJavaSecureKeystore.isProvisioned())
        {
            Log.v("checkForUpdates", "Not checking for updates as there are no credentials on the device");
            result = CheckUpdatesStatus.NoCredentials;
        }
        else
        {
            String serverURL = threadWrapper.getWorkflowProperties().getUrl();

            if (serverURL != null && !serverURL.isEmpty())
            {
                result = waitForUpdateCheck();

                if (result == CheckUpdatesStatus.UpdatesPresent)
                {
                    if (checkForUpdates(threadWrapper.getWorkflowProperties().getUrl()))
                    {
                        result = CheckUpdatesStatus.UpdatesPresent;
                    }
                    else
                    {
                        result = CheckUpdatesStatus.NoUpdates;
                    }
                }
            }
            else
            {
                Log.v("checkForUpdates", "Not checking for updates as there is no MyID server url set");
                result = CheckUpdatesStatus.NoServerURL;
            }
        }

        return result;
    }
}
