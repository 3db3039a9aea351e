/*
 * Builds and posts the app's Android status-bar notifications from one lazily created singleton
 * that owns a NotificationManager, a notification channel on Android O and later, and the state
 * for three groups of notifications. Persistent main notifications (policy noncompliance and apps)
 * are kept in a map keyed by type, and syncMainNotification merges them into the single
 * NOTIFICATION_MAIN slot. Transient profile and command texts are looked up in the static resource
 * tables by numeric code or by payload identifier, then queued. A main-looper Handler shows the
 * queued texts one at a time, each for five seconds. Pending notifications that need user input
 * are built according to the item's type, carry body, accept and deny PendingIntents aimed at
 * NotificationClickReceiver, and are tagged with the item's command UUID so that several can stand
 * at once and each can be cancelled on its own. The remaining methods post or cancel
 * single-purpose notifications under their own fixed ids.
 */
package com.telravio.directcontrol;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.mfanotification.MfaNotificationUtil;
import com.telravio.directcontrol.notification.AdminLocationForce;
import com.telravio.directcontrol.notification.AdminLocationOptIn;
import com.telravio.directcontrol.notification.AnnouncementMessage;
import com.telravio.directcontrol.notification.GenericNotification;
import com.telravio.directcontrol.notification.MessageNotification;
import com.telravio.directcontrol.notification.MfaNotification;
import com.telravio.directcontrol.notification.NotificationClickReceiver;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Notification ids are per-app integers passed to NotificationManager, and a notify with an id
 * that is already showing replaces that notification. The main and transient slots are reused this
 * way.
 */
public final class TelravioNotificationManager
{
	private static final String TAG = "TelravioNotificationManager";

	/**
	 * Numeric codes accepted by showNotification(int), grouped in blocks of a thousand. Each
	 * constant declared from here through PROFILE_AFW_SYSTEM_APP has a RES_MAP entry, so any other
	 * code makes showNotification log a warning and show nothing.
	 */
	public final static int COMMAND_DEVICE_LOCK				= 1001;
	public final static int COMMAND_ERASE_DEVICE			= 1002;
	public final static int COMMAND_CLEAR_PASSCODE			= 1003;
	public final static int COMMAND_INSTALL_APPLICATION		= 1004;
	public final static int COMMAND_FETCH_DEVICE_LOG		= 1005;

	public final static int COMMAND_SAFE_START_APP			= 2001;
	public final static int COMMAND_SAFE_STOP_APP			= 2002;
	public final static int COMMAND_SAFE_INSTALL_APP		= 2003;
	public final static int COMMAND_SAFE_UNINSTALL_APP		= 2004;
	public final static int COMMAND_SAFE_UPDATE_APP			= 2005;
	public final static int COMMAND_SAFE_WIPE_APP_DATA		= 2006;
	public final static int COMMAND_SAFE_DELETE_MGMT_INFO_APP	= 2007;
	public final static int COMMAND_SAFE_ACTIVATE_LICENSE	= 2008;
	public final static int COMMAND_SAFE_ENFORCE_PASSWORD_CHANGE	= 2009;
	public final static int COMMAND_SAFE_RESET_CALLS_COUNT	= 2010;
	public final static int COMMAND_SAFE_RESET_DATA_USAGE	= 2011;
	public final static int COMMAND_SAFE_CLEAR_SMS_LOG		= 2012;
	public final static int COMMAND_SAFE_CLEAR_CALLING_LOG	= 2013;
	public final static int COMMAND_SAFE_POWER_OFF			= 2014;
	public final static int COMMAND_SAFE_REBOOT				= 2015;
	public final static int COMMAND_SAFE_LOCKOUT			= 2016;
	public final static int COMMAND_SAFE_RESET_DATA_CALL_LOG = 2017;

	public final static int COMMAND_KNOX_CREATE_CONTAINER	= 3001;
	public final static int COMMAND_KNOX_REMOVE_CONTAINER	= 3002;
	public final static int COMMAND_KNOX_LOCK_CONTAINER		= 3003;
	public final static int COMMAND_KNOX_UNLOCK_CONTAINER	= 3004;
	public final static int COMMAND_KNOX_START_APP			= 3005;
	public final static int COMMAND_KNOX_STOP_APP			= 3006;
	public final static int COMMAND_KNOX_INSTALL_APP		= 3007;
	public final static int COMMAND_KNOX_UNINSTALL_APP		= 3008;
	public final static int COMMAND_KNOX_WRITE_DATA			= 3009;
	public final static int COMMAND_KNOX_REAUTHENTICATE_SSO	= 3010;
	public final static int COMMAND_KNOX_RESET_CONTAINER_PASSWORD	= 3011;
	public final static int COMMAND_KNOX_FETCH_AUDIT_LOG	= 3012;

	public final static int PROFILE_WIFI					= 4001;
	public final static int PROFILE_RESTRICTION				= 4002;
	public final static int PROFILE_PASSCODE				= 4003;
	public final static int PROFILE_TD_EXCHANGE				= 4004;
	public final static int PROFILE_SECURITY				= 4005;
	public final static int PROFILE_AFW_EXCHANGE			= 4006;

	public final static int PROFILE_SAFE_WIFI				= 5001;
	public final static int PROFILE_SAFE_RESTRICTION		= 5002;
	public final static int PROFILE_SAFE_PASSCODE			= 5003;
	public final static int PROFILE_SAFE_EXCHANGE			= 5004;
	public final static int PROFILE_SAFE_VPN				= 5005;
	public final static int PROFILE_SAFE_SECURITY			= 5006;
	public final static int PROFILE_SAFE_DEVICE_INVENTORY	= 5007;
	public final static int PROFILE_SAFE_ROAMING			= 5008;
	public final static int PROFILE_SAFE_APPLICAION			= 5009;
	public final static int PROFILE_SAFE_FIREWALL			= 5010;
	public final static int PROFILE_SAFE_BLUETOOTH			= 5011;
	public final static int PROFILE_SAFE_WIFI_NETWORK		= 5012;
	public final static int PROFILE_SAFE_VPN_NETWORK		= 5013;
	public final static int PROFILE_SAFE_EMAIL_ACCOUNT		= 5014;
	public final static int PROFILE_SAFE_APN_SETTING		= 5015;
	
	public final static int PROFILE_KNOX_GENERIC			= 6001;
	public final static int PROFILE_KNOX_SSO				= 6002;
	public final static int PROFILE_KNOX_PASSCODE			= 6003;
	public final static int PROFILE_KNOX_BROWSER			= 6004;
	public final static int PROFILE_KNOX_EXCHANGE			= 6005;
	public final static int PROFILE_KNOX_VPN_ACCOUNT		= 6006;
	public final static int PROFILE_KNOX_VPN				= 6007;
	public final static int PROFILE_KNOX_EMAIL_ACCOUNT		= 6008;
	public final static int PROFILE_KNOX_EMAIL_PERMISSION	= 6009;
	public final static int PROFILE_KNOX_APPLICATION		= 6010;
	public final static int PROFILE_KNOX_RESTRICTION		= 6011;
	public final static int PROFILE_KNOX_FIREWALL			= 6012;
	public final static int PROFILE_KNOX_SEANDROID			= 6013;
	public final static int PROFILE_KNOX_DEVICE_ACCOUNT     = 6014;
	public final static int PROFILE_KNOX_PREMIUM_VPN        = 6015;
	public final static int PROFILE_KNOX_ATTESTATION_CHECK  = 6016;
	public final static int PROFILE_KNOX_CERTIFICATE        = 6017;
	public final static int PROFILE_KNOX_AUDIT_LOG          = 6018;
	/**
	 * Numbered 6025 although it is listed among the 6010s. The codes are only used as map keys, so
	 * neither their order nor the gap at 6019 has any effect.
	 */
	public final static int PROFILE_KNOX_DEVICE_RESTRICTION = 6025;
	
	public final static int PROFILE_KNOX_GOOGLE_PLAY		= 6020;
	public final static int PROFILE_KNOX_DEVICE_KIOSK		= 6021;
	public final static int PROFILE_KNOX_TIMA_KEYSTORE		= 6022;
	public final static int PROFILE_KNOX_ADVANCED_RESTRICTION	= 6023;
	public final static int PROFILE_KNOX_BILLING			   = 6024;

	public final static int PROFILE_AFW_ENABLE              = 7001;
	public final static int PROFILE_AFW_CERTS               = 7002;
	public final static int PROFILE_AFW_APP_RESTRICTIONS    = 7003;
	public final static int PROFILE_AFW_RESTRICTIONS        = 7004;
	public final static int PROFILE_AFW_SYSTEM_APP          = 7005;

	// This is the notification id for the notification bar message. Since
	// the TelravioDC should only have one notification object in the main notification bar,
	// so this id will also be used to load the notification item
	private static final int NOTIFICATION_MAIN = 1;
	/**
	 * Slot shared by every queued profile or command text. Because each show reuses this id, a new
	 * transient text replaces the one on screen instead of stacking beside it.
	 */
	private static final int NOTIFICATION_TRANSIENT = 2;
	/**
	 * Always used together with a command UUID tag, so each pending item is a separate
	 * notification even though they all share this id.
	 */
	private static final int NOTIFICATION_PENDING = 3;
	/**
	 * Fixed ids for the single-purpose notifications. Each is posted and cancelled only under its
	 * own id, apart from the main slot.
	 */
	private static final int NOTIFICATION_PASSWORD_EXPIRY = 4;
	private static final int NOTIFICATION_DERIVED_CREDENTIAL_CONFIG = 6;
	private static final int NOTIFICATION_UNREACHABLE_CLIENT = 7;
	private static final int NOTIFICATION_MALICIOUS_APP = 8;

	/**
	 * Milliseconds that each queued transient text stays up before the handler removes it and
	 * shows the next one. For example, three texts arriving together are on screen for 0–5 s, 5–10
	 * s and 10–15 s.
	 */
	private static final int PROFILE_RECEIVE_NOTIFICATION_MAX_TIME_SHOW = 5000;

	/**
	 * Keys of mMainNotifications. Because there are only these two, a map size above one means
	 * both entries are present.
	 */
	private static final int TYPE_MAIN_POLICY = 0;
	private static final int TYPE_MAIN_APP = 1;

	// For the current profile notification object; since it's a transient message, so we use the NOTIFICATION_TRANSIENT
	// id for it in the notification bar.
	private List<String> mProfileCommandReceivedNotification;

	/**
	 * Numeric code to string resource id. It is filled once in the static block and only read
	 * afterwards.
	 */
	private final static HashMap<Integer, Integer> RES_MAP = new HashMap<Integer, Integer>();
	/**
	 * Payload identifier to string resource id. Keys ending in a dot are prefixes, reached through
	 * the prefix chain in getNotificationText. Keys without a trailing dot match only an identical
	 * identifier.
	 */
	private final static Map<String, Integer> RES_MAP2 = new HashMap<String, Integer>();
	/**
	 * Created by the first getInstance call and dropped by resetInstance.
	 */
	private static TelravioNotificationManager sInstance;
	/**
	 * Fetched once in the constructor and used for every notify and cancel, except in the handler,
	 * which fetches its own manager.
	 */
	private NotificationManager mNotificationManager;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Notification> mMainNotifications = new HashMap<Integer, Notification>();
	/**
	 * Type of the main notification added most recently, which supplies the ticker of the combined
	 * notification. It stays -1 until the first main notification is stored, and it is set
	 * alongside every put into the map.
	 */
	private int mLastestMainType = -1;

	private Context mContext;

	/**
	 * Drives the transient queue through delayed empty messages. One message is sent for each text
	 * shown.
	 */
	private Handler mProfileCommandNotificationHandler;

	static
	{
		RES_MAP.put(COMMAND_DEVICE_LOCK, R.string.notification_command_device_lock);
		RES_MAP.put(COMMAND_ERASE_DEVICE, R.string.notification_command_earse_device);
		RES_MAP.put(COMMAND_CLEAR_PASSCODE, R.string.notification_command_clear_passcode);
		RES_MAP.put(COMMAND_INSTALL_APPLICATION, R.string.notification_command_install_application);
		RES_MAP.put(COMMAND_FETCH_DEVICE_LOG, R.string.notification_command_fetch_device_log);

		RES_MAP.put(COMMAND_SAFE_START_APP, R.string.notification_command_safe_start_app);
		RES_MAP.put(COMMAND_SAFE_STOP_APP, R.string.notification_command_safe_stop_app);
		RES_MAP.put(COMMAND_SAFE_INSTALL_APP, R.string.notification_command_safe_install_app);
		RES_MAP.put(COMMAND_SAFE_UNINSTALL_APP, R.string.notification_command_safe_uninstall_app);
		RES_MAP.put(COMMAND_SAFE_UPDATE_APP, R.string.notification_command_safe_update_app);
		RES_MAP.put(COMMAND_SAFE_WIPE_APP_DATA, R.string.notification_command_safe_wipe_app_data);
		RES_MAP.put(COMMAND_SAFE_DELETE_MGMT_INFO_APP, R.string.notification_command_safe_delete_mgmt_info_app);
		RES_MAP.put(COMMAND_SAFE_ACTIVATE_LICENSE, R.string.notification_command_safe_activate_license);
		RES_MAP.put(COMMAND_SAFE_ENFORCE_PASSWORD_CHANGE, R.string.notification_command_safe_enforce_password_change);
		RES_MAP.put(COMMAND_SAFE_RESET_CALLS_COUNT, R.string.notification_command_safe_reset_calls_count);
		RES_MAP.put(COMMAND_SAFE_RESET_DATA_USAGE, R.string.notification_command_safe_reset_data_usage);
		RES_MAP.put(COMMAND_SAFE_CLEAR_SMS_LOG, R.string.notification_command_safe_clear_sms_log);
		RES_MAP.put(COMMAND_SAFE_CLEAR_CALLING_LOG, R.string.notification_command_safe_clear_calling_log);
		RES_MAP.put(COMMAND_SAFE_POWER_OFF, R.string.notification_command_safe_power_off);
		RES_MAP.put(COMMAND_SAFE_REBOOT, R.string.notification_command_safe_reboot);
		RES_MAP.put(COMMAND_SAFE_LOCKOUT, R.string.notification_command_safe_lockout);
		RES_MAP.put(COMMAND_SAFE_RESET_DATA_CALL_LOG, R.string.notification_command_safe_reset_data_call_logs);

		RES_MAP.put(COMMAND_KNOX_CREATE_CONTAINER, R.string.notification_command_create_container);
		RES_MAP.put(COMMAND_KNOX_REMOVE_CONTAINER, R.string.notification_command_remove_container);
		RES_MAP.put(COMMAND_KNOX_LOCK_CONTAINER, R.string.notification_command_lock_container);
		RES_MAP.put(COMMAND_KNOX_UNLOCK_CONTAINER, R.string.notification_command_unlock_container);
		RES_MAP.put(COMMAND_KNOX_START_APP, R.string.notification_command_knox_start_app);
		RES_MAP.put(COMMAND_KNOX_STOP_APP, R.string.notification_command_knox_stop_app);
		RES_MAP.put(COMMAND_KNOX_INSTALL_APP, R.string.notification_command_knox_install_app);
		RES_MAP.put(COMMAND_KNOX_UNINSTALL_APP, R.string.notification_command_knox_uninstall_app);
		RES_MAP.put(COMMAND_KNOX_WRITE_DATA, R.string.notification_command_knox_write_data);
		RES_MAP.put(COMMAND_KNOX_REAUTHENTICATE_SSO, R.string.notification_command_knox_reauthenticate_sso);
		RES_MAP.put(COMMAND_KNOX_RESET_CONTAINER_PASSWORD, R.string.notification_command_knox_reset_container_password);
		RES_MAP.put(COMMAND_KNOX_FETCH_AUDIT_LOG, R.string.notification_command_knox_audit_log);

		RES_MAP.put(PROFILE_WIFI, R.string.notification_profile_wifi);
		RES_MAP.put(PROFILE_RESTRICTION, R.string.notification_profile_restriction);
		RES_MAP.put(PROFILE_PASSCODE, R.string.notification_profile_passcode);
		RES_MAP.put(PROFILE_TD_EXCHANGE, R.string.notification_profile_td_exchange);
		RES_MAP.put(PROFILE_SECURITY, R.string.notification_profile_security);
		RES_MAP.put(PROFILE_AFW_EXCHANGE, R.string.notification_afw_policies_exchange);
		
		RES_MAP.put(PROFILE_SAFE_WIFI, R.string.notification_profile_safe_wifi);
		RES_MAP.put(PROFILE_SAFE_RESTRICTION, R.string.notification_profile_safe_restriction);
		RES_MAP.put(PROFILE_SAFE_PASSCODE, R.string.notification_profile_safe_passcode);
		RES_MAP.put(PROFILE_SAFE_EXCHANGE, R.string.notification_profile_safe_exchange);
		RES_MAP.put(PROFILE_SAFE_VPN, R.string.notification_profile_safe_vpn);
		RES_MAP.put(PROFILE_SAFE_SECURITY, R.string.notification_profile_safe_security);
		RES_MAP.put(PROFILE_SAFE_DEVICE_INVENTORY, R.string.notification_profile_safe_device_inventory);
		RES_MAP.put(PROFILE_SAFE_ROAMING, R.string.notification_profile_safe_roaming);
		RES_MAP.put(PROFILE_SAFE_APPLICAION, R.string.notification_profile_safe_application);
		RES_MAP.put(PROFILE_SAFE_FIREWALL, R.string.notification_profile_safe_firewall);
		RES_MAP.put(PROFILE_SAFE_BLUETOOTH, R.string.notification_profile_safe_bluetooth);
		RES_MAP.put(PROFILE_SAFE_WIFI_NETWORK, R.string.notification_profile_safe_wifi_networks);
		RES_MAP.put(PROFILE_SAFE_VPN_NETWORK, R.string.notification_profile_safe_vpn_networks);
		RES_MAP.put(PROFILE_SAFE_EMAIL_ACCOUNT, R.string.notification_profile_safe_email_account);
		
		RES_MAP.put(PROFILE_KNOX_GENERIC, R.string.notification_profile_knox_generic);
		RES_MAP.put(PROFILE_KNOX_SSO, R.string.notification_profile_knox_sso);
		RES_MAP.put(PROFILE_KNOX_PASSCODE, R.string.notification_profile_knox_passcode);
		RES_MAP.put(PROFILE_KNOX_BROWSER, R.string.notification_profile_knox_browser);
		RES_MAP.put(PROFILE_KNOX_EXCHANGE, R.string.notification_profile_knox_exchange);
		RES_MAP.put(PROFILE_KNOX_VPN_ACCOUNT, R.string.notification_profile_knox_vpnaccount);
		RES_MAP.put(PROFILE_KNOX_VPN, R.string.notification_profile_knox_vpn);
		RES_MAP.put(PROFILE_KNOX_EMAIL_ACCOUNT, R.string.notification_profile_knox_emailaccount);
		RES_MAP.put(PROFILE_KNOX_EMAIL_PERMISSION, R.string.notification_profile_knox_emailpermission);
		RES_MAP.put(PROFILE_KNOX_APPLICATION, R.string.notification_profile_knox_application);
		RES_MAP.put(PROFILE_KNOX_RESTRICTION, R.string.notification_profile_knox_restriction);
		RES_MAP.put(PROFILE_KNOX_FIREWALL, R.string.notification_profile_knox_firewall);
		RES_MAP.put(PROFILE_KNOX_SEANDROID, R.string.notification_profile_knox_seandroid);
		RES_MAP.put(PROFILE_KNOX_DEVICE_ACCOUNT, R.string.notification_profile_knox_device_account);
		RES_MAP.put(PROFILE_KNOX_PREMIUM_VPN, R.string.notification_profile_knox_premium_vpn);
		RES_MAP.put(PROFILE_KNOX_ATTESTATION_CHECK, R.string.notification_profile_knox_attestation_check);
		RES_MAP.put(PROFILE_KNOX_CERTIFICATE, R.string.notification_profile_knox_certificate_check);
		RES_MAP.put(PROFILE_KNOX_AUDIT_LOG, R.string.notification_profile_knox_audit_log);
		RES_MAP.put(PROFILE_KNOX_DEVICE_RESTRICTION, R.string.notification_profile_knox_device_restriction);
		
		RES_MAP.put(PROFILE_KNOX_GOOGLE_PLAY, R.string.notification_profile_knox_google_play);
		RES_MAP.put(PROFILE_KNOX_DEVICE_KIOSK, R.string.notification_profile_knox_device_kiosk);
		RES_MAP.put(PROFILE_KNOX_TIMA_KEYSTORE, R.string.notification_profile_knox_tima_keystore);
		RES_MAP.put(PROFILE_KNOX_ADVANCED_RESTRICTION, R.string.notification_profile_knox_advanced_restrictions);
		RES_MAP.put(PROFILE_KNOX_BILLING, R.string.notification_profile_knox_billing);

		RES_MAP.put(PROFILE_SAFE_APN_SETTING, R.string.notification_profile_safe_apn_settings);
				
		RES_MAP.put(PROFILE_AFW_ENABLE, R.string.notification_afw_policies);
		RES_MAP.put(PROFILE_AFW_CERTS, R.string.notification_afw_policies_certs);
		RES_MAP.put(PROFILE_AFW_APP_RESTRICTIONS, R.string.notification_afw_policies_app_restrictions);
		RES_MAP.put(PROFILE_AFW_RESTRICTIONS, R.string.notification_afw_policies_restrictions);
		RES_MAP.put(PROFILE_AFW_SYSTEM_APP, R.string.notification_afw_policies_system_app);

		// Several identifiers share one string. For example, both certificate keys give the same
		// certs text, and both VPN account prefixes give the same account text.
		RES_MAP2.put("com.telravio.mobile.enterpriseapnsetting.safe", R.string.notification_profile_safe_apn_settings);
		RES_MAP2.put("com.telravio.mobile.certificate.androidforwork.", R.string.notification_afw_policies_certs);
		RES_MAP2.put("com.telravio.mobile.restrictions.androidforwork", R.string.notification_afw_policies_restrictions);
		RES_MAP2.put("com.telravio.mobile.roaming.androidforwork", R.string.notification_afw_policies_roaming);
		RES_MAP2.put("com.telravio.mobile.usercert.androidforwork", R.string.notification_afw_policies_certs);
		RES_MAP2.put("com.telravio.mobile.application.restrictions.androidforwork.", R.string.notification_afw_policies_app_restrictions);
		RES_MAP2.put("com.telravio.mobile.androidforwork", R.string.notification_afw_policies);
		RES_MAP2.put("com.telravio.mobile.app.safe", R.string.notification_profile_safe_application);
		RES_MAP2.put("com.telravio.mobile.bluetooth.safe", R.string.notification_profile_safe_bluetooth);
		RES_MAP2.put("com.telravio.mobile.deviceinventory.safe", R.string.notification_profile_safe_device_inventory);
		RES_MAP2.put("com.telravio.mobile.kiosk", R.string.notification_profile_knox_device_kiosk);
		RES_MAP2.put("com.telravio.mobile.email.imap.safe.", R.string.notification_profile_safe_email_account);
		RES_MAP2.put("com.telravio.mobile.exchange.eas.safe.", R.string.notification_profile_safe_exchange);
		RES_MAP2.put("com.telravio.mobile.exchange.eas.androidforwork.", R.string.notification_afw_policies_exchange);
		RES_MAP2.put("com.telravio.mobile.exchange.eas.touchdown.", R.string.notification_profile_td_exchange);
		RES_MAP2.put("com.telravio.mobile.firewall.safe", R.string.notification_profile_safe_firewall);
		// This key has no trailing dot and no prefix branch, so it is found only when the
		// identifier equals it exactly. The firewall key above it is likewise exact-only.
		RES_MAP2.put("com.telravio.mobile.firewall.safe.mdm56", R.string.notification_profile_safe_firewall_mdm56);
		RES_MAP2.put("com.telravio.mobile.passcode", R.string.notification_profile_passcode);
		RES_MAP2.put("com.telravio.mobile.password.safe", R.string.notification_profile_safe_passcode);
		RES_MAP2.put("com.telravio.mobile.restrictions", R.string.notification_profile_restriction );
		RES_MAP2.put("com.telravio.mobile.restrictions.safe", R.string.notification_profile_safe_restriction);
		RES_MAP2.put("com.telravio.mobile.roaming.safe", R.string.notification_profile_safe_roaming);
		// The undotted key matches only the bare VPN identifier. For example, an identifier ending
		// in profile.vpn gets the VPN text, while one ending in profile.vpn.office falls through
		// to the prefix branch and gets the VPN networks text.
		RES_MAP2.put("com.telravio.profile.vpn", R.string.notification_profile_safe_vpn);
		RES_MAP2.put("com.telravio.profile.vpn.", R.string.notification_profile_safe_vpn_networks);
		RES_MAP2.put("com.telravio.mobile.wifi.safe", R.string.notification_profile_safe_wifi);
		RES_MAP2.put("com.telravio.mobile.wifi.", R.string.notification_profile_wifi);
		RES_MAP2.put("com.telravio.mobile.wifi.safe.", R.string.notification_profile_safe_wifi_networks);
		RES_MAP2.put("com.telravio.mobile.security", R.string.notification_profile_security);
		RES_MAP2.put("com.telravio.mobile.security.safe", R.string.notification_profile_safe_security);
		RES_MAP2.put("com.telravio.profile.vpn.knox.", R.string.notification_profile_knox_vpnaccount);
		RES_MAP2.put("com.telravio.profile.vpn2.knox.", R.string.notification_profile_knox_vpnaccount);
		RES_MAP2.put("com.telravio.mobile.bookmarks.safe", R.string.notification_profile_knox_bookmarks);
				
	}

	private TelravioNotificationManager()
	{
		mContext = TelravioApplication.getAppInstance();
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// O - only require if need to create channel in NotificationManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Every builder in this class passes this same channel id. On versions before O no
			// channel is created, and NotificationCompat does not use the id.
			NotificationChannel channel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID",
                mContext.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
			// Configure the notification channel.
			channel.setDescription(mContext.getString(R.string.notification_channel));
            mNotificationManager.createNotificationChannel(channel);
		}

		// The head of this list is the text currently on screen; the texts after it wait in
		// arrival order.
		mProfileCommandReceivedNotification = new ArrayList<String>();
		// Bound to the main looper, so handleMessage always runs on the main thread, whichever
		// thread showed the first text.
		mProfileCommandNotificationHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message inputMessage) {
				super.handleMessage(inputMessage);
				NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// The head of the list is the text on screen, so it is cancelled and removed
				// before the next one, now at the head, is shown. Showing that text schedules
				// another message, which keeps the chain going until the list is empty.
				nm.cancel(NOTIFICATION_TRANSIENT);
				// The list may already be empty if cancelProfileNotification cleared it while this
				// message was pending. In that case only the cancel above takes effect.
				if (mProfileCommandReceivedNotification.size() > 0){
					mProfileCommandReceivedNotification.remove(0);
				}
				if (mProfileCommandReceivedNotification.size()>0){
					doShowTransientNotification(mProfileCommandReceivedNotification.get(0));
				}
			}
		};
	}

	/**
	 * Lazily creates the singleton on the first call. The instance keeps its queue and its
	 * main-notification map across calls.
	 */
	public static TelravioNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new TelravioNotificationManager();
		}
		return sInstance;
	}

	/**
	 * The next getInstance call builds a fresh manager with an empty queue and map. Delayed
	 * messages already posted by the old instance's handler still fire and cancel the transient
	 * slot, because notification ids belong to the app rather than to an instance.
	 */
	public static void resetInstance() {
		sInstance = null;
	}

	/**
	 * Stores a non-dismissable policy notification under TYPE_MAIN_POLICY, marks it as the latest
	 * and re-syncs the main slot with its ticker. Calling it again replaces the stored entry.
	 */
	public void showPolicyNoncompliant() {
		// only show the notification when MDM is enabled, tenant is enabled and user is logged in
		if (!MDMUtils.isMDMEnabled() || !AppUtils.isTenantEnabled()
				|| !TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS") ) {
			return;
		}

		// The policy notification reuses the combined title and content strings, so on its own it
		// reads the same as the merged notification.
		String ticker = mContext.getString(R.string.notification_combined_title);
		String title = mContext.getString(R.string.notification_combined_title);
		String content = mContext.getString(R.string.notification_combined_content);

		Intent notificationIntent = new Intent(mContext, MainDrawerActivity.class);
		// Menu index 6 is also the one the combined notification opens, so the tap target stays
		// the same when the two entries are merged.
		notificationIntent.putExtra("extra_current_menu", 6);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent left by an earlier
		// call with an equal intent, so only the newest one stays valid.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
			    PendingIntent.FLAG_CANCEL_CURRENT);

		// Build the Notificaiton instance in this item
		Notification n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setTicker(ticker)
			.setContentTitle(title)
			.setContentText(content)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.build();
		// FLAG_NO_CLEAR stops the user's clear-all from removing it. It goes away only through
		// clearPolicyNoncompliant, a later sync or cancelNotification.
		n.flags |= Notification.FLAG_NO_CLEAR;
		mMainNotifications.put(TYPE_MAIN_POLICY, n);
		// Marking it as latest makes its ticker the one used if the apps entry is also present.
		mLastestMainType = TYPE_MAIN_POLICY;
		syncMainNotification();
	}

	/**
	 * Posted directly under its own id, outside the main-notification map, so it neither merges
	 * with the main slot nor is removed by the main clear methods. It needs the same MDM, tenant
	 * and login checks as the policy notification.
	 */
	public void showMaliciousAppFoundNotification() {
		if (!MDMUtils.isMDMEnabled() ||
			!AppUtils.isTenantEnabled() ||
			!TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS") ) {
			return;
		}
		String ticker = mContext.getString(R.string.notification_block_installation);
		String title = mContext.getString(R.string.notification_block_installation);
		String content = mContext.getString(R.string.notification_tap_to_see_detail);

		Intent notificationIntent = new Intent(mContext, MainDrawerActivity.class);
		notificationIntent.putExtra("extra_current_menu", 2);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using the notification id as the request code keeps this PendingIntent apart from the
		// apps-menu intents, whose intents are equal to this one apart from extras.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_MALICIOUS_APP, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Build the Notificaiton instance in this item
		Notification n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setPriority(-1)
				.build();
		// Priority -1 is Notification.PRIORITY_LOW. With auto-cancel set, the notification is
		// removed once it is tapped.
		mNotificationManager.notify(NOTIFICATION_MALICIOUS_APP, n);
	}

	/**
	 * Removes only the policy entry and re-syncs without a ticker. If the apps entry remains it is
	 * shown alone; if no entry remains, the main slot is cancelled.
	 */
	public void clearPolicyNoncompliant() {
		mMainNotifications.remove(TYPE_MAIN_POLICY);
		// When one entry remains, the stored object itself is posted, so its ticker is also
		// cleared on the object kept in the map.
		syncMainNotification(false);
	}

	/**
	 * Unlike the policy method, this checks only the MDM and tenant status, not the login status.
	 * It stores its notification under TYPE_MAIN_APP and marks it as the latest.
	 */
	public void showAppsNotification(int count) {
		// only show the notification when MDM is enabled and tenant is enabled
		if (!MDMUtils.isMDMEnabled() || !AppUtils.isTenantEnabled()) {
			return;
		}

		String ticker = mContext.getString(R.string.notification_combined_title);
		String title = mContext.getString(R.string.notification_combined_title);
		String content = mContext.getString(R.string.notification_combined_content);

		Intent notificationIntent = new Intent(mContext, MainDrawerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("extra_current_menu", 2);
		// The (int) cast keeps only the low 32 bits of the current time, giving a request code
		// that differs between calls. With flags 0, an existing PendingIntent that has the same
		// code and an equal intent is reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), notificationIntent, 0);

		// Build the Notificaiton instance in this item
		Notification n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setTicker(ticker)
			.setContentTitle(title)
			.setContentText(content)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.build();
		n.flags |= Notification.FLAG_NO_CLEAR;
		mMainNotifications.put(TYPE_MAIN_APP, n);
		mLastestMainType = TYPE_MAIN_APP;
		syncMainNotification();
	}

	public void clearAppsNotification() {
		// The remaining policy entry, if any, is posted again without a ticker, and an empty map
		// cancels the main slot.
		mMainNotifications.remove(TYPE_MAIN_APP);
		syncMainNotification(false);
	}

	/**
	 * public interface to show profile notification for the profile payload without knowing the specific payload type
	 *
	 * @param commandProfile payload id without specific to payload type.
	 */
	public void showNotification(int commandProfile) {
		// only show the notification when MDM is enabled and tenant is enabled
		if (!MDMUtils.isMDMEnabled() || !AppUtils.isTenantEnabled()) {
			return;
		}

		// A code that is missing from RES_MAP, or whose string resolves to null, is logged and
		// dropped without touching the queue.
		Integer msgId = RES_MAP.get(commandProfile);
		String message = null;
		if (msgId != null) {
			message = mContext.getString(msgId);
		}
		if (msgId == null || message == null) {
			LogUtil.warning(TAG, "Unknown commandProfile: " + commandProfile + " or notification text: " + message);
		} else {
			// Show right away if nothing is queued; queued texts are shown one after another by the handler
			if (mProfileCommandReceivedNotification.size() == 0){
				doShowTransientNotification(message);
			}
			// The text is appended even when it was shown right away, because the handler treats
			// the list head as the text on screen and removes it when its time is up. For example,
			// with an empty list, code 4001 is shown at once and stored at index 0.
			mProfileCommandReceivedNotification.add(message);
		}
	}

	/**
	 * public interface to show profile notification for the profile payload without knowing the specific payload type
	 * this function will check the payload type then display the notification.
	 * 
	 * @param profileUUID payload identifier, matched exactly or by its prefix
	 */
	public void showNotification(String profileUUID) {
		// only show the notification when MDM is enabled and tenant is enabled
		if (!MDMUtils.isMDMEnabled() || !AppUtils.isTenantEnabled()) {
			return;
		}

		// Tries the exact identifier first and then the prefixes. A null result means nothing
		// matched, and that case is only logged.
		String message = getNotificationText(profileUUID);
		if (message == null) {
			LogUtil.warning(TAG, "cannot find the notificaiton text for the payload " + profileUUID);
		} else {
			// Show right away if nothing is queued; queued texts are shown one after another by the handler
			if (mProfileCommandReceivedNotification.size() == 0){
				doShowTransientNotification(message);
			}
			// A text that arrives while others are queued waits behind them, with no limit on the
			// queue length.
			mProfileCommandReceivedNotification.add(message);
		}
	}

	// Shows the transient notification and schedules its removal after
	// PROFILE_RECEIVE_NOTIFICATION_MAX_TIME_SHOW milliseconds
	private void doShowTransientNotification(String message) {
		if (message == null) {
			LogUtil.warning(TAG, "Unknown notification text");
		}
		
		// Each of the three format strings takes the queued text as its argument.
		String ticker = mContext.getString(R.string.notification_mdm_profile_ticker, message);
		String title = mContext.getString(R.string.notification_mdm_profile_title, message);
		String content = mContext.getString(R.string.notification_mdm_profile_content, message);

		Intent notificationIntent = new Intent(mContext, MainDrawerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A time-based request code with FLAG_CANCEL_CURRENT gives each shown text its own
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext,(int) System.currentTimeMillis(),
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


		// Build the Notificaiton instance in this item
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(ticker)
				.setPriority(Notification.PRIORITY_LOW)
				.setWhen(System.currentTimeMillis());

		// Reusing NOTIFICATION_TRANSIENT replaces whatever transient text is currently up.
		mNotificationManager.notify(NOTIFICATION_TRANSIENT, builder.build());
		// Each show schedules exactly one delayed message, and handling that message is what moves
		// the queue forward. Without it, the first text would stay up and the later ones would
		// never appear.
		mProfileCommandNotificationHandler.sendEmptyMessageDelayed(0, PROFILE_RECEIVE_NOTIFICATION_MAX_TIME_SHOW);
	}

	private String getNotificationText(String profileUUID){
		// The exact match is tried before any prefix, so "com.telravio.mobile.wifi.safe" (no
		// trailing dot) gets the safe wifi text. A null identifier finds no key here and matches
		// no prefix, so the result is null.
		Integer msgId = RES_MAP2.get(profileUUID);
		// if could not find the exact matched resource string for its identifier
		// will fall back to the partial match.
		if (msgId == null){
			// Prefix order matters. "com.telravio.mobile.wifi." is itself a prefix of
			// "com.telravio.mobile.wifi.safe.", so the safe check must come first. For example
			// "com.telravio.mobile.wifi.safe.office" gets the safe wifi networks text, while
			// "com.telravio.mobile.wifi.office" gets the plain wifi text.
			if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.wifi.safe.")){
				msgId = RES_MAP2.get("com.telravio.mobile.wifi.safe.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.wifi.")) {
				msgId = RES_MAP2.get("com.telravio.mobile.wifi.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.exchange.eas.safe.")) {
				// The three exchange prefixes do not start one another, so their order among
				// themselves does not change the result.
				msgId = RES_MAP2.get("com.telravio.mobile.exchange.eas.safe.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.exchange.eas.androidforwork.")) {
				msgId =  RES_MAP2.get("com.telravio.mobile.exchange.eas.androidforwork.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.exchange.eas.touchdown.")) {
				msgId =  RES_MAP2.get("com.telravio.mobile.exchange.eas.touchdown.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.certificate.androidforwork.")) {
				msgId =  RES_MAP2.get("com.telravio.mobile.certificate.androidforwork.");			
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.application.restrictions.androidforwork.")) {
				msgId =  RES_MAP2.get("com.telravio.mobile.application.restrictions.androidforwork.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.profile.vpn.knox.")) {
				// The VPN prefix that ends in knox. is checked before the shorter VPN prefix,
				// which starts it. The vpn2 prefix does not start with the shorter one, so its
				// later position does not matter.
				msgId =  RES_MAP2.get("com.telravio.profile.vpn.knox.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.profile.vpn.")) {
				msgId =  RES_MAP2.get("com.telravio.profile.vpn.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.mobile.email.imap.safe.")) {
				msgId =  RES_MAP2.get("com.telravio.mobile.email.imap.safe.");
			} else if (StringUtils.startsWith(profileUUID, "com.telravio.profile.vpn2.knox.")) {
				msgId =  RES_MAP2.get("com.telravio.profile.vpn2.knox.");
			}
		}
		// An identifier that matches neither a key nor a prefix leaves msgId null. For example,
		// the restrictions.safe key followed by an extra segment finds nothing, because undotted
		// keys are matched only exactly.
		String message = null;
		if (msgId != null) {
			message = mContext.getString(msgId);
		}
		return message;
	}

	/**
	 * Shortcut for the three-argument version with no extra bundle.
	 */
	private PendingIntent getPendingIntent(int action, NotificationItem item) {
		return getPendingIntent(action, item, null);
	}

	/**
	 * Action 0 is the body tap. Where present, 1 is accept or ignore and 2 is deny or unenroll, as
	 * passed by the builders below. The receiver gets the action number and the item itself as
	 * extras.
	 */
	private PendingIntent getPendingIntent(int action, NotificationItem item, Bundle b) {
		Intent intent = new Intent(mContext, NotificationClickReceiver.class)
			.setAction("com.telravio.directcontrol.notification.action.ACTION_NOTIFICATION_CLICKED")
			.putExtra("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", action)
			.putExtra("NOTIFICATION", item);

		// Extras from b are merged on top of the action and item extras, so a key in b with the
		// same name replaces them.
		if (b != null) {
			intent.putExtras(b);
		}
		// Intents for one item differ only in their extras, which PendingIntent matching ignores.
		// The action is therefore added to the request code to keep the body, accept and deny
		// intents separate. For example, an item hashing to 100 gets codes 100, 101 and 102.
		return PendingIntent.getBroadcast(mContext, item.hashCode() + action,
			intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * show the pending notification; it will be the type when required the user's input to proceed the request
	 * @param item the pending notification need to show
	 */
	public void showPendingNotification(NotificationItem item, Bundle b) {
		// The first matching instanceof branch decides which builder is used. An item that matches
		// none of them leaves notification null and is only logged.
		Notification notification = null;
		if (item instanceof MfaNotification) {
			notification = getMfaNotification((MfaNotification)item);
		} else if (item instanceof AnnouncementMessage) {
			notification = getEnrollmentAnnouncementNotification((AnnouncementMessage) item, b);
		} else if (item instanceof MessageNotification) {
			notification = getMessageNotification(item);
		} else if (item instanceof AdminLocationOptIn) {
			notification = getAdminLocationOptin((AdminLocationOptIn) item);
		} else if (item instanceof AdminLocationForce) {
			notification = getAdminLocationForce(item);
		} else if (item instanceof GenericNotification) {
			notification = getGenericNotification((GenericNotification) item);
		}
		if (notification != null) {
			// The command UUID is the tag, so pending items coexist under the one id and can be
			// cancelled one by one through cancelPendingNotification.
			mNotificationManager.notify(item.getCommandUuid(), NOTIFICATION_PENDING, notification);
		} else {
			LogUtil.warning(TAG, "Unknown notification type: " + notification);
		}
	}

	/**
	 * Title and collapsed text come from the item's summary and full text, while the expanded view
	 * shows the item's message. Only a body intent is attached.
	 */
	private Notification getGenericNotification(GenericNotification item) {
		PendingIntent bodyIntent = getPendingIntent(0, item);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setContentTitle(item.getSummaryText())
			.setContentText(item.getFullText())
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setContentIntent(bodyIntent)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(item.getMessage()));

		return builder.build();
	}

	/**
	 * Uses a fixed title from resources and the item's message as the body. A tap sends action 0
	 * to the receiver and removes the notification.
	 */
	private Notification getMessageNotification(NotificationItem item) {
		String ticker = mContext.getString(R.string.message_notification_title);
		String content = item.getMessage();
		PendingIntent bodyIntent = getPendingIntent(0, item);

		// Build the Notificaiton instance in this item
		return new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setTicker(ticker)
			.setContentTitle(ticker)
			.setContentText(content)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(bodyIntent)
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.build();
	}

	/**
	 * Builds an approve/deny prompt: approve sends action 1 and deny sends action 2, each through
	 * its own PendingIntent. PRIORITY_MAX with DEFAULT_ALL uses the default sound, vibration and
	 * lights.
	 */
	private Notification getAdminLocationOptin(AdminLocationOptIn item) {
		String title = mContext.getString(R.string.notification_admin_location_tracking);
		String message = mContext.getString(R.string.notification_admin_location_opt_in);
		PendingIntent acceptPendingIntent = getPendingIntent(1, item);
		PendingIntent denyPendingIntent = getPendingIntent(2, item);
		PendingIntent bodyPendingIntent = getPendingIntent(0, item);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(R.drawable.ic_notification_icon)
			.addAction(R.drawable.approve_check, mContext.getString(R.string.approve), acceptPendingIntent)
			.addAction(R.drawable.deny_check, mContext.getString(R.string.deny), denyPendingIntent)
			.setAutoCancel(true)
			.setContentIntent(bodyPendingIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setDefaults(Notification.DEFAULT_ALL)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		// Add an open-on-phone action when the device or app is locked
		if (AppUtils.isDeviceLocked() || AppUtils.isAppLocked()) {
			// The extender adds its action for wearable devices, and that action sends the same
			// body PendingIntent as a tap.
			builder.extend(getWearableExtender(bodyPendingIntent));
		}
		return builder.build();
	}

	/**
	 * Informational only, with fixed strings and no approve or deny actions. The item is used only
	 * to build the body intent.
	 */
	private Notification getAdminLocationForce(NotificationItem item) {
		String ticker = mContext.getString(R.string.notification_admin_location_enabled_title);
		String content = mContext.getString(R.string.notification_admin_location_force);
		PendingIntent bodyIntent = getPendingIntent(0, item);

		// Build the Notificaiton instance in this item
		return new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setTicker(ticker)
			.setContentTitle(ticker)
			.setContentText(content)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(bodyIntent)
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.build();
	}

	/**
	 * Public, unlike the other builders. Title and text come from the item, and the approve, deny
	 * and body intents carry actions 1, 2 and 0.
	 */
	public Notification getMfaNotification(MfaNotification item) {
		PendingIntent acceptPendingIntent = getPendingIntent(1, item);
		PendingIntent denyPendingIntent = getPendingIntent(2, item);
		PendingIntent bodyPendingIntent = getPendingIntent(0, item);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setContentTitle(item.getTitle())
			.setContentText(item.getMessage())
			.setSmallIcon(R.drawable.ic_notification_icon)
			.addAction(R.drawable.approve_check, mContext.getString(R.string.approve), acceptPendingIntent)
			.addAction(R.drawable.deny_check, mContext.getString(R.string.deny), denyPendingIntent)
			.setContentIntent(bodyPendingIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(item.getMessage()));

		// Add an open-on-phone action when the device or app is locked or mobile auth is required
		if (AppUtils.isDeviceLocked() || AppUtils.isAppLocked()
				|| MfaNotificationUtil.getMobileAuthPolicy()
				!= MfaNotificationUtil.MOBILE_AUTH_FP_POLICY.NO_AUTH) {
			// This condition also adds the wearable action whenever the mobile-auth policy is
			// anything other than NO_AUTH, even if neither the device nor the app is locked.
			builder.extend(getWearableExtender(bodyPendingIntent));
		}
		return builder.build();
	}

	/**
	 * The bundle goes only into the body intent. The ignore and unenroll intents carry just the
	 * action and the item.
	 */
	private Notification getEnrollmentAnnouncementNotification(AnnouncementMessage item, Bundle b) {
		PendingIntent unenrollIntent =
			getPendingIntent(2, item);
		PendingIntent ignoreIntent =
			getPendingIntent(1, item);
		PendingIntent bodyPendingIntent =
			getPendingIntent(0, item, b);
		// A null bundle or a missing extra_retry key counts as not a retry.
		boolean retry = (b != null && b.getBoolean("extra_retry"));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID");
		String message;
		// With unenroll allowed, action 1 is ignore and action 2 is unenroll. On a retry the
		// message becomes the retry text with the device name, so retry=true labels the ignore
		// button no and the unenroll button yes.
		if (item.isAllowUserToUnenroll()) {
			message = retry ?
				mContext.getString(R.string.announcement_message_retry,
					item.getDeviceName()) : item.getMessage();
			builder.addAction(R.drawable.approve_check, mContext.getString(retry ? R.string.no : R.string.announcement_ignore), ignoreIntent)
				.addAction(R.drawable.unenroll, mContext.getString(retry ? R.string.yes : R.string.announcement_unenroll), unenrollIntent);
		} else {
			// When unenroll is not allowed, no actions are added, and the item's message plus a
			// newline fills the unenroll-disabled format string.
			message = mContext.getString(R.string.announcement_message_unenroll_disabled,
				item.getMessage() + "\n");
		}

		// The same text is used for the collapsed line and for the expanded BigTextStyle.
		builder.setContentTitle(item.getTitle())
			.setContentText(message)
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setContentIntent(bodyPendingIntent)
			.setPriority(Notification.PRIORITY_MAX)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		// Add an open-on-phone action when the device or app is locked
		if (AppUtils.isDeviceLocked() || AppUtils.isAppLocked()) {
			builder.extend(getWearableExtender(bodyPendingIntent));
		}
		return builder.build();
	}

	/**
	 * Builds an extender with one action. Callers pass their body intent so that the wearable
	 * action does the same as tapping the notification.
	 */
	private NotificationCompat.WearableExtender getWearableExtender(PendingIntent bodyPendingIntent) {
		NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.open_on_phone,
				mContext.getString(R.string.open_on_phone), bodyPendingIntent).build();
		extender.addAction(action);
		return extender;
	}

	/**
	 * Cancel the pending notification through the key
	 * of command UUID
	 * @param item the pending notification item need to be cancelled.
	 */
	public void cancelPendingNotification(NotificationItem item) {
		// Must use the same tag and id as showPendingNotification. Cancelling an item that is not
		// showing has no effect.
		mNotificationManager.cancel(item.getCommandUuid(), NOTIFICATION_PENDING);
	}
	/**
	 * Same cancel using the raw command id, for callers that hold only the UUID string.
	 */
	public void cancelPendingNotification(String commandID) {
		mNotificationManager.cancel(commandID, NOTIFICATION_PENDING);
	}

	/**
	 * Empties the transient queue, but neither cancels the text on screen nor removes the
	 * handler's pending message. When that message fires, it cancels the transient slot and,
	 * finding the list empty, shows nothing more.
	 */
	public void cancelProfileNotification(){
		mProfileCommandReceivedNotification.clear();
	}

	/**
	 * Re-syncs with the ticker; used after a main notification is added.
	 */
	private void syncMainNotification() {
		syncMainNotification(true);
	}
	
	/**
	 * Decides what the main slot shows from the map: nothing, the only entry as stored, or a
	 * combined notification built fresh on each call.
	 */
	private void syncMainNotification(boolean showTicker) {
		if (mMainNotifications.size() == 0) {
			mNotificationManager.cancel(NOTIFICATION_MAIN);
		} else {
			Notification n;
			if (mMainNotifications.size() == 1) {
				n = mMainNotifications.values().iterator().next();
			} else {
				// More than one main notification, construct the combined one
				Notification ln = mMainNotifications.get(mLastestMainType);
				// With only two types, a size above one means both are stored, and
				// mLastestMainType was set by one of their puts, so this lookup finds an entry.
				if (ln == null) {
					throw new RuntimeException("Cannot find main notification object");
				}
				// The ticker of the newest entry is reused. For example, showing the policy
				// notification and then the apps notification gives the apps ticker.
				String ticker = ln.tickerText.toString();

				String title = mContext.getString(R.string.notification_combined_title);
				String content = mContext.getString(R.string.notification_combined_content);

				Intent notificationIntent = new Intent(mContext, MainDrawerActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.putExtra("extra_current_menu", 6);
				// The combined notification opens menu 6, with a fresh time-based request code on
				// every sync.
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), notificationIntent, 
						PendingIntent.FLAG_CANCEL_CURRENT);

				// Build the Notificaiton instance in this item
				n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
					.setSmallIcon(R.drawable.ic_notification_icon)
					.setTicker(ticker)
					.setContentTitle(title)
					.setContentText(content)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.build();
				n.flags |= Notification.FLAG_NO_CLEAR;
			}
			// The clear methods pass false so that re-posting the remaining notification does not
			// announce a ticker again.
			if(!showTicker) {
				n.tickerText = null;
			}
			mNotificationManager.notify(NOTIFICATION_MAIN, n);
		}
	}

	/**
	 * Negative days cancel the notification, and zero posts the expired text. A positive count
	 * posts the expire-in text followed by the plural days string and a period; for example, 3
	 * appends the plural form chosen for 3, with 3 as its argument.
	 */
	public void showPasswordExpiryNotification(int daysToExpire) {
		LogUtil.debug(TAG,"daysToExpire " + daysToExpire);
		if (daysToExpire < 0) {
			cancelPasswordExpriyNotification();
		} else {
			String ticker = mContext.getString(R.string.app_name);
			String content;
			if (daysToExpire == 0) {
				content = mContext.getString(R.string.password_expiry_password_expired);
			} else {
				content = mContext.getString(R.string.password_expiry_password_expire_in);
				content += mContext.getResources().getQuantityString(R.plurals._days, daysToExpire, daysToExpire) + ".";
			}

			// Opens the settings activity with showChangePassword set. Its own notification id
			// keeps it apart from the main slot.
			Intent notificationIntent = new Intent(mContext, TelravioSettings.class);
			notificationIntent.putExtra("showChangePassword", true);
			// Request code 0 is also used by the policy notification, but the two intents target
			// different activities, so their PendingIntents stay distinct.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Build and show the Notification instance in this item
			Notification n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setTicker(ticker)
				.setContentTitle(ticker)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.build();
			mNotificationManager.notify(NOTIFICATION_PASSWORD_EXPIRY, n);
		}
	}
	
	/**
	 * Cancelling when no such notification is showing has no effect.
	 */
	public void cancelPasswordExpriyNotification() {
		mNotificationManager.cancel(NOTIFICATION_PASSWORD_EXPIRY);
	}

	/**
	 * Posts the given text under the derived-credential id. A tap opens the main activity with
	 * showDerivedCredential set, and that id also serves as the request code.
	 */
	public void showDCNotification(String message) {
		Intent notificationIntent = new Intent(mContext, MainDrawerActivity.class);
		notificationIntent.putExtra("showDerivedCredential", true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFICATION_DERIVED_CREDENTIAL_CONFIG, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		String ticker = mContext.getString(R.string.app_name);
		Notification n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
			.setSmallIcon(R.drawable.ic_notification_icon)
			.setTicker(ticker)
			.setContentTitle(ticker)
			.setContentText(message)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.build();
		mNotificationManager.notify(NOTIFICATION_DERIVED_CREDENTIAL_CONFIG, n);
	}

	public void showUnreachableClientNotification(ClientRestriction.UnreachableAction unreachableAction, int value) {
		String ticker = mContext.getString(R.string.app_name);
		// adminLock picks the admin-locked text, and any other action value picks the unenroll
		// text.
		int action = unreachableAction == ClientRestriction.UnreachableAction.adminLock ?
				R.string.unreachable_client_notification_admin_locked :
				R.string.unreachable_client_notification_unenroll;
		String message = mContext.getString(R.string.unreachable_client_notification_message,
				mContext.getString(action));
		// The chosen text fills the message format, and then a space and the plural days string
		// for value are appended.
		message += " " + mContext.getResources().getQuantityString(R.plurals._days, value, value);

		// No content intent is set, so the notification carries no PendingIntent for a tap.
		Notification n = new NotificationCompat.Builder(mContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setTicker(ticker)
				.setContentTitle(ticker)
				.setContentText(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.build();
		mNotificationManager.notify(NOTIFICATION_UNREACHABLE_CLIENT, n);
	}

	/**
	 * cancelAll also removes the main and pending notifications, but leaves mMainNotifications and
	 * the transient queue as they are, so the next main sync posts the stored entries again.
	 */
	public void cancelNotification(){
		// Cancel all notifications of this app
		mNotificationManager.cancelAll();
	}
}
