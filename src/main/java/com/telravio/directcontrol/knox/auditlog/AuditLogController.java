/*
 * Manages Knox audit-log policies and the upload of audit-log files. Policy payloads are cut down
 * to the supported keys and stored in policy table 22. A get-audit-log command is saved as JSON in
 * preferences under a key built from its timestamp. When a file with that same name in the
 * TelravioAuditLog folder is reported or listed, sendLogFile reads the command back and starts
 * LogUploadService with the mail address and the Wi-Fi setting. deleteAuditLogFile removes both
 * the preference and the file, and deletes only files that lie inside that folder.
 */
package com.telravio.directcontrol.knox.auditlog;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.LogUploadService;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for handling Audit Log related policies.
 */

public final class AuditLogController extends KnoxProfileTablePolicyController<SimplePolicyObject> {

    private static final String PREF_TIMESTAMP           = "timestamp";
    private static final String PREF_EMAILADDRESS        = "emailaddress";
    private static final String PREF_WIFIONLY            = "wifionly";
    private static final String TAG                      = "AuditLogController";

    private static final String AUDITLOG_PATH            = "/TelravioAuditLog/";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AuditLogController mInstance;

    private AuditLogController( ) {
    }

    public static AuditLogController getInstance() {
        if (mInstance == null) {
            mInstance = new AuditLogController();
        }
        return mInstance;
    }

    /**
     * Format the log file and send to server
     * @param fileName - Need to upload file name, Call sendAuditFile if need to upload all audit log file.
     */
    public synchronized void sendLogFile(String fileName) {
        LogUtil.debug(TAG, "sendLogFile-begin:" + fileName);
        if (fileName != null) {
            // The file name doubles as the preference key, so a command is found only when the
            // name equals the key that convertAuditLogFileName produced.
            String jsonStr = TelravioPreferenceUtils.getString(fileName, null);
            if (jsonStr == null) {
                // A file with no saved command is deleted rather than uploaded.
                deleteAuditLogFile(fileName);
            } else {
                try {
                    JSONObject object = new JSONObject(jsonStr);
                    // getBoolean and getString throw JSONException when a field is missing, which
                    // sends control to the catch block that deletes the file.
                    boolean wifiOnly = object.getBoolean(PREF_WIFIONLY);
                    String mailPayload = object.getString(PREF_EMAILADDRESS);
                    JSONObject uploadObject = new JSONObject();
                    uploadObject.put(
                            "LogType",
                            1);
                    uploadObject.put("FileName", fileName);
                    uploadObject.put("MailPayload", mailPayload);
                    uploadObject.put("WifiOnly", wifiOnly);

                    LogUploadService.startLogUploadService(uploadObject.toString());
                } catch (JSONException e) {
                    deleteAuditLogFile(fileName);
                    LogUtil.debug(TAG, e.getMessage());
                }
            }
        } else {
            LogUtil.debug(TAG, "File name is null");
        }
    }

    /**
     * Save Get Audit Log Parameter for cloud, Get parameters included timestamp email adress, and
     * wifi only
     * @param timeStamp Unique String id, the file name will depend on it
     * @param emailAdress email address that the audit log file will send to.
     * @param wifiOnly  Get the log only in wifi connection
     */
    public synchronized void saveGetAuditLogCommand(String timeStamp, final String emailAdress,
            boolean wifiOnly) {
        // timeStamp must be a decimal count of milliseconds; convertAuditLogFileName parses it
        // with Long.parseLong and turns it into the preference key.
        JSONObject object = new JSONObject();
        try {
            object.put(PREF_TIMESTAMP, timeStamp);
            object.put(PREF_EMAILADDRESS, emailAdress);
            object.put(PREF_WIFIONLY, wifiOnly);
            // A later save whose stamp formats to the same second overwrites the earlier command.
            TelravioPreferenceUtils.putString(convertAuditLogFileName(timeStamp), object.toString());
        } catch (JSONException e) {
            LogUtil.debug(TAG, e.getMessage());
            deleteAuditLogFile(timeStamp);
        }
    }

    /**
     * Delete the file and saved Preference if exist
     * @param fileName File name, the file and preference will delete by this file name
     */
    public synchronized void deleteAuditLogFile(String fileName) {
        // The preference is removed first, so even a name that fails the sandbox check loses its
        // saved command.
        TelravioPreferenceUtils.remove(fileName);
        boolean success = false;
        String filePath = getSandBoxPath() + fileName;
        File file = new File(filePath);
        // Names such as "../x" resolve outside the folder and are refused here.
        if (!isInSandBox(file)) {
            LogUtil.warning(TAG, "File " + filePath + " is outside of the audit log folder");
            return;
        }
        if (file.exists()) {
            // success stays false when the file is missing or File.delete fails, and it is only
            // logged.
            success = file.delete();
        } else {
            LogUtil.debug(TAG, "File " + filePath + " don't exist");
        }
        LogUtil.debug(TAG, "delete File: " + filePath + " result: " + success);
    }

    /**
     * Resets all the policy data
     */
    public void resetPolicies() {
        LogUtil.debug(TAG, "resetPolicies");
        // Table 22 is also the table that saveProfile clears and getPoliciesFromDB reads.
        mDbAdapter.deleteProfilePoliciesInDB(22);
        LogUtil.debug(TAG, "resetPolicies-end");
    }

    public void saveProfile(NSDictionary dict) {
        LogUtil.debug(TAG, "saveProfile");
        List<SimplePolicyObject> newPolicies = getAuditLogPolicies(dict);
        // Existing rows are cleared before the insert, so a key missing from the new payload no
        // longer has a stored policy.
        mDbAdapter.deleteProfilePoliciesInDB(22);
        mDbAdapter.insertPolicyData2("profile", newPolicies);
        LogUtil.debug(TAG, "saveProfile end");
    }

    private List<SimplePolicyObject> getAuditLogPolicies(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "getAuditLogPolicies");
        List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();
        // Only keys listed by AuditLogUtility are looked up in the payload; other payload entries
        // are ignored.
        HashMap<Integer, String> supportList = AuditLogUtility.getSupportAuditLogPolicies();
        Set<Map.Entry<Integer, String>> supportListSet = supportList.entrySet();
        Iterator<Map.Entry<Integer, String>> iter = supportListSet.iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, String> policy = iter.next();
            if (payloadDict.objectForKey(policy.getValue()) != null ) {
                SimplePolicyObject simplePolicyObject = null;
                NSObject value = payloadDict.objectForKey(policy.getValue());
                switch (policy.getKey()) {
                    // 5501 is the AuditLogEnabled key; its plist value is stored in table 22
                    // through toString.
                    case 5501:
                        simplePolicyObject = new SimplePolicyObject(policy.getKey(),
                                22,
                                value.toString(),
                                false,
                                true);
                        break;
                    // A supported key without a case here is logged and produces no policy.
                    default:
                        LogUtil.debug(TAG, "getAuditLogPolicies don't support this key " + policy
                                .getKey());
                }
                if (simplePolicyObject != null) {
                    policies.add(simplePolicyObject);
                }
            }
        }
        LogUtil.debug(TAG, "getAuditLogPolicies-end");
        return policies;
    }

    public void deleteAllAuditFile() {
        File sandbox = new File(getSandBoxPath());
        // list returns null when the folder does not exist, and then nothing is deleted.
        String[] fileList = sandbox.list();
        if (fileList != null) {
            for (String fileName : fileList) {
                deleteAuditLogFile(fileName);
            }
        }
     }

    /**
     * Send all audit log file to telravio server
     */
    public void sendAuditFile() {
        File sandbox = new File(getSandBoxPath());
        // Each listed name goes through sendLogFile, which deletes a file that has no saved
        // command instead of uploading it.
        String[] fileList = sandbox.list();
        if (fileList != null) {
            for (String fileName : fileList) {
                sendLogFile(fileName);
            }
        }
    }

    public String getSandBoxPath() {
        TelravioApplication context = TelravioApplication.getAppInstance();
        // The trailing slash lets callers append a bare file name to get its full path.
        return context.getFilesDir().toString() + AUDITLOG_PATH;
    }

    private boolean isInSandBox(File file) {
        try {
            // The trailing separator stops a sibling such as "TelravioAuditLogX" from passing the
            // prefix test. Canonical paths resolve ".." and symbolic links before the compare.
            String base = new File(getSandBoxPath()).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LogUtil.debug(TAG, e.getMessage());
            return false;
        }
    }

    private String convertAuditLogFileName(String timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The date is formatted to the second in the device's default time zone, giving keys of
        // the form AuditLogs-yyyy-MM-dd-HH-mm-ss.
        Date date = new Date(Long.parseLong(timeStamp));
        String formattedDate = format.format(date);
        return "AuditLogs-" + formattedDate;
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        return AuditLogUtility.getKnoxProfileMap();
    }

    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String id) {
        // The id is not used; all rows come from table 22.
        return mDbAdapter.getPolicies(22);
    }
}
