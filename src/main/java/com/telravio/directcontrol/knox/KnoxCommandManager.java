package com.telravio.directcontrol.knox;

import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * Queues Knox commands in the agent database. Nothing is carried out until apply() notifies the
 * agent service.
 */
public final class KnoxCommandManager {
    /**
     * Field separator inside a command parameter, so fields should not themselves contain "|".
     */
    private static final String SPLIT = "|";
    private static final String TAG = "KnoxCommandManager";
    private static KnoxCommandManager sInstance = null;
    private DBAdapter mAdapter = null;
    private KnoxCommandManager(){
        mAdapter = DBAdapter.getDBInstance();
    }
    public static KnoxCommandManager getInstance(){
        if(sInstance == null){
            sInstance = new KnoxCommandManager();
        }
        return sInstance;
    }

    /**
     * Insert KNOX commands which don't require parameters
     * @param cmd Command id
     */
    public void insertCommand(int cmd){
        mAdapter.insertKnoxCommand(cmd);
    }

    /**
     * Insert application start command
     * @param packageName The package name of application to start
     * @param activityName The activity name of application to start
     */
    public void insertStartAppCommand(String packageName, String activityName){
        // An empty or null package name queues nothing, and the call fails silently.
        if(!TextUtils.isEmpty(packageName)){
            // Example: "com.example.app" and ".Main" give "com.example.app|.Main". A null
            // activityName becomes the text "null".
            String parameter = packageName+SPLIT+activityName;
            mAdapter.insertKnoxCommand(KnoxConstants.KNOX_COMMAND_START_APP, parameter);
        }
    }

    /**
     * Insert App stop command
     * @param packageName The package name of application to stop
     */
    public void insertStopAppCommand(String packageName){
        if(!TextUtils.isEmpty(packageName)){
            String parameter = packageName;
            mAdapter.insertKnoxCommand(KnoxConstants.KNOX_COMMAND_STOP_APP, parameter);
        }
    }

    /**
     * Insert command to install an APK
     * @param packageDownloadUrl The location of the package to install
     * @param installType The install type
     * @param packageName The package name of application to install
     */
    public void insertInstallAppCommand(String packageDownloadUrl, int installType, String packageName){
        if(!TextUtils.isEmpty(packageDownloadUrl)){
            // Final format is url|installType|packageName, e.g. "<url>|2|com.example.app". A null
            // packageName becomes "null".
            String parameter = packageDownloadUrl+SPLIT+installType;
            if(!StringUtils.isEmpty(parameter))
                parameter += SPLIT + packageName;
            mAdapter.insertKnoxCommand(KnoxConstants.KNOX_COMMAND_INSTALL_APP, parameter);
        }
    }

    /**
     * Insert command to uninstall an APK
     * @param packageName The package name of application to uninstall
     */
    public void insertUninstallAppCommand(String packageName){
        if(!TextUtils.isEmpty(packageName)){
            String parameter = packageName;
            mAdapter.insertKnoxCommand(KnoxConstants.KNOX_COMMAND_UNINSTALL_APP, parameter);
        }
    }

    /**
     * Insert command data to agent database
     * @param packageName The package name of the target application
     * @param destinationFileName The name of the file to write
     * @param fileUrl The data to write
     */
    public void insertWriteDataCommand(String packageName, String destinationFileName, String fileUrl){
        if(!TextUtils.isEmpty(packageName)
               && !TextUtils.isEmpty(destinationFileName)){
            // Format is package|file|url. fileUrl is not checked, so an empty one gives a trailing
            // "|".
            String parameter = packageName+SPLIT+destinationFileName+SPLIT+fileUrl;
            mAdapter.insertKnoxCommand(KnoxConstants.KNOX_COMMAND_WRITE_DATA, parameter);
        }
    }

    /**
     * Notify KNOX to apply the command
     */
    public void apply(){
        // When the agent service is null this does nothing, and queued commands stay unapplied
        // until a later call.
        IKnoxAgentService  mKnoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if(mKnoxService != null){
            try {
                mKnoxService.applyPendingPolicies();
            } catch (RemoteException ex) {
                LogUtil.warning(TAG, ex);
            }
        }
    }
}
