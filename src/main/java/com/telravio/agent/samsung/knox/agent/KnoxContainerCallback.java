/*
 * Turns status events from the Knox container service into readable text, logs it and, while a
 * handler is attached, forwards it as a Message whose data bundle holds the text under "message".
 * A created container marks the SSO policy as changed, a removed container resets the container id
 * on the manager held by KnoxManagerFactory, and a mount event sends a broadcast that only this
 * app's package receives. cancel() detaches the handler so later events are only logged.
 */
package com.telravio.agent.samsung.knox.agent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterpriseContainerCallback;

/*
*
* callback to handle the events received from the Knox Container or Knox container Package Manager
*/
public class KnoxContainerCallback extends EnterpriseContainerCallback {
    private final static String TAG = "KnoxContainerCallback";
    /**
     * Action of the broadcast sent on each mount event; setPackage below limits delivery to
     * receivers in this app's own package.
     */
    private final static String ACTION_KNOX_CONTAINER_MOUNTED = "com.telravio.directcontrol.action.KNOX_CONTAINER_MOUNTED";
    private AbstractKnoxManager knoxAgent;
    /**
     * Receiver of the status text; null after cancel(), in which case updateStatus still logs but
     * sends nothing.
     */
    private Handler mHandler;

    public KnoxContainerCallback(AbstractKnoxManager knoxManager, Handler handler) {
        knoxAgent = knoxManager;
        mHandler = handler;
    }
    /**
     * Only drops the handler reference; events that arrive afterwards are still decoded and
     * logged.
     */
    public void cancel() {
        mHandler = null;
    }

    @Override
    public void updateStatus(int msgCode, Bundle msgInfo)
    {
        LogUtil.debug(TAG, "ContainerServiceCallback:updateStatus(" + msgCode + "," + msgInfo.toString() + ")");

        // Stays null when an event yields no text, for example a mount event with neither status
        // string, or an apk event whose count is 0 and whose package name is absent; then nothing
        // is logged or sent at the end.
        String sMsgToUser = null;

        switch(msgCode){
            // container created
            case 1001:
            {
                int cId = msgInfo.getInt("containerid");
                sMsgToUser = "Container created with Id: " + cId;
                LogUtil.info(TAG, sMsgToUser);
                // Mark the SSO policy as changed so it gets applied again.
                KnoxProviderUtils.setSSOPolicyChanged(true);
            }
            break;

            // container creation failed
            case 1002:
            {
                LogUtil.debug(TAG, "Failed to create container");
                sMsgToUser = "Failed to create container";
            }
            break;

            // container removed
            case 1003:
            {
                int cId = msgInfo.getInt("containerid");
                LogUtil.debug(TAG, "Container Removed with Id: " + cId);
                sMsgToUser = "Container Removed with Id: " + cId;
                // Resets the id on the shared manager from the factory, which creates that manager
                // first if it does not exist yet.
                KnoxManagerFactory.getKnoxInstance().resetContainerId();
            }
            break;

            // package installed
            case 1006:
            {
                sMsgToUser = "Container Package Installed Successfully";
            }
            break;

            // package installation failed
            case 1007:
            {
                // Bundle.getInt returns 0 for a missing key, so an event without pmerrorcode reads
                // "Error code: 0".
                String errorCode = Integer.toString(msgInfo.getInt("pmerrorcode"));
                sMsgToUser = "Container package installation failed. Error code: " + errorCode;
            }
            break;

            // package uninstalled
            case 1008:
            {
                sMsgToUser = "Container Package Uninstalled Successfully";
            }
            break;

            // package uninstallation failed
            case 1009:
            {
                String errorCode = Integer.toString(msgInfo.getInt("pmerrorcode"));
                sMsgToUser = "Container package Uninstallation failed. Error code: " + errorCode;
            }
            break;

            // container mounted
            case 1010:
                String primaryMountStatus = msgInfo.getString("primaryMountStatus");
                String secondaryMountStatus = msgInfo.getString("secondaryMountStatus");
                // The primary status takes precedence when both are present; the broadcast below
                // is sent in every case, even when no text was built.
                if(primaryMountStatus != null) {
                    sMsgToUser = "Primary mount status : " + primaryMountStatus;
                } else if (secondaryMountStatus != null) {
                    sMsgToUser = "Secondary mount status : " + secondaryMountStatus;
                }
                final Intent mIntent = new Intent(ACTION_KNOX_CONTAINER_MOUNTED);
                mIntent.setPackage(SamsungAgent.getApp().getPackageName());
                SamsungAgent.getApp().sendBroadcast(mIntent);
                break;
            // apk copy / install status
            case 1011:

                int packagesCount = msgInfo.getInt("apksCount");
                String packageName = msgInfo.getString("packageName");

                // A non-zero apk count is reported on its own and the package fields are ignored;
                // the per-package status is used only when the count is 0 or missing. Example:
                // apksCount 3 gives "Apks count : 3", while apksCount 0 with packageName present
                // gives "<package> installation status : <status>".
                if(packagesCount != 0){
                    sMsgToUser = "Apks count : " + packagesCount;
                } else if  (packageName != null){
                    // event to indicate package installation status
                    String installStatus = msgInfo.getString("packageInstallStatus");
                    // If packageInstallStatus is absent, getString returns null and the text ends
                    // in "null".
                    sMsgToUser = packageName + " installation status : " + installStatus;
                }

                break;

            default:
                // Codes without a case of their own still reach the handler, e.g. 1004 arrives as
                // "Return Code = 1004".
                sMsgToUser = "Return Code = " + msgCode;
                break;
        }
        if (sMsgToUser != null) {
            LogUtil.debug(TAG, sMsgToUser);
            if (mHandler != null) {
                Bundle b = new Bundle();
                b.putString("message", sMsgToUser);
                // The message carries only the data bundle and its what stays 0, so the handler
                // has to read the "message" string rather than switch on the event code.
                Message m = new Message();
                m.setData(b);
                mHandler.sendMessage(m);
            }
        }
    }
}
