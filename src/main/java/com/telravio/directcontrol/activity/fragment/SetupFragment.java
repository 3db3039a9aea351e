/*
 * Builds the setup screen's list of policy items, grouped under setup, device, Knox, work-profile
 * and ZSO certificate headings, each item marked as either needing action or just opening details.
 * On resume it refreshes the ZSO, container-creation, Knox-mode and non-Knox items directly on the
 * UI thread, then queues Knox type 3 for background loading. Local broadcasts and swipe refresh
 * trigger further loads. Requested types wait in a synchronized queue that one LoadPolicies task
 * drains. The task counts the configured Knox policies for each type and merges stored Knox
 * statuses into a shared map. onPostExecute then turns each count into a list item and restarts
 * the task if new types were queued meanwhile. The receiver is registered in onResume and
 * unregistered in onPause, which also cancels the running task.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.activity.adapter.PolicyAdapter;
import com.telravio.directcontrol.activity.adapter.PolicyCategoryItem;
import com.telravio.directcontrol.activity.adapter.PolicyItem;
import com.telravio.directcontrol.afw.AfwCreationSystemAppManager;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.certauth.zso.ZsoCert;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.email.EmailUtils;
import com.telravio.directcontrol.exchange.ExchangeAccount;
import com.telravio.directcontrol.exchange.ExchangeUtils;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.KnoxPolicyController;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.syncdata.KnoxSyncDataManager;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.profile.ui.TelravioPasswordProfile;
import com.telravio.directcontrol.profile.ui.TelravioProfileDetail;
import com.telravio.directcontrol.profile.ui.TelravioProfileUltility;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * List fragment that also listens for the swipe-to-refresh gesture; all adapter changes go through
 * mAdapter, which is created in setupUI and replaced only when the activity is created again.
 */
public class SetupFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = "SetupFragment";
	
	/**
	 * Internal policy states 0 to 6. getComplianceStatus and getKnoxStatus produce them,
	 * reorderKnoxPolicy uses them to choose a category, and getPolicyItemStatus maps them to the
	 * adapter's display status.
	 */
	public static final int POLICY_STATUS_NO_POLICY = 0;
	public static final int POLICY_STATUS_UNCONFIGURED = 1;
	public static final int POLICY_STATUS_CONFIGURED = 2;
	public static final int POLICY_STATUS_KNOX_PENDING = 3;
	public static final int POLICY_STATUS_KNOX_APPLIED = 4;
	public static final int POLICY_STATUS_KNOX_PARTIALLY_APPLIED = 5;
	public static final int POLICY_STATUS_KNOX_FAILED_TO_APPLY = 6;
	
	private TextView mEmptyText;
	private ProgressBar mEmptyProgressBar;
	private PolicyAdapter mAdapter;
	
	private MDMStatusReceiver mdmreceiver;
	private IntentFilter mdmfilter;
	private LoadPolicies loadPolicy;
	/**
	 * Set to true on the UI thread when a LoadPolicies task starts, and back to false in
	 * onPostExecute or onPause. While it is true, runLoadPoliciesAsyncTask only queues the type,
	 * and the running task's loop or its restart in onPostExecute picks it up.
	 */
	private boolean mLoadPolicyTaskRunning;
	/**
	 * FIFO of requested load types. Duplicates are allowed, and the value 3 stands for every Knox
	 * type. It is read and written through the synchronized addPolicyType and getFirstPolicyType,
	 * and it is created in onActivityCreated, which runs before onResume first queues into it.
	 */
	private List<Integer> mPolicyTypeArray;
	
	/**
	 * Maps a Knox status key to a stored status code (0 pending, 1 applied, 2 partially applied, 3
	 * failed). The background task writes it and getKnoxStatus reads it on the UI thread, hence
	 * the concurrent map. The code here only adds or overwrites entries, so a key keeps its last
	 * value across loads.
	 */
	private ConcurrentHashMap<String, Integer> knoxStatuses = new ConcurrentHashMap<String, Integer>();
	private KnoxPolicyController mKnoxPolicyController;
	
	/**
	 * Category headers used when placing items; each is built in onActivityCreated from a title
	 * string and an integer from 1 to 5.
	 */
	private PolicyCategoryItem mSetupCategory;
	private PolicyCategoryItem mDevicePolicyCategory;
	private PolicyCategoryItem mKnoxPolicyCategory;
	private PolicyCategoryItem mAfwPolicyCategory;
	private PolicyCategoryItem mZsoCategory;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and wires the swipe container to this fragment's onRefresh; the
		// empty-state text and progress bar are kept for updateEmptyText.
		View view = inflater.inflate(R.layout.setup_fragment, container, false);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		
		mEmptyProgressBar = (ProgressBar) view.findViewById(R.id.empty_progress_bar);
		mEmptyText = (TextView) view.findViewById(R.id.empty_text);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupUI must run first, because it creates mAdapter, which the load methods called later
		// in onResume rely on.
		setupUI();
		// The receiver accepts three local actions; see MDMStatusReceiver for how each is handled.
		// It is registered only between onResume and onPause.
		mdmfilter = new IntentFilter("ACTION_GROUP_POLICY_UPDATE");
		mdmfilter.addAction("ACTION_POLICY_UPDATE");
		mdmfilter.addAction("ACTION_GOOGLE_PLAY_SETUP_COMPLETED");
		mdmreceiver = new MDMStatusReceiver();
		mPolicyTypeArray = new ArrayList<Integer>();
		mLoadPolicyTaskRunning = false;
		mKnoxPolicyController = KnoxPolicyController.getInstance();
		mSetupCategory = new PolicyCategoryItem(getString(R.string.policy_setup_title),
				1);
		mDevicePolicyCategory = new PolicyCategoryItem(
				getString(R.string.policy_device_title),
				2);
		mKnoxPolicyCategory= new PolicyCategoryItem(getString(R.string.policy_knox_title),
				3);
		// The work-profile category title depends on whether this client is the device owner; the
		// title is fixed once the activity is created.
		String afwTitle = AfwUtils.isClientDeviceOwner(getContext())?
				getString(R.string.policy_afw_device_title) :
				getString(R.string.policy_afw_profile_title);
		mAfwPolicyCategory = new PolicyCategoryItem(afwTitle, 4);
		mZsoCategory = new PolicyCategoryItem(getString(R.string.profile_zso_certificate), 
				5);
	}
	
	private void setupUI() {
		mAdapter = new PolicyAdapter(getActivity());
		setListAdapter(mAdapter);
		// Clicks on non-PolicyItem rows, such as category headers, do nothing. For a policy item,
		// an intent takes precedence over a handler, so an item carrying both only starts the
		// activity.
		getListView().setOnItemClickListener((parent, view, position, id) -> {
				Object item = mAdapter.getItem(position);
				if(item instanceof PolicyItem) {
					PolicyItem pi = (PolicyItem) item;
					if(pi.intent != null) {
						getActivity().startActivity(pi.intent);
					}else if(pi.handler != null) {
						pi.handler.onClick();
					}
				}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The four synchronous refreshes run on the UI thread before the Knox counts are queued,
		// so the setup and device items show up before the background load finishes; the receiver
		// is registered last.
		loadZsoCertPreference();
		loadCreateContainerPreference();
		loadEnableKnoxModePreference();
		loadNonKnoxProfile();
		runLoadPoliciesAsyncTask(3);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mdmreceiver, mdmfilter);
	}

	private void loadZsoCertPreference() {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<ZsoCert> zsoList = dbAdapter.getZsoCerts();
		// The ZSO item is removed first and added again only when certificates exist, so with an
		// empty certificate table it disappears instead of keeping an old status.
		mAdapter.removePolicyItem("com.telravio.mobile.certificate.androidforwork.devicezso.");
		if(!zsoList.isEmpty()) {
			PolicyItem item = new PolicyItem();
			item.key = "com.telravio.mobile.certificate.androidforwork.devicezso.";
			item.title = getString(R.string.profile_zso_certificate_installation_status);
			// STATUS_WARNING if any stored certificate is not yet applied, otherwise STATUS_MORE;
			// tapping the item opens the profile detail screen with the ZSO key as the profile
			// type.
			item.status = getZsoPolicyStatus(zsoList);
			Intent intent = new Intent(getActivity(), TelravioProfileDetail.class);
			intent.putExtra("profile_type", item.key);
			item.intent = intent;
			mAdapter.addPolicyItem(mZsoCategory, item);
		}
	}
	
	private void loadCreateContainerPreference() {
	        LogUtil.debug(TAG, "loadCreateContainerPreference-begin");
	        // The create-container action is shown only while the Knox policy status is
	        // KNOX_CONTAINER_MISSING. Otherwise it is removed.
	        if(KnoxPolicyController.KNOX_CONTAINER_MISSING == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			// Each call builds a new item and adds it under the setup heading; when the container
			// is no longer missing, the same key is removed instead.
			PolicyItem item = new PolicyItem();
			item.key = "policies_setup_container_creation_key";
			item.title = getString(R.string.policy_setup_create_container);
			item.order = -1;
			item.status = PolicyItem.STATUS_WARNING;
	        item.handler = () -> {
					boolean isContainerOwedByTelravio = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
					boolean existedContainer = TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
					// Prompt before creating only when a container exists that this agent does not
					// own. In every other case, no container or one it owns, creation starts
					// directly through KLMSUtil.
					if(existedContainer && !isContainerOwedByTelravio) {
						showCreateContainerPrompt();
					}else {
						KLMSUtil klmsUtil = new KLMSUtil();
						klmsUtil.userCreateContainer(getActivity());
					}
	        };
	        mAdapter.addPolicyItem(mSetupCategory, item);
	        }else {
				mAdapter.removePolicyItem("policies_setup_container_creation_key");
	        }
	        LogUtil.debug(TAG, "loadCreateContainerPreference-end");
	}
	
	private void loadEnableKnoxModePreference() {
	        LogUtil.debug(TAG, "loadEnableKnoxModePreference-begin");
	        // Shown only while the Knox mode status is KNOX_MODE_DISABLED.
	        if(KnoxPolicyController.KNOX_MODE_DISABLED == mKnoxPolicyController.getKnoxModeStatus()){
			// Action item that lets the user turn on Knox mode. It is rebuilt on every call while
			// the mode is disabled and removed once it is not; onPostExecute also calls this after
			// each load.
			PolicyItem item = new PolicyItem();
			item.key = "activate_knox_mode_key";
			item.title = getString(R.string.policy_enable_knox_mode);
			item.order = -2;
			item.status = PolicyItem.STATUS_WARNING;
			item.handler = () -> {
	        	    KLMSUtil klmsUtil = new KLMSUtil();
					klmsUtil.enableKnoxMode(getActivity());
	        };
	        mAdapter.addPolicyItem(mSetupCategory, item);
	        }else {
				mAdapter.removePolicyItem("activate_knox_mode_key");
	        }
	        LogUtil.debug(TAG, "loadEnableKnoxModePreference-end");
	}
	
	@Override
	public void onRefresh() {
		// The report is sent on a background thread, and the load is then started straight away
		// without queuing a type. Unless other types are already queued, the task counts nothing,
		// and onPostExecute only refreshes the Knox-mode and container items and stops the
		// spinner.
		ThreadModule.getInstance().enqueueTask(getActivity(), new Runnable() {

            @RunOnBackgroundThread
            @Override
            public void run() {
                ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.MANUAL_REFRESH);
                startLoadPoliciesSyncTask();
            }
        });

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so no broadcast reaches a
		// paused fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mdmreceiver);

		if(loadPolicy != null) {
			// A cancelled AsyncTask does not call onPostExecute, so the running flag is reset
			// here. Types still in the queue stay there and are drained by the next load after
			// resume.
			loadPolicy.cancel(true);
			mLoadPolicyTaskRunning = false;
		}
	}
	
	private void updateEmptyText() {
		// Returns early when the fragment is detached, because getString-backed setText and the
		// views would not be valid.
		if(!isAdded()) return;
		
		int resid = R.string.setup_loading;
		int state = View.VISIBLE;
		// An empty or missing adapter shows the no-policy text and hides the progress bar;
		// otherwise the loading text stays with the bar visible. Views change only when the
		// adapter exists.
		if(mAdapter == null || mAdapter.isEmpty()) {
			resid = R.string.setup_no_policy;
			state = View.GONE;
		}
		
		if(mAdapter != null) {
			mEmptyProgressBar.setVisibility(state);
			mEmptyText.setText(resid);
		}
	}
	
	private void reorderAfwPolicy(PolicyItem item, boolean keepInPlace) {
		if(item == null ) return;
		// With keepInPlace, a status equal to 4 moves the item under the work-profile heading and
		// a status equal to 2 moves it to setup. Any other status leaves the adapter untouched, so
		// a new item with such a status is not added. Without keepInPlace, the item is always
		// added under the work-profile heading.
		if(keepInPlace) {
			if(item.status == POLICY_STATUS_KNOX_APPLIED) {
				mAdapter.removePolicyItem(item.key);
				mAdapter.addPolicyItem(mAfwPolicyCategory, item);
		    }else if(item.status == POLICY_STATUS_CONFIGURED) {
				mAdapter.removePolicyItem(item.key);
				mAdapter.addPolicyItem(mSetupCategory, item);
		    }
		}else {
			mAdapter.addPolicyItem(mAfwPolicyCategory, item);
		}
	}
	
	private void reorderDevicePolicy(PolicyItem item, boolean keepInPlace) {
		if(item == null ) return;
		
		// Same placement rule as reorderAfwPolicy but for the device heading: status 4 goes to the
		// device category, status 2 to setup, and other values change nothing. Every caller in
		// this class passes keepInPlace as true.
		if(keepInPlace) {
			if(item.status == POLICY_STATUS_KNOX_APPLIED) {
				mAdapter.removePolicyItem(item.key);
				mAdapter.addPolicyItem(mDevicePolicyCategory, item);
		    }else if(item.status == POLICY_STATUS_CONFIGURED) {
					mAdapter.removePolicyItem(item.key);
					mAdapter.addPolicyItem(mSetupCategory, item);
		    }
		}else {
			mAdapter.addPolicyItem(mDevicePolicyCategory, item);
		}
	}
	
	private void reorderKnoxPolicy(int dbStatus, int size, PolicyItem item, boolean keepInPlace) {
		// Places the item by the internal status (dbStatus), not by item.status. Empty counts are
		// skipped because updateKnoxPreference has already removed such items.
		if(item == null || size <= 0) return;
		
		if(keepInPlace) {
			// Applied, pending and configured items go under the Knox heading, while failed,
			// partial and unconfigured ones go to setup for attention. For example, status 6
			// (failed to apply) puts the item in the setup category. Status 0 or any unknown value
			// leaves the adapter unchanged.
			if (dbStatus == POLICY_STATUS_KNOX_APPLIED
                    || dbStatus == POLICY_STATUS_KNOX_PENDING
                    || dbStatus == POLICY_STATUS_CONFIGURED) {
				mAdapter.removePolicyItem(item.key);
				mAdapter.addPolicyItem(mKnoxPolicyCategory, item);
		    }else if(dbStatus == POLICY_STATUS_KNOX_FAILED_TO_APPLY
							|| dbStatus == POLICY_STATUS_KNOX_PARTIALLY_APPLIED
							|| dbStatus == POLICY_STATUS_UNCONFIGURED) {
				mAdapter.removePolicyItem(item.key);
				mAdapter.addPolicyItem(mSetupCategory, item);
		    }
		}else {
			mAdapter.addPolicyItem(mKnoxPolicyCategory, item);
		}
	}
	
	private void checkKnoxPoliciesStatus(int currentType, SparseIntArray resultList) {
        // Stores the count of configured policies for one Knox type under that type's key. A
        // repeated type overwrites its earlier entry, so duplicate requests in one load collapse.
        // Types not listed are ignored.
        switch (currentType) {
            case 101:
                resultList.put(currentType, (getKnoxPasscodePolicySize()));
                break;
            case 102:
                resultList.put(currentType, (getKnoxExchangePolicySize()));
                break;
            case 103:
                resultList.put(currentType, (getKnoxRestrictionPolicySize()));
                break;
            case 104:
                resultList.put(currentType, (getKnoxBrowserPolicySize()));
                break;
            case 105:
                resultList.put(currentType, (getKnoxEmailAccountPolicySize()));
                break;
            case 106:
                resultList.put(currentType, (getKnoxEmailPermissionPolicySize()));
                break;
            case 108:
                resultList.put(currentType, (getKnoxVpnPolicySize()));
                break;
            case 109:
                resultList.put(currentType, (getKnoxApplicationPolicySize()));
                break;
            case 110:
                resultList.put(currentType, (getKnoxFirewallPolicySize()));
                break;
            case 111:
                resultList.put(currentType, (getKnoxDeviceAccountPolicySize()));
                break;
            case 113:
                resultList.put(currentType, (getKnoxAttestationPolicySize()));
                break;
            case 114:
                resultList.put(currentType, (getKnoxCertificatePolicySize()));
                break;
            case 115:
                resultList.put(currentType, getKnoxAuditLogPolicySize());
                break;
            case 116:
                resultList.put(currentType, (getKnoxSystemVpnPolicySize()));
                break;
            case 119:
                resultList.put(currentType, (getKnoxGooglePlaySize()));
                break;
            case 120:
                resultList.put(currentType, (getKnoxTimaKeyStoreSize()));
                break;
            case 121:
                resultList.put(currentType, (getKnoxAdvancedRestrictionsSize()));
                break;
            case 123:
                resultList.put(currentType, (getKnoxSycnDataSize()));
                break;
            case 124:
                resultList.put(currentType, (getKnoxBillingSize()));
                break;
            case 125:
                resultList.put(currentType, (getKnoxContainerCertSize()));
                break;
            case 126:
                resultList.put(currentType, (getKnoxDeviceRestrictionPolicySize()));
                break;
            default:
                break;
		}
	}
	
	private void checkKnoxAllStatus(SparseIntArray result) {
		// Counting happens only on Knox devices; elsewhere the result stays empty, so the task
		// skips status merging and updates no Knox items.
		boolean isKnox = SamsungAgentManager.getInstance().isKnoxDevice();
		
		if(isKnox){
			int[] knoxPolicyAll = TelravioProfileUltility.mKnoxPolicyAllKey;
			for(int policyType: knoxPolicyAll){
				checkKnoxPoliciesStatus(policyType, result);
			}
		}
	}
	
	private void checkPoliciesStatus(int currentType, SparseIntArray resultList) {
		if(resultList == null) {
			LogUtil.debug(TAG, "resultList == null");
			return;
		}
		
		LogUtil.debug(TAG, "checkCurrentLoadingType->" + currentType);
		// Type 3 expands to every Knox type listed in TelravioProfileUltility; any other value is
		// counted on its own.
		switch (currentType) {
			case 3:
			    checkKnoxAllStatus(resultList);
				break;
			default :
				checkKnoxPoliciesStatus(currentType, resultList);
				break;
		}
		LogUtil.debug(TAG, "checkPoliciesStatus: " + currentType + " result: " + resultList.size());
	}
	
	private void updateKnoxPreference(int contentType, int contentSize) {
		String preferenceKey = "";
		int preferenceTitle = 0;
		int status = 0;
		boolean checkStatusForKnox = true;
		String statusForKey = "";
		Class<?> target = TelravioProfileDetail.class;
		// Chooses the adapter key, title and status key for each type. Types 108, 114, 116 and 121
		// take their status from compliance counts instead of stored Knox statuses. An unknown
		// type returns without touching the adapter.
		switch (contentType) {
		case 101:
			preferenceKey = "passcode_policy_knox_key";
			preferenceTitle = R.string.policy_knox_passcode_title;
			statusForKey = "knox_passcode";
			break;
		case 102:
			preferenceKey = "exchange_policy_knox_key";
			preferenceTitle = R.string.policy_knox_exchange_title;
			statusForKey = "knox_exchange";
			break;
		case 103:
			preferenceKey = "restriction_policy_knox_key";
			preferenceTitle = R.string.policy_knox_restriction_title;
			statusForKey = "knox_restriction";
			break;
		case 104:
			preferenceKey = "browser_policy_knox_key";
			preferenceTitle = R.string.policy_knox_browser_title;
			statusForKey = "knox_browser";
			break;
		case 105:
			preferenceKey = "email_policy_knox_key";
			preferenceTitle = R.string.policy_knox_email_title;
			statusForKey = "knox_email_account";
			break;
		case 106:
			preferenceKey = "email_permission_policy_knox_key";
			preferenceTitle = R.string.policy_knox_email_permission_title;
			statusForKey = "knox_email_permission";
			break;
		case 108:
			preferenceKey = "vpn_policy_knox_key";
			preferenceTitle = R.string.policy_knox_vpn_title;
			checkStatusForKnox = false;
			statusForKey = "knox_vpn";
			status = checkKnoxVpnPolicy();
			break;
		case 109:
			preferenceKey = "application_policy_knox_key";
			preferenceTitle = R.string.policy_knox_application_title;
			statusForKey = "knox_application";
			break;
		case 111:
			LogUtil.debug(TAG, "device account");
			preferenceKey = "device_account_policy_key";
			preferenceTitle = R.string.policy_knox_device_account_title;
			statusForKey = "knox_device_account";
			break;
		case 114:
			preferenceKey = "certificate_knox_key";
			preferenceTitle = R.string.certificate_title;
			checkStatusForKnox = false;
			statusForKey = "knox_certificate";
			status = checkKnoxCertificatePolicy();
			break;
		case 113:
			LogUtil.debug(TAG, "device attestation");
			preferenceKey = "attestation_policy_knox_key";
			preferenceTitle = R.string.policy_knox_attestation_title;
			statusForKey = "knox_device_attestation";
			break;
		case 110:
			preferenceKey = "firewall_policy_knox_key";
			preferenceTitle = R.string.policy_knox_firewall_title;
			statusForKey = "knox_firewall";
			break;
		case 115:
			LogUtil.debug(TAG, "knox audit log");
			preferenceKey = "auditlog_policy_knox_key";
			preferenceTitle = R.string.policy_knox_audit_log_title;
			statusForKey = "knox_auditlog_enable";
			break;
		case 119:
			preferenceKey = "google_play_policy_key";
			preferenceTitle = R.string.policy_knox_google_play_title;
			statusForKey = "knox_googleplay";
			break;
		case 120:
			preferenceKey = "tima_keystore_key";
			preferenceTitle = R.string.policy_knox_tima_keystore_title;
			statusForKey = "knox_timakeystore";
			break;
		case 121:
			preferenceKey = "advanced_restriction_policy_key";
			preferenceTitle = R.string.policy_knox_advanced_restriction_title;
			checkStatusForKnox = false;
			statusForKey = "knox_advancedrestrictions";
			status = checkKnoxAdvancedRestrictionPolicy();
			break;
		case 123:
			preferenceKey = "container_sync_data_type";
			preferenceTitle = R.string.policy_knox_default_configure;
			statusForKey = "knox_sync_data_type";
			break;
		case 124:
			preferenceKey = "billing_policy_knox_key";
			preferenceTitle = R.string.policy_knox_billing_title;
			statusForKey = "knox_billing";
			break;
		case 125:
			preferenceKey = "container_certificate_key";
			preferenceTitle = R.string.container_certificate_title;
			statusForKey = "knox_container_certificate";
			break;
		case 126:
			LogUtil.debug(SetupFragment.TAG, "Knox device restriction");
			preferenceKey = "knox_device_restriction_key";
			preferenceTitle = R.string.policy_knox_device_restriction_title;
			statusForKey = "knox_device_restriction_allowadminappinstallation";
			break;
		case 116:
			preferenceKey = "system_vpn_policy_knox_key";
			preferenceTitle = R.string.policy_knox_system_vpn_title;
			checkStatusForKnox = false;
			statusForKey = "knox_vpn";
			status = checkKnoxSystemVpnPolicy();
			break;
		default:
			return;
		}
		
		// A zero or negative count means no policy of this type is configured, so the item is
		// removed and its status is not looked up.
		if(contentSize <= 0) {
			mAdapter.removePolicyItem(preferenceKey);
			return;
		}
		
		// For example, type 101 with a count of 3 and "knox_passcode" stored as 2 gives status 5
		// (partially applied). That maps to STATUS_WARNING, and reorderKnoxPolicy puts the item
		// under setup.
		if(checkStatusForKnox) {
			status = getKnoxStatus(statusForKey);
			LogUtil.debug(TAG, "checkStatusForKnox->" + status + "->forKey->" + statusForKey);
		}
		
		// An existing item is reused, so its intent is kept and only its status and position
		// change; a new item opens TelravioProfileDetail with the type in the "content type"
		// extra.
		PolicyItem item = mAdapter.getPolicyItem(preferenceKey);
		if (item == null) {
			item = new PolicyItem();
			item.key = preferenceKey;
			item.title = getString(preferenceTitle);
			Intent intent = new Intent(getActivity(), target);
			intent.putExtra("content type", contentType);
			item.intent = intent;
		}
		item.status = getPolicyItemStatus(status);
		LogUtil.debug(TAG, "checkStatusForItem->" + item.status);
        reorderKnoxPolicy(status, contentSize, item, true);
	}
	
	private int getPolicyItemStatus(int status) {
		int result = 0;
		// Partial, failed and unconfigured states need action and show a warning; the other known
		// states just offer details. Any unknown value returns 0.
		switch (status) {
			case POLICY_STATUS_UNCONFIGURED:
			case POLICY_STATUS_KNOX_PARTIALLY_APPLIED:
			case POLICY_STATUS_KNOX_FAILED_TO_APPLY:
				result = PolicyItem.STATUS_WARNING;
				break;
			case POLICY_STATUS_NO_POLICY:
			case POLICY_STATUS_CONFIGURED:
			case POLICY_STATUS_KNOX_PENDING:
			case POLICY_STATUS_KNOX_APPLIED:
				result = PolicyItem.STATUS_MORE;
				break;
			default:
				LogUtil.debug(TAG, "wrong status");
				break;
		}
		return result;
	}

	private synchronized void runLoadPoliciesAsyncTask(int type) {
		// Synchronized with the queue methods, so adding the type and checking the running flag
		// happen under the fragment's lock.
		addPolicyType(type);
		LogUtil.debug(TAG, "mLoadPolicyTaskRunning=" + mLoadPolicyTaskRunning + " type: " + type);
		if(!mLoadPolicyTaskRunning) {
			startLoadPoliciesSyncTask();
		}
	}

	private synchronized void startLoadPoliciesSyncTask(){
		// A new LoadPolicies is created for every start because an AsyncTask instance can run only
		// once. It runs on the shared thread-pool executor, and the flag is set inside the queued
		// UI-thread task.
		ThreadModule.getInstance().enqueueTask(getActivity(), new Runnable() {

            @RunOnUIThread
            @Override
            public void run() {
                loadPolicy = new LoadPolicies();
                loadPolicy.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mLoadPolicyTaskRunning = true;
            }
        });
	}
	
	private int getComplianceStatus(int count) {
		int result = 0;
		// Maps a non-compliance count to a state: 0 gives CONFIGURED (2) and any positive count
		// gives UNCONFIGURED (1). A negative count leaves 0 (NO_POLICY), which reorderKnoxPolicy
		// does not place.
		if(count == 0) {
			result = POLICY_STATUS_CONFIGURED;
		}else if(count > 0) {
			result = POLICY_STATUS_UNCONFIGURED;
		}
		return result;
	}
	
	private int checkKnoxCertificatePolicy() {
		LogUtil.debug(TAG, "checkKnoxCertificatePolicy-begin");
		// The checker's count is treated as a number of non-compliant entries; for example, 2
		// gives UNCONFIGURED and a warning item.
		int count = PolicyCompliantChecker.checkKnoxCertificatePolicyCompliance();
		int result = getComplianceStatus(count);
		LogUtil.debug(TAG, "checkKnoxCertificatePolicy-end policyType: " + result);
		return result;
	}
	
	private int checkKnoxVpnPolicy() {
		LogUtil.debug(TAG, "checkKnoxVpnPolicy-begin");
		// Same count-to-state mapping as the certificate check, applied to the VPN checker's
		// non-compliance count.
		int count = PolicyCompliantChecker.checkKnoxVpnPolicyNonCompliance();
		int result = getComplianceStatus(count);
		LogUtil.debug(TAG, "checkKnoxVpnPolicy-end policyType: " + result);
		return result;
	}
	
	private int checkKnoxSystemVpnPolicy() {
		LogUtil.debug(TAG, "checkKnoxSystemVpnPolicy-begin");
		// System VPN uses its own non-compliance count, kept apart from the regular VPN check even
		// though both share the "knox_vpn" status key.
		int count = PolicyCompliantChecker.checkKnoxSystemVpnPolicyNonCompliance();
		int result = getComplianceStatus(count);
		LogUtil.debug(TAG, "checkKnoxSystemVpnPolicy-end policyType: " + result);
		return result;
	}
	
	private int checkKnoxAdvancedRestrictionPolicy() {
		LogUtil.debug(TAG, "checkKnoxAdvancedRestrictionPolicy-begin");
		// The log line also reports the raw count, so a warning item can be traced back to the
		// number of non-compliant restrictions.
		int count = PolicyCompliantChecker.checkKnoxAdvancedRestrictionPolicyNonCompliance();
		int result = getComplianceStatus(count);
		LogUtil.debug(TAG, "checkKnoxAdvancedRestrictionPolicy-end policyType: " + result + ", nonCompliance=" + count);
		return result;
	}
	
	private int getKnoxStatus(String keyForStatusToCheck) {
		int result = POLICY_STATUS_KNOX_APPLIED;
		Integer knoxStatus = null;
		// The container certificate status comes from the certificate manager's compliance check,
		// not from the stored map.
		if(StringUtils.equals(keyForStatusToCheck, "knox_container_certificate")) {
			if(!KnoxContainerCertificateManager.getInstance().isCompliant()) {
				result = POLICY_STATUS_KNOX_FAILED_TO_APPLY;
			} else {
				result = POLICY_STATUS_KNOX_APPLIED;
			}
			return result;
		}
		if(knoxStatuses != null) {
			knoxStatus = knoxStatuses.get(keyForStatusToCheck);
		}
		LogUtil.debug(TAG, "checkStatusFromKnoxStatuses->" + knoxStatus);
		// stored Knox status: 0 pending, 1 applied, 2 partially applied, 3 failed
		if(knoxStatus == null) result = POLICY_STATUS_KNOX_PENDING;
		else if(knoxStatus == 0) result = POLICY_STATUS_KNOX_PENDING;
		else if(knoxStatus == 1) result = POLICY_STATUS_KNOX_APPLIED;
		else if(knoxStatus == 2) 
			result = POLICY_STATUS_KNOX_PARTIALLY_APPLIED;
		else if(knoxStatus == 3) 
			result = POLICY_STATUS_KNOX_FAILED_TO_APPLY;
		else result = POLICY_STATUS_KNOX_PENDING;
		return result;
	}
	
	/**
	 * Any certificate not yet applied marks the item as needing action (STATUS_WARNING). An empty
	 * list yields STATUS_MORE, but the caller only calls this when the list is non-empty.
	 */
	private int getZsoPolicyStatus(List<ZsoCert> zsoList) {
		for(ZsoCert cert: zsoList) {
			if(!cert.isApplied()) return PolicyItem.STATUS_WARNING;
		}
		return PolicyItem.STATUS_MORE;
	}
	
	private int getKnoxPasscodePolicySize() {
		int result = 0;
		// Counts only while Knox policies are ready to apply. Supported entries from the first
		// list each add 1, and every entry in the second map adds 1. For example, 3 supported and
		// 1 unsupported plus 2 map entries gives 5.
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			List<SimplePolicyObject> passcodePolicyList = dbInstance.getProfilePoliciesSAFE(4);
			for(SimplePolicyObject passcodePolicy: passcodePolicyList) {
				if(passcodePolicy.mPolicySupported) result++;
			}

			HashMap<Integer, String> policyList = dbInstance.getProfilePolicies(28);
			result += policyList.size();
		}
		return result;
	}
	
	private int getKnoxExchangePolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			String where = "target=? AND status!=?";
			String[] selectionArgs = new String[] {
					Integer.toString(2),
					Integer.toString(8)
			};
			List<ExchangeAccount> accountList = dbInstance.getAccounts("exchangeaccount", where, selectionArgs);
			// Reports presence only: one or more matching Exchange accounts give 1, so a single
			// item stands for all of them.
			result = (accountList.size() > 0)?1:0;
		}
		return result;
	}
	
	private int getKnoxRestrictionPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			HashMap<Integer, String> policyList = dbInstance.getProfilePolicies(13);
			result = policyList.size();
		}
		return result;
	}
	
	private int getKnoxBrowserPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			HashMap<Integer, String> policyList = dbInstance.getProfilePolicies(5);
			result = policyList.size();
		}
		return result;
	}
	
	private int getKnoxEmailAccountPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			String selection = "status!=? AND target=?";
			String[] selectionArgs = new String[] {
					Integer.toString(2),
					Integer.toString(2)
			};
			// Counts rows with status not 2 and target 2; a null cursor leaves the count at 0, and
			// the cursor is closed once counted.
			Cursor cursor = dbInstance.query("knox_email", null, selection, selectionArgs,
					null);
			if(cursor != null) {
				result = cursor.getCount();
				cursor.close();
			}
		}
		return result;
	}
	
	private int getKnoxEmailPermissionPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Counts every row of the email permission table, with no filter.
			Cursor cursor = dbInstance.query("knox_email_permission", null, null, null, null);
			if(cursor != null) {
				result = cursor.getCount();
				cursor.close();
			}
		}
		return result;
	}
	
	 private int getKnoxVpnPolicySize() {
		 int result = 0;
		 DBAdapter dbInstance = DBAdapter.getDBInstance();
		 // Adds up several sources under the first readiness check. These are enterprise VPN rows
		 // without the default route flag, per-device app VPN rows whose policy status is not 1,
		 // and profile rows, but only when the Knox version is at least 1.0 and below 2.0. From
		 // Knox 1.1 on, it also adds the generic and per-device app VPN lists.
		 if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
		 	// Rows with is_default_troute_enabled equal to 1 are counted by
		 	// getKnoxSystemVpnPolicySize instead, so each enterprise VPN row falls in only one of
		 	// the two items.
		 	String selection = "status!=? And is_default_troute_enabled!=?";
			String[] args = new String[]{String.valueOf(2), String.valueOf(1)};
			Cursor cursor = dbInstance.query("enterprise_vpn", null, selection,
					args, null);
			if(cursor != null) {
				result += cursor.getCount();
				cursor.close();
			}
			 selection = "policy_status<>?";
			 args = new String[]{String.valueOf(1)};
			 cursor = dbInstance.query("per_device_app_vpn", null, selection, args, null);
			 if (cursor != null) {
			 	result += cursor.getCount();
			 	cursor.close();
			 }
			 if(KnoxVersionUtil.isKnox10OrPlus() && KnoxVersionUtil.isKnox20Less()) {
				 selection = "policykey = ? and profiletype != ?";
				 args = new String[]{String.valueOf(825), String.valueOf(-1)};
				 cursor = dbInstance.query("profile", null, selection, args, null);
				 if(cursor != null) {
					 result += cursor.getCount();
					 cursor.close();
				 }
			 }
			 //for knox 1.1 and later
			 if(KnoxVersionUtil.isKnox11OrPlus()) {
			 	result += dbInstance.getAvailableKnoxGenericVpn(false).size();
			 	result += dbInstance.getKnoxPerDeviceAppVpn2().size();
			 }
		}

		 // A second readiness check, called with true instead of false, gates the per-app VPN rows
		 // whose policy status is not 1, plus the Knox 1.1+ per-app list.
		 if (KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			 String selection  = "policy_status<>?";
			 String[] args = new String[]{String.valueOf(1)};
			 Cursor cursor = dbInstance.query("per_app_vpn", null, selection, args, null);
			 if (cursor != null) {
			 	result += cursor.getCount();
			 	cursor.close();
			 }
			 //for knox 1.1 and later
			 if(KnoxVersionUtil.isKnox11OrPlus()) {
			 	result += dbInstance.getKnoxPerAppVpn2().size();
			 }
		 }
		 return result;
	 }
	
	private int getKnoxApplicationPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Adds the application rows whose policy status is not 1 to the allow-list rows whose
			// status is not 2.
			String selection = "policy_status<> 1";
			Cursor cursor = dbInstance.query("knox_application", null, selection, null,
					null);
			if(cursor != null) {
				result = cursor.getCount();
				cursor.close();
			}
			selection = "status<> 2";
			cursor = dbInstance.query("app_whitelist", null, selection, null, null);
			if(cursor != null) {
				result += cursor.getCount();
				cursor.close();
			}
		}
		return result;
	}
	
	private int getKnoxFirewallPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Every row of the firewall table counts, with no filter.
			Cursor cursor = dbInstance.query("knox_firewall", null, null, null, null);
			if(cursor != null) {
				result = cursor.getCount();
				cursor.close();
			}
		}
		return result;
	}
	
	private int getKnoxDeviceAccountPolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Rows whose status is 4 are left out of the count.
			String where = "status <> 4";
			Cursor cursor = dbInstance.query("knox_account_policy", null, where, null, null);
			if(cursor != null) {
				result = cursor.getCount();
				cursor.close();
			}
		}
		return result;
	}
	
	private int getKnoxAttestationPolicySize() {
		int result = 0;
		// Yields 0 or 1: one only when Knox policies are ready and the attestation preference key
		// has been stored at all, whatever its value.
		if((KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false))
				&& TelravioPreferenceUtils.contains("ATTESTATION_VERIFICATION_REQUIRED_GP")){
			result++;
		}
		return result;
	}
	
	private int getKnoxCertificatePolicySize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Sums the sizes of two profile policy lists; the first partial sum is logged before
			// the second is added.
			List<SimplePolicyObject> policyList = dbInstance.getProfilePoliciesSAFE(20);
			result = policyList.size();
			LogUtil.debug(TAG, "count=" + result);
			policyList = dbInstance.getProfilePoliciesSAFE(21);
			result += policyList.size();
		}
		LogUtil.debug(TAG, "count=" + result);
		return result;
	}
	private int getKnoxAuditLogPolicySize() {
		LogUtil.debug(TAG, "getKnoxAuditLogPolicySize-begin");
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Every entry of the audit log policy map counts.
			HashMap<Integer, String> policyList = dbInstance.getProfilePolicies(22);
			result = policyList.size();
		}
		LogUtil.debug(TAG,"getKnoxAuditLogPolicySize-end count: " + result);
		return result;
	}
	private int getKnoxDeviceRestrictionPolicySize() {
		LogUtil.debug(SetupFragment.TAG, "getKnoxDeviceRestrictionPolicySize-begin");
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
			DBAdapter dbInstance = DBAdapter.getDBInstance();
			// Every entry of this restriction policy map counts, under the readiness check called
			// with false.
			HashMap<Integer, String> policyList = dbInstance.getProfilePolicies(37);
			result = policyList.size();
		}
		LogUtil.debug(SetupFragment.TAG,"getKnoxDeviceRestrictionPolicySize-end count: " + result);
		return result;
	}

	private int getKnoxGooglePlaySize() {
		LogUtil.debug(TAG, "getKnoxGooglePlaySize-begin");
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			GooglePlayController googlePlayController = GooglePlayController.getInstance();
			// Yields 1 only for a non-blank Google Play profile; null, empty or whitespace gives
			// 0.
			if(StringUtils.isNotBlank(googlePlayController.getProfile())) {
				result = 1;
			}
		}
		LogUtil.debug(TAG,"getKnoxGooglePlaySize-end count: " + result);
		return result;
	}
	
	private int getKnoxTimaKeyStoreSize() {
		LogUtil.debug(TAG,"getKnoxTimaKeyStoreSize-begin");
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
			// Refreshes the controller's cache before reading its profile. Any non-null profile,
			// even an empty string, counts as 1, unlike the blank checks used for Google Play and
			// billing.
			TIMAKeyStoreController.getInstance().updateCache();
			String compliant = TIMAKeyStoreController.getInstance().getProfile();
			if(compliant != null){
				result = 1;
			}
		}
		
		LogUtil.debug(TAG,"getKnoxTimaKeyStoreSize-end count: " + result);
		return result;
	}
	
	private int getKnoxAdvancedRestrictionsSize() {
	    LogUtil.debug(TAG,"getKnoxAdvancedRestrictionsSize-begin");
	    int result = 0;
	    if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
	        // Only entries marked as supported count; for example, 4 entries with 3 supported give
	        // 3.
	        List<SimplePolicyObject> policies = DBAdapter.getDBInstance().getProfilePoliciesSAFE(27);
	        for (SimplePolicyObject policy : policies) {
	            if (policy.mPolicySupported) {
	                result++;
	            }
	        }
	    }
	    LogUtil.debug(TAG,"getKnoxAdvancedRestrictionsSize-end count: " + result);
	    return result;
	}

    private int getKnoxSycnDataSize() {
        LogUtil.debug(TAG,"getKnoxSycnDataSize-begin");
        int result = 0;
        // Yields 1 when the sync data profile holds at least one entry; the profile is read only
        // once readiness passes.
        if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true) && KnoxSyncDataManager.getInstance().getProfile().size() > 0) {
            result = 1;
        }
        LogUtil.debug(TAG,"getKnoxSycnDataSize-end count: " + result);
        return result;
    }
	private int getKnoxBillingSize() {
		LogUtil.debug(TAG,"getKnoxBillingSize-begin");
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			KnoxBillingManager controller = KnoxBillingManager.getInstance();
			// Requires both split-billing support and a non-blank profile; either one missing
			// gives 0.
			if(controller.isSplitBillingSupported()) {
				if(StringUtils.isNotBlank(controller.getProfile())) {
					result = 1;
				}
			}
		}
		LogUtil.debug(TAG,"getKnoxBillingSize-end count: " + result);
		return result;
	}
	
	private int getKnoxContainerCertSize() {
		int result = 0;
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(true)) {
			KnoxContainerCertificateManager manager = KnoxContainerCertificateManager.getInstance();
			// The item count equals the number of container certificates in the manager's profile.
			result = manager.getProfile().size();
		}
		LogUtil.debug(TAG,"getKnoxContainerCertSize: " + result);
		return result;
	}
	
	private int getKnoxSystemVpnPolicySize() {
		int result = 0;
		DBAdapter dbInstance = DBAdapter.getDBInstance();
		if(KnoxPolicyController.KNOX_POLICY_READY_TO_APPLY == mKnoxPolicyController.getKnoxPolicyStatus(false)) {
			// Counts only enterprise VPN rows with the default route flag set to 1 and status not
			// 2, plus the Knox 1.1+ generic VPN list fetched with true.
			String selection = "status!=? And is_default_troute_enabled=?";
			String[] args = new String[]{String.valueOf(2), String.valueOf(1)};
			Cursor cursor = dbInstance.query("enterprise_vpn", null, selection,
					args, null);
			if(cursor != null) {
				result += cursor.getCount();
				cursor.close();
			}
			//for knox 1.1 and later
			if(KnoxVersionUtil.isKnox11OrPlus()) {
				result += dbInstance.getAvailableKnoxGenericVpn(true).size();
			}
		}
		return result;
	}
	
	//asks before creating a container when one from another owner exists
	private void showCreateContainerPrompt() {
		// OK starts container creation exactly as the direct path does; Cancel, or dismissing the
		// cancelable dialog, leaves things unchanged.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	        alertDialog.setCancelable(true)
	                .setMessage(R.string.overwrite_container_created_by_other)
	                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
				    KLMSUtil klmsUtil = new KLMSUtil();
				    klmsUtil.userCreateContainer(getActivity());
	        }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
	        }).show();
	}
	
	
	private synchronized void addPolicyType(int type){
		// Appends without checking for duplicates; counting the same type twice only overwrites
		// its entry in the result.
		mPolicyTypeArray.add(type);
	}

	private synchronized Integer getFirstPolicyType(){
		// Returns and removes the oldest queued type, or null when the queue is empty, which ends
		// the drain loop in doInBackground.
		Integer retVal = null;
		if(mPolicyTypeArray.size() > 0){
			retVal = mPolicyTypeArray.get(0);
			mPolicyTypeArray.remove(0);
		}
		
		return retVal;
	}
	
	    private void getKnoxEmailAccountStatus() {
	        // Overwrites whatever the top-level status table stored under "knox_email_account", so
	        // it must run after that merge.
	        int status = EmailUtils.getEmailAccountsStatus();
	        knoxStatuses.put("knox_email_account", status);
	    }
	/**
	 * Drains the type queue in the background and applies the counts on the UI thread; a new
	 * instance is made for every run.
	 */
	class LoadPolicies extends AsyncTask<Integer, Void, SparseIntArray> {
		protected LoadPolicies() {
		}
		
		@Override
		protected SparseIntArray doInBackground(Integer... currentLoadingTypeArray) {
			// The executor passes no arguments, so the varargs parameter is empty; types come only
			// from the queue, and those added while the loop runs are drained too.
			SparseIntArray allResult = new SparseIntArray();
			Integer currentLoadingType = getFirstPolicyType();
			if(currentLoadingType != null){
				do{
					LogUtil.debug(TAG, " doInbackgound start: " + currentLoadingType);
					checkPoliciesStatus(currentLoadingType, allResult);
					currentLoadingType = getFirstPolicyType();
				}while(currentLoadingType != null);
			}
			LogUtil.debug(TAG, "number policies reload: " + allResult.size());
			// Statuses are refreshed only when some type was counted. The top-level statuses are
			// merged first, then Exchange and email overwrite their own keys, so those two values
			// win over the stored table.
			if(allResult.size() > 0) {
				if(SamsungAgentManager.getInstance().isKnoxDevice()) {
					DBAdapter dbAdapter = DBAdapter.getDBInstance();
					HashMap<String, Integer> statuses = dbAdapter.getKnoxTopLevelStatuses();
					knoxStatuses.putAll(statuses);
					//Get Exchange Account.
					String where = "target=? AND status!=?";
					String[] selectionArgs = new String[] {
							Integer.toString(2),
							Integer.toString(8)
					};

					List<ExchangeAccount> accountList = dbAdapter.getAccounts("exchangeaccount", where, selectionArgs);
					if(accountList != null && !accountList.isEmpty()) {
						// Only the first matching Exchange account decides the stored status; with
						// no account, "knox_exchange" keeps its earlier value.
						ExchangeAccount account = accountList.get(0);
						int convertedStatus = ExchangeUtils.getExchangeAccountStatus(account.mStatus);
						LogUtil.debug(TAG, "checkConvertedExchangeAccountStatus->" + convertedStatus);
						knoxStatuses.put("knox_exchange", convertedStatus);
					}else {
						LogUtil.debug(TAG, "checkExchangeAccountEmpty");
					}
					//Get statuses for Email
	                                getKnoxEmailAccountStatus();
				}
			}
			return allResult;
		}
		
		@Override
		protected void onPostExecute(SparseIntArray allResult) {
			LogUtil.debug(TAG, " onPostExecute start");
			// Cleared before the detached check, so a later request can start a new task even when
			// this result is thrown away; in that case queued types wait for the next resume.
			mLoadPolicyTaskRunning = false;
			if(getActivity() == null) return;
			
			if(allResult != null && allResult.size() > 0) {
				int typeSize = allResult.size();
				// Each counted type becomes an item through updateKnoxPreference, which removes it
				// when its count is 0.
				for(int i=0; i<typeSize; i++) {
					updateKnoxPreference(allResult.keyAt(i), allResult.valueAt(i));
				}
				
			}
			LogUtil.debug(TAG, " onPostExecute end");

			// The Knox mode and container state may have changed while loading, so these two setup
			// items are rebuilt after every load.
			loadEnableKnoxModePreference();
			loadCreateContainerPreference();

			// Types queued after the background loop finished would otherwise stay in the queue,
			// so another task is started for them.
			if(mPolicyTypeArray.size() > 0){
				LogUtil.debug(TAG, "still have task, so start task again");
				startLoadPoliciesSyncTask();
			}
			
			// The empty-state text changes only when the list is still empty and the first contact
			// has already happened.
			if(mAdapter.getCount() == 0 && getActivity() != null && AppUtils.hasFirstContacted()) {
				updateEmptyText();
			}

			// Stops the spinner after every completed load, including the empty one started by a
			// manual refresh.
			if(mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	}
	
	private void updatePreference() {
		// Each device-policy preference is either rebuilt with its current status or removed when
		// none of its controllers has a policy.
		for(String key: TelravioProfileUltility.mDevicePolicyPreferenceName.keySet()) {
			PolicyItem item = getPolicyItem(key,
					TelravioProfileUltility.mDevicePolicyPreferenceName.get(key),
					TelravioProfileUltility.mDevicePolicyPreferenceControllers.get(key));
			if(item == null) {
				mAdapter.removePolicyItem(key);
				continue;
			}
			reorderDevicePolicy(item, true);
		}
	}
	
	//add/ remove require action AFW preference
	private void checkUpdateAfwPreference() {
		//Checking require action AFW preference.
		AfwCreationSystemAppManager afwPolicyController = (AfwCreationSystemAppManager)ProfileManager.getProfileController()
				.getPolicyController("com.telravio.mobile.androidforwork");
		// A missing work-profile controller counts as no action needed, so the enable item is
		// removed and the work-profile policy items are refreshed.
		boolean isRequireActionAfw = afwPolicyController != null && afwPolicyController.isEnableAfwPolicyNonCompliant();


		if (isRequireActionAfw) {
			PolicyItem item = mAdapter.getPolicyItem("afw_enable_key");
			// The item is reused if present, then added under the setup heading again on each
			// call.
			if (item == null) {
				item = new PolicyItem();
				item.key = "afw_enable_key";
				item.title = getString(R.string.afw_enable_work_profile);
				item.order = -1;
				item.status = PolicyItem.STATUS_WARNING;
                item.handler = () -> {
                    boolean isKnoxContainerExist = TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
                    // On Knox 3.0 with an existing Knox container, the user only sees a
                    // non-cancelable notice; otherwise enabling the work profile starts.
                    if (isKnoxContainerExist && KnoxVersionUtil.isKnox30()) {
                        AlertDialog ad
                                = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.afw_failed_knox_container_exist)
								.setPositiveButton(android.R.string.ok, (dialog, which) -> {
											dialog.dismiss();
								})
                                .setCancelable(false)
                                .create();
                        ad.show();
                    } else {
                        AfwManager.getInstance().enableAfw(getActivity());
                    }
                };
			}
			mAdapter.addPolicyItem(mSetupCategory, item);
		} else {
			//remove require action AFW preference.
			mAdapter.removePolicyItem("afw_enable_key");
			// Work-profile policy items are refreshed only while no enable action is pending, so
			// they keep their last state while the enable item is shown.
			updateAfwPreference();
		}
	}

    private class MDMStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A policy update reloads the non-Knox items and a Google Play completion refreshes
			// only its item. Any other action, here the group policy update, queues the intent's
			// "content type" for loading, defaulting to 3, meaning every Knox type.
			if(StringUtils.equals(intent.getAction(), "ACTION_POLICY_UPDATE")) {
				loadNonKnoxProfile();
			}else if(StringUtils.equals(intent.getAction(), "ACTION_GOOGLE_PLAY_SETUP_COMPLETED")){
				checkUpdateGooglePlaySetupPreference();
			}else {
				int contentType = intent.getIntExtra("content type", 3);
				runLoadPoliciesAsyncTask(contentType);
			}
		}
	}
	/**
	 * Runs on the UI thread from onResume and the receiver; the Google Play check runs after the
	 * work-profile and device items are updated.
	 */
	private synchronized void loadNonKnoxProfile(){
		checkUpdateAfwPreference();
		updatePreference();
		//Checking Google Play Setup.
		checkUpdateGooglePlaySetupPreference();
	}

	private PolicyItem getPolicyItem(String preferenceName, int preferenceTitle, String[] policyControllers) {
		// The item exists if any listed controller has a policy, and it needs action if any of
		// them reports non-compliant policies. For example, controller A exists and is compliant
		// and controller B is null: the result is STATUS_MORE. A null controller list returns
		// null, and the caller then removes the item.
		boolean policyExist = false;
		boolean needAction = false;
		PolicyItem item = null;
		if(policyControllers != null) {
			ProfileController profileController = ProfileManager.getProfileController();
			// The item exists if any controller has a policy and needs action if any is non-compliant.
			for(String key: policyControllers) {
				AbstractPolicyController controller = profileController.getPolicyController(key);
				if(controller != null) {
					policyExist |= controller.doesPolicyExist();
					needAction |= controller.getNonCompliantPolicyNumber() > 0;
				}
			}
		}
		if(policyExist) {
			Class<?> target = TelravioProfileDetail.class;
			// The password preference opens its own profile screen; every other key opens the
			// generic detail screen with the key as the profile type.
			if(StringUtils.equals(preferenceName, "password_policy_key")) {
				target = TelravioPasswordProfile.class;
			}
			// An existing adapter item is reused so its position and intent survive; only the
			// status is recomputed.
			item = mAdapter.getPolicyItem(preferenceName);
			if(item == null) {
				item = new PolicyItem();
				item.key = preferenceName;
				item.title = getString(preferenceTitle);
				Intent intent = new Intent(getActivity(), target);
				intent.putExtra("profile_type", preferenceName);
				item.intent = intent;
			}
			item.status = needAction?PolicyItem.STATUS_WARNING:PolicyItem.STATUS_MORE;
		}
		return item;
	}
	
	private void updateAfwPreference() {
		// Iterates the keys of the controllers map; a key with no title entry there would reach
		// getPolicyItem with a null Integer and fail on unboxing.
		for(String key : TelravioProfileUltility.mAfwPolicyPreferenceControllers.keySet()) {
			PolicyItem item = getPolicyItem(key,
					TelravioProfileUltility.mAfwPolicyPreferenceName.get(key),
					TelravioProfileUltility.mAfwPolicyPreferenceControllers.get(key));
			if(item == null) {
				mAdapter.removePolicyItem(key);
				continue;
			}
			reorderAfwPolicy(item, true);
		}
	}

	//add/ remove require action Google Play preference
	private void checkUpdateGooglePlaySetupPreference() {
		//Checking require action Google Play preference.
		if (AfwUtils.isInAfwMode(getActivity())) {
			AfwCreationSystemAppManager afwPolicyController = (AfwCreationSystemAppManager) ProfileManager.getProfileController()
					.getPolicyController("com.telravio.mobile.androidforwork");
			// A missing work-profile controller counts as setup incomplete, so the Google Play
			// action item is shown.
			boolean isGooglePlaySetupComplete = (afwPolicyController != null && afwPolicyController.isGooglePlaySetupComplete());
			if (!isGooglePlaySetupComplete) {
				PolicyItem item = mAdapter.getPolicyItem("afw_google_play_setup_key");
				if (item == null) {
					item = new PolicyItem();
					item.key = "afw_google_play_setup_key";
					item.title = getString(R.string.afw_setup_google_play);
					item.order = -1;
					item.status = PolicyItem.STATUS_WARNING;
			        item.handler = () -> AfwManager.getInstance().setupGooglePlay(getActivity());
				}
				mAdapter.addPolicyItem(mSetupCategory, item);
			} else {
				//remove Google Play setup require action AFW preference.
				mAdapter.removePolicyItem("afw_google_play_setup_key");
			}
		}
	}
}
