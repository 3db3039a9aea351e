/*
 * Holds the parameters of the current workflow: server URL, job, GUID, secondary id, carrier id,
 * device serial and type, language, version and API level, and translation hash. It also holds the
 * workflow's WorkflowType and two flags. WorkflowControlActivity reads and writes one shared
 * instance taken from HostThreadWrapper, and the setters store values as given. String fields
 * start empty and the type starts as eMaxEvents, but apiLevel stays null until loadVersionInfo or
 * setApiLevel sets it.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mideria.serial.SerialNumberHelper;
import com.mideria.util.Logger;

public class WorkflowProperties 
{
	/**
	 * Current workflow type; isRetryVisible decides from it.
	 */
	private WorkflowType state;
	
	private String url;
	private String language; 
	private String secondaryId;
	private String job; 
	private String guid;
	private String deviceSerialNumber; 
	private String carrierId;
	private String apiLevel;
	private String deviceType;
	private String versionNumber;
	private String hashedTranslations;
	
	private boolean provisionForExport;
	private boolean checkForUpdates;

	/**
	 * Implemented in native code; loadVersionInfo uses it when no manifest version is available.
	 */
	private native static String getFrameworkVersionNumber();
	
	public WorkflowProperties()
	{
		url = "";
		language ="";
		secondaryId = "";
		job = "";
		guid = "";
		deviceSerialNumber = "";
		deviceType = "";
		versionNumber = "";
		hashedTranslations = "";
		carrierId = "";
		// Until a workflow type is set, isRetryVisible returns false.
		state = WorkflowType.eMaxEvents;
	}
	
	public String getUrl() {
		return url;
	}
	public void setWorkflowType(WorkflowType state) {
		this.state = state;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * For the com.mideria.mcm package, the manifest version name serves as both version and API
	 * level. If the lookup fails, the framework version and the given versionApi are used instead.
	 */
	public void loadVersionInfo(String versionApi, Context context)
	{
		String packageName = context.getPackageName();
		// The package name is compared case-insensitively.
		if(packageName.equalsIgnoreCase("com.mideria.mcm")) {
			try {
				 PackageManager packageManager = context.getPackageManager();
				 versionNumber = packageManager.getPackageInfo(packageName, 0).versionName;
				 // In this package the version name fills both fields, so getVersionDescription
				 // shows the same value twice.
				 apiLevel = versionNumber;
				 return;
			 } catch (PackageManager.NameNotFoundException e) {
				 // After a failed lookup, execution falls through to the native version and the
				 // given versionApi.
				 Logger.error("Failed to recover version number from Identity Agent manifest");
			 }
		}

		// versionNumber is returned by the native framework
		versionNumber = getFrameworkVersionNumber();
		apiLevel = versionApi;
	}
	
	public void setProvisionForExport(boolean b) {
		provisionForExport = b;
	}

	/**
	 * Whether the workflow also checks for credential updates.
	 */
	public void setCheckForUpdates(boolean b) {
		checkForUpdates = b;
	}
	
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getSecondaryId() {
		return secondaryId;
	}
	public void setSecondaryId(String secondaryId) {
		this.secondaryId = secondaryId;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	// The device serial is derived from the stored serial number and the job
	public String getDeviceSerialNumber() {
		// The result depends on the current job, so changing the job changes it; getDeviceGuid
		// returns the stored value unchanged.
		return SerialNumberHelper.combine(deviceSerialNumber, job);
	}
	/**
	 * The unique identifier of this device, without the job.
	 */
	public String getDeviceGuid() {
		return deviceSerialNumber;
	}
	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}
	public String getCarrierId() {
		return carrierId;
	}
	public void setCarrierId(String carrierId) {
		this.carrierId = carrierId;
	}	
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public String getApiLevel() {
		return apiLevel;
	}
	
	public void setApiLevel(String s) {
		apiLevel = s;
	}
	
	public String getVersionDescription()
	{
		// Example: version "1.2" with apiLevel never set gives "Version: 1.2, API Level: null".
		return "Version: " + versionNumber + ", API Level: " + apiLevel;
	}
	
	public void setHashedTranslations(String hashedTranslations) {
		this.hashedTranslations = hashedTranslations;
	}

	public String getHashedTranslations() {
		return hashedTranslations;
	}
	
	public WorkflowType getWorkflowType() {
		return state;
	}
	
	public boolean isProvisionForExport() {
		return provisionForExport;
	}

	/**
	 * The error screen's Retry restarts provisioning, so it is offered only during provisioning.
	 */
	public boolean isRetryVisible() {
		// Any other type, eDone included, hides Retry.
		return state == WorkflowType.eProvisionDevice;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Leaves out secondaryId, carrierId, apiLevel and both flags.
		result.append(" url \t=").append(url).append("\n")
		.append(" job \t=").append(job).append("\n")
		.append(" guid \t=").append(guid).append("\n")
		.append("language \t=").append(language).append("\n\n")
		.append(" device serial number \t=").append(deviceSerialNumber).append("\n")
		.append(" device type \t=").append(deviceType).append("\n")
		.append(" version number \t=").append(versionNumber).append("\n")
		.append(" hashed translations \t=").append(hashedTranslations);
		
		// Each call also writes the text to the Logger.
		Logger.log(this, result.toString());

		return result.toString();
	}
}
