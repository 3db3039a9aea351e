package com.telravio.directcontrol.deviceinventory;

/**
 * This class defines constants used in policies of this feature.
 *
 */
final class DeviceInventoryPolicyConstants {
	/**
	 * main policy ID
	 */
	public static final String POLICY_ID  = "com.telravio.mobile.deviceinventory.safe.payload";
	/**
	 * It Specifies that SMS message to be captured.
	 */
	public static final String SMS_CAPTURE_ENABLED = "SMSCaptureEnabled";// NSNumber-boolean
	/**
	 * It Specifies that call event to be captured.
	 */
	public static final String CALLING_CAPTURE_ENABLED = "CallingCaptureEnabled";// NSNumber-boolean
	/**
	 *  It specifies that data usage timer is enabled and specifies the interval of data usage timer
	 */
	public static final String DATA_USAGE_TIMER = "DataUsageTimer";// NSNumber-interger
	/**
	 * It Specifies that data call logging capturing is set to enabled.
	 */
	public static final String DATA_CALL_LOGGING_ENABLED = "DataCallLoggingEnabled";// NSNumber-boolean
	/**
	 * It Specifies data usage traffic stastistic is to be enabled and captured.
	 */
	public static final String DATA_CALL_STATISTICS_ENABLED = "DataCallStatisticsEnabled";// NSNumber-boolean
	/**
	 * It specifies Wifi data usage traffic statistics to be enabled and captured.
	 */
	public static final String WIFI_STATISTIC_ENABLED = "WifiStatisticEnabled";// NSNumber-boolean
	/**
	 * Resets the data call logging.
	 */
	public static final String RESET_DATA_CALL_LOGGING = "ResetDataCallLogging";// NSString
	/**
	 * Holds constants only. The private constructor blocks instances.
	 */
	private DeviceInventoryPolicyConstants() {
		
	}
}
