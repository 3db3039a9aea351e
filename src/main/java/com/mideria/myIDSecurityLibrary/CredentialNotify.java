/*
 * Bridges credential events from native code to in-process Android broadcasts. Native code starts
 * and stops its side through OnStart and OnStop, constructs an instance with a Context and invokes
 * the two private methods. Each of these logs the event and sends an Intent through
 * LocalBroadcastManager, so only receivers registered in this process receive it.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public final class CredentialNotify
{
    private Context context;
    /**
     * Extra key under which the credential identifier travels in add and remove intents.
     */
    public static final String ACTION_CREDENTIALID = "com.mideria.myIDSecurityLibrary.CredentialId";//for credential ID
    public static final String ACTION_CREDENTIAL_REMOVE = "com.mideria.myIDSecurityLibrary.CredentialNotify.Remove";
    public static final String ACTION_CREDENTIAL_REMOVE_START = "com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Start";
    public static final String ACTION_CREDENTIAL_REMOVE_STOP = "com.mideria.myIDSecurityLibrary.CredentialNotify.Remove.Stop";
    public static final String ACTION_CREDENTIAL_ADD = "com.mideria.myIDSecurityLibrary.CredentialNotify.Add";
    public static final String ACTION_CREDENTIAL_ADD_START = "com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Start";
    public static final String ACTION_CREDENTIAL_ADD_STOP = "com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Stop";
    /**
     * Extra key carrying the reason string in start and stop intents, not an action itself.
     */
    public static final String ACTION_CREDENTIAL_REASON = "com.mideria.myIDSecurityLibrary.CredentialNotify.Reason";




    public static synchronized native void OnStart(Context context);
    public static synchronized native void OnStop();

    CredentialNotify(Context context) { // Called from native
        this.context = context;
    }

    private void CredentialNotifyAddRemove(String identifier, boolean add) { // Called from native
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Credential " + identifier + " " + (add ? "Added" : "Removed"));
        Intent i = new Intent();
        if (add) {
            i.setAction(ACTION_CREDENTIAL_ADD);
        } else {
            i.setAction(ACTION_CREDENTIAL_REMOVE);
        }
        // Receivers read the identifier with ACTION_CREDENTIALID as the extra name, whichever of
        // the two actions was set.
        i.putExtra(ACTION_CREDENTIALID, identifier);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void CredentialNotifyStartStop(String reason, boolean start, boolean add) { // Called from native
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Credential " + (add ? "add" : "remove") + " " + (start ? "Started" : "Stopped") + " " + reason);
        Intent i = new Intent();
        if (start) { // start
            // The two flags select one of four actions; for example start false and add true sends
            // ACTION_CREDENTIAL_ADD_STOP with the reason attached.
            i.setAction(add ? ACTION_CREDENTIAL_ADD_START : ACTION_CREDENTIAL_REMOVE_START);
        } else {//stop
            i.setAction(add ? ACTION_CREDENTIAL_ADD_STOP : ACTION_CREDENTIAL_REMOVE_STOP);
        }
        i.putExtra(ACTION_CREDENTIAL_REASON, reason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
