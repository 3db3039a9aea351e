/*
 * Runs as a wakeful background job that uploads either a freshly generated device log or a named
 * audit log file to the server. startLogUploadService packs a JSON upload description into an
 * intent; doWakefulWork parses it, settles the file name, and passes the object through
 * sendLogFile, which picks a network check by the WifiOnly flag, then uploadLogFile, which picks
 * the REST call by LogType. The same JSON object gains the resolved file path and the device ID
 * before it is sent. Failures are logged and end as a false result; the shown code does not retry.
 */
package com.telravio.directcontrol;

import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.knox.auditlog.AuditLogController;
import com.telravio.directcontrol.utilities.DeviceLogUtils;
import com.telravio.directcontrol.utilities.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogUploadService is responsible for uploading device/audit log to server.
 */
public class LogUploadService extends AbstractWakefulIntentService {
    private static final String TAG = LogUploadService.class.getSimpleName();

    public static final String DEVICE_ID = "DeviceId";
    public static final String MAIL_PAYLOAD = "MailPayload";
    public static final String WIFI_ONLY = "WifiOnly";
    public static final String LOG_TYPE = "LogType";
    public static final String LOG_FILENAME = "FileName";
    public static final int LOG_TYPE_DEVICE_LOG = 0;
    public static final int LOG_TYPE_AUDIT_LOG = 1;
    public static final String KEY_UPLOAD_INFO = "UploadInfo";
    /**
     * Read only for its UDID when uploading.
     */
    private DeviceProfile deviceProfile;

    public LogUploadService(){
        // Fetched in the constructor, so the base component must be available before the service
        // is instantiated.
        deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
    }

    /**
     * Start log upload service
     * @param strUploadInfo - Json object with the upload info
     */
    public static void startLogUploadService(String strUploadInfo) {
        Intent intent = new Intent(TelravioApplication.getAppInstance(), LogUploadService.class);
        // The JSON travels as a string extra and is parsed only when the job runs; it needs
        // LogType and WifiOnly, plus FileName for audit logs.
        intent.putExtra(LogUploadService.KEY_UPLOAD_INFO, strUploadInfo);
        startWakefulService(TelravioApplication.getAppInstance(),
                LogUploadService.class, JobIdConstants.jobIds
                        .get(LogUploadService.class.getSimpleName()),
                intent);
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        LogUtil.info(TAG, TAG + " service invoked");

        if(intent==null){
            LogUtil.warning(TAG, "intent is null");
            return;
        }

        // A missing intent or extra ends the job with only a warning.
        String strUploadInfo = intent.getStringExtra(KEY_UPLOAD_INFO);
        if(strUploadInfo == null){
            LogUtil.warning(TAG, "strUploadInfo is null");
            return;
        }

        boolean sendSuccess = false;
        String fileName = null;
        try{
            JSONObject uploadObject = new JSONObject(strUploadInfo);

            // Any LogType other than 1 is handled as a device log; a missing LogType throws
            // JSONException and nothing is sent.
            if(uploadObject.getInt(LOG_TYPE) == LOG_TYPE_AUDIT_LOG){
                fileName = uploadObject.getString(LOG_FILENAME);
                String sandboxPath = AuditLogController.getInstance().getSandBoxPath();
                // The name is joined onto the sandbox path the same way here and in
                // isInsideFolder, so the checked path is the one uploaded; a name such as ../x
                // that resolves outside the sandbox is refused.
                if (isInsideFolder(sandboxPath, fileName)) {
                    uploadObject.put(LOG_FILENAME, sandboxPath + fileName);
                    sendSuccess = sendLogFile(uploadObject);
                    if (sendSuccess) {
                        // Deleted only after a successful upload, so a failed upload leaves the
                        // file on disk.
                        AuditLogController.getInstance().deleteAuditLogFile(fileName);
                    }
                } else {
                    LogUtil.warning(TAG, "audit log file is outside the sandbox: " + fileName);
                }
            } else{
                // A new device log file is generated for each request, and clearDeviceLogFiles
                // runs whether or not the upload succeeded.
                fileName = DeviceLogUtils.generateDeviceLogFile();
                uploadObject.put(LOG_FILENAME, fileName);
                sendSuccess = sendLogFile(uploadObject);
                DeviceLogUtils.clearDeviceLogFiles();
            }
        } catch (JSONException e){
            // Covers malformed JSON and missing keys; fileName may still be null in the log line
            // below.
            LogUtil.error(TAG, e.getMessage());
        }

        LogUtil.info(TAG, fileName + " sendSuccess: " + sendSuccess);
    }

    /**
     * Checks that the file named by basePath + fileName lies inside the basePath folder.
     */
    private static boolean isInsideFolder(String basePath, String fileName) {
        if (basePath == null || fileName == null) {
            return false;
        }
        try {
            // Canonical forms resolve .. segments and symbolic links, so the comparison uses real
            // locations.
            File base = new File(basePath).getCanonicalFile();
            File target = new File(basePath + fileName).getCanonicalFile();
            // The trailing separator stops a sibling folder with the same prefix from passing:
            // with base /data/logs, /data/logs2/a fails while /data/logs/a passes.
            String prefix = base.getPath().endsWith(File.separator)
                    ? base.getPath() : base.getPath() + File.separator;
            // The base folder itself never matches, since its canonical path lacks the trailing
            // separator; an empty fileName therefore returns false.
            return target.getPath().startsWith(prefix);
        } catch (IOException e) {
            LogUtil.debug(TAG, e.getMessage());
            // A failed canonicalisation counts as outside.
            return false;
        }
    }

    /**
     * Upload log file via wifi or wwan(network data).
     * @param uploadObject - Json object, which contains the filename and wifionly flag
     * @return log file uploading result
     */
    private boolean sendLogFile(JSONObject uploadObject){
        boolean success = false;
        try{
            // A missing WifiOnly key throws JSONException, which is logged and reported as
            // failure.
            boolean isWifiOnly = uploadObject.getBoolean(WIFI_ONLY);
            if(isWifiOnly){
                success = sendByWifi(uploadObject);
            } else {
                success = sendByNetWorkData(uploadObject);
            }
        } catch (JSONException e){
            LogUtil.debug(TAG, e.getMessage());
        }
        return success;
    }

    private boolean sendByWifi(JSONObject uploadObject){
        // Without wifi the upload is skipped and reported as failed.
        return NetworkUtils.isWifiNetworkAvailable() ? uploadLogFile(uploadObject) : false;
    }

    private boolean sendByNetWorkData(JSONObject uploadObject){
        return NetworkUtils.isNetworkAvailable(
                TelravioApplication.getAppInstance()) ? uploadLogFile(uploadObject) : false;
    }


    private boolean uploadLogFile(JSONObject uploadObject){
        boolean success = false;
        try{
            // LogType is read again from the object, which doWakefulWork changed only in FileName.
            if(uploadObject.getInt(LOG_TYPE) == LOG_TYPE_AUDIT_LOG){
                success = uploadAuditLog(uploadObject);
            } else {
                success = uploadDeviceLog(uploadObject);
            }
        } catch (JSONException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        return success;
    }

    /**
     * Upload device log file
     * @param uploadObject
     * @return Returns whether upload device log file successfully.
     */
    private boolean uploadDeviceLog(JSONObject uploadObject){
        boolean success = false;
        TelravioRestService restService = RestServiceFactory.createRestService(this);

        try {
            // Adds the device ID to the object just before the call, so the REST call receives it
            // along with FileName.
            uploadObject.put(DEVICE_ID, deviceProfile.getDeviceUDID());
            restService.uploadDeviceLog(uploadObject);
            // Success means the call returned without throwing.
            success = true;
        } catch (TelravioHttpException e){
            LogUtil.warning(TAG, e.getMessage());
        } catch (FileNotFoundException e){
            LogUtil.debug(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.debug(TAG, e.getMessage());
        } catch (JSONException e){
            LogUtil.debug(TAG, e.getMessage());
        }
        return success;
    }

    /**
     * Upload audit log file
     * @param uploadObject
     * @return Returns whether upload audit log file successfully.
     */
    private boolean uploadAuditLog(JSONObject uploadObject){
        boolean success = false;
        TelravioRestService restService = RestServiceFactory.createRestService(this);
        try {
            uploadObject.put(DEVICE_ID, deviceProfile.getDeviceUDID());
            // Same pattern as the device log: the ID is added, then success means no exception was
            // thrown.
            restService.uploadAuditLog(uploadObject);
            success = true;
        } catch (TelravioHttpException e) {
            LogUtil.debug(TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            LogUtil.debug(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.debug(TAG, e.getMessage());
        } catch (JSONException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        return success;
    }


}
