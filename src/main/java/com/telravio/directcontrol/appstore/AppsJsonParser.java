/*
 * Turns the server's JSON app list into an AppsHolder that holds sorted web apps and, only when
 * MDM is enabled, sorted Android mobile apps. parse walks each entry and picks a branch by its
 * AppType. It sends web entries to parseWebApp and mobile entries to parseMobileApp, and both call
 * parseCommonProperties first for the shared fields. An entry that throws while being parsed is
 * logged and skipped, so one bad entry does not drop the rest. Each list is then sorted by name,
 * ignoring case.
 */
package com.telravio.directcontrol.appstore;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.cbe.CBEUtils;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json parser for app list get from server.
 */
public final class AppsJsonParser {
	private static final String TAG = "AppsJsonParser";
	public static final String VALUE_APP_TYPE_ANDROID = "Android";

	/**
	 * The TAG_ constants are JSON keys read from each app entry, and the VALUE_ and DESTINATION
	 * constants are the string values those keys are compared against.
	 */
	public static final String TAG_INSTALL_TARGET = "InstallTarget";
    public static final String TAG_INSTALL_DESTINATION = "Destination";
    public static final String INSTALL_DESTINATION_CONTAINER = "Container";
    public static final String INSTALL_DESTINATION_DEVICE = "Device";

    public static final String TAG_APP_SOURCE = "MobileAppSource";
	public static final String VALUE_APPSTORE = "AppStore";
	public static final String VALUE_INHOUSE = "InHouse";

	public static final String TAG_APP_TYPE = "AppType";
	public static final String TAG_MOBILE_APP_TYPE = "MobileAppType";
	
	public static final String TAG_WEB_APP_TYPE = "WebAppType";
	public static final String TAG_WEB_UP_APP_TYPE = "WebUPAppType";
	public static final String TAG_USERNAME = "Username";
	public static final String TAG_URL = "Url";
	public static final String TAG_USERNAMERO = "UsernameRO";
	
	public static final String TAG_HIDE = "Hide";
	public static final String TAG_SHOWSTATE = "ShowState";
	public static final String TAG_LOCKEDREASON = "LockedReason";
	
	/**
	 * These are matched with case-sensitive equals against the ShowState value, so any other
	 * casing leaves showState unchanged.
	 */
	private static final String SHOWSTATE_ELEVATE_VALUE = "Elevate";
	private static final String SHOWSTATE_LOCKED_VALUE = "Locked";

	public static final String CBE_UNSUPPORT = "Unsupported";
	public static final String TAG_CBEMINVERSION = "CbeMinVersion";
	public static final String TAG_NEED_MOBILE_BROWER_PLUGIN = "NeedMobileBrowserPlugin";

	public static final String TAG_IS_NEW_APP = "IsNewApp";
	public static final String TAG_ADMIN_TAG = "AdminTag";
	public static final String TAG_CATEGORY = "Category";
	public static final String TAG_DERIVED_CREDS_SUPPORTED = "DerivedCredsSupported";
	
	/**
	 * These are matched exactly, case included, in getWebAppType, while the two WebUPAppType
	 * values are matched ignoring case.
	 */
	private static final String WEB_APP_TYPE_USERPASSWORD = "UsernamePassword";
	private static final String WEB_APP_TYPE_BOOKMARK = "Bookmark";
	private static final String WEB_APP_TYPE_SAML = "Saml";
	private static final String WEB_APP_TYPE_WSFED = "WsFed";
	private static final String WEB_UP_APP_CBE_TYPE = "BrowserExtension";
	private static final String WEB_UP_APP_NTLMBASIC_TYPE = "NtlmBasic";
	
	public static final String TAG_PARTITION_KEY = "_PartitionKey";
	public static final String TAG_ROW_KEY = "_RowKey";
	public static final String TAG_NAME = "Name";
	public static final String TAG_DISPLAY_NAME = "DisplayName";
	public static final String TAG_DESCRIPTION = "Description";
	public static final String TAG_ICON = "Icon";
	public static final String TAG_AUTOMATIC = "Automatic";
	public static final String TAG_PACKAGE_ID = "MobileAppPackageId";
	public static final String TAG_VERSION = "Version";
	public static final String TAG_VERSION_NAME = "VersionName";
	public static final String TAG_PASSWORDISSET = "PasswordIsSet";
	
	public static final String TAG_SHORTCUT = "Shortcut";
	public static final String TAG_PERSONAL = "Personal";

	public static final String TAG_USERNAME_IS_SHARED = "UsernameIsShared";
	
	public static final String APPTYPE_WEB = "Web";
	public static final String APPTYPE_MOBILE = "Mobile";
	
	private AppsJsonParser()
	{
	}
	
	/**
	 * Parse apps from web service.
	 * 
	 * @return the app holder that hold web app and mobile app list (if MDM enable).
	 * @throws JSONException
	 */
	public static AppsHolder parse(JSONArray jsAppList) throws JSONException
	{
		// The flag is read once per parse call, so when MDM is off every mobile entry is passed
		// over without being read.
		final boolean shouldParseMobileApps = MDMUtils.isMDMEnabled();
		
		TelravioApplication application = TelravioApplication.getAppInstance();
		ADevice aDevice = ADevice.getInstance(application);
		String url = aDevice.url;
		// Icon paths that start with "/" are resolved against this URL with the "webrole/" segment
		// taken out.
		final String loginUrl = url.replace("webrole/", "");

		AppsHolder appsHolder = new AppsHolder();
		appsHolder.webApps = new ArrayList<WebApp>();
		appsHolder.mobileApps = new ArrayList<MobileApp>();

		for (int i = 0; i < jsAppList.length(); i ++) {
			// This call sits outside the try, so an array element that is not a JSON object throws
			// out of parse instead of being skipped.
			JSONObject jsItem = jsAppList.getJSONObject(i);
			// Entries without an AppType are ignored quietly, with no log line.
			if (jsItem.has(TAG_APP_TYPE)) {
				try {
					if (jsItem.getString(TAG_APP_TYPE).equals(APPTYPE_WEB)) {
						// Both flags default to false, so a web entry that has neither key is
						// never listed.
						boolean automatic = false;
						boolean shortcut = false;
						if (jsItem.has(TAG_AUTOMATIC)) {
							automatic = jsItem.getBoolean(TAG_AUTOMATIC);
						}
						if (jsItem.has(TAG_SHORTCUT)) {
							shortcut = jsItem.getBoolean(TAG_SHORTCUT);
						}
						if (jsItem.has(TAG_PERSONAL)) {
							// The Personal value is only logged and has no effect on the result.
							boolean personal = jsItem.getBoolean(TAG_PERSONAL);
							LogUtil.debug(TAG, "Personal app:" + personal);
						}
                        if (automatic || shortcut) {
                            appsHolder.webApps.add(parseWebApp(jsItem, loginUrl));
                        }
					}	else if (shouldParseMobileApps && jsItem.getString(TAG_APP_TYPE).equals(APPTYPE_MOBILE) &&
                                jsItem.getString(TAG_MOBILE_APP_TYPE).equals(VALUE_APP_TYPE_ANDROID))	{
                        MobileApp app = parseMobileApp(jsItem, loginUrl);
                        // A null result means the install destination was missing or unknown, and
                        // the app is left out.
                        if (app != null) {
                            appsHolder.mobileApps.add(app);
                        }
					}
				} catch (Exception ex) {
					LogUtil.warning(TAG, "Malformed application entry, skip it."); 
				}
			}
		}
		
		// Sorting happens after all entries are collected, which means the input order has no
		// effect on the output order.
		sort(appsHolder.webApps);
		sort(appsHolder.mobileApps);

		return appsHolder;
	}
	
	/**
	 * Helper function to sort app list by alphabet order.
	 * 
	 * @param apps need to be sorted.
	 */
	private static void sort(List<? extends App> apps) {
		// Lists of zero or one element are left as they are.
		if (apps != null && apps.size() > 1) {
			Collections.sort(apps, new Comparator<App>() {
				@Override
				public int compare(App app1, App app2) {
					// Null apps are ordered after non-null ones, then null names after non-null
					// names. Otherwise names are compared ignoring case, so "alpha" comes before
					// "Beta".
					if (app1 == null & app2 == null) {
						return 0;
					} else if (app1 != null && app2 == null) {
						return -1;
					} else if (app1 == null && app2 != null) {
						return 1;
					}
					if (app1.name != null && app2.name == null) {
						return -1;
					} else if (app1.name == null && app2.name != null) {
						return 1;
					} else if (app1.name == null && app2.name == null) {
						return 0;
					}
					return app1.name.compareToIgnoreCase(app2.name);  
				}
			});
		}
	}

	/**
	 * Helper function to parse web app
	 *
	 * @param jsItem, appJson, representation of web app
	 * @param loginUrl, login server url
	 */
	 private static WebApp parseWebApp(JSONObject jsItem, String loginUrl) throws JSONException {
        WebApp app = new WebApp();

        // The common properties are filled first, so a missing Name, _RowKey, Description or Icon
        // throws before any web-specific field is read.
        parseCommonProperties(app, jsItem, loginUrl);

        if (jsItem.has(TAG_URL)) {
            app.url = jsItem.getString(TAG_URL);
        }

        // An entry with Username must also carry PasswordIsSet as a boolean, because getBoolean
        // throws otherwise and the whole entry is skipped.
        if (jsItem.has(TAG_USERNAME)) {
            app.webUPAppType = WebApp.USER_AUTH_WEB_APP;
            app.username = jsItem.getString(TAG_USERNAME);
            app.isPasswordSet = jsItem.getBoolean(TAG_PASSWORDISSET);

            if (jsItem.has(TAG_USERNAMERO)) {
                app.usernameRO = jsItem.getBoolean(TAG_USERNAMERO);
            }
        }

        if (jsItem.has(TAG_NEED_MOBILE_BROWER_PLUGIN)) {
            app.needMobileBrowerPlugin = jsItem.getBoolean(TAG_NEED_MOBILE_BROWER_PLUGIN);
        }

        if (jsItem.has(TAG_WEB_APP_TYPE)) {
            String webAppTypeString = jsItem.getString(TAG_WEB_APP_TYPE);
            app.webAppType = getWebAppType(webAppTypeString);
        }

        // Either BrowserExtension or NtlmBasic in any casing marks the app as needing the browser
        // extension; any other value leaves the flag at its default.
        if (jsItem.has(TAG_WEB_UP_APP_TYPE)) {
            String appType = jsItem.getString(TAG_WEB_UP_APP_TYPE);
            if (!StringUtils.isEmpty(appType) &&
                    (appType.equalsIgnoreCase(WEB_UP_APP_CBE_TYPE) || appType.equalsIgnoreCase(WEB_UP_APP_NTLMBASIC_TYPE))) {
                app.needBrowserExtension = true;
            }
        }

        boolean isUsernameShared = jsItem.optBoolean(TAG_USERNAME_IS_SHARED, false);
        app.isUsernameShared = isUsernameShared;

        // optString gives an empty string when the key is missing, so equals is called safely and
        // showState keeps its default.
        String showState = jsItem.optString(TAG_SHOWSTATE);
        if (showState.equals(SHOWSTATE_ELEVATE_VALUE)) {
            app.showState = WebApp.SHOWSTATE_ELEVATE;
        } else if (showState.equals(SHOWSTATE_LOCKED_VALUE)) {
            app.showState = WebApp.SHOWSTATE_LOCKED;
        }

        app.lockReason = jsItem.optString(TAG_LOCKEDREASON);
        // An absent or empty LockedReason falls back to the app's localized locked message.
        if (StringUtils.isEmpty(app.lockReason)) {
            app.lockReason = TelravioApplication.getAppInstance().getString(R.string.webapps_app_locked_msg);
        }

        app.minCBEVersion = jsItem.optString(TAG_CBEMINVERSION);
        // The version check only runs for apps that need the browser extension. The value
        // "Unsupported" short-circuits the check and marks the app unsupported without asking
        // CBEUtils.
        if (app.minCBEVersion != null && app.needBrowserExtension) {
            app.isUnsupportedCBEVersion = CBE_UNSUPPORT.equalsIgnoreCase(app.minCBEVersion) ||
                    !CBEUtils.isSupportedCBEVersion(TelravioApplication.getAppInstance(), app.minCBEVersion);
        }

        app.isNewApp = jsItem.optBoolean(TAG_IS_NEW_APP);
        app.adminTag = jsItem.optString(TAG_ADMIN_TAG);
        app.category = jsItem.optString(TAG_CATEGORY);
        app.isDerivedCredsSupported = jsItem.optBoolean(TAG_DERIVED_CREDS_SUPPORTED);
		return app;
	}

	/**
	 * Builds a MobileApp from an entry. It returns null when no valid install destination applies,
	 * and throws when MobileAppSource or a required common key is missing.
	 */
	private static MobileApp parseMobileApp(JSONObject jsItem, String loginUrl) throws JSONException {

        MobileApp app = new MobileApp();

        parseCommonProperties(app, jsItem, loginUrl);

        app.partitionKey = jsItem.optString(TAG_PARTITION_KEY);
        // For mobile apps, the Automatic flag is stored as recommended, not used as a filter the
        // way it is for web apps.
        app.recommended = jsItem.optBoolean(TAG_AUTOMATIC);
        app.packageName = jsItem.optString(TAG_PACKAGE_ID).trim();
        String source = jsItem.getString(TAG_APP_SOURCE);
        // AppStore gives type 0 and InHouse gives type 1. An in-house entry must also carry an
        // integer Version, since getInt throws otherwise. Any other source leaves type and version
        // at their defaults.
        if (source.equals(VALUE_APPSTORE)) {
            app.type = 0;
            app.versionName = jsItem.optString(TAG_VERSION_NAME).trim();
        } else if (source.equals(VALUE_INHOUSE)) {
            app.type = 1;
            app.versionName = jsItem.optString(TAG_VERSION_NAME).trim();
            app.versionCode = jsItem.getInt(TAG_VERSION);
        }

        String installDestination = jsItem.optString(TAG_INSTALL_DESTINATION);
        // The VPN check comes before the Destination check, so a VPN package gets target 0 even
        // when Destination is missing or unknown.
        if (AppUtils.isVPNApp(app.packageName)){// vpn client app can only get installed to device
            app.installTarget = 0;
        } else if (!StringUtils.isEmpty(installDestination)) {
            if (installDestination.equals(INSTALL_DESTINATION_CONTAINER)) {// Container
                app.installTarget = 1;
            } else if (installDestination.equals(INSTALL_DESTINATION_DEVICE)) {// Device
                app.installTarget = 0;
            } else {
                LogUtil.error(TAG, "Unknown destination sent for app:" + app.name +
                        ":" + installDestination);
                // Returning null here is how parse is told to drop the app; no exception is
                // thrown.
                return null;
            }
        } else {
            LogUtil.error(TAG, "No destination sent for app:" + app.name);
            return null;
        }
		return app;
	}

	/**
	 * Fills the fields shared by web and mobile apps. _RowKey, Name, Description and Icon are
	 * required and throw when absent, while DisplayName, _PartitionKey and Hide are optional.
	 */
	private static void parseCommonProperties(App app, JSONObject jsItem, String loginUrl) throws JSONException {
		app.rowKey = jsItem.getString(TAG_ROW_KEY);
		app.name = jsItem.getString(TAG_NAME);
		String displayName = jsItem.optString(TAG_DISPLAY_NAME);
		// An empty or missing DisplayName falls back to Name, so displayName is always the Name
		// string or a non-empty value.
		if (displayName == null || StringUtils.isEmpty(displayName)) {
			displayName = app.name;
		}
		app.displayName = displayName;		
		String partitionKey = jsItem.optString(TAG_PARTITION_KEY);
		// The "global" match ignores case. Because sort orders by name, global apps are sorted by
		// their display name.
		if (partitionKey != null && partitionKey.equalsIgnoreCase("global")) {
			// global apps use the display name as name.
			app.name = displayName;
		}
		app.description = jsItem.getString(TAG_DESCRIPTION);
		app.icon = jsItem.getString(TAG_ICON);
		// Only root-relative icon paths are prefixed with loginUrl; any other value is kept as
		// sent.
		if (app.icon.startsWith("/")) {
			app.icon = loginUrl + app.icon; 
		}
        app.hide = jsItem.optBoolean(TAG_HIDE);
	}

	/**
	 * Maps the WebAppType string to a WebApp constant by exact match. Unrecognized values,
	 * including different casing, give WEB_APP_TYPE_UNKNOWN.
	 */
	private static int getWebAppType(String webAppTypeString) {
		int webAppType = WebApp.WEB_APP_TYPE_UNKNOWN;
		if (webAppTypeString.equals(WEB_APP_TYPE_USERPASSWORD)) {
			webAppType = WebApp.WEB_APP_TYPE_USERPASSWORD;
		} else if (webAppTypeString.equals(WEB_APP_TYPE_BOOKMARK)) {
			webAppType = WebApp.WEB_APP_TYPE_BOOKMARK;
		} else if (webAppTypeString.equals(WEB_APP_TYPE_SAML)) {
			webAppType = WebApp.WEB_APP_TYPE_SAML;
		} else if (webAppTypeString.equals(WEB_APP_TYPE_WSFED)) {
			webAppType = WebApp.WEB_APP_TYPE_WSFED;
		}
		return webAppType;
	}

}
