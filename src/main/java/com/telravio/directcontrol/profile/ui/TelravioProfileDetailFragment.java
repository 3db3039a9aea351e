/*
 * Builds a page that lists the policies of one policy group, with icons that flag failed or
 * unsupported entries. The fragment is opened with either a numeric "content type" argument, which
 * setUpUI maps to a display method, or a "profile_type" identity string, which
 * setUpUIByProfileIdentity maps to one. Each display method reads policies from the database or
 * from a cached policy controller, clears the shared mMainScreen, sets the toolbar title, and adds
 * rows through the preference factory methods near the end of the class. When a method adds
 * nothing, it usually adds a single placeholder row instead. onStart queues a policy reload, and
 * while the page is resumed, UpdateUIReceiver redraws it when update broadcasts arrive.
 */
package com.telravio.directcontrol.profile.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.knox.certificate.KnoxCert;
import com.telravio.agent.samsung.knox.email.KnoxEmailAccount;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.afw.AfwRoamingManager;
import com.telravio.directcontrol.afw.AfwVPNManager;
import com.telravio.directcontrol.afw.apprestrictions.AfwAppRestrictionViewLsntr;
import com.telravio.directcontrol.afw.certs.AfwCert;
import com.telravio.directcontrol.afw.restrictions.AfwRestrictionUtils;
import com.telravio.directcontrol.apn.ApnController;
import com.telravio.directcontrol.app.activity.BaseFragmentActivity;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyManagerUltility;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.bluetooth.BluetoothPolicyManagerUtility;
import com.telravio.directcontrol.bookmarks.Bookmark;
import com.telravio.directcontrol.bookmarks.BookmarkClickListener;
import com.telravio.directcontrol.bookmarks.BookmarksPolicyController;
import com.telravio.directcontrol.bookmarks.BookmarksPolicyUtils;
import com.telravio.directcontrol.certauth.zso.ZsoCert;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.db.SqliteUtils;
import com.telravio.directcontrol.email.EmailAccount;
import com.telravio.directcontrol.email.EmailAccountViewClickLsntr;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.exchange.ExchangeManager;
import com.telravio.directcontrol.exchange.ExchangeManagerAFW;
import com.telravio.directcontrol.exchange.ExchangeViewClickLsntr;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerSAFE;
import com.telravio.directcontrol.firewall.FirewallPolicyController;
import com.telravio.directcontrol.firewall.FirewallPolicyManagerUltility;
import com.telravio.directcontrol.firewall.mdm56.FirewallPolicyControllerMDM56;
import com.telravio.directcontrol.firewall.mdm56.FirewallPolicyMDM56Utils;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.kiosk.DeviceKioskMode;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.KnoxProfileViewClickLsntr;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.knox.advancedrestrictions.KnoxCCModeViewListener;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.certificate.KnoxCertificateManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.email.KnoxEmailViewListener;
import com.telravio.directcontrol.knox.exchange.KnoxExchangeViewListener;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.passcode.PasscodeUtils;
import com.telravio.directcontrol.knox.seandroid.KnoxSEAndroidManagerUtility;
import com.telravio.directcontrol.knox.syncdata.KnoxSyncDataManager;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.knox.vpn.KnoxVpn2Manager;
import com.telravio.directcontrol.knox.vpn.KnoxVpnProfileViewClickLsntr;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyController;
import com.telravio.directcontrol.restriction.RestrictionPolicyMap;
import com.telravio.directcontrol.restriction.RestrictionSafePolicyController;
import com.telravio.directcontrol.security.SecurityViewClickLsntr;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.telravio.directcontrol.vpn.samsung.KnoxEnterpriseVpnManager;
import com.telravio.directcontrol.vpn.samsung.MyVPNConfiguration;
import com.telravio.directcontrol.vpn.samsung.VPNManagerSAFE;
import com.telravio.directcontrol.vpn.samsung.VPNViewClickLsntr;
import com.telravio.directcontrol.wifi.WifiConfigObj;
import com.telravio.directcontrol.wifi.WifiProfileManager;
import com.telravio.directcontrol.wifi.WifiViewClickLsntr;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerUltility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile Detail Fragment. It will show the detailed information for a certain policy group.
 */
public class TelravioProfileDetailFragment extends PreferenceFragment{
	
	public static final String TAG = "TelravioProfileDetailFragment";
	/**
	 * Root screen taken from R.xml.profile_detail. Every display method empties and refills it,
	 * and the placeholder checks read its preference count, so it holds exactly one page at a
	 * time.
	 */
	private PreferenceScreen mMainScreen;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Registered in onResume and unregistered in onPause, so update broadcasts only redraw the
	 * page while it is in front.
	 */
	private UpdateUIReceiver mUpdateReceiver;
	/**
	 * Page selector read from the "content type" argument. It is 0 when the argument is absent,
	 * which sends setUpUI to its default branch. UpdateUIReceiver also compares it with the
	 * content type carried by group update broadcasts.
	 */
	private int mContentType;
	/**
	 * Read once in onCreate and used by getResIdByStatus. displayVPNProfile asks
	 * SamsungAgentManager again each time it draws instead of using this field.
	 */
	private boolean mIsSAFEDevice = false;
	/**
	 * Built once in onCreate with both update actions and reused for every registration in
	 * onResume.
	 */
	private IntentFilter mUpdateFilter;
	/**
	 * Database singleton used by the display methods that go through the field. Other methods
	 * fetch the same singleton into a local variable.
	 */
	private DBAdapter mAdapter;
	/**
	 * Identity string from the "profile_type" argument. It picks the page in
	 * setUpUIByProfileIdentity and the reload set in onStart. It is always compared with
	 * StringUtils.equals, so a null value matches nothing instead of throwing.
	 */
	private String mProfileIdentity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated XML must contain a PreferenceScreen whose key is
		// R.string.profile_detail_main, because the lookup and cast below depend on it.
		addPreferencesFromResource(R.xml.profile_detail);
		// The device type is fixed for the fragment's lifetime once captured here.
		mIsSAFEDevice = SamsungAgentManager.getInstance().isSAFEDevice();
		mUpdateFilter = new IntentFilter();
		// monitor the policy update.
		mUpdateFilter.addAction("ACTION_GROUP_POLICY_UPDATE");
		mUpdateFilter.addAction("ACTION_POLICY_UPDATE");
		mUpdateReceiver = new UpdateUIReceiver();
		// Both argument reads that follow call getArguments() directly, so the fragment must be
		// created with an arguments bundle or onCreate throws.
		mAdapter = DBAdapter.getDBInstance();
		// Get the related policy type
		mContentType = this.getArguments().getInt("content type", 0);
		// This may be null for pages opened by content type. setUpUIByProfileIdentity then matches
		// nothing and only logs.
		mProfileIdentity = this.getArguments().getString("profile_type");
		LogUtil.info(TAG, "display policy type: "+mContentType);
		// All later drawing goes into this screen. The cast fails if the key in the XML names a
		// different preference type.
		mMainScreen = (PreferenceScreen) findPreference(getString(R.string.profile_detail_main));
		// LocalBroadcastManager delivers only within this process. The instance is kept for the
		// register and unregister pair in onResume and onPause.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// PreferenceFragment's layout holds a ListView with the standard android list id. The
		// padding goes on the list rather than the root view, so the rows are inset inside the
		// page.
		View list = v.findViewById(android.R.id.list);
		// add the padding for the list
		if (list != null) {
			// The same dimension is used for all four sides.
			int padding = getResources().getDimensionPixelSize(R.dimen.profile_detail_background_padding);
			list.setPadding(padding, padding, padding, padding);
		} else {
			LogUtil.debug(TAG, "listView is null");
		}
		return v;
	}

	// Profiles that do not reload policies when the page is started
	private boolean isInExceptionalList(String profileIdentifier) {
		// The Wi-Fi profile page and the Exchange profile page skip the reload in onStart. Because
		// StringUtils.equals handles null, a null identity returns false, so pages opened by
		// content type always reload.
		return StringUtils.equals("wifi_profile_key", profileIdentifier)
				|| StringUtils.equals("exchange_profile_key", profileIdentifier);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Nothing is queued unless the stored STATUS preference equals the logged-in value. An
		// absent preference reads as "" and also skips the reload.
		if (TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
			// load policies when user enters this page
			if (isInExceptionalList(mProfileIdentity) == false) {
				if (StringUtils.isNotBlank(mProfileIdentity)) {
					// An entry in the AFW map wins. Otherwise the device map is used. An identity
					// found in neither map leaves identifiers null, so nothing is queued.
					final String[] identifiers = TelravioProfileUltility.mAfwPolicyPreferenceControllers.get(mProfileIdentity) 
							!= null ? TelravioProfileUltility.mAfwPolicyPreferenceControllers.get(mProfileIdentity)
							:
							TelravioProfileUltility.mDevicePolicyPreferenceControllers.get(mProfileIdentity);
					if (identifiers != null) {
						// loadPolicy runs on the thread module's background queue, off the main
						// thread. The page itself is drawn from current data in onResume, and
						// newer results reach it only through the broadcasts handled by
						// UpdateUIReceiver.
						ThreadModule.getInstance().enqueueTask(new Runnable(){
							@Override
							@RunOnBackgroundThread
							public void run() {
								ProfileManager.getProfileController().loadPolicy(identifiers);
							}
						});
					}
				} else {
					// Runs the reload tasks tied to this content type one after another through
					// the shared AsyncTaskController.
					AsyncTaskController.getInstance().runProfileAsyncTaskSerially(mContentType);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When logged in, the page is drawn from current data first, then the receiver is
		// registered so later updates redraw it. When not logged in, both steps are skipped and
		// the screen keeps the rows from the inflated XML.
		if (TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
			setUpUI();
			mLocalBroadcastManager.registerReceiver(mUpdateReceiver, mUpdateFilter);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Runs even when onResume skipped registration. LocalBroadcastManager returns without
		// effect for a receiver it does not hold.
		mLocalBroadcastManager.unregisterReceiver(mUpdateReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Asks AbstractDialogPreference to close its dialog, so a dialog opened from a row does
		// not outlive the fragment.
		closeAllDialog();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.debug(TAG, "onOptionsItemSelected--->");
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Each case calls one display method, and that method fully rebuilds mMainScreen. The numeric
     * cases must match the "content type" values used both in the fragment arguments and in
     * ACTION_GROUP_POLICY_UPDATE broadcasts.
     */
    private void setUpUI() {
    	LogUtil.debug(TAG, "setUpUI");
        // Content types not listed, including 0 for a missing argument, fall to
        // setUpUIByProfileIdentity, which picks the page by profile identity instead.
        switch (mContentType) {
        case 101:
        	displayKnoxPasscodePolicies();
        	break;
        case 102:
        	displayKnoxExchangePolicies();
        	break;
        case 103:
        	displayKnoxRestrictionPolicies();
        	break;
        case 104:
        	displayKnoxBrowserPolicies();
        	break;
        case 105:
        	displayKnoxEmailPolicies();
        	break;
        case 106:
        	displayKnoxEmailPermissionPolicies();
        	break;
        case 108:
        	displayKnoxVpnPolicies();
        	break;
        case 109:
        	displayKnoxApplicationPolicies();
        	break;
        case 110:
        	displayKnoxFirewallPolicies();
        	break;
        case 111:
        	displayKnoxDeviceAccountPolicies();
        	break;
        case 113:
        	displayKnoxAttestationPolicy();
        	break;
        case 114:
        	displayKnoxCertificatePolicy();
        	break;
        case 115:
        	displayKnoxAuditLogPolicy();
        	break;
        case 116:
        	displayKnoxSystemVpnPolicies();
        	break;
        case 119:
            displayKnoxGooglePlayPolicies();
            break;
        case 120:
            displayKnoxTIMAKeyStorePolicies();
            break;
        case 121:
            displayKnoxAdvancedRestrictionPolicies();
            break;
        case 124:
            displayKnoxBilling();
            break;
        case 123:
            displayKnoxSyncDataType();
            break;
        case 125:
        	displayKnoxContainerCertPolicy();
            break;
        case 126:
        	displayKnoxDeviceRestrictionPolicy();
            break;
        default:
        	setUpUIByProfileIdentity();
        	LogUtil.debug(TAG, "content type is wrong, contenttype="+mContentType);
            break;
        }
        // getTitle reads back the title that the chosen display method has just set on the host
        // activity.
        LogUtil.info(TAG, "Display policy : "+getTitle());
    }
    
    /**
     * A chain of null-safe string comparisons: the first equal key wins, and each key calls
     * exactly one display method. A null or unknown identity only logs a warning and leaves
     * mMainScreen untouched.
     */
    private void setUpUIByProfileIdentity() {

        
        if (StringUtils.equals(mProfileIdentity, "restriction_policy_key")) {
        	displayRestrictionPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "wifi_profile_key")) {
        	displayWifiProfile();
        } else if (StringUtils.equals(mProfileIdentity, "vpn_profile_key")) {
        	displayVPNProfile();
        } else if (StringUtils.equals(mProfileIdentity, "exchange_profile_key")) {
        	displayExchangeAccountPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "security_policy_key")) {
        	displaySecurityPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "device_inventory_policy_key")) {
        	displayDeviceInventoryPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "roaming_policy_key")) {
        	displayRoamingPolicySAFE();
        } else if (StringUtils.equals(mProfileIdentity, "wifi_policy_key")) {
        	displayWifiPolicySAFE();
        } else if (StringUtils.equals(mProfileIdentity, "application_policy_key")) {
        	displayApplicationPolicySAFE();
        } else if (StringUtils.equals(mProfileIdentity, "firewall_policy_key")) {
        	displayFirewallPoliciesSAFE();
        } else if (StringUtils.equals(mProfileIdentity, "firewall_policy_mdm56_key")) {
        	displayFirewallPoliciesMDM56();
        } else if (StringUtils.equals(mProfileIdentity, "bluetooth_policy_key")) {
        	displayBluetoothPoliciesSAFE();
        } else if (StringUtils.equals(mProfileIdentity, "vpn_policy_key")) {
        	displayVPNPoliciesSAFE();
        } else if (StringUtils.equals(mProfileIdentity, "email_account_policy_safe_key")) {
        	displayEmailAccountPolicies();
        } else if (StringUtils.equals(mProfileIdentity, "apn_setting_safe_key")) {
        	displayApnSetting();
        } else if (StringUtils.equals(mProfileIdentity, "kiosk_policy_safe_key")) {
        	displayKioskPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "afw_app_enable_system_app_key")) {
        	displayAfwEnableSystemAppPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "afw_restrictions_key")) {
        	displayAfwRestrictionPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "afw_roaming_key")) {
        	displayAfwRoamingPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "afw_exchange_key")) {
        	displayAfwExchangeProfile();
        } else if (StringUtils.equals(mProfileIdentity, "afw_cert_key")) {
        	displayAfwCertPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "afw_app_restrictions_key")) {
        	displayAfwAppRestrictionPolicy();
        } else if (StringUtils.equals(mProfileIdentity, "afw_vpn")) {
        	displayAfwVPNSetting();
        } else if (StringUtils.equals(mProfileIdentity, "bookmarks_setting_safe_key")) {
        	displayBookmarkPoliciesSAFE();
        } else if (StringUtils.equals(mProfileIdentity, "com.telravio.mobile.certificate.androidforwork.devicezso.")) {
        	displayZsoCertInstallStatus();
        } else {
        	LogUtil.warning(TAG, "show nothing on unknown profile: " + mProfileIdentity);
        }

    }
    
    /**
     * Shows the kiosk mode row from the kiosk controller, then one row per stored kiosk
     * restriction from database group 25, then a placeholder if nothing was added.
     */
    private void displayKioskPolicy() {
    	LogUtil.debug(TAG, "displayKioskPolicy-begin");
    	// Clearing first lets a redraw caused by an update broadcast replace the rows instead of
    	// appending duplicates. Every display method starts the same way.
    	mMainScreen.removeAll();
    	// Sets title in the action bar.
		setTitle(getString(R.string.policy_kiosk_safe_title));
		DeviceKioskMode deviceKioskMode = null;
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController(
				"com.telravio.mobile.kiosk");
		// A missing controller, or one of another type, skips the kiosk mode row and leaves only
		// the restriction rows.
		if (controller != null && (controller instanceof DeviceKioskManager)) {
			deviceKioskMode = ((DeviceKioskManager) controller).getKioskPolicy();
		}
		if (deviceKioskMode != null) {
			addKioskModePolicyPreference(deviceKioskMode, mMainScreen);
		}
		// display restriction List
		List<SimplePolicyObject> policyKioskSAFEList = mAdapter.getProfilePoliciesSAFE(25);
        // Restrictions whose name has no display string are dropped inside
        // addKioskRestrictionPolicyPreference, so the loop can add fewer rows than the list holds.
        for (SimplePolicyObject object : policyKioskSAFEList) {
        	addKioskRestrictionPolicyPreference(object, mMainScreen);
        }
        // The placeholder appears only when neither the mode row nor any restriction row was
        // added.
        if (mMainScreen.getPreferenceCount() == 0) {
        	mMainScreen.addPreference(createPreference(getString(R.string.no_kiosk_policy_set), ""));
        }
        LogUtil.debug(TAG, "displayKioskPolicy-end");
    }
    
    /**
     * Merges the cached restriction policies of two controllers onto one page. The standard
     * controller's rows come first, then the SAFE controller's, each in its map's iteration order.
     */
    private void displayRestrictionPolicy() {
    	LogUtil.debug(TAG, "displayRestrictionPolicy-begin");
    	mMainScreen.removeAll();
    	// Sets title in the action bar.
		setTitle(getString(R.string.profile_detail_restriction_title));
		// display restriction List
        AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions");
        // instanceof is false for a null controller, so a missing controller adds no rows instead
        // of throwing.
        if (controller instanceof RestrictionPolicyController){
        	Map<Integer, SimplePolicyObject> policiesInCache = ((RestrictionPolicyController)controller).getPoliciesInCache();
        	// getPoliciesInCache may return null, and that case is treated as no policies.
        	if (policiesInCache != null) {
        		Collection<SimplePolicyObject> polices = policiesInCache.values();
                for (SimplePolicyObject object:polices) {
                	addRestrictionPolicyPreference(object, mMainScreen);
                }
        	}
        }
        // The SAFE controller is checked independently of the first one, so a device can show rows
        // from either controller or from both.
        AbstractPolicyController controller2 = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions.safe");
        if (controller2 instanceof RestrictionSafePolicyController) {
        	Map<Integer, SimplePolicyObject> policiesInCache = ((RestrictionSafePolicyController) controller2).getPoliciesInCache();
        	if (policiesInCache != null) {
        		Collection<SimplePolicyObject> polices = policiesInCache.values();
                for (SimplePolicyObject object:polices) {
                	addRestrictionPolicyPreference(object, mMainScreen);
                }

        	}
        }
        // The placeholder is used only when neither controller added a row.
        if (mMainScreen.getPreferenceCount() == 0) {
        	mMainScreen.addPreference(createPreference(getString(R.string.no_device_restrictions_set), ""));
        }
        LogUtil.debug(TAG, "displayRestrictionPolicy-end");
    }
    
    /**
     * Adds one row for a restriction that RestrictionPolicyMap can translate. A string id of 0
     * means there is no translation, so the policy is only logged and no row is added. The value
     * reads enabled only for a case-insensitive "true", because Boolean.valueOf maps any other
     * text, including null, to false. Example: mPolicyValue "TRUE" gives enabled, "1" gives
     * disabled.
     */
    private void addRestrictionPolicyPreference(SimplePolicyObject object, PreferenceScreen parentPref) {
    	final String popupTitle = getString(R.string.restrction_popup_title);
        int strid = RestrictionPolicyMap.getDisplayStringId(object.mPolicyName);
        if(strid==0){
        	LogUtil.debug(TAG, "policyName="+object.mPolicyName+", strId="+strid);
        } else{
	        String value;
	        if (Boolean.valueOf(object.mPolicyValue)) {
	            value = getString(R.string.enabled);
	        } else {
	            value = getString(R.string.disabled);
	        }
	        int resId = 0;
	        PolicyOnClickListener lsnr = null;
	        // A failed set result gets the warning icon when the policy is supported and the about
	        // icon when it is not, plus a listener that explains the failure. A successful one
	        // gets no icon and no listener.
	        if (!object.mPolicySetResult) {
	            if (object.mPolicySupported) {
	                resId = R.drawable.icn_warning;
	            } else {
	                resId = R.drawable.icn_about;
	            }
	            lsnr = new PolicyOnClickListener(object, getContext(), popupTitle);
	        }
	        parentPref.addPreference(createImagePreference(getString(strid), value, resId, lsnr ));
        }
    }

    	
    /**
     * Builds the single kiosk mode row. An enabled mode shows the enabled text followed by the
     * kiosk type from getKioskSummaryString. A disabled mode shows only the disabled text.
     */
    private void addKioskModePolicyPreference(DeviceKioskMode deviceKioskMode, PreferenceScreen parentPref) {
    	final String popupTitle = getString(R.string.kiosk_popup_title);
    	String policyName = getString(R.string.kiosk_mode);
    	String summary;
    	if(deviceKioskMode.isKioskModeEnabled){
    		summary = getString(R.string.enabled) + getKioskSummaryString(deviceKioskMode);
    	}
    	else{
    		summary = getString(R.string.disabled);
    	}
        int resId = 0;
        PolicyOnClickListener lsnr = null;
        // APPLIED gets no icon or popup. ERROR gets the warning icon with the device failure
        // prompt. Every other state gets the about icon with the pending prompt. States are
        // compared by ordinal, which gives the same result as comparing the enum constants
        // directly.
        if(deviceKioskMode.policyState.ordinal() != DeviceKioskMode.PolicyState.APPLIED.ordinal()) {
        	String showMessage = "";
        	if(deviceKioskMode.policyState.ordinal() == DeviceKioskMode.PolicyState.ERROR.ordinal()){
        		resId = R.drawable.icn_warning;
        		showMessage = getString(R.string.policy_device_fail_prompt);
        		LogUtil.debug(TAG, "policy not supported");
        	} else if(deviceKioskMode.policyState.ordinal() != DeviceKioskMode.PolicyState.APPLIED.ordinal()){
        		resId = R.drawable.icn_about;
        		showMessage = getString(R.string.policy_pending_prompt);
        		LogUtil.debug(TAG, "policy not supported");
        	}
            // This listener is built from a fixed message rather than from a policy object,
            // because the kiosk mode has no SimplePolicyObject.
            lsnr = new PolicyOnClickListener(getContext(), popupTitle, showMessage);
        }
        parentPref.addPreference(createImagePreference(policyName, summary, resId, lsnr ));
    }
    

    
    /**
     * Returns a leading space followed by the type label. Example: CUSTOM with kioskPackage "p"
     * gives " <custom label>:p". A type outside the three handled ones returns just " ", so the
     * enabled text ends with a space.
     */
    private String getKioskSummaryString(DeviceKioskMode kioskMode)
    {
    	String summary = " ";
    	int kioskType = kioskMode.kioskType.ordinal();
    	if(kioskType == DeviceKioskMode.KioskType.DEFAULT.ordinal())
    	{
    		summary += getString(R.string.kiosk_type_default);
    	}
    	else if(kioskType == DeviceKioskMode.KioskType.CUSTOM.ordinal())
    	{
    		summary += (getString(R.string.kiosk_type_custom) + ":" + kioskMode.kioskPackage );
    	}
    	else if(kioskType == DeviceKioskMode.KioskType.MDM.ordinal())
    	{
    		summary += getString(R.string.kiosk_type_mdm);
    	}
    	return summary;
    }
    
    /**
     * Uses the same rules as addRestrictionPolicyPreference, but DeviceKioskManager translates the
     * names and the failure popup uses the kiosk title. A name without a translation is logged and
     * skipped.
     */
    private void addKioskRestrictionPolicyPreference(SimplePolicyObject object, PreferenceScreen parentPref) {
    	final String popupTitle = getString(R.string.kiosk_popup_title);
        int strid = DeviceKioskManager.getDisplayStringId(object.mPolicyName);
        if(strid==0){
        	LogUtil.debug(TAG, "policyName="+object.mPolicyName+", strId="+strid);
        } else{
	        String value;
	        if (Boolean.valueOf(object.mPolicyValue)) {
	            value = getString(R.string.enabled);
	        } else {
	            value = getString(R.string.disabled);
	        }
	        int resId = 0;
	        PolicyOnClickListener lsnr = null;
	        if (!object.mPolicySetResult) {
	            if (object.mPolicySupported) {
	                resId = R.drawable.icn_warning;
	            } else {
	                resId = R.drawable.icn_about;
	            }
	            lsnr = new PolicyOnClickListener(object, getContext(), popupTitle);
	        }
	        parentPref.addPreference(createImagePreference(getString(strid), value, resId, lsnr ));
        }
    }
    
    /**
     * Lists each cached Wi-Fi configuration by name, with an empty summary and a
     * WifiViewClickLsntr on every row whatever its error state.
     */
    private void displayWifiProfile() {
    	LogUtil.debug(TAG, "displayWifiPolicy-Begin");
    	mMainScreen.removeAll();
    	// Sets title in the action bar.
		setTitle(getString(R.string.profile_detail_wifi_title));
        // The controller key ends with a dot and must match the one used when the controller was
        // registered.
        AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.wifi.");
        if (controller instanceof WifiProfileManager){
            List<WifiConfigObj> policiesInCache = ((WifiProfileManager)controller).getPoliciesInCache();
            for(WifiConfigObj wifiProfile:policiesInCache){
                LogUtil.debug(TAG, "mEAPType: " + wifiProfile.mEAPType);
                AbstractDialogPreference listener = new WifiViewClickLsntr(wifiProfile, getContext());
                int imageResId;
                // errorInConfig picks the icon: 0 gives the view-more icon, 1 the warning icon,
                // and 2 or any other value the about icon.
                switch(wifiProfile.errorInConfig) {
                case 0:
    				imageResId = R.drawable.icn_viewmore;
    				break;
    			case 1:
    				imageResId = R.drawable.icn_warning;
    				break;
    			case 2:
    				imageResId = R.drawable.icn_about;
    				break;
    			default:
    				imageResId = R.drawable.icn_about;
    				break;
                }
                mMainScreen.addPreference(createImagePreference(wifiProfile.getName(), "", imageResId, listener));
            }
        }
        // The placeholder appears when the controller is missing or its cache is empty.
        if (mMainScreen.getPreferenceCount() == 0) {
        	mMainScreen.addPreference(createPreference(getString(R.string.no_wifi_networks_defined), ""));
        }
    	LogUtil.debug(TAG, "displayWifiPolicy-end");
    }
    
    /**
     * Lists the cached VPN configurations, skipping those in STATE_DELETE. Each row is titled by
     * display name and gets a VPNViewClickLsntr.
     */
    private void displayVPNProfile() {
    	mMainScreen.removeAll();
    	// Sets title in the action bar.
		setTitle(getString(R.string.profile_detail_vpn_title));
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.profile.vpn.");
		if (controller instanceof VPNManagerSAFE){
			List<MyVPNConfiguration> vpnsInDB = ((VPNManagerSAFE)controller).getPoliciesInCache();
			for (MyVPNConfiguration vpnInDB : vpnsInDB) {
				if (vpnInDB.mState != MyVPNConfiguration.State.STATE_DELETE) {
					VPNViewClickLsntr viewLstnr = new VPNViewClickLsntr(vpnInDB, getContext());
					int imageResId;
					//for SAFE container SDK starts
					if (SamsungAgentManager.getInstance().isSAFEDevice()) {
						if (MyVPNConfiguration.State.STATE_IDLE == vpnInDB.mState) {
							imageResId = R.drawable.icn_viewmore;
						} else {
							imageResId = R.drawable.icn_warning;
						}
					} else {
						imageResId = R.drawable.icn_about;
					}
					//for SAFE container SDK ends
						mMainScreen.addPreference(createImagePreference(vpnInDB.mDisplayName, "", imageResId, viewLstnr));
				}
			}
		}
		// The placeholder also covers the case where every cached configuration was in
		// STATE_DELETE.
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_vpn_networks_defined), ""));
		}
    }
    
    /**
     * Collects Exchange accounts from the touchdown controller, then replaces that list with the
     * SAFE controller's list when that controller exists. At most one controller's accounts are
     * therefore shown, with the SAFE list taking precedence.
     */
    private void displayExchangeAccountPolicy() {
    	mMainScreen.removeAll();
    	// Sets title in the action bar.
		setTitle(getString(R.string.profile_detail_exchange_title));
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.exchange.eas.touchdown.");
		List<ExchangeAccount> accountsInDB = null;
		if(controller instanceof ExchangeManager){
			accountsInDB = ((ExchangeManager)controller).getPoliciesInCache();
		}
		controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.exchange.eas.safe.");
		if (controller instanceof ExchangeManagerSAFE) {
			accountsInDB = ((ExchangeManagerSAFE)controller).getPoliciesInCache();
		}
		// accountsInDB stays null when neither controller matched, which leaves only the
		// placeholder.
		if (accountsInDB != null) {
			for (ExchangeAccount accountInDB : accountsInDB) {
				// Accounts with status 8 are left off the page. Each remaining row gets its icon
				// from getResIdByStatus and a details listener.
				if (accountInDB.mStatus != 8) {
					LogUtil.debug(TAG, "accountInDB.mExchangeType= " + accountInDB.mExchangeType + " accountInDB.mPayloadDisplayName="
							+ accountInDB.mPayloadDisplayName+ " accountInDB.mStatus=" + accountInDB.mStatus);
					ExchangeViewClickLsntr viewLstnr= new ExchangeViewClickLsntr(accountInDB,getContext());
					int resId=getResIdByStatus(accountInDB);
					mMainScreen.addPreference(createImagePreference(accountInDB.mPayloadDisplayName, "", resId, viewLstnr));
				}
			}
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_exchangeaccount_defined), ""));
		}
    }
	/**
	 * Maps an account to its row icon. Status 4 gives the view-more icon, and every other status
	 * starts from the warning icon. Only on devices that are neither SAFE nor in AFW mode can it
	 * change to the about icon: always for a CERT account, and for other types only when
	 * checkAgentInstallation returns null. Example: status 3, non-CERT, non-SAFE, not in AFW mode,
	 * no agent found gives the about icon. The same account on a SAFE device keeps the warning
	 * icon.
	 */
	protected int getResIdByStatus(ExchangeAccount account) {
        int resId=R.drawable.icn_warning;
        if(4!=account.mStatus){
            if(account.mExchangeType==ExchangeAccount.ExchangeType.CERT.ordinal()){
                if(!mIsSAFEDevice && !AfwUtils.isInAfwMode(getContext())){
                    resId=R.drawable.icn_about;
                }
            }else{
                if(!mIsSAFEDevice && !AfwUtils.isInAfwMode(TelravioApplication.getAppInstance())){
                    // for none standard Android, check whether agent installed or not
                    ExchangeManager manager=new ExchangeManager();
                    if(manager.checkAgentInstallation() == null){
                        resId=R.drawable.icn_about;
                    }
                }
            }
        }else{
            resId=R.drawable.icn_viewmore;
        }
        return resId;
    }
    
    
	/**
	 * Shows security policies from database groups 17 and 10 in one list, group 17 first. Names
	 * 105 to 109 and 410 get fixed titles, and any other name is titled unknown.
	 */
	private void displaySecurityPolicy() {
		mMainScreen.removeAll();
        setTitle(getString(R.string.profile_detail_security_title));
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> securityPolicyMap = dbAdapter.getProfilePoliciesSAFE(17);
        // addAll appends to the list returned for group 17, so that list must accept additions.
        securityPolicyMap.addAll(dbAdapter.getProfilePoliciesSAFE(10));
    	if (!securityPolicyMap.isEmpty()) {
    		for(SimplePolicyObject object:securityPolicyMap) {
    			int resId = 0;
    			int strId = 0;
    			String value = null;
    			SecurityViewClickLsntr viewLstnr = null;
    			// This icon rule differs from the other pages. An unsupported policy always gets
    			// the about icon and a listener, even when its set result is true. A supported one
    			// gets the warning icon only when setting it failed.
    			if (object.mPolicySupported) {
    				if (!object.mPolicySetResult) {
    					resId = R.drawable.icn_warning;
    					viewLstnr = new SecurityViewClickLsntr(object, getContext());
    				}
    			} else {
    				resId = R.drawable.icn_about;
    				viewLstnr = new SecurityViewClickLsntr(object, getContext());
    			}
    			
    			if (105 == object.mPolicyName) {
    				strId = R.string.policy_security_internal_storage_encryption;
    			} else if (106 == object.mPolicyName) {
    				strId = R.string.policy_security_external_storage_encryption;
    			} else if (107 == object.mPolicyName) {
    				strId = R.string.policy_security_enrollment_with_mdm_server;
    			} else if (108 == object.mPolicyName) {
    				strId = R.string.policy_security_allow_debug_logging;
    			} else if (109 == object.mPolicyName) {
    				strId = R.string.sim_card_pin_lock;
    				// value should be enabled always in SAFE container.
    				value = getString(R.string.enabled);
    			} else if (410 == object.mPolicyName) {
					strId = R.string.sim_card_removal_audit;
				}
    			
    			// The SIM PIN row keeps its forced enabled text. Other rows show enabled or
    			// disabled for an exact "true" or "false", and the raw stored value otherwise.
    			if (value == null) {
    				if(object.mPolicyValue.equals("true")) {
    					value = getString(R.string.enabled);
    				} else if (object.mPolicyValue.equals("false")) {
    					value = getString(R.string.disabled);
    				} else {
    					value = object.mPolicyValue;
    				}
    			}
    			mMainScreen.addPreference(createImagePreference(getString(strId != 0 ? strId : R.string.unknown), value, resId, viewLstnr));
    		}
    	}
    	if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_security_profile_defined), ""));
		}
    }
	
	/**
	 * Shows device inventory policies from group 7, with titles for names 700 to 706. An unmatched
	 * name keeps the unknown title.
	 */
	private void displayDeviceInventoryPolicy() {
		mMainScreen.removeAll();
        setTitle(getString(R.string.profile_detail_device_inventory_title));
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> inventoryPolicyMap = dbAdapter.getProfilePoliciesSAFE(7);
    	if (!inventoryPolicyMap.isEmpty()) {
    		for(SimplePolicyObject object:inventoryPolicyMap) {
    			String policyName = getString(R.string.unknown);
        		String values = null;
        		if (700 == object.mPolicyName) {
    				policyName = getString(R.string.policy_reset_data_call_logging);
    			} else if (701 == object.mPolicyName) {
    				policyName = getString(R.string.policy_Set_data_usage_timer);
    				// The stored timer value serves as both the plural quantity and the format
    				// argument. Example: "5" selects the plural form for 5 and inserts "5" into
    				// it. Integer.valueOf parses the stored text here.
    				values = getResources().getQuantityString(R.plurals.data_usage_timer_interval, 
    						Integer.valueOf(object.mPolicyValue), object.mPolicyValue);
    			} else if (703 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_data_call_statistics);
    			} else if (704 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_data_call_logging);
    			} else if (705 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_sms_capture);
    			} else if (706 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_wifi_statistics);
    			} else if (702 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_calling_capture);
    			}
        		
        		int resId = 0;
        		PolicyOnClickListener viewLstnr = null;
        		// Failure handling follows the common rule: warning icon if supported, about icon
        		// if not, and a popup titled with the inventory heading.
        		if (!object.mPolicySetResult) {
        			if (object.mPolicySupported) {
        				resId = R.drawable.icn_warning;
        			} else {
        				resId = R.drawable.icn_about;
        			}
        			viewLstnr = new PolicyOnClickListener(object, getContext(), getString(R.string.profile_device_inventory_title));
        		}
        		
        		// Only entries that did not get a formatted timer value fall through to the true,
        		// false or raw mapping.
        		if (values == null) {
        			if(object.mPolicyValue.equals("true")) {
        				values = getString(R.string.enabled);
        			} else if (object.mPolicyValue.equals("false")) {
        				values = getString(R.string.disabled);
        			} else {
        				values = object.mPolicyValue;
        			}
        		}
        		mMainScreen.addPreference(createImagePreference(policyName, values, resId, viewLstnr));
        	}
    	}
    	if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.policy_no_device_inventory_defined), ""));
		}
	}
	
	/**
	 * Shows roaming policies from group 9, with titles for names 601 to 604. Unlike the other
	 * pages, a value that is neither "true" nor "false" shows the unknown text instead of the raw
	 * value.
	 */
	private void displayRoamingPolicySAFE() {
		mMainScreen.removeAll();
        // The int overload of setTitle resolves the resource first, then applies the same toolbar
        // logic.
        setTitle(R.string.policy_roaming_safe_title);
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> roamingPolicyMap = dbAdapter.getProfilePoliciesSAFE(9);
        if (!roamingPolicyMap.isEmpty()) {
        	for(SimplePolicyObject object:roamingPolicyMap) {
        		String policyName = getString(R.string.unknown);
        		
        		if (601 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_roaming_data);
    			} else if (602 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_roaming_push);
    			} else if (603 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_roaming_sync);
    			} else if (604 == object.mPolicyName) {
    				policyName = getString(R.string.policy_enable_disable_roaming_voice_calls);
    			}
        		
        		int resId = 0;
        		PolicyOnClickListener viewLstnr = null;
        		if (!object.mPolicySetResult) {
        			if (object.mPolicySupported) {
        				resId = R.drawable.icn_warning;
        			} else {
        				resId = R.drawable.icn_about;
        			}
        			viewLstnr = new PolicyOnClickListener(object, getContext(), getString(R.string.policy_roaming_safe_title));
        		}
        		
        		String values = getString(R.string.unknown);
    			if(object.mPolicyValue.equals("true")) {
    				values = getString(R.string.enabled);
    			} else if (object.mPolicyValue.equals("false")) {
    				values = getString(R.string.disabled);
    			} 
        		
        		mMainScreen.addPreference(createImagePreference(policyName, values, resId, viewLstnr));
        	}
        }
        if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.policy_no_roaming_policy_defined), ""));
		}
	}
	
	/**
	 * Shows Wi-Fi policies from group 11. Names 214, 215 and 226 compute their own value text. The
	 * true, false or raw fallback runs only for entries whose value is still null after that.
	 */
	private void displayWifiPolicySAFE() {
		mMainScreen.removeAll();
        setTitle(R.string.policy_wifi_safe_title);
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> wifiPolicyMap = dbAdapter.getProfilePoliciesSAFE(11);
        if (!wifiPolicyMap.isEmpty()) {
        	for(SimplePolicyObject object:wifiPolicyMap) {
        		String values = null;
        		String policyName = getString(R.string.unknown);
        		if (209 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_allow_user_policy_changes);
				} else if (212 == object.mPolicyName){
					policyName = getString(R.string.policy_wifi_enable_disable_credentials_prompt);
				} else if (214 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_set_minimum_required_security);
					// The minimum security level text comes from WifiPolicyManagerUltility, based
					// on the stored value.
					values = WifiPolicyManagerUltility.getMinimumSecurityLevelString(object.mPolicyValue);
				} else if (215 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_set_tls_certificate_security_level);
					// Only "0" and "1" are known, mapping to low and high. Anything else shows
					// unknown.
					if (object.mPolicyValue.equals("0")) {
						values = getString(R.string.minimum_eap_tls_certificate_security_level_low);
					} else if (object.mPolicyValue.equals("1")) {
						values = getString(R.string.minimum_eap_tls_certificate_security_level_high);
					} else {
						values = getString(R.string.unknown);;
					}
				} else if (216 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_set_password_hidden);
				} else if (220 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_allow_user_wifi_settings_modification);
				} else if (221 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_add_wifi_ssids_to_whitelist);
				} else if (222 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_add_wifi_ssids_to_blacklist);
				} else if (223 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_allow_wifi_state_change);
				} else if (224 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_allow_open_wifi);
				} else if (225 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_allow_automatic_connection_to_wifi);
				} else if (226 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_set_wifi_ap_setting);
					try {
						// The AP setting is stored as JSON and shown as "SSID, SecurityType". When
						// the object has more than two keys, the hidden-password note is appended.
						// Example: {"SSID":"a","SecurityType":"b","x":1} shows "a, b, <hide
						// password text>". A parse error or a missing key leaves values null, so
						// the fallback shows the raw JSON.
						JSONObject jobj = new JSONObject(object.mPolicyValue);
						if (jobj.length() > 2) {
							values = jobj.getString("SSID") + ", " + jobj.getString("SecurityType") + ", " + getString(R.string.wifi_ap_setting_hide_password);
						} else {
							values = jobj.getString("SSID") + ", " + jobj.getString("SecurityType");
						}
					} catch (JSONException e) {
						LogUtil.debug(TAG, e.getMessage());
					}
				} else if (227 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_allow_user_profiles);
				} else if (208 == object.mPolicyName) {
					policyName = getString(R.string.policy_wifi_policy_blocked_network);
				}
        		
        		if (values == null) {
	        		if(object.mPolicyValue.equals("true")) {
	        			values = getString(R.string.enabled);
	        		} else if (object.mPolicyValue.equals("false")) {
	        			values = getString(R.string.disabled);
	        		} else {
	        			values = object.mPolicyValue;
	        		}
        		}
        		
        		PolicyOnClickListener viewLstnr = null;
        		int resId = 0;
        		// The failure popup is titled with the Wi-Fi policy heading, and the icon follows
        		// the supported flag as on the other pages.
        		if (!object.mPolicySetResult) {
        			if (object.mPolicySupported) {
        				resId = R.drawable.icn_warning;
        			} else {
        				resId = R.drawable.icn_about;
        			}
        			viewLstnr = new PolicyOnClickListener(object, getContext(), getString(R.string.policy_wifi_safe_title));
        		}
        		mMainScreen.addPreference(createImagePreference(policyName, values, resId, viewLstnr));
        	}
        }
        if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.policy_no_wifi_policy_defined), ""));
		}
	}
	
	/**
	 * Lists application policies from group 12 through addApplicationPolicyPreference, in the
	 * order the database returns them.
	 */
	private void displayApplicationPolicySAFE() {
		LogUtil.debug(TAG, "displayApplicationPolicySAFE-begin");
		mMainScreen.removeAll();
		// Sets title in the action bar.
		setTitle(getString(R.string.profile_detail_application_title));
		List<SimplePolicyObject> policyList = mAdapter.getProfilePoliciesSAFE(12);
		for (SimplePolicyObject object : policyList) {
			addApplicationPolicyPreference(object, mMainScreen);
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.policy_no_application_policy_defined), ""));
		}
		LogUtil.debug(TAG, "displayApplicationPolicySAFE-end");
	}
	
	/**
	 * Picks a title for each policy name from 800 to 826, and for some names a decoded value. For
	 * 800 and 801, "1" and "0" map to allow and disallow. For 822, "2", "3" and "4" map to
	 * notification modes. For 818, 819 and 824, the summary comes from
	 * ApplicationPolicyManagerUltility. A value still null afterwards, such as 800 with "5", goes
	 * through the true, false or raw fallback. Unknown names log an error and are titled unknown.
	 */
	private void addApplicationPolicyPreference(SimplePolicyObject object, PreferenceScreen parentPref) {
		LogUtil.debug(TAG, "addApplicationPolicyPreference-begin object:" + object.toString());
		String value = null;
		String title;
		switch(object.mPolicyName) {
		case 800:
			title = getString(R.string.policy_application_applications_installation);
			if (object.mPolicyValue.equals("1")) {
				value = getString(R.string.policy_application_mode_allow);
			} else if (object.mPolicyValue.equals("0")) {
				value = getString(R.string.policy_application_mode_disallow);
			}
			break;
		case 801:
			title = getString(R.string.policy_application_applications_uninstallation);
			if (object.mPolicyValue.equals("1")) {
				value = getString(R.string.policy_application_mode_allow);
			} else if (object.mPolicyValue.equals("0")) {
				value = getString(R.string.policy_application_mode_disallow);
			}
			break;
		case 802:
			title = getString(R.string.policy_application_installation_disallowed_by_package_name);
			break;
		case 803:
			title = getString(R.string.policy_application_installation_allowed_by_package_name);
			break;
		case 804:
			title = getString(R.string.policy_application_installation_disallowed_by_signature);
			break;
		case 805:
			title = getString(R.string.policy_application_installation_allowed_by_signature);
			break;
		case 806:
			title = getString(R.string.policy_application_applications_can_not_stop);
			break;
		case 807:
			title = getString(R.string.policy_application_applications_can_stop);
			break;
		case 808:
			title = getString(R.string.policy_application_show_notification_disallowed);
			break;
		case 809:
			title = getString(R.string.policy_application_show_notification_allowed);
			break;
		case 810:
			title = getString(R.string.policy_application_applications_uninstallation_enabled);
			break;
		case 811:
			title = getString(R.string.policy_application_applications_uninstallation_disabled);
			break;
		case 812:
			title = getString(R.string.policy_application_enable_applications);
			break;
		case 813:
			title = getString(R.string.policy_application_disable_applications);
			break;
		case 814:
			title = getString(R.string.policy_application_widget_add_to_homescreen_disallowed);
			break;
		case 815:
			title = getString(R.string.policy_application_widget_add_to_homescreen);
			break;
		case 816:
			title = getString(R.string.policy_application_add_home_shortcut);
			break;
		case 817:
			title = getString(R.string.policy_application_delete_home_shortcut);
			break;
		case 818:
			title = getString(R.string.policy_application_permission_for_applications_disallowed);
			value = ApplicationPolicyManagerUltility.getApplicationPolicySummary(object);
			break;
		case 819:
			title = getString(R.string.policy_application_permission_for_applications_allowed);
			value = ApplicationPolicyManagerUltility.getApplicationPolicySummary(object);
			break;
		case 820:
			title = getString(R.string.policy_application_applications_launch_enabled);
			break;
		case 821:
			title = getString(R.string.policy_application_applications_launch_disabled);
			break;
		case 822:
			title = getString(R.string.policy_application_notification_mode);
			if (object.mPolicyValue.equals("2")) {
				value = getString(R.string.policy_application_notification_blockall);
			} else if (object.mPolicyValue.equals("3")) {
				value = getString(R.string.policy_application_notification_block_text);
			} else if (object.mPolicyValue.equals("4")) {
				value = getString(R.string.policy_application_notification_block_text_sound);
			}
			break;
		case 823:
			title = getString(R.string.policy_application_treated_as_managed);
			break;
		case 824:
			title = getString(R.string.policy_application_applications_blocked_on_permission);
			value = ApplicationPolicyManagerUltility.getApplicationPolicySummary(object);
			break;
		case 826:
			title = getString(R.string.policy_application_exclude_from_battery_optimization);
			break;
		default:
			title = getString(R.string.unknown);
			LogUtil.error(TAG, "should not be here object.mPolicyName: " + object.mPolicyName);
			break;
		}
		if (value == null) {
			if(object.mPolicyValue.equals("true")) {
				value = getString(R.string.enabled);
			} else if(object.mPolicyValue.equals("false")) {
				value = getString(R.string.disabled);
			} else {
				value = object.mPolicyValue;
			}
		}
		LogUtil.debug(TAG, "value: " + value);
		
		int resId = 0;
		PolicyOnClickListener lsnr = null;
		// The row title doubles as the popup title for the failure listener.
		if (!object.mPolicySetResult) {
			if (object.mPolicySupported) {
				resId = R.drawable.icn_warning;
			} else {
				resId = R.drawable.icn_about;
			}
			lsnr = new PolicyOnClickListener(object, getContext(), title);
		}
		parentPref.addPreference(createImagePreference(title, value, resId, lsnr));
		LogUtil.debug(TAG, "addApplicationPolicyPreference-end");
	}

	/**
	 * Routes each cached MDM56 firewall policy by name. 1400 shows domain filter rules and 1401 to
	 * 1404 show IP rules, each under its own category. Other names are logged and skipped.
	 */
	private void displayFirewallPoliciesMDM56() {
		mMainScreen.removeAll();
		// Sets title in the action bar.
		setTitle(R.string.policy_firewall_safe_mdm56_title);
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.firewall.safe.mdm56");
		if(controller instanceof FirewallPolicyControllerMDM56) {
			Map<Integer, SimplePolicyObject> policyObjectMap = ((FirewallPolicyControllerMDM56)controller).getPoliciesInCache();
			// Both a null map and an empty map lead straight to the placeholder.
			if (policyObjectMap != null && policyObjectMap.size() > 0) {
				Collection<SimplePolicyObject> collection = policyObjectMap.values();
				for (SimplePolicyObject object: collection) {
					switch(object.mPolicyName) {
						case 1400:
							displayDomainFilterRules(object);
							break;
						case 1401:
						case 1402:
						case 1403:
						case 1404:
							displayFirewallRules(object);
							break;
						default:
							LogUtil.warning(TAG, "Not supported key: " + object.mPolicyName);
							break;
					}
				}
			}
		}
		if(mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_firewall_policy_defined),""));
		}
	}
	
	/**
	 * Parses the policy value into domain filter rules and shows one row per rule under a shared
	 * category, each titled by package name. The summary joins an allow line and a deny line with
	 * a newline, leaving out a line whose list is empty. Example: allow [a, b] and deny [c] give
	 * "<allow label> a,b\n<deny label> c". A JSON error is logged, and no further rows are added
	 * for this policy.
	 */
	private void displayDomainFilterRules(SimplePolicyObject policy) {
		try {
			List<DomainFilterRuleSAFE> rules = FirewallPolicyMDM56Utils.getDomainFilterRules(policy.mPolicyValue);
			if (rules.size() > 0) {
				PreferenceCategory pref = new PreferenceCategory(getContext());
				pref.setTitle(getString(R.string.policy_firewall_domain_filter_rules));
				for (DomainFilterRuleSAFE rule : rules) {
					List<String> prefList = new ArrayList<String>();
					List<String> allowList = rule.getAllowDomainList();
					if (!allowList.isEmpty()) {
						prefList.add(getString(R.string.policy_firewall_domain_filter_rules_allow_list) + " " + StringUtils.join(allowList.iterator(), ","));
					}
					List<String> denyList = rule.getDenyDomainList();
					if (!denyList.isEmpty()) {
						prefList.add(getString(R.string.policy_firewall_domain_filter_rules_deny_list) + " " + StringUtils.join(denyList.iterator(), ","));
					}
					int resId = 0;
					PolicyOnClickListener listener = null;
					// The icon and listener come from the whole policy's set result, so every rule
					// row of one policy shows the same state.
					if (!policy.mPolicySetResult) {
						if (policy.mPolicySupported) {
							resId = R.drawable.icn_warning;
						} else {
							resId = R.drawable.icn_about;
						}
						listener = new PolicyOnClickListener(policy, getContext(), getString(R.string.policy_firewall_safe_mdm56_title));
					} 
					// The category is attached to the screen before a child is added to it,
					// because a new category has no preference manager until it joins a hierarchy.
					mMainScreen.addPreference(pref);
					pref.addPreference(createImagePreference(rule.getPackageName(), StringUtils.join(prefList.iterator(), "\n"), resId, listener));
				}
			}
		} catch (JSONException e) {
			LogUtil.error(TAG, "displayFirewallPoliciesMDM56", e);
		}
	}
	

	/**
	 * Shows IP firewall rules for names 1401 to 1404 under a category titled allow, deny, redirect
	 * or redirect exception. Each row is titled by package, and its summary puts the IP and the
	 * port on two lines, as "<ip label><address>\n<port label><port>".
	 */
	private void displayFirewallRules(SimplePolicyObject policy) {
		try {
			List<FirewallRuleSAFE> rules =  FirewallPolicyMDM56Utils.getFirewallRules(policy.mPolicyName, policy.mPolicyValue, null);
			
			// A null or empty rule list adds nothing for this policy.
			if(rules != null && rules.size() > 0) {
				PreferenceCategory pref = new PreferenceCategory(getContext());
				int titleResId = 0;
				switch(policy.mPolicyName) {
					case 1401:
						titleResId = R.string.policy_firewall_ip_allow_rule;
						break;
					case 1402:
						titleResId = R.string.policy_firewall_ip_deny_rule;
						break;
					case 1403:
						titleResId = R.string.policy_firewall_ip_redirect_rule;
						break;
					case 1404:
						titleResId = R.string.policy_firewall_ip_redirect_exception_rule;
						break;
					default:
						LogUtil.warning(TAG, "unknown policy: " + policy.mPolicyName);
						break;
				}
				// An unrecognised name leaves titleResId at 0, so neither the category nor any
				// rows are added.
				if (titleResId > 0) {
					pref.setTitle(getString(titleResId));
					mMainScreen.addPreference(pref);
					for(FirewallRuleSAFE rule : rules) {
						int resId = 0;
						PolicyOnClickListener listener = null;
						if (!policy.mPolicySetResult) {
							if (policy.mPolicySupported) {
								resId = R.drawable.icn_warning;
							} else {
								resId = R.drawable.icn_about;
							}
							listener = new PolicyOnClickListener(policy, getContext(), getString(R.string.policy_firewall_safe_mdm56_title));
						} 
						List<String> prefList = new ArrayList<String>();
						prefList.add(getString(R.string.policy_firewall_ip_rule_ip) + rule.getIpAddress());
						prefList.add(getString(R.string.policy_firewall_ip_rule_port_number) + rule.getPortNumber());
						pref.addPreference(createImagePreference(rule.getPackageName(), StringUtils.join(prefList.iterator(), "\n"), resId, listener));
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.error(TAG, "displayFirewallRules", e);
		}
	}
	
	/**
	 * Lists the cached SAFE firewall policies through addFirewallPolicy, in map iteration order.
	 */
	private void displayFirewallPoliciesSAFE() {
		LogUtil.debug(TAG, "displayFirewallPoliciesSAFE--->begin");
		mMainScreen.removeAll();
		// Sets title in the action bar.
		setTitle(R.string.policy_firewall_safe_title);
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.firewall.safe");
		if(controller instanceof FirewallPolicyController) {
			Map<Integer, SimplePolicyObject> policiesInCache = ((FirewallPolicyController)controller).getPoliciesInCache();
			if (policiesInCache != null) {
				Collection<SimplePolicyObject> policies = policiesInCache.values();
				for(SimplePolicyObject object : policies) {
					addFirewallPolicy(object, mMainScreen);
				}
			}
		}
		if(mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_firewall_policy_defined),""));
		}
		LogUtil.debug(TAG, "displayFirewallPoliciesSAFE--->end");
	}
	
	/**
	 * Titles names 900 to 908, and names not in the switch keep the unknown title. For name 907,
	 * the summary shows any connection for "0" and Wi-Fi only for every other value. Other names
	 * show enabled or disabled for an exact "true" or "false", and otherwise the rule text
	 * formatted by FirewallPolicyManagerUltility.getDisplaySummary.
	 */
	private void addFirewallPolicy(SimplePolicyObject object, PreferenceScreen parent) {
		LogUtil.debug(TAG, "addFirewallPolicy--->begin");
		String title = getString(R.string.unknown);
		String summary = null;
		switch(object.mPolicyName) {
		case 900:
			title = getString(R.string.policy_firewall_set_allow_rules);
			break;
		case 901:
			title = getString(R.string.policy_firewall_set_deny_rules);
			break;
		case 902:
			title = getString(R.string.policy_firewall_set_reroute_rules);
			break;
		case 903:
			title = getString(R.string.policy_firewall_set_proxy_rules);
			break;
		case 905:
			title = getString(R.string.policy_firewall_urls_filtering);
			break;
		case 906:
			title = getString(R.string.policy_firewall_url_filtering_report);
			break;
		case 907:
			title = getString(R.string.policy_firewall_type_of_network_for_accessing_google_play);
			if (object.mPolicyValue.equals("0")) {
				summary = getString(R.string.wifi_type_of_network_for_google_play_any_connection);
			} else {
				summary = getString(R.string.wifi_type_of_network_for_google_play_wifi_only);
			}
			break;
		case 908:
			title = getString(R.string.policy_firewall_set_redirect_exception_rules);
			break;
		default:
			LogUtil.debug(TAG, "unknown firewall policy.");
			break;
		}
		if (summary == null) {
			if(object.mPolicyValue.equals("true")) {
				summary = getString(R.string.enabled);
			} else if(object.mPolicyValue.equals("false")) {
				summary = getString(R.string.disabled);
			} else {
				summary = FirewallPolicyManagerUltility.getDisplaySummary(object.mPolicyValue);
			}
		}
		
		int resId = 0;
		PolicyOnClickListener listener = null;
		// An unsupported policy gets the about icon and a supported one the warning icon. Either
		// way the popup carries the firewall heading.
		if (!object.mPolicySetResult) {
			if (!object.mPolicySupported) {
				resId = R.drawable.icn_about;
			} else {
				resId = R.drawable.icn_warning;
			}
			listener = new PolicyOnClickListener(object, getContext(), getString(R.string.policy_firewall_safe_title));
		}
		parent.addPreference(createImagePreference(title, summary, resId, listener));
		LogUtil.debug(TAG, "addFirewallPolicy--->end");
	}
	
	/**
	 * For every stored ZSO certificate, tries install types 1, 2 and 3 in turn. Rows go into one
	 * category per type title, and all certificates share those categories.
	 */
	private void displayZsoCertInstallStatus() {
		mMainScreen.removeAll();
		setTitle(R.string.profile_zso_certificate);
		List<ZsoCert> zsoCertList = DBAdapter.getDBInstance().getZsoCerts();
		for (ZsoCert zsoCert : zsoCertList) {
			addZsoCertInstallStatusPreference(zsoCert, 1);
			addZsoCertInstallStatusPreference(zsoCert, 2);
			addZsoCertInstallStatusPreference(zsoCert, 3);
		}
	}
	
	/**
	 * Skips the type when its status is 4. The category is found by key, and the key is the type
	 * title, so the first certificate creates it and later ones reuse it. Status 0 gives a warning
	 * row whose popup names the certificate, with container wording for type 2. Status 1 or 21
	 * gives a plain row. Status 3 gives a warning row with the generic device failure prompt. Any
	 * other status adds no row.
	 */
	private void addZsoCertInstallStatusPreference(ZsoCert zsoCert, int type) {
		if (4 != zsoCert.getPolicyStatus(type)) {
			String installTypeTitle = getZsoCertInstallTypeString(type);
			final PreferenceCategory preferenceCategory;
			PreferenceCategory tempPref = (PreferenceCategory) mMainScreen.findPreference(installTypeTitle);
			if (tempPref != null) {
				preferenceCategory = tempPref;
			} else {
				preferenceCategory = new TelravioPreferenceCategory(getContext());
				preferenceCategory.setKey(installTypeTitle);
				preferenceCategory.setTitle(installTypeTitle);
				mMainScreen.addPreference(preferenceCategory);
			}
			
			int policyStatus = zsoCert.getPolicyStatus(type);
			String installSummary;
			// CA certificates always show the authority text. Other certificates show the TIMA
			// text only for status 21 and a blank summary otherwise.
			if (zsoCert.isCaCert) {
				installSummary = getString(R.string.afw_certificate_authority);
			} else {
				if (21 == policyStatus) {
					installSummary = getString(R.string.zso_summary_installed_in_tima);
				} else {
					installSummary = "";
				}
			}
			
			switch (policyStatus) {
				case 0:
				{
					String s;
					// Custom message specified for the container certs
					if (type == 2) {
						s = getString(R.string.knox_cert_install_error, zsoCert.name);
					} 
					else{
						s = getString(R.string.afw_cert_install_error, zsoCert.name);
					}
					preferenceCategory.addPreference(createImagePreference(zsoCert.name, installSummary, R.drawable.icn_warning,
							new PolicyOnClickListener(getContext(), 
									getString(R.string.profile_zso_certificate),
									s)));
					break;
				}
				case 1:
				case 21:
					preferenceCategory.addPreference(createImagePreference(zsoCert.name, installSummary, 0, null));
					break;
				case 3:
					preferenceCategory.addPreference(createImagePreference(zsoCert.name, installSummary, R.drawable.icn_warning,
							new PolicyOnClickListener(getContext(), 
									getString(R.string.profile_zso_certificate),
									getString(R.string.policy_device_fail_prompt))));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Maps an install type to its category title. Types 1 and 4 share a title, as do 2 and 5, and
	 * since the title is also the category key, they would share a category too. Unknown types use
	 * the unknown text.
	 */
	private String getZsoCertInstallTypeString(int type) {
		String string;
		switch (type) {
			case 1:
			case 4:
				string = getString(R.string.zso_install_status_type_safe);
				break;
			case 2:
			case 5:
				string = getString(R.string.zso_install_status_type_container);
				break;
			case 3:
				string = getString(R.string.zso_install_status_type_afw);
				break;
			default:
				string = getString(R.string.unknown);
				break;
		}
		return string;
	}

	/**
	 * Only policy 1300 has a view here. Other cached bookmark policies are logged and skipped.
	 */
	private void displayBookmarkPoliciesSAFE() {
		mMainScreen.removeAll();
		setTitle(R.string.policy_bookmark_setting_safe);
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController(
				"com.telravio.mobile.bookmarks.safe");
		if(controller instanceof BookmarksPolicyController) {
			@SuppressWarnings("unchecked")
			Map<Integer, SimplePolicyObject> policies = ((BookmarksPolicyController)controller).getPoliciesInCache();
			if (policies != null && policies.size() > 0) {
				Collection<SimplePolicyObject> collection = policies.values();
				for (SimplePolicyObject policy: collection) {
					switch (policy.mPolicyName) {
						case 1300:
							displayBookmarkAdd(policy);
							break;
						default:
							LogUtil.warning(TAG, "Policy is not recognised " + policy.mPolicyName);
							break;
					}
					
				}
			}
		}
		if(mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.policy_bookmark_setting_no_policy),""));
		}
	}
	
	/**
	 * Parses the bookmark list from the stored value and asks AppShortcutFactory which bookmarks
	 * already exist as shortcuts. Each bookmark becomes a row titled by name with its URL as
	 * summary.
	 */
	private void displayBookmarkAdd(@NonNull SimplePolicyObject policy) {
		List<Bookmark> bookmarkList = BookmarksPolicyUtils.getBookmarks(policy.mPolicyValue);
		
		List<Bookmark> existBookmarkList = AppShortcutFactory.getInstance().checkBookmarkShortcutExist(bookmarkList);
		
		if(bookmarkList.size() > 0) {
			PreferenceCategory pref = new PreferenceCategory(getContext());
			pref.setTitle(getString(R.string.policy_bookmark_setting_bookmark_to_add));
			for(Bookmark bookmark : bookmarkList) {
				int resId = 0;
				Preference.OnPreferenceClickListener listener = null;
				// If setting failed on a supported policy, only bookmarks without an existing
				// shortcut get the warning icon and a BookmarkClickListener, and those already
				// present get no icon. An unsupported policy gives every bookmark the about icon
				// and the failure popup.
				if (!policy.mPolicySetResult) {
					if (policy.mPolicySupported) {
						if (!existBookmarkList.contains(bookmark)) {
							resId = R.drawable.icn_warning;
							listener = new BookmarkClickListener(bookmark);
						}
					} else {
						resId = R.drawable.icn_about;
						listener = new PolicyOnClickListener(policy, getContext(), getString(R.string.policy_bookmark_setting_safe));
					}
				} 
				mMainScreen.addPreference(pref);
				pref.addPreference(createImagePreference(bookmark.getName(), bookmark.getUrl(), resId, listener));
			}
		}
	}
	
	/**
	 * Lists Bluetooth policies from group 15 through addBluetoothPolicy.
	 */
	private void displayBluetoothPoliciesSAFE() {
		LogUtil.debug(TAG, "displayBluetoothPoliciesSAFE--->begin");
		mMainScreen.removeAll();
		// Sets title in the action bar.
		setTitle(R.string.policy_bluetooth_safe_title);
		List<SimplePolicyObject> policies = mAdapter.getProfilePoliciesSAFE(15);
		for(SimplePolicyObject  object: policies) {
			addBluetoothPolicy(object, mMainScreen);
		}
		if(mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_bluetooth_policy_defined),""));
		}
		LogUtil.debug(TAG, "displayBluetoothPoliciesSAFE--->end");
	}
	
	/**
	 * Titles names 1000 to 1013, and names not in the switch keep the unknown title. For 1007 and
	 * 1008 the summary is a UUID summary, and for 1012 and 1013 a profile summary, both from
	 * BluetoothPolicyManagerUtility with the context passed in. Other values use the true, false
	 * or raw fallback.
	 */
	private void addBluetoothPolicy(SimplePolicyObject object, PreferenceScreen parent) {
		String policyName = getString(R.string.unknown);
		String summary = null;
		switch(object.mPolicyName) {
		case 1000:
			policyName = getString(R.string.policy_bluetooth_allow_outgoing_calls);
			break;
		case 1001:
			policyName = getString(R.string.policy_bluetooth_desktop_connectivity_state);
			break;
		case 1003:
			policyName = getString(R.string.policy_bluetooth_discoverable_state);
			break;
		case 1004:
			policyName = getString(R.string.policy_bluetooth_allow_bluetooth_data_transfer);
			break;
		case 1005:
			policyName = getString(R.string.policy_bluetooth_pairing_state);
			break;
		case 1006:
			policyName = getString(R.string.policy_bluetooth_limited_discoverable_state);
			break;
		case 1007:
			policyName = getString(R.string.policy_bluetooth_bluetooth_uuid_whitelist);
			summary = BluetoothPolicyManagerUtility.getBluetoothFeatureSummary(getContext(), object);
			break;
		case 1008:
			policyName = getString(R.string.policy_bluetooth_bluetooth_uuid_blacklist);
			summary = BluetoothPolicyManagerUtility.getBluetoothFeatureSummary(getContext(), object);
			break;
		case 1009:
			policyName = getString(R.string.policy_bluetooth_bluetooth_devices_whitelist);
			break;
		case 1010:
			policyName = getString(R.string.policy_bluetooth_bluetooth_devices_blacklist);
			break;
		case 1011:
			policyName = getString(R.string.policy_bluetooth_allow_bluetooth_log_enabled);
			break;
		case 1012:
			policyName = getString(R.string.policy_bluetooth_profile_enabled);
			summary = BluetoothPolicyManagerUtility.getBluetoothProfileSummary(getContext(), object);
			break;
		case 1013:
			policyName =getString(R.string.policy_bluetooth_profile_disabled);
			summary = BluetoothPolicyManagerUtility.getBluetoothProfileSummary(getContext(), object);
			break;
		default:
			LogUtil.debug(TAG, "unrecognized policy key");
			break;
		}
		
		PolicyOnClickListener listener = null;
		int resId = 0;
		if (!object.mPolicySetResult) {
			if (!object.mPolicySupported) {
				resId = R.drawable.icn_about;
			} else {
				resId = R.drawable.icn_warning;
			}
			listener = new PolicyOnClickListener(object, getContext(), getString(R.string.policy_bluetooth_safe_title));
		}
		if (summary == null) {
			if(object.mPolicyValue.equals("true")) {
				summary = getString(R.string.enabled);
			} else if(object.mPolicyValue.equals("false")) {
				summary = getString(R.string.disabled);
			} else {
				summary = object.mPolicyValue;
			}
		}
	
		parent.addPreference(createImagePreference(policyName, summary, resId, listener));
	}
	/**
	 * Create preference with title and summary
	 * @param title: Title of preference
	 * @param summary: Summary of preference
	 * @return the created preference
	 */
    private Preference createPreference(String title, String summary) {
        // A plain row with no icon and no listener. The display methods use it for their
        // placeholders.
        Preference pref = new Preference(getContext());
        pref.setTitle(title);
        pref.setSummary(summary);
        return pref;
    }
    
    /**
     * Builds a row with a trailing image button. An imageRes of 0 means no icon: the button is set
     * to INVISIBLE, which hides it but keeps its space, so titles stay aligned between rows with
     * and without icons.
     */
    private ImageButtonPreference createImagePreference(String title, String summary, int imageRes, 
            Preference.OnPreferenceClickListener listener) {
        ImageButtonPreference pref = new ImageButtonPreference(getContext());
        pref.setTitle(title);
        pref.setSummary(summary);
        pref.setImageButtonBackgroud(imageRes);
        if(imageRes == 0) {
            pref.setImageButtonVisible(View.INVISIBLE);
        } else {
			pref.setImageButtonVisible(View.VISIBLE);
        }
        // The click listener is attached only when one is given. Rows that succeeded normally pass
        // null.
        if (listener != null) {
            pref.setOnPreferenceClickListener(listener);
        }
        return pref;
	}
	
	private static String getPolicyValueFrmMap(HashMap<Integer,String> mapDataStore,int key, String defaultValue){
		String policyValue =mapDataStore.get(key);
		if(policyValue==null)
			policyValue=defaultValue;
		return policyValue;
	}
	
	/**
	 * Builds a Knox-style row. The icon stays invisible unless hasValue is true and status equals
	 * 3, in which case the warning icon and a KnoxProfileViewClickLsntr are attached. A null
	 * status or any other value leaves a plain row. status is an Integer, so the comparison with 3
	 * unboxes it, and that happens only after the null check.
	 */
	private ImageButtonPreference createKnoxPreference(String title, String summary, boolean hasValue, Integer status) {
	    ImageButtonPreference pref = new ImageButtonPreference(getContext());
	    pref.setTitle(title);
	    pref.setSummary(summary);
	    pref.setImageButtonVisible(View.INVISIBLE);
	    if (!hasValue) {
	        pref.setImageButtonVisible(View.INVISIBLE);
	    } else {
	        if (status == null) {
	            pref.setImageButtonVisible(View.INVISIBLE);
	        } else if (status == 3) {
	            pref.setImageButtonVisible(View.VISIBLE);
	            pref.setImageButtonBackgroud(R.drawable.icn_warning);
	            pref.setOnPreferenceClickListener(new KnoxProfileViewClickLsntr(getContext()));
	        }
	    }
	    return pref;
	}

	/**
	 * Follows the same rules as createKnoxPreference, but the failure listener carries the Knox
	 * failed title and the device restriction failure message.
	 */
	private ImageButtonPreference createKnoxPreferenceWithCustomMessage(String title, String summary, boolean hasValue, Integer status) {
		ImageButtonPreference pref = new ImageButtonPreference(getContext());
		pref.setTitle(title);
		pref.setSummary(summary);
		pref.setImageButtonVisible(View.INVISIBLE);
		if (!hasValue) {
			pref.setImageButtonVisible(View.INVISIBLE);
		} else {
			if (status == null) {
				pref.setImageButtonVisible(View.INVISIBLE);
			} else if (status == 3) {
				pref.setImageButtonVisible(View.VISIBLE);
				pref.setImageButtonBackgroud(R.drawable.icn_warning);
				pref.setOnPreferenceClickListener(new KnoxProfileViewClickLsntr(getContext(),
						R.string.policy_knox_failed_title, R.string.device_restriction_policy_knox_failed_msg));
			}
		}
		return pref;
	}

	/**
	 * Shows passcode policies from group 4 that are supported and have a value, titled and
	 * formatted through PasscodeUtils. Names without a display name are skipped. Each row's
	 * failure state comes from the knox_passcode status map. One multi-factor row follows, taken
	 * from group 28, name 6001.
	 */
	private void displayKnoxPasscodePolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_passcode_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_passcode");
	    List<SimplePolicyObject> policyList = adapter.getProfilePoliciesSAFE(4);
	    for(SimplePolicyObject policy : policyList) {
	        if (policy.mPolicySupported && !TextUtils.isEmpty(policy.mPolicyValue)) {
	            String displayName = PasscodeUtils.getDisplayName(getContext(), policy.mPolicyName);
	            if (displayName != null) {
	                String displayValue = PasscodeUtils.getDisplayValue(getContext(), policy.mPolicyName, policy.mPolicyValue);
	                displayValue = formatKnoxPolicyValue(displayValue);
	                // A name with no status key makes get(null) on the HashMap return null, so
	                // that row shows no icon.
	                String statusMapKey = PasscodeUtils.getPolicyKeyStatusMap().get(policy.mPolicyName);
	                mMainScreen.addPreference(createKnoxPreference(displayName,
	                        displayValue, !TextUtils.isEmpty(displayValue), statusMap.get(statusMapKey)));
	            }
	        }
	    }

	    //multi-factor auth
	    statusMap = adapter.getKnoxStatuses("knox_multi_factor_authentication");
	    // statusMap has just been replaced with the multi-factor statuses, so this row's lookup
	    // uses the new map.
	    HashMap<Integer, String> policyMap = adapter.getProfilePolicies(28);
	    String value = policyMap.get(6001);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_multi_factor_authentication);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value),
	                statusMap.get("knox_multi_factor_authentication_enable")));
	    }

	    // The placeholder appears only when neither the passcode rows nor the multi-factor row
	    // were added.
	    if(mMainScreen.getPreferenceCount() == 0){
	        mMainScreen.addPreference(createPreference(getString(R.string.policy_knox_passcode_no_policy_set),""));
	    }
	}
	
	private void displayKnoxExchangePolicies() {
		LogUtil.debug(TAG, "checkDisplayKnoxExchangePolicies");
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_exchange_title);
	    // Accounts come straight from ExchangeManagerKnox's cache. Accounts with status 8 are
	    // skipped, and the rest get icons from getResIdByStatus and a KnoxExchangeViewListener.
	    List<ExchangeAccount> accounts = ExchangeManagerKnox.getInstance().getPoliciesInCache();
	    for(ExchangeAccount account : accounts) {
	        if (account.mStatus != 8) {
		        String name = account.mPayloadDisplayName;
	            int resId=getResIdByStatus(account);
	            LogUtil.debug(TAG, "checkExchangeAccountStatus->" + account.mStatus);
	            mMainScreen.addPreference(createImagePreference(name, "", resId, new KnoxExchangeViewListener(account, getContext())));
	        }
	    }
	    if(mMainScreen.getPreferenceCount() == 0){
	        mMainScreen.addPreference(createPreference(getString(R.string.policy_knox_exchange_no_policy_set),""));
	    }
    }
	
	/**
	 * Reads group 13 into a map from name to value and adds one row for each present key, each
	 * with its own knox_restriction status key. Keys whose value is missing or empty add nothing.
	 * The row order is fixed by the code, not by the map.
	 */
	private void displayKnoxRestrictionPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_restriction_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_restriction");
	    HashMap<Integer, String> policyMap = adapter.getProfilePolicies(13);
	    String value = policyMap.get(5202);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_allow_camera);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_allow_camera")));
	    }
	    value = policyMap.get(5201);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_allow_sharelist);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_allow_sharelist")));
	    }
	    value = policyMap.get(5203);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_use_securekeypad);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_use_securekeypad")));
	    }
	    value = policyMap.get(5204);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_set_screen_capture);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_set_screen_capture")));
	    }
	    value = policyMap.get(5205);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_set_allow_move_files_to_container);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_set_allow_move_files_to_container")));
	    }
	    value = policyMap.get(5206);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_set_allow_move_files_to_owner);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_set_allow_move_files_to_owner")));
	    }
	    value = policyMap.get(5207);
	    if (!TextUtils.isEmpty(value)) {
	        // For 5207 the top-level value only decides whether the section appears. Its rows come
	        // from the policy's sub values, and each status key is the prefix followed by the sub
	        // value. Example: sub value "knox-import-data" gets the import label as its title.
	        List<String> subValues = adapter.getPolicySubValue(5207);
	        PreferenceCategory allowPre = new PreferenceCategory(getContext());
	        allowPre.setTitle(R.string.policy_knox_restriction_allow_change_sync_data);
	        mMainScreen.addPreference(allowPre);
	        for(String app :subValues) {
	            allowPre.addPreference(createKnoxPreference(getDataSyncString(app), "", true, statusMap.get("knox_restriction_set_allow_change_data_sync" + app)));
	        }
	    }
	    value = policyMap.get(5208);
	    if (!TextUtils.isEmpty(value)) {
            // 5208 mirrors 5207 for the disallowed list, with its own category and status prefix.
            List<String> subValues = adapter.getPolicySubValue(5208);
            PreferenceCategory disAllowPre = new PreferenceCategory(getContext());
            disAllowPre.setTitle(R.string.policy_knox_restriction_disallow_change_sync_data);
            mMainScreen.addPreference(disAllowPre);
            for(String app :subValues) {
            disAllowPre.addPreference(createKnoxPreference(getDataSyncString(app), "", true, statusMap.get("knox_restriction_set_disallow_change_data_sync" + app)));
            }
	    }
	    value = policyMap.get(5209);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_enable_bluetooth);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_enable_bluetooth")));
	    }
	    value = policyMap.get(5210);
	    if(!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_enable_nfc);
            value = formatKnoxPolicyValue(value);
            mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_enable_nfc")));
	    }
	    value = policyMap.get(5211);
	    if(!TextUtils.isEmpty(value)) {
	        try {
	            // 5211 is stored as a JSON array of package names, and each name becomes a row
	            // whose status key has the package appended. A malformed array throws before the
	            // category is created, so the whole section is skipped and the error is logged.
	            JSONArray whiteList = new JSONArray(value);
	            int len = whiteList.length();
	            PreferenceCategory whiteListPre = new PreferenceCategory(getContext());
	            whiteListPre.setTitle(R.string.policy_knox_restriction_allow_sdcard_white_list);
                mMainScreen.addPreference(whiteListPre);
	            for(int i = 0; i < len ; i++) {
	                String pkg = whiteList.getString(i);
	                whiteListPre.addPreference(createKnoxPreference(pkg, "", true, statusMap.get("knox_restriction_allow_sdcard_whiteList"+pkg)));
	            }
	        } catch (JSONException e) {
	            LogUtil.error(TAG, "Failed to convert", e);
	        }
	    }
	    value = policyMap.get(5212);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_enable_usb_access);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_enable_usb_access")));
	    }
	    value = policyMap.get(5213);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_restriction_enable_contacts_sharing);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_allow_contacts_sharing")));
	    }
	    value = policyMap.get(5214);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_allow_other_admin_app_installation);
	        value = formatKnoxPolicyValue(value);
	        // This row uses the custom failure message variant, so its popup explains the admin
	        // app installation failure.
	        mMainScreen.addPreference(createKnoxPreferenceWithCustomMessage(name,  value, !TextUtils.isEmpty(value), statusMap.get("knox_restriction_allow_other_admin_app_installation")));
	    }
	    // The placeholder appears only when no key in group 13 produced a row or category.
	    if(mMainScreen.getPreferenceCount() == 0){
	        mMainScreen.addPreference(createPreference(getString(R.string.policy_knox_restriction_no_policy_set),""));
	    }
    }

	/**
	 * Reads group 5 and adds a row for each browser key that has a value, in the fixed order
	 * autofill, cookie, force warning, javascript, popup, smartcard. Each row has its own
	 * knox_browser status key.
	 */
	private void displayKnoxBrowserPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_browser_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_browser");
	    HashMap<Integer, String> policyMap = adapter.getProfilePolicies(5);
	    String value = policyMap.get(5102);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_browser_autofill);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_browser_autofill")));
	    }
	    value = policyMap.get(5105);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_browser_cookie);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_browser_cookie")));
	    }
	    value = policyMap.get(5103);
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_knox_browser_forcewarning);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name,  value, !TextUtils.isEmpty(value), statusMap.get("knox_browser_force_warning")));
	    }
	    value = policyMap.get(5101);
        if (!TextUtils.isEmpty(value)) {
            String name = getString(R.string.policy_knox_browser_javascript);
            value = formatKnoxPolicyValue(value);
            mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_browser_javascript")));
        }
        value = policyMap.get(5104);
        if (!TextUtils.isEmpty(value)) {
            String name = getString(R.string.policy_knox_browser_popup);
            value = formatKnoxPolicyValue(value);
            mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_browser_popup")));
        }
        value = policyMap.get(5106);
        if (!TextUtils.isEmpty(value)) {
            String name = getString(R.string.policy_knox_browser_smartcard);
            value = formatKnoxPolicyValue(value);
            mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_browser_smartcard")));
        }
    }
	
	/**
	 * Queries knox_email rows whose status is not 2 and whose target is 2, and adds one row per
	 * account. Status 1 shows the view-more icon and anything else the warning icon. Each row
	 * opens a KnoxEmailViewListener.
	 */
	private void displayKnoxEmailPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_email_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    adapter.getKnoxStatuses("knox_email_account");
	    String where = "status!=? AND target=?";
	    // Both arguments are bound as strings to the two placeholders in where, in the same order.
	    String[] args = {Integer.toString(2), String.valueOf(2)};
	    Cursor cursor = adapter.query("knox_email", null, where, args, null);
	    if(cursor != null) {
	        if(cursor.moveToFirst()) {
	            do {
	                KnoxEmailAccount account = new KnoxEmailAccount(cursor);
	                int resId = R.drawable.icn_viewmore;
	                if(1 != account.status){
		            	resId = R.drawable.icn_warning;
		            }
		            mMainScreen.addPreference(createImagePreference(account.name, "", resId, new KnoxEmailViewListener(account, getContext())));
	            } while(cursor.moveToNext());
	        }
	        // The cursor is closed after iteration. A null cursor means no rows.
	        if(!cursor.isClosed()) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Reads every knox_email_permission row and sorts it by type. Type 3 is a single boolean, and
	 * the last such row wins. Type 1 adds an email to the forward list and type 2 to the HTML
	 * list. The page then shows the boolean row and one category for each non-empty list.
	 */
	private void displayKnoxEmailPermissionPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_email_permission_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_email_permission");
	    Cursor cursor = adapter.query("knox_email_permission", null, null, null, null);
	    String allowAddition = null;
	    List<String> forwardEmails = new ArrayList<String>();
	    List<String> htmlEmails = new ArrayList<String>();
	    if(cursor != null) {
	        if(cursor.moveToFirst()) {
	            do {
	                int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
	                String value = cursor.getString(cursor.getColumnIndex("permission_value"));
	                if (type == 3) {
                        // The boolean is reread as an integer from the same column, converted with
                        // SqliteUtils.intToBool, then turned into "true" or "false" so
                        // formatKnoxPolicyValue can show enabled or disabled.
                        int valueInt = cursor.getInt(cursor.getColumnIndex("permission_value"));
	                    allowAddition = Boolean.toString(SqliteUtils.intToBool(valueInt));
                    } else if (type == 1) {
	                    forwardEmails.add(value);
                    } else if (type == 2) {
	                    htmlEmails.add(value);
	                }
	            } while(cursor.moveToNext());
	        }
	        if(!cursor.isClosed()) {
	            cursor.close();
	        }
	    }
	    
	    if (!TextUtils.isEmpty(allowAddition)) {
	        String name = getString(R.string.policy_knox_email_permission_allow_addition);
	        String value = formatKnoxPolicyValue(allowAddition);
	        mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_email_permission_addition")));
	    }
	    if (forwardEmails.size() > 0) {
	        PreferenceCategory parent = new PreferenceCategory(getContext());
	        parent.setTitle(R.string.policy_knox_email_permission_allow_forward);
	        mMainScreen.addPreference(parent);
	        for (String email : forwardEmails) {
	            // Each email's status key is the forwarding prefix followed by the address itself.
	            parent.addPreference(createKnoxPreference(email, "", !TextUtils.isEmpty(email), statusMap.get("knox_email_permission_allow_forwarding"+email)));
	        }
        }
	    if (htmlEmails.size() > 0) {
	        PreferenceCategory parent = new PreferenceCategory(getContext());
	        parent.setTitle(R.string.policy_knox_email_permission_allow_html);
	        mMainScreen.addPreference(parent);
	        for (String email : htmlEmails) {
	            parent.addPreference(createKnoxPreference(email, "", !TextUtils.isEmpty(email), statusMap.get("knox_email_permission_allow_html"+email)));
	        }
	    }
	}
	
	/**
	 * Builds up to five sections: VPN profiles; all-app or per-app VPN, shown only when the
	 * container is owned; all-device-app or per-device-app VPN; and a premium VPN mode row. When
	 * isKnox11OrPlus holds, the generic vpn2 data is merged into the same sections. Sections are
	 * created lazily and shared between the classic and generic sources.
	 */
	private void displayKnoxVpnPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_vpn_title);
        PreferenceCategory vpnParent = new PreferenceCategory(getContext());
        mMainScreen.addPreference(vpnParent);
        vpnParent.setTitle(R.string.policy_knox_vpn_profile);
	    AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.profile.vpn.knox.");
	    if (controller instanceof KnoxEnterpriseVpnManager) {
	        List<EnterpriseVpnKnox> vpnsInDb = ((KnoxEnterpriseVpnManager)controller).getPoliciesInCache();
	        for(EnterpriseVpnKnox vpnInDb : vpnsInDb) {
	            // The profile section takes classic profiles whose status is not 2 and that do not
	            // route by default. Status 1 counts as success and hides the warning icon.
	            if (vpnInDb.status != 2 && !vpnInDb.isDefaultrouteEnabled) {
                    vpnParent.addPreference(createKnoxVpnPreference2(vpnInDb.name, "", (vpnInDb.status == 1), "com.mocana.vpn.android"));
	            }
	        }
	    }
        if (KnoxVersionUtil.isKnox11OrPlus()) {
            LogUtil.info(TAG, "Try to display generic vpn accounts");
            controller = ProfileManager.getProfileController().getPolicyController("com.telravio.profile.vpn2.knox.");
            if (controller instanceof KnoxVpn2Manager) {
                List<GenericVpnProfile> vpnsInDb = ((KnoxVpn2Manager)controller).getPoliciesInCache();
                for(GenericVpnProfile vpnInDb : vpnsInDb) {
                    // Generic profiles with route type 1 join the same section, and their own
                    // vendor package is bound into the failure listener.
                    if (vpnInDb.status != 2 && vpnInDb.profileAttribute.vpnRouteType == 1) {
                        vpnParent.addPreference(createKnoxVpnPreference2(vpnInDb.profileName, "", (vpnInDb.status == 1), vpnInDb.vendorPackage));
                    }
                }
            }
        }
        // The category was added up front so that children could be attached. It is removed again
        // when no profile qualified.
        if (vpnParent.getPreferenceCount() <= 0) {
            mMainScreen.removePreference(vpnParent);
        }

	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_vpn");
        // The per-app sections are shown only when the KnoxContainerOwned preference is true. A
        // missing preference reads as false.
        boolean isKnoxOwner = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
	    //Per-App-Vpn
	    if (isKnoxOwner) {
	        PreferenceCategory allAppParent = null;
	        PreferenceCategory perAppParent = null;
	        HashMap<String, String> policyMap = adapter.getKnoxPerAppVpn();
	        // A "*" key means one VPN covers every app, so only that entry is shown, titled by the
	        // VPN value. Otherwise each key is a package, titled by its name with the VPN value as
	        // summary. Example: {"a":"v1","b":"v2"} gives two rows, while {"*":"v","a":"v1"} shows
	        // only the all-app row.
	        if(isAllAppVpn(policyMap)) {
	            allAppParent = new PreferenceCategory(getContext());
	            allAppParent.setTitle(R.string.policy_knox_all_app_vpn_settings);
	            mMainScreen.addPreference(allAppParent);
	            String value = policyMap.get("*");
	            allAppParent.addPreference(createKnoxVpnPreference(value, "", true, statusMap.get("knox_vpn_name*"), "com.mocana.vpn.android"));
	        } else {
	            Set<String> packages = policyMap.keySet();
	            if(policyMap.size() > 0){
	                perAppParent = new PreferenceCategory(getContext());
	                perAppParent.setTitle(R.string.policy_knox_per_app_vpn_settings);
	                mMainScreen.addPreference(perAppParent);
	                for(String pkg : packages){
	                    String name = pkg;
	                    String value = policyMap.get(pkg);
	                    perAppParent.addPreference(createKnoxVpnPreference(name, value, true, statusMap.get("knox_vpn_name"+pkg), "com.mocana.vpn.android"));
	                }
	            }
	        }
            if (KnoxVersionUtil.isKnox11OrPlus()) {
                LogUtil.info(TAG, "Try to display generic Per-App-Vpn policies");
                policyMap = adapter.getKnoxPerAppVpn2();
                if (isAllAppVpn(policyMap)) {
                    if (allAppParent == null) {
                        allAppParent = new PreferenceCategory(getContext());
                        allAppParent.setTitle(R.string.policy_knox_all_app_vpn_settings);
                        mMainScreen.addPreference(allAppParent);
                    }
                    String value = policyMap.get("*");
                    // Generic entries look up their profile by name to get the vendor package for
                    // the failure listener.
                    GenericVpnProfile profile = adapter.getGenericVpnProfile(value);
                    allAppParent.addPreference(createKnoxVpnPreference(value, "", true, statusMap.get("knox_vpn_name*"), profile.vendorPackage));
                } else {
                    Set<String> packages = policyMap.keySet();
                    if(policyMap.size() > 0){
                        // The per-app category is reused if the classic data already created it,
                        // so both sources list into one section.
                        if (perAppParent == null) {
                            perAppParent = new PreferenceCategory(getContext());
                            perAppParent.setTitle(R.string.policy_knox_per_app_vpn_settings);
                            mMainScreen.addPreference(perAppParent);
                        }
                        for(String pkg : packages){
                            String name = pkg;
                            String value = policyMap.get(pkg);
                            GenericVpnProfile profile = adapter.getGenericVpnProfile(value);
                            perAppParent.addPreference(createKnoxVpnPreference(name, value, true, statusMap.get("knox_vpn_name"+pkg), profile.vendorPackage));
                        }
                    }
                }
            }
	    }


	    //Per-Device-App-Vpn
	    PreferenceCategory allDeviceAppParent = null;
	    PreferenceCategory perDeviceAppParent = null;
	    HashMap<String, String> policyMap = adapter.getKnoxPerDeviceAppVpn();
        // The all-device-app row is shown only when isKnox20OrPlus holds. Otherwise a map with a
        // "*" key adds nothing in this part.
        if(isAllAppVpn(policyMap)) {
            if (KnoxVersionUtil.isKnox20OrPlus()) {
                if (allDeviceAppParent == null) {
                    allDeviceAppParent = new PreferenceCategory(getContext());
                    allDeviceAppParent.setTitle(R.string.policy_knox_all_device_app_vpn_settings);
                    mMainScreen.addPreference(allDeviceAppParent);
                }
                String value = policyMap.get("*");
                allDeviceAppParent.addPreference(createKnoxVpnPreference(value, "", true,
                        statusMap.get("knox_device_vpn_name*"), "com.mocana.vpn.android"));
            }
        } else if (policyMap.size() > 0) {
            Set<String> packages = policyMap.keySet();
            perDeviceAppParent = new PreferenceCategory(getContext());
            perDeviceAppParent.setTitle(R.string.policy_knox_per_device_app_vpn_settings);
            mMainScreen.addPreference(perDeviceAppParent);
            // Each device-level status key is the device prefix followed by the package name.
            for (String pkg : packages) {
                String name = pkg;
                String value = policyMap.get(pkg);
                perDeviceAppParent.addPreference(createKnoxVpnPreference(name, value,
                        true, statusMap.get("knox_device_vpn_name"+pkg), "com.mocana.vpn.android"));
            }
        }

        if (KnoxVersionUtil.isKnox11OrPlus()) {
            LogUtil.info(TAG, "Try to display Generic Per-Device-App-Vpn policies");
            policyMap = adapter.getKnoxPerDeviceAppVpn2();
            // Generic device-level entries reuse any category the classic data created, the same
            // way as the per-app sections.
            if (isAllAppVpn(policyMap)) {
                if (allDeviceAppParent == null) {
                    allDeviceAppParent = new PreferenceCategory(getContext());
                    allDeviceAppParent.setTitle(R.string.policy_knox_all_device_app_vpn_settings);
                    mMainScreen.addPreference(allDeviceAppParent);
                }
                String value = policyMap.get("*");
                GenericVpnProfile profile = adapter.getGenericVpnProfile(value);
                allDeviceAppParent.addPreference(createKnoxVpnPreference(value, "", true,
                        statusMap.get("knox_device_vpn_name*"), profile.vendorPackage));
            } else if (policyMap.size() > 0) {
                Set<String> packages = policyMap.keySet();
                if (perDeviceAppParent == null) {
                    perDeviceAppParent = new PreferenceCategory(getContext());
                    perDeviceAppParent.setTitle(R.string.policy_knox_per_device_app_vpn_settings);
                    mMainScreen.addPreference(perDeviceAppParent);
                }
                for (String pkg : packages) {
                    String name = pkg;
                    String value = policyMap.get(pkg);
                    GenericVpnProfile profile = adapter.getGenericVpnProfile(value);
                    perDeviceAppParent.addPreference(createKnoxVpnPreference(name, value,
                            true, statusMap.get("knox_device_vpn_name"+pkg), profile.vendorPackage));
                }
            }
        }

        // Show Premium VPN options for Knox
        if (KnoxVersionUtil.isKnox10OrPlus() && KnoxVersionUtil.isKnox20Less()) {
            // The premium mode comes from the first profile-table row with key 825 whose
            // profiletype is not -1. Value 1 shows the fips_mode text and any other value the
            // non-FIPS text. A result of 0 is mapped to status 3, so the row gets the warning
            // icon.
            String where = "policykey = 825 and profiletype <> -1";
            Cursor cursor = adapter.query("profile", null, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int vpnMode = cursor.getInt(cursor.getColumnIndex("policyvalue"));
                    int result = cursor.getInt(cursor.getColumnIndex("policyresult"));
                    Integer status = null;
                    if (result == 0) {
                        status = 3;
                    }
                    PreferenceCategory parent = new PreferenceCategory(getContext());
                    parent.setTitle(R.string.premium_vpn_profiles);
                    mMainScreen.addPreference(parent);
                    parent.addPreference(createKnoxVpnPreference(getString(R.string.vpn_mode_of_operation),
                            vpnMode == 1 ? getString(R.string.fips_mode)
                                    : getString(R.string.non_fips_mode),
                                        true, status, "com.mocana.vpn.android"));
                }
                // The cursor is closed whether or not a row was found.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

	    if(mMainScreen.getPreferenceCount() == 0){
	        mMainScreen.addPreference(createPreference(getString(R.string.no_vpn_networks_defined), ""));
	    }
	}
	
	/**
	 * Shows the counterpart of the profile section in displayKnoxVpnPolicies: classic profiles
	 * that do route by default, and generic profiles with route type 0.
	 */
	private void displayKnoxSystemVpnPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_system_vpn_title);
        PreferenceCategory vpnParent = new PreferenceCategory(getContext());
        vpnParent.setTitle(R.string.policy_knox_vpn_profile);
        mMainScreen.addPreference(vpnParent);
        AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.profile.vpn.knox.");
        if (controller instanceof KnoxEnterpriseVpnManager) {
            List<EnterpriseVpnKnox> vpnsInDb = ((KnoxEnterpriseVpnManager)controller).getPoliciesInCache();
            if (vpnsInDb.size() > 0) {
                for (EnterpriseVpnKnox vpnInDb : vpnsInDb) {
                    if (vpnInDb.status != 2 && vpnInDb.isDefaultrouteEnabled) {
                        vpnParent.addPreference(createKnoxVpnPreference2(vpnInDb.name, "", (vpnInDb.status == 1), "com.mocana.vpn.android"));
                    }
                }
            }
        }
        if (KnoxVersionUtil.isKnox11OrPlus()) {
            LogUtil.info(TAG, "Try to display generic system vpn accounts");
            controller = ProfileManager.getProfileController().getPolicyController("com.telravio.profile.vpn2.knox.");
            if (controller instanceof KnoxVpn2Manager) {
                List<GenericVpnProfile> vpnsInDb = ((KnoxVpn2Manager)controller).getPoliciesInCache();
                for(GenericVpnProfile vpnInDb : vpnsInDb) {
                    if (vpnInDb.status != 2 && vpnInDb.profileAttribute.vpnRouteType == 0) {
                        vpnParent.addPreference(createKnoxVpnPreference2(vpnInDb.profileName, "", (vpnInDb.status == 1), vpnInDb.vendorPackage));
                    }
                }
            }
        }
        // As in displayKnoxVpnPolicies, the category added up front is removed again when no
        // profile qualified, so the placeholder check can see an empty screen.
        if (vpnParent.getPreferenceCount() <= 0) {
            mMainScreen.removePreference(vpnParent);
        }

	    if(mMainScreen.getPreferenceCount() == 0){
	        mMainScreen.addPreference(createPreference(getString(R.string.no_vpn_networks_defined), ""));
	    }
	}
	
	/**
	 * Returns true only when the key set contains "*". An empty map returns false. Example:
	 * {"*":"v"} gives true and {"a":"v"} gives false.
	 */
	private boolean isAllAppVpn(Map<String, String> policies){
		Set<String> packages = policies.keySet();
		boolean isAllApp = false;
		if(packages.size() > 0) {
			isAllApp = packages.contains("*");
		}
		return isAllApp;
	}
	
	/**
	 * Shows the SSO whitelist as a header category when it has any entries, then groups
	 * application policies by type. Each type's category is created the first time an item of that
	 * type appears, so the category order follows the first appearance of each type. Types 8 to 14
	 * are shown only when isKnox20OrPlus holds, and types with no case are logged and skipped.
	 */
	private void displayKnoxApplicationPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_application_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_application");
	    List<KnoxSSOManager.WhitelistHolder> applist = adapter.getKnoxAppWhitelist(null);
	    List<String> appNameList = new ArrayList<String>();
	    for(KnoxSSOManager.WhitelistHolder w : applist) {
	        appNameList.add(w.appName);
	    }
	    if (applist.size() >0) {
	        displayListInHeaderStyle(R.string.policy_knox_application_appwhitelist, mMainScreen, appNameList, statusMap.get("knox_sso_whitelist"));
	    }
	    
        PreferenceCategory disableApp = null;
        PreferenceCategory installWhiteList = null;
        PreferenceCategory addHomeShortcut = null;
        PreferenceCategory dataClearableWhiteList = null;
        PreferenceCategory cacheClearableWhitelist = null;
        PreferenceCategory dataClearableBlackList = null;
        PreferenceCategory cacheClearableBlacklist = null;
        PreferenceCategory allowMoveAppContainer = null;
        PreferenceCategory appInstallWhitelist = null;
        PreferenceCategory appInstallBlacklist = null;
        PreferenceCategory appSignatureInstallWhitelist = null;
        PreferenceCategory appSignatureInstallBlacklist = null;
        PreferenceCategory appUninstallDisallowedList = null;
        
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
	    List<KnoxApplicationPolicyItem> policies =  adapter.getAllKnoxApplicationPolicy();
	    for(KnoxApplicationPolicyItem policy : policies) {
            switch(policy.type) {
                case 1:
                    disableApp = getApplicationPreferenceCategroy(disableApp, R.string.policy_knox_application_disabledapp);
                    // Each row's status key is the type's prefix followed by the package or value,
                    // so failures are tracked per entry.
                    disableApp.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_disabled" + policy.value)));
                    break;
                case 2:
                    installWhiteList = getApplicationPreferenceCategroy(installWhiteList, R.string.policy_knox_application_install_app_whitelist);
                    installWhiteList.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_install_app_whitelist" + policy.value)));
                    break;
                case 3:
                    addHomeShortcut = getApplicationPreferenceCategroy(addHomeShortcut, R.string.policy_knox_application_add_home_shortcut);
                    addHomeShortcut.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_add_home_shortcut" + policy.value)));
                    break;
                case 4:
                    dataClearableWhiteList = getApplicationPreferenceCategroy(dataClearableWhiteList, R.string.policy_knox_application_data_clearable_whitelist);
                    dataClearableWhiteList.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_data_clearable_whitelist" + policy.value)));
                    break;
                case 5:
                    dataClearableBlackList = getApplicationPreferenceCategroy(dataClearableBlackList, R.string.policy_knox_application_data_clearable_blacklist);
                    dataClearableBlackList.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_data_clearable_blacklist" + policy.value)));
                    break;
                case 6:
                    cacheClearableWhitelist = getApplicationPreferenceCategroy(cacheClearableWhitelist, R.string.policy_knox_application_cache_clearable_whitelist);
                    cacheClearableWhitelist.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_cache_clearable_whitelist" + policy.value)));
                    break;
                case 7:
                    cacheClearableBlacklist = getApplicationPreferenceCategroy(cacheClearableBlacklist, R.string.policy_knox_application_cache_clearable_blacklist);
                    cacheClearableBlacklist.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_cache_clearable_blacklist" + policy.value)));
                    break;
                case 8:
                    if(isKnox2) {
                        allowMoveAppContainer = getApplicationPreferenceCategroy(allowMoveAppContainer, R.string.policy_knox_application_allow_move_app_to_container);
                        // Type 8 shows its formatted value as the row title and uses one shared
                        // status key.
                        allowMoveAppContainer.addPreference(createKnoxPreference(formatKnoxPolicyValue(policy.value), "", true, statusMap.get("knox_application_allow_move_app_to_container")));
                    }
                    break;
                case 9:
                    if(isKnox2) {
                        appInstallWhitelist = getApplicationPreferenceCategroy(appInstallWhitelist, R.string.policy_knox_application_app_install_whitelist);
                        appInstallWhitelist.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_app_install_whitelist" + policy.value)));
                    }
                    break;
                case 10:
                    if(isKnox2) {
                        appInstallBlacklist = getApplicationPreferenceCategroy(appInstallBlacklist, R.string.policy_knox_application_app_install_blacklist);
                        appInstallBlacklist.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_app_install_blacklist" + policy.value)));
                    }
                    break;
                case 12:
                    if(isKnox2) {
                        appSignatureInstallWhitelist = getApplicationPreferenceCategroy(appSignatureInstallWhitelist, R.string.policy_knox_application_app_signature_install_whitelist);
                        appSignatureInstallWhitelist.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_app_install_whitelist" + policy.value)));
                    }
                    break;
                case 13:
                    if(isKnox2) {
                        appSignatureInstallBlacklist = getApplicationPreferenceCategroy(appSignatureInstallBlacklist, R.string.policy_knox_application_app_signature_install_blacklist);
                        appSignatureInstallBlacklist.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_app_install_blacklist" + policy.value)));
                    }
                    break;
                case 14:
                    if(isKnox2) {
                        appUninstallDisallowedList = getApplicationPreferenceCategroy(appUninstallDisallowedList, R.string.policy_knox_application_app_uninstall_disallowed);
                        appUninstallDisallowedList.addPreference(createKnoxPreference(policy.value, "", true, statusMap.get("knox_application_app_uninstall_disallowed" + policy.value)));
                    }
                    break;
                default:
                    LogUtil.debug(TAG, "Not supported type: " + policy.type);
            }
	    }
	}
	
	/**
	 * Returns the given category, or creates, titles and adds a new one to mMainScreen when it is
	 * null. Callers store the result back so the next item of the same type reuses it.
	 */
	private PreferenceCategory getApplicationPreferenceCategroy(PreferenceCategory category, int title){
        PreferenceCategory parent = category;
        if(parent == null){
            parent = new PreferenceCategory(getContext());
            parent.setTitle(title);
            mMainScreen.addPreference(parent);
        }
        return parent;
	}
	
	/**
	 * Reads knox_firewall rows and sorts them into five rule lists by types 1 to 5, plus one
	 * report boolean from type 6. It then adds one row per non-empty list, with the entries joined
	 * by commas, followed by the report row.
	 */
	private void displayKnoxFirewallPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_firewall_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_firewall");
	    Cursor cursor = adapter.query("knox_firewall", null, null, null, null);
	    List<String> allowRules = new ArrayList<String>();
	    List<String> denyRules = new ArrayList<String>();
	    List<String> redirectExRules = new ArrayList<String>();
	    List<String> rerouteRules = new ArrayList<String>();
	    List<String> urlFiltering = new ArrayList<String>();
	    String urlFilteringReport = null;
	    if(cursor != null) {
	        if(cursor.moveToFirst()) {
	            do {
	                int type = cursor.getInt(cursor.getColumnIndex("policy_type"));
	                String value = cursor.getString(cursor.getColumnIndex("policy_value"));
                    // Each stored value is formatted with getDisplaySummary before it is grouped,
                    // and the joined list passes through the same method again below.
                    value = FirewallPolicyManagerUltility.getDisplaySummary(value);
	                if (type == 1) {
	                    allowRules.add(value);
	                } else if (type == 2) {
	                    denyRules.add(value);
	                } else if (type == 3) {
	                    redirectExRules.add(value);
	                } else if (type == 4) {
	                    rerouteRules.add(value);
	                } else if(type == 5) {
	                    urlFiltering.add(value);
	                } else if (type == 6) {
                        // Type 6 is reread as an integer and stored as "true" or "false". The last
                        // such row wins.
                        int valueInt = cursor.getInt(cursor.getColumnIndex("policy_value"));
                        urlFilteringReport = Boolean.toString(SqliteUtils.intToBool(valueInt));
                    }
	            } while(cursor.moveToNext());
	        }
	    
	        if(!cursor.isClosed()) {
	            cursor.close();
	        }
	    }
	    
        if (allowRules.size()>0) {
            String name = getString(R.string.policy_knox_firewall_allow_rules);
            // getKnoxPolicyListValue joins the entries, for example ["a","b"] into "a,b", before
            // the joined text is formatted again.
            String value = getKnoxPolicyListValue(allowRules);
            value = FirewallPolicyManagerUltility.getDisplaySummary(value);
            mMainScreen.addPreference(createKnoxPreference(name, value,
                    allowRules.size()>0, statusMap.get("knox_firewall_allow_rules")));
        }
        if (denyRules.size()>0) {
            String name = getString(R.string.policy_knox_firewall_deny_rules);
            String value = getKnoxPolicyListValue(denyRules);
            value = FirewallPolicyManagerUltility.getDisplaySummary(value);
            mMainScreen.addPreference(createKnoxPreference(name, value,
                    denyRules.size()>0, statusMap.get("knox_firewall_deny_rules")));
        }
        if (redirectExRules.size()>0) {
            String name = getString(R.string.policy_knox_firewall_redirect_ex_rules);
            String value = getKnoxPolicyListValue(redirectExRules);
            value = FirewallPolicyManagerUltility.getDisplaySummary(value);
            mMainScreen.addPreference(createKnoxPreference(name, value,
                    redirectExRules.size()>0, statusMap.get("knox_firewall_redirect_ex_rules")));
        }
        if (rerouteRules.size()>0) {
            String name = getString(R.string.policy_knox_firewall_reroute_rules);
            String value = getKnoxPolicyListValue(rerouteRules);
            value = FirewallPolicyManagerUltility.getDisplaySummary(value);
            mMainScreen.addPreference(createKnoxPreference(name, value,
                    rerouteRules.size()>0, statusMap.get("knox_firewall_reroute_rules")));
        }
        if (urlFiltering.size()>0) {
            String name = getString(R.string.policy_knox_firewall_url_filtering);
            String value = getKnoxPolicyListValue(urlFiltering);
            value = FirewallPolicyManagerUltility.getDisplaySummary(value);
            mMainScreen.addPreference(createKnoxPreference(name, value,
                    urlFiltering.size()>0, statusMap.get("knox_firewall_url_filtering")));
        }
        if (!TextUtils.isEmpty(urlFilteringReport)) {
            String name = getString(R.string.policy_knox_firewall_url_filtering_report);
            String value = formatKnoxPolicyValue(urlFilteringReport);
            mMainScreen.addPreference(createKnoxPreference(name, value,
                    !TextUtils.isEmpty(value), statusMap.get("knox_firewall_url_filtering_report")));
        }
	}
	
	private void displayKnoxSEAndroidPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_seandroid_title);
	    List<SimplePolicyObject> allPolicies = mAdapter.getProfilePoliciesSAFE(18);
	    // check whether KLMS is in activated mode or not
	    boolean isKnoxModeActivated = KLMSUtil.isKLMSModeActivated();
	    for (SimplePolicyObject policy : allPolicies) {
	        int titleResId = -1;
	        String summary = "";
	        switch (policy.mPolicyName) {
	        case 5301:
	            titleResId = R.string.policy_knox_ams_enforcing;
	            summary = formatKnoxPolicyValue(policy.mPolicyValue);
	            break;
	        case 5302:
	            titleResId = R.string.policy_knox_selinux_enforcing;
	            summary = policy.mPolicyValue;
	            break;
	        case 5303:
                titleResId = R.string.policy_knox_ams_loglevel;
                int value = Integer.valueOf(policy.mPolicyValue);
                summary = KnoxSEAndroidManagerUtility.getAmsLogLevelSummary(value);
                break;
	        case 5304:
	            titleResId = R.string.policy_knox_app_ctx;
                summary = getString(R.string.policy_knox_enabled);
	            break;
            case 5305:
                titleResId = R.string.policy_knox_file_ctx;
                summary = getString(R.string.policy_knox_enabled);
                break;
            case 5306:
                titleResId = R.string.policy_knox_pro_ctx;
                summary = getString(R.string.policy_knox_enabled);
                break;
            case 5307:
                titleResId = R.string.policy_knox_linux_ctx;
                summary = getString(R.string.policy_knox_enabled);
                break;
            default:
                break;
	        }
	        if(titleResId > 0) {
	            int image = 0;
                Preference.OnPreferenceClickListener listener = null;
	            if (!policy.mPolicySetResult && isKnoxModeActivated) {
	                if (policy.mPolicySupported) {
                        image = R.drawable.icn_warning;
                    } else {
                        image = R.drawable.icn_about;
                    }
                    listener = new PolicyOnClickListener(policy,
                            getContext(), getString(R.string.policy_knox_failed_title));
	            }
	            mMainScreen.addPreference(createImagePreference(getString(titleResId), summary, image, listener));
	        }
	    }
        if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.policy_knox_no_seanroid),""));
        }
	}
	
	/**
	 * Reads knox_account_policy rows whose status is not 4. Each row's list column holds a JSON
	 * array, whose entries go to the black list for type 1 or the white list for type 2. Each
	 * non-empty list gets a category with one row per entry.
	 */
	private void displayKnoxDeviceAccountPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_device_account_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    Cursor cursor  = null;
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_device_account");
	    try {
	        String selection = "status <> 4";
	        cursor = adapter.query("knox_account_policy", null, selection, null, null);
	        List<String> blackList = new ArrayList<String>();
	        List<String> whiteList = new ArrayList<String>();
	        if (cursor.moveToFirst()) {
	            do {
	                int type = cursor.getInt(cursor.getColumnIndex("type"));
	                String list = cursor.getString(cursor.getColumnIndex("list"));
	                try {
                        JSONArray arg = new JSONArray(list);
                        LogUtil.debug(TAG, arg.toString());
                        for(int i = 0;i < arg.length(); i++){
                            if(type == 1) {
                                blackList.add(arg.getString(i));
                            } else if (type == 2) {
                                whiteList.add(arg.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed array skips only that row's entries, and the remaining rows
                        // are still read.
                        e.printStackTrace();
                    }
	            } while (cursor.moveToNext());
	        }
	        
	        if (blackList.size() > 0) {
	            PreferenceCategory parent = new PreferenceCategory(getContext());
                parent.setTitle(R.string.policy_knox_device_account_black);
                mMainScreen.addPreference(parent);
                for (String item : blackList) {
                    // hasValue is false, so createKnoxPreference never shows a failure icon here,
                    // whatever the status map holds.
                    parent.addPreference(
                            createKnoxPreference(item, "", false, statusMap.get("knox_device_account_blacklist")));
                }
	        }
	        
	        if (whiteList.size() > 0) {
                PreferenceCategory parent = new PreferenceCategory(getContext());
                parent.setTitle(R.string.policy_knox_device_account_white);
                mMainScreen.addPreference(parent);
                for (String item : whiteList) {
                    parent.addPreference(
                            createKnoxPreference(item, "", false, statusMap.get("knox_device_account_whitelist")));
                }
            }
	    } finally {
	        // The cursor is closed in finally, so it is released even if drawing throws.
	        if(cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Adds a titled category and one Knox row per entry, all sharing the same status. The category
	 * is added even when data is null or empty.
	 */
	private void displayListInHeaderStyle(int titleId, PreferenceScreen screen, List<String> data, Integer status) {
	    PreferenceCategory category = new PreferenceCategory(getContext());
	    category.setTitle(titleId);
	    screen.addPreference(category);
	    if (data != null && data.size() > 0) {
	        for (String name : data) {
	            category.addPreference(createKnoxPreference(name, "",true, status));
	        }
	    }
	}
	
	/**
	 * Lists VPN policies from group 16. Only name 1100 has a title, and others are titled unknown
	 * and logged.
	 */
	private void displayVPNPoliciesSAFE() {
		mMainScreen.removeAll();
		setTitle(getString(R.string.policy_vpn_safe_title));
		List<SimplePolicyObject> vpnPolicies = mAdapter.getProfilePoliciesSAFE(16);
		for(SimplePolicyObject object : vpnPolicies) {
			String title;
			switch(object.mPolicyName) {
			case 1100:
				title = getString(R.string.policy_vpn_allow_only_secure_connections);
				break;
			default:
				title = getString(R.string.unknown);
				LogUtil.debug(TAG, "unknown policyName:"+object.mPolicyName);
				break;
			}
			String summary;
			if (object.mPolicyValue.equals("true")) {
				summary = getString(R.string.enabled);
			} else if (object.mPolicyValue.equals("false")) {
				summary = getString(R.string.disabled);
			} else {
				summary = object.mPolicyValue;
			}
			
			int resId = 0;
			PolicyOnClickListener listener = null;
			// An unsupported policy gets the about icon and a supported failed one the warning
			// icon, each with a popup carrying the VPN heading.
			if (!object.mPolicySetResult) {
				if (!object.mPolicySupported) {
					resId = R.drawable.icn_about;
				} else {
					resId = R.drawable.icn_warning;
				}
				listener = new PolicyOnClickListener(object, getContext(), getString(R.string.policy_vpn_safe_title));
			}
			mMainScreen.addPreference(createImagePreference(title, summary, resId, listener));
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_vpn_policy_defined),""));
		}
    }
	
	private void displayKnoxAttestationPolicy() {
		mMainScreen.removeAll();
	    setTitle(getString(R.string.policy_knox_attestation_title));
	    // Shows one row only when the ATTESTATION_VERIFICATION_REQUIRED_GP preference exists. Its
	    // boolean picks enabled or disabled, and the row has no icon or listener.
	    if(TelravioPreferenceUtils.contains("ATTESTATION_VERIFICATION_REQUIRED_GP")) {
	        int titleResId = R.string.policy_knox_attestation_check_required;
	        String summary = getString(R.string.disabled);
	        if(TelravioPreferenceUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", false)) {
	            summary = getString(R.string.enabled);
	        }
	        int image = 0;
	        Preference.OnPreferenceClickListener listener = null;
	        mMainScreen.addPreference(createImagePreference(getString(titleResId), summary, image, listener));
	    }
	    if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.policy_knox_attestation_no_defined),""));
        }
	}
	
	/**
	 * Merges groups 20 and 21. For 5401 and 5403 the summary comes from KnoxCertificateManager,
	 * while 5402 uses the true, false or raw fallback. An unknown name is logged and leaves the
	 * title null.
	 */
	private void displayKnoxCertificatePolicy() {
		mMainScreen.removeAll();
	    setTitle(R.string.certificate_title);
	    List<SimplePolicyObject> allCertPolicies = mAdapter.getProfilePoliciesSAFE(20);
	    List<SimplePolicyObject> validationPolicies = mAdapter.getProfilePoliciesSAFE(21);
	    allCertPolicies.addAll(validationPolicies);
        KnoxCertificateManager manager = KnoxCertificateManager.getInstance();
        for(SimplePolicyObject object : allCertPolicies) {
            String title = null, summary = null;
            switch(object.mPolicyName) {
            case 5401:
                title = getString(R.string.trusted_certificate_authorities);
                summary = manager.getTrustedCAPolicyVlaueForDisplay(object);
                break;
            case 5402:
                title = getString(R.string.certificate_validation_before_install);
                break;
            case 5403:
                title = getString(R.string.revocation_check);
                summary = manager.getRevocationCheckPolicyValueForDisplay(object);
                break;
            default:
                LogUtil.debug(TAG, "unknow policy name object:"+object.toString());
                break;
            }
            if(summary == null) {
                if(object.mPolicyValue.equals("true")) {
                    summary = getString(R.string.enabled);
                } else if (object.mPolicyValue.equals("false")){
                    summary = getString(R.string.disabled);
                } else {
                    summary = object.mPolicyValue;
                }
            }
            
            int resId = 0;
            PolicyOnClickListener listener = null;
            // An unsupported policy gets the about icon and a supported failed one the warning
            // icon, each with a popup carrying the certificate heading.
            if(!object.mPolicySetResult) {
            	if (!object.mPolicySupported) {
            		resId = R.drawable.icn_about;
            	} else {
            		resId = R.drawable.icn_warning;
            	}
            	listener = new PolicyOnClickListener(object, getContext(), getString(R.string.certificate_title));
            }
            mMainScreen.addPreference(createImagePreference(title, summary, resId, listener));
        }

	    if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_certificate_policy_defined),""));
        }
	}
	
	/**
	 * Reads group 22 and shows the single audit log row for name 5501 when it has a value, with
	 * its knox_auditlog status.
	 */
	private void displayKnoxAuditLogPolicy() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_audit_log_title);
        DBAdapter adapter = DBAdapter.getDBInstance();
        HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_auditlog");
        HashMap<Integer, String> policyMap = adapter.getProfilePolicies(22);
        String value = policyMap.get(5501);
        if (!TextUtils.isEmpty(value)) {
            String name = getString(R.string.policy_audit_log_enable);
            value = formatKnoxPolicyValue(value);
            mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_auditlog_enable")));
        }
        if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_audit_log_policy_defined),""));
        }
	}

	/**
	 * Reads group 37 and shows the admin app installation row for name 10001, using the custom
	 * failure message variant.
	 */
	private void displayKnoxDeviceRestrictionPolicy() {
		mMainScreen.removeAll();
		setTitle(R.string.policy_knox_device_restriction_title);
		DBAdapter adapter = DBAdapter.getDBInstance();
		HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_device_restriction");
		HashMap<Integer, String> policyMap = adapter.getProfilePolicies(37);
		String value = policyMap.get(10001);
		if (!TextUtils.isEmpty (value)) {
			String name = getString(R.string.policy_allow_other_admin_app_installation);
			value = formatKnoxPolicyValue(value);
			mMainScreen.addPreference(createKnoxPreferenceWithCustomMessage(name,  value, !TextUtils.isEmpty(value), statusMap.get("knox_device_restriction_allowadminappinstallation")));
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_policy_defined),""));
		}
	}

	/**
	 * The value and the apply status both come from GooglePlayController. An empty value skips the
	 * row and leads to the placeholder.
	 */
	private void displayKnoxGooglePlayPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_google_play_title);
	    GooglePlayController controller = GooglePlayController.getInstance();
	    String value = controller.getProfile();
	    if (!TextUtils.isEmpty(value)) {
	        String name = getString(R.string.policy_google_play_enable);
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(createKnoxPreference(name, value,
	                !TextUtils.isEmpty(value), controller.getApplyStatus()));
	    }
	    if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_google_play_policy_defined),""));
        }
	}
	
	/**
	 * Only a null profile is skipped here. An empty one still produces a row, formatted to the
	 * empty_string text.
	 */
	private void displayKnoxTIMAKeyStorePolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_tima_keystore_title);
	    TIMAKeyStoreController controller = TIMAKeyStoreController.getInstance();
        String policyValue = controller.getProfile();
        if (policyValue != null) {
            String name = getString(R.string.policy_tima_keystore_enable);
            policyValue = formatKnoxPolicyValue(policyValue);
            mMainScreen.addPreference(createKnoxPreference(name, policyValue,
                    !TextUtils.isEmpty(policyValue), controller.getApplyStatus()));
        }
        if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_tima_keystore_policy_defined),""));
        }
	}

	/**
	 * Name 5901 shows its stored value. Name 5902 appears only when it is stored and marked
	 * supported. Its row then displays the controller's current CC mode flag rather than the
	 * stored text, which only decides whether the row appears.
	 */
	private void displayKnoxAdvancedRestrictionPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_advanced_restriction_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    HashMap<String, Integer> statusMap = adapter.getKnoxStatuses("knox_advancedrestrictions");
	    HashMap<Integer, SimplePolicyObject> policyMap = adapter.getPolicies(27);
	    SimplePolicyObject policyValue = policyMap.get(5901);
        if (policyValue!= null) {
            String value = policyValue.mPolicyValue;
            if (!TextUtils.isEmpty(value)) {
                String name = getString(R.string.policy_ode_trusted_boot_verification);
                value = formatKnoxPolicyValue(value);
                mMainScreen.addPreference(createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_advancedrestrictions_ode_trusted_boot_verification")));
            }
        }
        SimplePolicyObject policyValue2 = policyMap.get(5902);
        // Only showing the policy to a device if the policy is supported on that particular device type or Knox version
        if(null != policyValue2 && policyValue2.mPolicySupported){
            String value =  policyValue2.mPolicyValue;
            if (!TextUtils.isEmpty(value)) {
                // Retrieving the displayed value from the advanced restriction controller.
                String name = getString(R.string.policy_common_criteria_mode);
                boolean ccModeValue = AdvancedRestrictionController.getInstance().isCCModeEnabledGPValue();
                value = formatKnoxPolicyValue(String.valueOf(ccModeValue));
                ImageButtonPreference pref =createKnoxPreference(name, value, !TextUtils.isEmpty(value), statusMap.get("knox_advancedrestrictions_cc_mode"));
                // A preference holds a single click listener, so this replaces any failure
                // listener that createKnoxPreference attached.
                pref.setOnPreferenceClickListener(new KnoxCCModeViewListener(getContext()));
                mMainScreen.addPreference(pref);
            }
        }
	    if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_advanced_restriction_policy_defined),""));
        }
	}
	
	/**
	 * Lists email accounts with target 1 and a status other than 2. Status 1 shows the view-more
	 * icon and anything else the warning icon. Every row gets an EmailAccountViewClickLsntr.
	 */
	private void displayEmailAccountPolicies() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_email_account_title);
	    DBAdapter adapter = DBAdapter.getDBInstance();
	    String where = "target=? AND status!=?";
	    // The two arguments fill the placeholders in where, in order: target first, then status.
	    String[] whereArgs = {String.valueOf(1), String.valueOf(2)};
	    List<EmailAccount> emailAccountList = adapter.getEmailAccount(where, whereArgs);
	    for(EmailAccount account : emailAccountList) {
	        String title = account.name;
	        int imageRes = R.drawable.icn_viewmore;
	        if(account.status != 1){
	            imageRes = R.drawable.icn_warning;
	        }
	        EmailAccountViewClickLsntr viewLsntr = new EmailAccountViewClickLsntr(getContext(), account);
	        mMainScreen.addItemFromInflater(createImagePreference(title, "", imageRes, viewLsntr));
	    }
	    if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_email_account_policy_defined),""));
        }
	}
	
	/**
	 * Key 7001 holds the allowed sync types and 7002 the disallowed ones, each shown through
	 * getDataSyncString. The status is null, so no row gets an icon.
	 */
	private void displayKnoxSyncDataType() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_default_configure);
	    HashMap<Integer, List<String>> profileValue = KnoxSyncDataManager.getInstance().getProfile();
	    List<String> mAllowSync = profileValue.get(7001);
	    if (mAllowSync != null && !mAllowSync.isEmpty()) {
	        PreferenceCategory allowPre = new PreferenceCategory(getContext());
	        allowPre.setTitle(R.string.policy_default_allow_data_sync);
	        mMainScreen.addPreference(allowPre);
	        for(String app :mAllowSync) {
	            allowPre.addPreference(createKnoxPreference(getDataSyncString(app), "", true, null));
	        }
	    }
	    List<String> mDisallowSync = profileValue.get(7002);
        if (mDisallowSync != null && !mDisallowSync.isEmpty()) {
            PreferenceCategory disAllowPre = new PreferenceCategory(getContext());
            disAllowPre.setTitle(R.string.policy_default_disallow_data_sync);
            mMainScreen.addPreference(disAllowPre);
            for(String app :mDisallowSync) {
                disAllowPre.addPreference(createKnoxPreference(getDataSyncString(app), "", true, null));
            }
        }
        if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.policy_default_no_data_sync),""));
        }
	}

	/**
	 * Replaces each known token with its localized label wherever it appears in the text. Example:
	 * "knox-import-data" becomes the import label. Text without a token is returned unchanged, and
	 * null stays null.
	 */
	private String getDataSyncString(String value) {
	    String modifiedString = value;
	    if (value != null) {
            modifiedString = StringUtils.replace(modifiedString, "knox-import-data", getString(R.string.data_sync_import_data));
            modifiedString = StringUtils.replace(modifiedString, "knox-export-data", getString(R.string.data_sync_export_data));
            modifiedString = StringUtils.replace(modifiedString, "knox-sanitize-data", getString(R.string.data_sync_sanitise_data));
	    }
	    return modifiedString;
	}

	/**
	 * The stored value goes through formatKnoxPolicyValue, then getBillingString parses it and
	 * builds the row.
	 */
	private void displayKnoxBilling() {
	    mMainScreen.removeAll();
	    setTitle(R.string.policy_knox_billing_title);
	    KnoxBillingManager manager = KnoxBillingManager.getInstance();
	    String value = manager.getProfile();
	    if (!TextUtils.isEmpty(value)) {
	        value = formatKnoxPolicyValue(value);
	        mMainScreen.addPreference(getBillingString(value, manager.getApplyStatus()));
	    }
	    if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.policy_default_no_billing_policy),""));
        }
	}
	
	/**
	 * Parses the billing JSON. "ProfileName" becomes the row title, and each "APN" entry adds a
	 * line "<apn label>: name, <mcc label>: MCC, <mnc label>: MNC". Example: one entry with name
	 * "n", MCC "c" and MNC "d" gives one such line ending in a newline.
	 */
	private ImageButtonPreference getBillingString(String jsonValue, Integer status) {
		String poriflename = "";
		String value ="";
		try {
			JSONObject js = new JSONObject(jsonValue);
			poriflename =  js.getString("ProfileName");
			JSONArray apn = js.getJSONArray("APN");
			if (null != apn) {
				int len = apn.length();
				for(int i = 0; i < len; i++) {
					JSONObject o = apn.getJSONObject(i);
					String name = o.getString("name");
					String mnc =  o.getString("MNC");
					String mcc = o.getString("MCC");
					LogUtil.debug(TAG, "num: " + i + " name: " + name + " mnc: " + mnc + " mcc " + mcc);
					value += getString(R.string.policy_knox_billing_apn) + ": " 
							+ name + ", " + getString(R.string.policy_knox_billing_mcc) + ": " 
							+ mcc + ", " + getString(R.string.policy_knox_billing_mnc) + ": " 
							+ mnc + "\n";
				}
			}
		} catch (JSONException e) {
			// On a JSON error, the title and any lines gathered so far are kept. With no lines,
			// hasValue is false and no status icon is shown.
			LogUtil.error(TAG, e.getMessage());
		}
		return createKnoxPreference(poriflename, value, !TextUtils.isEmpty(value), status);
	}
	
	/**
	 * Joins the entries with commas and no trailing separator. Example: ["a","b","c"] gives
	 * "a,b,c", a single entry is returned as is, and an empty list gives "".
	 */
	private String getKnoxPolicyListValue(List<String> policyList) {
        StringBuilder sb = new StringBuilder();
        for(int i =0; i < policyList.size(); i ++){
            sb.append(policyList.get(i));
            if(i != policyList.size() - 1){
                sb.append(",");
            }
        }
        return sb.toString();
	}

	private int getEmailAccountStatus(int status) {
	    int result = 0;
	    if (status == 0) {
	        result = 0;
	    } else if (status == 1) {
	        result = 1;
	    } else {
	        result = 3;
	    }
	    return result;
	}
	
	private int getKnoxVpnAccountStatus(int status) {
	    int result = 0;
        if (status == 0) {
            result = 0;
        } else if (status == 1) {
            result = 1;
        } else {
            result = 3;
        }
	    return result;
	}

	/**
	 * Null or empty input becomes the empty_string text. "true" and "false" in any case become
	 * enabled and disabled, so "TRUE" gives enabled. Any other text is returned unchanged.
	 */
	private String formatKnoxPolicyValue(String value) {
	    if (TextUtils.isEmpty(value)) {
	        value = getString(R.string.empty_string);
	    } else if (value.equalsIgnoreCase("true")) {
	        value = getString(R.string.enabled);
	    } else if (value.equalsIgnoreCase("false")) {
	        value = getString(R.string.disabled);
	    }
	    return value;
	}

	private void closeAllDialog() {
	    // Calls the static close on AbstractDialogPreference, so it needs no dialog reference from
	    // this page.
	    AbstractDialogPreference.closeDialog();
	}

    /**
     * Follows the same visibility rules as createKnoxPreference, but a status of 3 attaches a
     * KnoxVpnProfileViewClickLsntr bound to the given VPN client package.
     */
    private ImageButtonPreference createKnoxVpnPreference(String title, String summary, boolean hasValue, Integer status, String vpnClientPackageName) {
	    ImageButtonPreference pref = new ImageButtonPreference(getContext());
	    pref.setTitle(title);
	    pref.setSummary(summary);
	    pref.setImageButtonVisible(View.INVISIBLE);
	    if (!hasValue) {
	        pref.setImageButtonVisible(View.INVISIBLE);
	    } else {
	        if (status == null) {
	            pref.setImageButtonVisible(View.INVISIBLE);
	        } else if (status == 3) {
	            pref.setImageButtonVisible(View.VISIBLE);
	            pref.setImageButtonBackgroud(R.drawable.icn_warning);
	            pref.setOnPreferenceClickListener(new KnoxVpnProfileViewClickLsntr(getContext(), vpnClientPackageName));
	        }
	    }
	    return pref;
	}
    
    /**
     * Takes a plain success flag instead of a status. Success hides the icon, and failure shows
     * the warning icon and a listener bound to the VPN client package.
     */
    private ImageButtonPreference createKnoxVpnPreference2(String title, String summary, boolean success, String vpnClientPackageName) {
        ImageButtonPreference pref = new ImageButtonPreference(getContext());
        pref.setTitle(title);
        pref.setSummary(summary);
        if (success) {
            pref.setImageButtonVisible(View.INVISIBLE);
        } else {
            pref.setImageButtonVisible(View.VISIBLE);
            pref.setImageButtonBackgroud(R.drawable.icn_warning);
            pref.setOnPreferenceClickListener(new KnoxVpnProfileViewClickLsntr(getContext(), vpnClientPackageName));
        }
        return pref;
    }
    
    /**
     * A non-static inner class, so onReceive can read mContentType and call the page's draw
     * methods directly.
     */
    private class UpdateUIReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.debug(TAG, "onReceive");
			// Both actions arrive through LocalBroadcastManager, so only senders in this process
			// reach here, on the main thread. ACTION_GROUP_POLICY_UPDATE redraws only when its
			// "content type" extra equals this page's mContentType; a missing extra reads as 0.
			// ACTION_POLICY_UPDATE always runs setUpUIByProfileIdentity, which matches on
			// mProfileIdentity instead. A content-type page with no matching identity is left unchanged by it.
			if (intent.getAction().equals("ACTION_GROUP_POLICY_UPDATE")) {
	            int contentType = intent.getIntExtra("content type", 0);
	            LogUtil.debug(TAG, "mContentType: " + mContentType + ", contentType: " + contentType);
	            if(mContentType == contentType) {
	            	setUpUI();
	            }
	        } else if (intent.getAction().equals("ACTION_POLICY_UPDATE")) {
	        	setUpUIByProfileIdentity();
	        }
		}
    }

	// APN part
	private void displayApnSetting() {
		// Lists the cached APN settings in insertion order, which LinkedHashMap preserves. Each
		// key string is the row title and its JSON value supplies the summary.
		mMainScreen.removeAll();
		setTitle(getString(R.string.policy_apn_setting_safe));
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController(
				"com.telravio.mobile.enterpriseapnsetting.safe");
		if (controller instanceof ApnController){
            LinkedHashMap<String, JSONObject> policiesInCache = ((ApnController)controller).getPoliciesInCache();
            if (policiesInCache != null) {
                Set<String> apnJsonStrs = policiesInCache.keySet();
                for (String apnJsonStr : apnJsonStrs) {
                    int imageResId = 0;
                    JSONObject apnJson = policiesInCache.get(apnJsonStr);
                    Preference.OnPreferenceClickListener listener = null;
                    // A setting that is not applied gets the warning icon and a fixed failure
                    // popup. Applied settings get neither.
                    if (ApnController.isApnSettingApplied(apnJson) == false) {
                        imageResId = R.drawable.icn_warning;
                        listener = new PolicyOnClickListener(getContext(),
                                getString(R.string.policy_apn_setting_safe), getString(R.string.policy_apn_setting_fail));
                    }
                    // optString returns "" for a missing key, so absent fields show as empty text.
                    // Example: apn "x" with MCC "m" and no MNC gives "<apn>: x, <mcc>: m, <mnc>:
                    // \n".
                    String summary = getString(R.string.policy_knox_billing_apn) + ": " + apnJson.optString("apn") + ", "
                            + getString(R.string.policy_knox_billing_mcc) + ": " + apnJson.optString("MCC") + ", "
                            + getString(R.string.policy_knox_billing_mnc) + ": " + apnJson.optString("MNC") + "\n";
                    mMainScreen.addPreference(createImagePreference(apnJsonStr, summary, imageResId, listener));
                }
            }
        }
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.policy_apn_setting_no_policy), ""));
		}
	}
	
	// AFW Restriction part
	private void displayAfwAppRestrictionPolicy() {
		// Adds one row per afw_apprestrictions record, titled by app name with the package as
		// summary. Every row gets an AfwAppRestrictionViewLsntr built from the stored restrictions
		// and error keys.
		mMainScreen.removeAll();
		setTitle(getString(R.string.afw_policy_app_restrictions_title));
		Preference pref;
		DBAdapter adapter = DBAdapter.getDBInstance();
		Cursor cursor = adapter.query("afw_apprestrictions", null,null,null,null);
		if (cursor!=null){
			if(cursor.moveToFirst()) {
				do {
					int columnIndex = DBUtils.getDBColumnIndex(cursor, "app_name");
					String appName = cursor.getString(columnIndex);
					columnIndex = DBUtils.getDBColumnIndex(cursor, "packagename");
					String packageName = cursor.getString(columnIndex);
					columnIndex = DBUtils.getDBColumnIndex(cursor, "error_keys");
					String restrictionErrors = cursor.getString(columnIndex);
					columnIndex = DBUtils.getDBColumnIndex(cursor, "restrictions");
					String restrictions = cursor.getString(columnIndex);
					// Rows with empty error_keys get no icon and the normal title. Others get the
					// warning icon and the error title.
					if (StringUtils.isEmpty(restrictionErrors)) {
						pref = createImagePreference(appName, packageName, 0, new AfwAppRestrictionViewLsntr(restrictions, getActivity(), getString(R.string.afw_policy_app_restrictions_title), restrictionErrors));
					} else {
						int image = R.drawable.icn_warning;
						pref = createImagePreference(appName, packageName, image, new AfwAppRestrictionViewLsntr(restrictions, getActivity(),
								getString(R.string.afw_policy_app_restrictions__error_title), restrictionErrors));
					}
					mMainScreen.addPreference(pref);
				} while (cursor.moveToNext());
			}
			
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		if(mMainScreen.getPreferenceCount() == 0){
			mMainScreen.addPreference(createPreference(getString(R.string.afw_no_policy_configured),""));
		}
	}
	
	private void displayAfwEnableSystemAppPolicy() {
		mMainScreen.removeAll();
		setTitle(getString(R.string.afw_policy_app_system_app_title));
		Preference pref;
		// Reads a status for each package under key 2004. When any exist, one row is added whose
		// summary lists the applied packages by label, one per line.
		HashMap<String, Integer> appList = DBAdapter.getDBInstance().getPolicySubValueStatus(2004);
		Iterator<Map.Entry<String, Integer>> iterator = appList.entrySet().iterator();
		if (!appList.isEmpty()) {
			PackageManager pm = getActivity().getPackageManager();
			// line.separator is the platform line ending.
			String line = System.getProperty("line.separator");
			StringBuilder summary = new StringBuilder();
			while (iterator.hasNext()) {
				Map.Entry<String, Integer> app = iterator.next();
				int status = app.getValue().intValue();
				String appName = app.getKey();
				// Packages that are not applied are left out, so the summary can be empty while
				// the row still appears.
				if (status == AfwManager.PolicyState.APPLIED.ordinal()) {
					try {
						ApplicationInfo appinfo = pm.getApplicationInfo(app.getKey(), 0);
						appName = appinfo.loadLabel(pm).toString();
					} catch (PackageManager.NameNotFoundException e) {
						// A package that is not installed keeps its package name in the summary.
						LogUtil.error(TAG, "package not found: " + app.getKey(), e);
					}
					summary.append(appName + line);
				}
			}
			pref = createImagePreference(getString(R.string.afw_policy_app_enabled_system_app_title), summary.toString(), 0, null);
			mMainScreen.addPreference(pref);
		}
		if(mMainScreen.getPreferenceCount() == 0){
			mMainScreen.addPreference(createPreference(getString(R.string.afw_no_policy_configured), ""));
		}
	}
	
	/**
	 * Lists AFW restrictions from group 32. Each policy name is looked up in AfwRestrictionUtils'
	 * key map to get its title string id.
	 */
	private void displayAfwRestrictionPolicy() {
		mMainScreen.removeAll();
		setTitle(getString(R.string.afw_policy_restriction_title));
		List<SimplePolicyObject> policyList = mAdapter.getProfilePoliciesSAFE(32);
		for (SimplePolicyObject object : policyList) {
        	HashMap<Integer, Integer> keyResourceMap = AfwRestrictionUtils.getKeyResourceMap();
            int titleId = keyResourceMap.get(object.mPolicyName);
            
            // Boolean.valueOf accepts only a case-insensitive "true", so any other stored text
            // shows disabled.
            String value = getString(Boolean.valueOf(object.mPolicyValue) ? R.string.enabled : R.string.disabled);
            int resId = 0;
            PolicyOnClickListener lsnr = null;
            if (!object.mPolicySetResult) {
                if (object.mPolicySupported) {
                    resId = R.drawable.icn_warning;
                } else {
                    resId = R.drawable.icn_about;
                }
                lsnr = new PolicyOnClickListener(object, getContext(), getString(R.string.restrction_popup_title));
            }
            mMainScreen.addPreference(createImagePreference(getString(titleId), value, resId, lsnr));
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_device_restrictions_set), ""));
		}
	}
	
	/**
	 * Lists AFW roaming policies from group 92, titled through AfwRoamingManager's key map. The
	 * failure popup uses the roaming data string as its title.
	 */
	private void displayAfwRoamingPolicy() {
		mMainScreen.removeAll();
		// Sets title in the action bar.
		setTitle(getString(R.string.afw_policy_roaming_title));
		List<SimplePolicyObject> policyList = mAdapter.getProfilePoliciesSAFE(92);
		for (SimplePolicyObject object : policyList) {
        	HashMap<Integer, Integer> keyResourceMap = AfwRoamingManager.getKeyResourceMap();
            int titleId = keyResourceMap.get(object.mPolicyName);
            
            String value = getString(Boolean.valueOf(object.mPolicyValue) ? R.string.enabled : R.string.disabled);
            int resId = 0;
            PolicyOnClickListener lsnr = null;
            if (!object.mPolicySetResult) {
                if (object.mPolicySupported) {
                    resId = R.drawable.icn_warning;
                } else {
                    resId = R.drawable.icn_about;
                }
                lsnr = new PolicyOnClickListener(object, getContext(), getString(R.string.policy_enable_disable_roaming_data));
            }
            mMainScreen.addPreference(createImagePreference(getString(titleId), value, resId, lsnr));
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_device_restrictions_set),""));
		}
	}
	
	/**
	 * Lists the stored AFW certificates. CA certificates show the authority summary and others a
	 * blank one.
	 */
	private void displayAfwCertPolicy() {
		mMainScreen.removeAll();
		setTitle(getString(R.string.afw_policy_cert_title));
		Preference pref;
		DBAdapter adapter = DBAdapter.getDBInstance();
		List<AfwCert> storedCerts = adapter.getAfwCert(null, null);
		if (storedCerts != null && storedCerts.size() > 0) {
			for (AfwCert certObj : storedCerts) {
				String summary;
				if(certObj.isCaCert) {
    				summary = getString(R.string.afw_certificate_authority);
    			} else {
    				summary = "";
    			}
				// Applied certificates get a plain row. Any other state gets the warning icon with
				// the device failure prompt, and a pending non-CA certificate gets the install
				// error message that names the certificate instead.
				if (certObj.policyStatus == AfwManager.PolicyState.APPLIED) {
					pref = createImagePreference(certObj.certName, summary, 0, null);
					mMainScreen.addPreference(pref);
				} else {
					int image = R.drawable.icn_warning;
					Preference.OnPreferenceClickListener listener = new PolicyOnClickListener(getContext(),
	                        getString(R.string.afw_policy_cert_title), getString(R.string.policy_device_fail_prompt));
					if (certObj.policyStatus == AfwManager.PolicyState.PENDING && !certObj.isCaCert) {
						listener = new PolicyOnClickListener(getContext(),
		                        getString(R.string.afw_policy_cert_title), getString(R.string.afw_cert_install_error, certObj.certName));
					}
					pref = createImagePreference(certObj.certName, summary, image, listener);
					mMainScreen.addPreference(pref);
				}
			}
		}
		if(mMainScreen.getPreferenceCount() == 0){
			mMainScreen.addPreference(createPreference(getString(R.string.afw_no_policy_configured), ""));
		}
	}
	
	/**
	 * Lists AFW Exchange accounts from ExchangeManagerAFW's cache. Accounts with status 8 are
	 * skipped, and the rest get icons from getResIdByStatus and an ExchangeViewClickLsntr.
	 */
	private void displayAfwExchangeProfile() {
		mMainScreen.removeAll();
		// Sets title in the action bar.
		setTitle(getString(R.string.profile_detail_exchange_title));
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.exchange.eas.androidforwork.");
		if(controller instanceof ExchangeManagerAFW) {
			List<ExchangeAccount> accountsInDB = ((ExchangeManagerAFW)controller).getPoliciesInCache();
			for (ExchangeAccount accountInDB : accountsInDB) {
				if (accountInDB.mStatus != 8) {
					LogUtil.debug(TAG, "accountInDB.mExchangeType= " + accountInDB.mExchangeType + " accountInDB.mPayloadDisplayName="
							+ accountInDB.mPayloadDisplayName+ " accountInDB.mStatus=" + accountInDB.mStatus);
					ExchangeViewClickLsntr viewLstnr= new ExchangeViewClickLsntr(accountInDB,getContext());
					int resId=getResIdByStatus(accountInDB);
					mMainScreen.addPreference(createImagePreference(accountInDB.mPayloadDisplayName, "", resId, viewLstnr));
				}
			}
		}
		if (mMainScreen.getPreferenceCount() == 0) {
			mMainScreen.addPreference(createPreference(getString(R.string.no_exchangeaccount_defined), ""));
		}
	}
	
	/**
	 * Shows the cached always-on VPN policy under its own category. The row is titled by client
	 * package, and a failed set result adds the warning icon and a failure popup.
	 */
	private void displayAfwVPNSetting() {
		mMainScreen.removeAll();
		setTitle(getString(R.string.afw_policy_vpn_title));
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.vpn.androidforwork");
		if (controller instanceof AfwVPNManager){
            SimplePolicyObject policiesInCache = ((AfwVPNManager)controller).getPoliciesInCache();
            if (policiesInCache != null) {
                PreferenceCategory alwaysOnVPN = new PreferenceCategory(getContext());
                alwaysOnVPN.setTitle(R.string.afw_policy_alwayson_vpn);
                mMainScreen.addPreference(alwaysOnVPN);

                Preference.OnPreferenceClickListener listener = null;
                int imageResId = 0;
                if (!policiesInCache.mPolicySetResult) {
                    imageResId = R.drawable.icn_warning;
                    listener = new PolicyOnClickListener(getContext(),getString(R.string.afw_policy_alwayson_vpn),
                            getString(R.string.afw_policy_alwayson_vpn_failure));
                }
                try {
                    // The value is JSON with "VPNClientPackage" and an optional "LockdownEnabled".
                    // Example: {"VPNClientPackage":"p","LockdownEnabled":true} gives title "p" and
                    // summary "<package label>: p\n<lockdown label>: true".
                    JSONObject value = new JSONObject(policiesInCache.mPolicyValue);
                    String alwaysOnVPNPackageName = value.getString("VPNClientPackage");
                    String summary = getString(R.string.afw_policy_alwayson_vpn_package_name) + ": " + alwaysOnVPNPackageName;
                    if(value.has("LockdownEnabled")){
                        summary += "\n" + getString(R.string.afw_policy_alwayson_vpn_lockdown_enabled) + ": " + value.getBoolean("LockdownEnabled");
                    }
                    mMainScreen.addPreference(createImagePreference(alwaysOnVPNPackageName, summary, imageResId, listener));
                } catch (JSONException e) {
                    LogUtil.error(TAG, e);
                }
            }
        }
        if (mMainScreen.getPreferenceCount() == 0) {
            mMainScreen.addPreference(createPreference(getString(R.string.afw_policy_vpn_no_policy), ""));
        }
    }
	
	/**
	 * Lists the container certificates from KnoxContainerCertificateManager, titled by name with a
	 * blank summary.
	 */
	private void displayKnoxContainerCertPolicy() {
        mMainScreen.removeAll();
        setTitle(R.string.container_certificate_title);
        KnoxContainerCertificateManager manager = KnoxContainerCertificateManager.getInstance();
		// Read once before the loop, so every failed certificate uses the same credential storage
		// state.
		boolean isCredentialStroageStatusReady = manager.isContainerCredentialStorageInitialized();
        for (KnoxCert cert : manager.getProfile()) {
            // A failed certificate is shown with a warning icon and a click listener
            int image = 0;
            Preference.OnPreferenceClickListener listener = null;
            if(3 == cert.getStatus()){
            	image = R.drawable.icn_warning;
            	// When credential storage is initialized, the failure opens the general Knox
            	// profile listener. Otherwise a popup names the certificate in the install error
            	// text.
            	if(isCredentialStroageStatusReady){
                	listener = new KnoxProfileViewClickLsntr(getContext());
                }
                else{
                	listener = new PolicyOnClickListener(getContext(), getString(R.string.policy_knox_failed_title), getString(R.string.afw_cert_install_error,cert.getName()));
                }
            }
            mMainScreen.addPreference(createImagePreference(cert.getName(), "", image, listener));
        }
        if(mMainScreen.getPreferenceCount() == 0){
            mMainScreen.addPreference(createPreference(getString(R.string.no_certificate_policy_defined),""));
        }
    }
	// end AFW Restriction part
	
	/*
     * set preference title
     */
    private void setTitle(int resid){
        // Resolves the resource, then delegates to the String overload.
        String title = getResources().getString(resid);
        setTitle(title);
    }

    /**
     * Hosts that are BaseFragmentActivity get the toolbar title, and any other host gets the
     * activity title. The fragment must be attached, because getActivity() is dereferenced either
     * way.
     */
    private void setTitle(String title){
        if(getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).setToolBarTitle(title);
        } else {
            LogUtil.debug(TAG, "setTitle BaseFragmentActivity");
            getActivity().setTitle(title);
        }
    }
    
    /**
     * Reads back from the same place setTitle writes, so it returns the title of the last
     * displayed page.
     */
    private CharSequence getTitle(){
        CharSequence title;
        if(getActivity() instanceof BaseFragmentActivity) {
            title = ((BaseFragmentActivity) getActivity()).getTooBarTitle();
        } else {
            title = getActivity().getTitle();
        }
        return title;
    }

    /*
     * Returns the host activity as the context.
     */
    @Override
    public Activity getContext(){
        // Null while the fragment is detached. Every row and listener here is built with it, so
        // drawing only works while the fragment is attached.
        return getActivity();
    }
}
