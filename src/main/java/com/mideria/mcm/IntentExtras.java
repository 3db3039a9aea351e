package com.mideria.mcm;

/**
 * Names of the intent extras and link parameters used by the workflows.
 */
public final class IntentExtras
{
	/*
	 * Parameters of a provisioning link (URL query or QR code)
	 */
	public static final String EXTRA_JOB_ID = "JobID";
	public static final String EXTRA_GUID = "GUID";
	public static final String EXTRA_OTP = "OTP";
	public static final String EXTRA_SERVER_ADDRESS = "ServerAddress";

	/*
	 * Provisioning extras passed to WorkflowControlActivity
	 */
	public static final String eJob = "com.mideria.mcm.Job";
	public static final String eGuid = "com.mideria.mcm.Guid";
	public static final String eSecondaryId = "com.mideria.mcm.SecondaryId";
	public static final String eUrl = "com.mideria.mcm.Url";

	/*
	 * Extras of the SMS provisioning screen
	 */
	public static final String JOB_ID = "com.mideria.mcm.JOB_ID";
	public static final String DEVICE_USER = "com.mideria.mcm.DEVICE_USER";
	public static final String DEVICE_NAME = "com.mideria.mcm.DEVICE_NAME";
	public static final String OTP = "com.mideria.mcm.OTP";

	/*
	 * Certificate installation
	 */
	public static final String EXTRA_CERTIFICATE = "com.mideria.mcm.EXTRA_CERTIFICATE";
	public static final String EXTRA_PASSWORD = "com.mideria.mcm.EXTRA_PASSWORD";
	public static final String EXTRA_NAME = "com.mideria.mcm.EXTRA_NAME";
	public static final String EXTRA_INSTALL_FLAG = "com.mideria.mcm.EXTRA_INSTALL_FLAG";

	/**
	 * How a workflow was started, passed by ordinal as "com.mideria.mcm.start_state".
	 */
	public enum StartState
	{
		START_SMS_DEVICE_PROVISION
	}

	private IntentExtras()
	{
	}
}
