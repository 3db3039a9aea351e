/*
 * Holds one command received as JSON through the codehaus Jackson mapper: the mapper fills each
 * field through its setter, and the code that runs the command reads it back through the getter.
 * Properties marked with @JsonProperty bind to the capitalized JSON names given there; the rest
 * bind under their bean names, such as cmdUid, operation, content, identifier and queries. Fields
 * in the JSON that match no property are skipped, and properties missing from the JSON keep Java
 * defaults: null for objects, 0 for installType and false for the booleans.
 */
package com.telravio.directcontrol.core;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ignoreUnknown lets a command carry extra fields without making deserialization throw.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Operation {

    private static final String TAG = "Operation";

    /**
     * CmdUid the unique Id for command
     */
    private String commandId;

    /**
     * operation name of command
     */
    private String operation;

    /**
     * device id for command should be performed
     */
    private String deviceId;

    /**
     * Typed Object so it takes whatever the mapper builds for this field: a map, list, string,
     * number or boolean.
     */
    private Object content;
    private String identifier;
    private String queries;
    /**
     * Keys are the JSON field names inside AppInfo; values are the mapper-built objects for them.
     */
    private Map<String, Object> appInfo;

    private String key;
    private String packageName;
    private String className;

    //install app: UI
    private String packagePath;
    /**
     * Primitive, so an absent InstallType reads as 0 and cannot be told apart from an explicit 0.
     */
    private int installType;
    private boolean installOnSdcard;
    private String fileName;
    private String apkFilePath;

    //Knox
    private String knoxData;

    //MD
    private String password;
    private String licenseLevelChangeType;

    //sms message
    private String message;
    //sms phones
    private List<String> phones;

    //for reboot/shutdown reason
    private String reason;

    private boolean keepDataAndCache;

    //send mail
    private String mailPayload;

    //enable wifi config
    private boolean wifiOnly;
    //enforce lickey level
    private String actionName;
    private boolean enforcementEnabled;

    public Operation() {

    }


    /**
     * The accessor pair names the bound property cmdUid, although the backing field is commandId.
     */
    public String getCmdUid() {
        return commandId;
    }

    public void setCmdUid(String cmdUid) {
        this.commandId = cmdUid;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }


    /**
     * Binds the JSON name UDID to the deviceId field.
     */
    @JsonProperty("UDID")
    public String getUdid() {
        return deviceId;
    }

    @JsonProperty("UDID")
    public void setUdid(String deviceId) {
        this.deviceId = deviceId;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getQueries() {
        return queries;
    }

    public void setQueries(String queries) {
        this.queries = queries;
    }

    @JsonProperty("AppInfo")
    public Map<String, Object> getAppInfo() {
        return appInfo;
    }

    @JsonProperty("AppInfo")
    public void setAppInfo(Map<String, Object> appInfo) {
        this.appInfo = appInfo;
    }

    @JsonProperty("Key")
    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty("Key")
    public String getKey() {
        return this.key;
    }

    @JsonProperty("PackageName")
    public String getPackageName() {
        return packageName;
    }

    @JsonProperty("PackageName")
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @JsonProperty("ClassName")
    public String getClassName() {
        return className;
    }

    @JsonProperty("ClassName")
    public void setClassName(String className) {
        this.className = className;
    }

    @JsonProperty("PackagePath")
    public String getPackagePath() {
        return packagePath;
    }

    @JsonProperty("PackagePath")
    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    @JsonProperty("InstallType")
    public int getInstallType() { return installType; }

    @JsonProperty("InstallType")
    public void setInstallType(int installType) { this.installType = installType; }

    @JsonProperty("FileName")
    public String getFileName() {
        return fileName;
    }

    @JsonProperty("FileName")
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The JSON name Data fills knoxData.
     */
    @JsonProperty("Data")
    public String getKnoxData() {
        return knoxData;
    }

    @JsonProperty("Data")
    public void setKnoxData(String knoxData) { this.knoxData = knoxData; }

    @JsonProperty("Password")
    public void setPassword(String pw) {
        this.password = pw;
    }

    @JsonProperty("Password")
    public String getPassword() {
        return this.password;
    }

    @JsonProperty("Message")
    public void setMessage(String msg) {
        this.message = msg;
    }
    @JsonProperty("Message")
    public String getMessage() {
        return this.message;
    }

    @JsonProperty("Phones")
    public void setPhones(List<String> phone) {
        this.phones = phone;
    }
    @JsonProperty("Phones")
    public List<String> getPhones() {
        return this.phones;
    }

    @JsonProperty("Reason")
    public void setReason(String reason) {
        this.reason = reason;
    }
    @JsonProperty("Reason")
    public String getReason() {
        return this.reason;
    }

    @JsonProperty("KeepDataAndCache")
    public void setKeepDataAndCache(boolean keepDataAndCache) {
        this.keepDataAndCache = keepDataAndCache;
    }
    /**
     * Boolean accessors here use the get prefix, and the annotation binds them under the given
     * name.
     */
    @JsonProperty("KeepDataAndCache")
    public boolean getKeepDataAndCache() {
        return this.keepDataAndCache;
    }

    @JsonProperty("APKFilePath")
    public void setApkFilePath(String path) {
        this.apkFilePath = path;
    }
    @JsonProperty("APKFilePath")
    public String getApkFilePath() {
        return this.apkFilePath;
    }

    @JsonProperty("InstallOnSDCard")
    public void setInstallOnSdcard(boolean on_sdcard) {
        this.installOnSdcard = on_sdcard;
    }
    @JsonProperty("InstallOnSDCard")
    public boolean getInstallOnSdcard() {
        return this.installOnSdcard;
    }

    /**
     * Takes any JSON value but keeps only objects: the mapper hands over a JSON object as a
     * LinkedHashMap, which is rebuilt entry by entry into a JSONObject and stored as its text,
     * with JSONObject.wrap converting nested maps and lists. For example, {"to":"a","cc":["b"]} is
     * stored as that text, with keys in whatever order JSONObject keeps. A string, number, array
     * or null leaves the field as "".
     */
    @JsonProperty("MailPayload")
    public void setMailPayload(Object mailPayload) {
        // Reset first so a call with a non-object value, or one that fails, never leaves an
        // earlier payload in place.
        this.mailPayload = "";
        try {
            if (mailPayload instanceof LinkedHashMap) {

                JSONObject mailPayloadObj = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) mailPayload).entrySet()) {
                    // Keys go through String.valueOf because the map's key type is not known here.
                    mailPayloadObj.put(String.valueOf(entry.getKey()), JSONObject.wrap(entry.getValue()));
                }
                // Assigned only after every entry is converted, so a JSONException partway through
                // leaves "".
                this.mailPayload = mailPayloadObj.toString();
            }
        } catch(JSONException e) {
            LogUtil.error(TAG, "setMailPayload " + e);
        }
    }

    /**
     * Always text ("" or the JSON of an object), even though the setter accepts any type.
     */
    @JsonProperty("MailPayload")
    public String getMailPayload() {
        return  this.mailPayload;
    }

    @JsonProperty("WifiOnly")
    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    @JsonProperty("WifiOnly")
    public boolean getWifiOnly() {
        return this.wifiOnly;
    }

    @JsonProperty("ActionName")
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    @JsonProperty("ActionName")
    public String getActionName() {
        return this.actionName;
    }

    @JsonProperty("EnforcementEnabled")
    public void setEnforcementEnabled(boolean enforcementEnabled) {
        this.enforcementEnabled = enforcementEnabled;
    }

    @JsonProperty("EnforcementEnabled")
    public boolean getEnforcementEnabled() { return this.enforcementEnabled; }

    /**
     * The method name differs from the field; only the annotation links it to
     * LicenseLevelChangeType.
     */
    @JsonProperty("LicenseLevelChangeType")
    public void setLicenseChangeType(String changeType) {
        this.licenseLevelChangeType = changeType;
    }

    @JsonProperty("LicenseLevelChangeType")
    public String getLicenseChangeType() { return this.licenseLevelChangeType;}


}
