/*
 * Builds and maintains the app's settings screen. It inflates R.xml.settings into the fragment,
 * attaches click and change listeners to rows found by key, and then adds or removes whole
 * categories and single rows according to stored state: the "STATUS" login value, device lock,
 * kiosk mode, Knox container flags, AfW enrolment and build type. Rows that may be hidden are
 * cached in fields when the screen is built, so the hideOrShow methods run from onResume can
 * remove the same instances and add them back later. Dialogs go through a local showDialog, which
 * calls onCreateDialog and then onPrepareDialog before showing. Between onStart and onStop the
 * fragment listens to the shared preference store and reacts to a fixed set of keys.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.http.CertPinningManager;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.PermissionUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.Clean;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.MobileManagerUpgrade;
import com.telravio.directcontrol.Permissions.PermissionHelper;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.SendLogHandling;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.activity.GenericWebView;
import com.telravio.directcontrol.app.SelfUpdateService;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.cbe.BrowserPacker;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.certauth.MideriaManager;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.knox.KnoxUtils;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyMangerFactory;
import com.telravio.directcontrol.umc.UMCUtils;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.TermUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as a SharedPreferences listener only between onStart and onStop, so preference writes
 * made while the fragment is stopped reach onSharedPreferenceChanged only if onResume re-reads the
 * same state.
 */
public class TelravioSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String TAG = "TelravioSettingsFragment";
    /**
     * Both fields are PreferenceScreen rows kept after inflation so that
     * hideOrShowUnenrollDeviceOption and the login URL warning dialog can reach the same instances
     * even after a row has been removed from its category.
     */
    private PreferenceScreen mUnenrollPref, mLoginUrlEditText;
    private PreferenceScreen mResetDevicePref;
    private Resources mResource;
    private SendLogHandling mSendLogs;
    /**
     * Dialog ids are private to this fragment and are read only by the switches in onCreateDialog
     * and onPrepareDialog, so each one must stay distinct from the others.
     */
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_ERROR = 2;
    private static final int DIALOG_CONFIRM = 3;
    private static final int DIALOG_CLEAR_COOKIES = 4;
    private static final int REMOVE_CONTAINER = 5;
    private static final int CHECK_UPDATE = 6;
    private static final int DIALOG_UNENROLL_WARNING = 7;
    private static final int DIALOG_LOGIN_URL_CONFIRM = 8;
    private static final int RESET_DIALOG_CONFIRM = 9;
    /**
     * Request code handed to PermissionHelper. It belongs to a separate namespace from the dialog
     * ids, so sharing the value 1 with DIALOG_PROGRESS does not clash.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private PreferenceScreen sendLogPreference;
    private String mOriLoginURL;
    /**
     * Category references are captured in setupUI so that later visibility checks can add a
     * removed category back to the parent screen. findPreference no longer finds a category once
     * it has been removed.
     */
    private PreferenceCategory mProfileMgmtCategory;
    private PreferenceCategory mLoginCategory;
    private PreferenceCategory mKnoxContainerManagement;
    private PreferenceCategory mAndroidForWorkCategory;
    private PreferenceCategory mDebugCategory;
    private PreferenceCategory mApplicationCategory;
    private Preference mChangePasswordPref;
    private CheckBoxPreference mShowAuthenticatorPref;
    private PreferenceScreen mDefaultBrowserSetting;
    /**
     * Set in onAttach only when the host activity implements the interface. While it is null, the
     * change password row and the showChangePassword argument do nothing.
     */
    private SettingDialogListener mSettingDialogListener;
    /**
     * Asked for the installed version state both when setupUI decides whether to show the update
     * row and again when the update dialog is built.
     */
    private MobileManagerUpgrade mClientUpgrade = new MobileManagerUpgrade();

    /**
     * onAttach runs before onCreate, so mSettingDialogListener is already set when the arguments
     * are read. setupUI must run first because the admin location checkbox is looked up in the
     * freshly inflated screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(TAG, "onCreate fragment");
        super.onCreate(savedInstanceState);
        setupUI();
        Bundle b = getArguments();

        if(b != null) {
            // Bundle.getBoolean returns false for a missing key, so the change password flow
            // starts only when the caller explicitly asks for it.
            boolean shouldChangePassword = b.getBoolean("showChangePassword");
            if(shouldChangePassword && mSettingDialogListener != null) {
                mSettingDialogListener.onChangePasswordClick();
            }
            // containsKey separates "not passed" from an explicit false. Only an explicit value is
            // applied to AppUtils and mirrored on the checkbox.
            if(b.containsKey("allowAdminLocationTracking")){
                boolean userSelection = b.getBoolean("allowAdminLocationTracking");
                AppUtils.enableAdminLocationTracking(userSelection);
                // initCloud169Features may already have removed this checkbox from its category.
                // findPreference then returns null, and the stored selection is still applied
                // without touching the UI.
                CheckBoxPreference adminLocationPreference = (CheckBoxPreference)getPreferenceScreen().findPreference("pref_admin_location_user_opt_in");
                if(adminLocationPreference != null){
                    adminLocationPreference.setChecked(userSelection);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        // android.R.id.list is the ListView that PreferenceFragment puts in its default layout.
        // The null check keeps the scroll request harmless when the view has no such list.
        final ListView listview = (ListView)view.findViewById(android.R.id.list);
        boolean scrollToBottom = (bundle != null && bundle.getBoolean("scrollToSettingsBottom"));
        if(scrollToBottom && listview != null) {
            // The 250 ms delay lets the adapter fill the list before getCount is read. Selecting
            // count - 1 then moves the view to the last settings row.
            listview.postDelayed(() -> {
                final int count = listview.getCount();
                listview.setSelection(count - 1);

            }, 250L);
        }

        return view;
    }

    /**
     * Can run more than once: onCreate calls it, and updateApplicationState calls it again when
     * the web app category is missing. Each run rebuilds every row and listener and reassigns the
     * cached preference fields. Several rows are dereferenced without a null check, so the XML
     * must define the unenroll, LOGINURL, TERMSOFUSE, change password, remove container, version,
     * SEND_LOG and RESET_DEVICE keys.
     */
    private void setupUI() {
        LogUtil.debug(TAG, "setupUI ");

        PreferenceScreen screen = getPreferenceScreen();
        if (null != screen) {
            // addPreferencesFromResource adds to the screen that already exists, so clearing it
            // first stops a second run from appending a duplicate copy of every row.
            screen.removeAll();
        }

        addPreferencesFromResource(R.xml.settings);
        mResource = getResources();
        String keyValue = getResources().getString(R.string.logout_key);
        mUnenrollPref = (PreferenceScreen) findPreference(keyValue);
        // On a device where the client is device owner, the row shows a warning dialog whose only
        // button closes it. Otherwise it shows the confirmation dialog whose positive button calls
        // unenroll.
        mUnenrollPref.setOnPreferenceClickListener(preference -> {
            if (AfwUtils.isClientDeviceOwner(getActivity())) {
                showDialog(DIALOG_UNENROLL_WARNING);
            } else {
                showDialog(DIALOG_CONFIRM);
            }
            return true;
        });
        keyValue = "LOGINURL";

        Preference pref = findPreference(keyValue);
        pref.setOnPreferenceClickListener(preference -> {
            String key = preference.getKey();
            LogUtil.debug(TAG, "key is: " + key);
            mOriLoginURL = TelravioPreferenceUtils.getString(key, getResources().getString(R.string.loginpage_url));
            return true;
        });

        keyValue = "TERMSOFUSE";
        Preference prefs = findPreference(keyValue);
        prefs.setOnPreferenceClickListener(preference -> {
            String key = preference.getKey();
            LogUtil.debug(TAG, "key is: " + key + " packagename=" + getApplicationContext().getPackageName());

            // The terms URL is passed as the intent's data URI to GenericWebView, the same pattern
            // used by the privacy policy and help rows below.
            String termsUrl = TermUtils.getTermsUrl(getApplicationContext());
            LogUtil.debug(TAG, "termsUrl is " + termsUrl);
            Intent intent = new Intent(getActivity(), GenericWebView.class);
            intent.setData(Uri.parse(termsUrl));
            startActivity(intent);
            return true;
        });

        // The update row appears only for an authenticated user whose installed client is not
        // current. When launched by UMC, "not current" means SelfUpdateService already has an
        // update ready. Otherwise the version check must return something other than
        // MM_VERSION_LATEST.
        if(AppUtils.isAuthenticated()) {
            boolean isLatest;
            if(UMCUtils.isAppLaunchedByUMC()) {
                if(SelfUpdateService.isUpdateReady(getApplicationContext())) {
                    isLatest = false;
                } else {
                    isLatest = true;
                }
            } else {
                isLatest = (mClientUpgrade.checkMMNewVersion() == MobileManagerUpgrade.MM_VERSION_LATEST);
            }

            if(isLatest) {
                hideCheckoutCategory();
            } else {
                keyValue = getResources().getString(R.string.update_is_available);
                // This row exists in the XML only under the update category, which this branch
                // leaves in place. Its click opens CHECK_UPDATE, which picks the kiosk or the
                // normal upgrade dialog at that moment.
                Preference updateAvailable = findPreference(keyValue);
                updateAvailable.setOnPreferenceClickListener(preference -> {
                    showDialog(CHECK_UPDATE);
                    return true;
                });
            }
        } else {
            hideCheckoutCategory();
        }

        keyValue = mResource.getString(R.string.privacy_policy);
        Preference privacyPrefs = findPreference(keyValue);
        // The privacy and help rows are optional in the XML, so their listeners are attached only
        // when the key resolves.
        if(privacyPrefs != null) {
            privacyPrefs.setOnPreferenceClickListener(preference -> {
                String privacyUrl = mResource.getString(R.string.setting_privacy_policy_url);
                LogUtil.debug(TAG, "privacy is " + privacyUrl);
                Intent intent = new Intent(getActivity(), GenericWebView.class);
                intent.setData(Uri.parse(privacyUrl));
                startActivity(intent);
                return true;
            });
        }

        keyValue = mResource.getString(R.string.help);
        Preference helpPrefs = findPreference(keyValue);
        if(helpPrefs != null) {
            helpPrefs.setOnPreferenceClickListener(preference -> {
                String helpUrl = mResource.getString(R.string.help_url);
                LogUtil.debug(TAG, "help url is " + helpUrl);
                Intent intent = new Intent(getActivity(), GenericWebView.class);
                intent.setData(Uri.parse(helpUrl));
                startActivity(intent);
                return true;
            });
        }

        keyValue = mResource.getString(R.string.change_password_key);
        pref = findPreference(keyValue);
        mChangePasswordPref = pref;
        // These two rows are kept in fields because hideOrShowAuthenticatorMenu removes them and
        // adds them back on every resume.
        mShowAuthenticatorPref = (CheckBoxPreference) findPreference("prefs_authentication_always_show");
        mDefaultBrowserSetting = (PreferenceScreen) findPreference("prefs_default_browser_key");
        // With no listener the click is consumed and nothing happens. Otherwise the listener's
        // return value decides whether the default click handling still runs.
        pref.setOnPreferenceClickListener(preference ->
                (mSettingDialogListener == null || mSettingDialogListener.onChangePasswordClick()));

        PreferenceScreen removeContainerPreference = (PreferenceScreen) findPreference(getString(R.string.knox_remove_cotainer_title));
        removeContainerPreference.setOnPreferenceClickListener(preference -> {
            showDialog(REMOVE_CONTAINER);
            return true;
        });

        PreferenceScreen keyChainPreference = (PreferenceScreen) findPreference("KEYCHAIN");
        if (null != keyChainPreference){
            keyChainPreference.setOnPreferenceClickListener(preference -> {
                // The callback only logs the alias the user picked. Passing null key types,
                // issuers and host with port -1 lets the system chooser list every available
                // alias.
                KeyChainAliasCallback callBack = alias -> LogUtil.info(TAG,"Selected Alias" + alias);
                KeyChain.choosePrivateKeyAlias(getActivity(), callBack, null, null, null, -1, null);
                return true;
            });
        }

        String packageName = getApplicationContext().getPackageName();
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            // The version row summary is versionName followed by "-Brave" and then "-QA" when
            // those build checks return true. Both suffixes can apply, in that order.
            String versionSummary = pm.getPackageInfo(packageName, 0).versionName;
            if (ReleaseManager.isBraveBuild()) {
                versionSummary += "-Brave";
            }
            if (ReleaseManager.isQABuild()) {
                versionSummary += "-QA";
            }
            // update version summary
            getPreferenceScreen().findPreference("version").setSummary(versionSummary);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the summary keeps whatever the XML set.
            LogUtil.debug(TAG, e);
        }

        // Must run before the category lookups only because it does not depend on them. It also
        // assigns sendLogPreference, which is dereferenced immediately, so the SEND_LOG key is
        // required.
        initSendLogOption();
        keyValue = getResources().getString(R.string.unenrollment);
        mProfileMgmtCategory = (PreferenceCategory)findPreference(keyValue);

        keyValue = getResources().getString(R.string.login_settings);
        mLoginCategory = (PreferenceCategory)findPreference(keyValue);

        keyValue = "LOGINURL";
        mLoginUrlEditText = (PreferenceScreen)findPreference(keyValue);
        // An empty "STATUS" means no login state is stored. The user is then warned first and can
        // edit the URL after confirming. With any stored status the URL dialog opens read-only
        // (enable false).
        mLoginUrlEditText.setOnPreferenceClickListener(preference -> {
            String keyLoginStatus = TelravioPreferenceUtils.getString("STATUS", "");
            if(keyLoginStatus.equals("")) {
                showDialog(DIALOG_LOGIN_URL_CONFIRM);
            } else {
                showLogInUrlDialog(false);
            }
            return true;
        });

        keyValue = getResources().getString(R.string.debug_settings);
        mDebugCategory = (PreferenceCategory)findPreference(keyValue);

        keyValue = getString(R.string.knox_container_management);
        mKnoxContainerManagement = (PreferenceCategory)findPreference(keyValue);

        keyValue = getResources().getString(R.string.afw_settings_category);
        mAndroidForWorkCategory = (PreferenceCategory)findPreference(keyValue);

        keyValue = "WEBAPP_CATEGORY_KEY";
        mApplicationCategory = (PreferenceCategory)findPreference(keyValue);

        keyValue = "RESET_DEVICE";
        mResetDevicePref = (PreferenceScreen) findPreference(keyValue);
        mResetDevicePref.setOnPreferenceClickListener(preference -> {
            showDialog(RESET_DIALOG_CONFIRM);
            return true;
        });
        // These calls come last because showDebugSettingCategoryInDebugMode reads mDebugCategory,
        // which is assigned just above.
        showDebugSettingCategoryInDebugMode();
        initEnableDebugLogging();
        initCloud169Features();
        initEnableScreenCapture();
    }

    private void initEnableScreenCapture() {
        CheckBoxPreference pref = (CheckBoxPreference)findPreference("pref_enable_screen_capture");

        if(null != pref) {
            // A change listener runs before the checkbox stores its new value, so the value is
            // written here first. Otherwise setActivityWindowSecureFlag would still read the old
            // setting. Returning true lets the checkbox persist the same value as well.
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                TelravioPreferenceUtils.putBoolean("pref_enable_screen_capture", (Boolean) newValue);
                AppUtils.setActivityWindowSecureFlag(getActivity());
                return true;
            });
        }
    }

    /**
     * The "About" and "ADVANCED_SETTINGS" categories are dereferenced without checks, so the XML
     * must define them. The owner row is kept, with the device owner type as its summary, only
     * when isCloud169Above is true.
     */
    private void initCloud169Features() {
        PreferenceCategory aboutCategory = (PreferenceCategory)findPreference("About");
        Preference ownerPreference = getPreferenceScreen().findPreference("owner");
        if(com.telravio.android.utils.AppUtils.isCloud169Above()) {
            ownerPreference.setSummary(AppUtils.getDeviceOwnerType());
        } else {
            aboutCategory.removePreference(ownerPreference);
        }
        PreferenceCategory advancedCategory = (PreferenceCategory)findPreference("ADVANCED_SETTINGS");
        CheckBoxPreference adminLocationPreference = (CheckBoxPreference)getPreferenceScreen().findPreference("pref_admin_location_user_opt_in");
        // The stored status defaults to the disable name. That means a device that has never
        // received the restriction treats tracking as disabled, and the row is removed.
        String adminLocationStatus = TelravioPreferenceUtils.getString("AdminLocationTrackingEnabled", ClientRestriction.AdminLocationTracking.disable.name());
        // the admin location option is hidden below cloud 16.9, when tracking is disabled or when the device is locked
        if(!com.telravio.android.utils.AppUtils.isCloud169Above() || TextUtils.equals(adminLocationStatus, ClientRestriction.AdminLocationTracking.disable.name()) || AppUtils.isDeviceLocked()){
            advancedCategory.removePreference(adminLocationPreference);
        } else{
            String sum  = getString(R.string.allow_admin_to_locate_device_summary);
            // opt_in leaves the checkbox editable. Any other status that is not disable, such as
            // an enforced value, locks the checkbox and appends the enforced text to the summary.
            if(TextUtils.equals(adminLocationStatus, ClientRestriction.AdminLocationTracking.opt_in.name())){
                adminLocationPreference.setEnabled(true);
                adminLocationPreference.setSelectable(true);
                adminLocationPreference.setSummary(sum);
            }else{
                // tracking is enforced, so the user cannot change the option
                adminLocationPreference.setEnabled(false);
                adminLocationPreference.setSelectable(false);
                sum += getString(R.string.allow_admin_to_locate_device_enforced);
                adminLocationPreference.setSummary(sum);
            }
        }
    }

    /**
     * Removes the update category from the parent screen. Because the removed category is not
     * cached in a field, nothing in this fragment adds it back until setupUI inflates the screen
     * again.
     */
    private void hideCheckoutCategory() {
        LogUtil.debug(TAG, "hideCheckoutCategory-begin");
        String keyValue = getResources().getString(R.string.preference_parent);
        PreferenceScreen parentScreen = (PreferenceScreen) findPreference(keyValue);

        keyValue = getResources().getString(R.string.update_category);
        PreferenceCategory updateCatetory = (PreferenceCategory) findPreference(keyValue);
        parentScreen.removePreference(updateCatetory);

        LogUtil.debug(TAG, "hideCheckoutCategory-end");
    }

    private void initEnableDebugLogging() {
        CheckBoxPreference pref = (CheckBoxPreference)findPreference("ENABLE_LOGGING");
        if(pref != null) {
            // The checkbox has already toggled and stored ENABLE_LOGGING before this listener
            // runs. This only records that an authenticated user changed it, and the change itself
            // is handled in onSharedPreferenceChanged.
            pref.setOnPreferenceClickListener(preference -> {
                if (AppUtils.isAuthenticated()) {
                    TelravioPreferenceUtils.putBoolean("DEBUG_CONTROL_BY_USER", true);
                }
                return true;
            });
        }
    }

    private void initSendLogOption() {
        sendLogPreference = (PreferenceScreen)findPreference("SEND_LOG");
        // Returning false leaves the click unconsumed, so the default click handling still runs
        // after the dialog is shown.
        sendLogPreference.setOnPreferenceClickListener(preference -> {
            showSendLogDialog();
            return false;
        });
    }

    /**
     * The address field is prefilled with the last saved address. The send button starts disabled
     * when the field is empty and is then enabled only while the trimmed text is non-empty and
     * contains "@". For example, "a@b" enables it and "   " disables it.
     */
    private void showSendLogDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(mResource.getString(R.string.send_log_file));
        alert.setMessage(mResource.getString(R.string.send_log_file_dialog_message));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        layout.setPadding(20,10, 20, 0);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String value = TelravioPreferenceUtils.getString("EMAIL_ADDRESS", "");
        input.setText(value);
        layout.addView(input);
        alert.setView(layout);
        // The address is saved before sending because sendLog reads it back from the store. An
        // authenticated user sends at once; otherwise storage permission is requested first and
        // sending happens in the permission callback.
        alert.setPositiveButton(mResource.getString(R.string.send_log), (dialog, whichButton) -> {
            String value1 = input.getText().toString();
            TelravioPreferenceUtils.putString("EMAIL_ADDRESS", value1);

            if(AppUtils.isAuthenticated()) {
                sendLog();
            } else {
                requestStoragePermission();
            }
        });
        alert.setNegativeButton(getString(android.R.string.cancel), null);
        alert.setCancelable(false);
        final AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // getButton returns the buttons only after show() has created the dialog's views, so the
        // enabled state is set after this call.
        dialog.show();
        if(input.getText().toString().isEmpty()){
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        input.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                String emailAddress = input.getText().toString().trim();
                boolean isValidAddress = ( !emailAddress.isEmpty() && emailAddress.contains("@"));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidAddress);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * enable false keeps the field read-only. OK still validates and writes the unchanged value.
     * The text is accepted if it matches Patterns.WEB_URL, where a bare "example.com" passes
     * without a scheme, or else if URLUtil.isValidUrl accepts it. Invalid text only shows a toast
     * and stores nothing.
     */
    private void showLogInUrlDialog(boolean enable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(mResource.getString(R.string.login_url));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setPadding(20, 10, 20, 0);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String value = TelravioPreferenceUtils.getString("LOGINURL", mResource.getString(R.string.loginpage_url));
        input.setText(value);
        input.setEnabled(enable);
        layout.addView(input);
        alert.setView(layout);
        alert.setPositiveButton(mResource.getString(android.R.string.ok), (dialog, whichButton) -> {
            String value1 = input.getText().toString();
            boolean valid = Patterns.WEB_URL.matcher(value1).matches();
            if(!valid) {
                valid = URLUtil.isValidUrl(value1);
            }
            if(!valid) {
                String warning = getResources().getString(R.string.invalid_url_format);
                Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
            } else {
                // Writing LOGINURL while the fragment is started triggers
                // onSharedPreferenceChanged, which reports the change to the activity and rebuilds
                // the REST service.
                TelravioPreferenceUtils.putString("LOGINURL", AppUtils.formatUrl(value1));
            }
        });
        alert.setNegativeButton(getString(android.R.string.cancel), null);
        alert.setCancelable(false);
        final AlertDialog dialog = alert.create();
        if(dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        // The send button's state is checked only once here. This dialog has no text watcher, so
        // editing does not re-enable the button.
        if (input.getText().toString().isEmpty()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Preference writes can arrive while the fragment is detached from its activity. The
        // handlers below need getActivity, resources and findPreference.
        if(null == getActivity()){
            return;
        }

        if(key.equals("LOGINURL")) {
            PreferenceScreen pref = (PreferenceScreen) findPreference(key);
            if (null != pref) {
                // The stored URL is read back, falling back to the resource default, so the
                // "kibble" check sees the value that was actually saved.
                String value = TelravioPreferenceUtils.getString(key, mResource.getString(R.string.loginpage_url));
                // tell the calling activity that the login URL changed
                Intent urlModifiedIntent = new Intent();
                urlModifiedIntent.putExtra("EXTRA_URL_MODIFIED", true);
                // The result extra tells the activity that started the settings screen that the
                // login URL changed. The result is delivered when that activity finishes.
                getActivity().setResult(Activity.RESULT_OK, urlModifiedIntent);
                // kibble servers are not pinned as production servers
                if(StringUtils.contains(value, "kibble")) {
                    TelravioPreferenceUtils.putBoolean(
                            "PIN_PROD_SERVER", false);
                }
                // Queued on ThreadModule so the REST service rebuild and the certificate refresh
                // run off the UI thread. Pinning is refreshed unless ENABLE_CERT_PINNING has been
                // stored as false, since it defaults to true.
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        TelravioSDKFactory.getSDK(getApplicationContext()).updateRestService();
                        boolean isCerPinningEnabled = TelravioPreferenceUtils.getBoolean("ENABLE_CERT_PINNING", true);
                        if (isCerPinningEnabled) {
                            CertPinningManager.getInstance().refreshServerCert(getApplicationContext());
                        }

                    }
                });
            }
        } else if(key.equals("ENABLE_LOGGING")) {
            // Applies the new value to the app's log level and turns on the Samsung agent's debug
            // mode. It then mirrors the value on the checkbox, which must exist in the current
            // screen.
            boolean enabled = sharedPreferences.getBoolean(key, false);
            LogUtil.setLogLevel(enabled);
            SamsungAgentManager.getInstance().enableAgentDebugMode();
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            pref.setChecked(enabled);
        } else if(key.equals("PREF_SHOW_ALL_WEBAPP")) {
            LogUtil.debug(TAG, "showAllApps value changed to " + sharedPreferences.getBoolean(key, false));
        } else if(key.equals("prefs_default_browser_key")) {
            hideOrShowDefaultBrowserGroup();
        } else if(key.equals("TRUSTALLCERTS")) {
            TelravioSDKFactory.getSDK(getApplicationContext()).updateRestService();
        } else if(key.equals("admin_lock_status")) {
            // An admin lock change can hide or show several categories, so the whole visibility
            // pass from onResume is run again.
            updateOptionMenuBasedOnAppState();
        } else if(key.equals("pref_not_allowed_to_change_password")) {
            hideOrShowAuthenticatorMenu();
        } else if(key.equals("pref_admin_location_user_opt_in")) {
            // When the user is not authenticated, the change is taken to be the reset done during
            // unenrolment, and no report is sent.
            if(!AppUtils.isAuthenticated()){
                LogUtil.warning(TAG, "Unenroll triggered preference reset, we need not report this... " );
            } else{
                LogUtil.info(TAG, "Perform cloud reporting to update user admin location opt in selection:" + sharedPreferences.getBoolean(key, false));
                ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.ADMIN_LOCATION_TRACKING_STATUS_ONLY);
            }
        }
        else {
            LogUtil.debug(TAG, "Unhandled key: " + key);
        }
    }

    /**
     * Called by showDialog right after onCreateDialog. It fills in the messages that were left
     * empty at build time; the unenroll confirmation text depends on whether a Knox container is
     * owned.
     */
    protected void onPrepareDialog (int id, Dialog dialog) {
        switch(id) {
            case DIALOG_CONFIRM:
                boolean containerOwned = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
                AlertDialog alertdialog = (AlertDialog) dialog;
                alertdialog.setMessage(containerOwned ? getString(R.string.logout_confirm_with_container) : getString(R.string.logout_confirm));
                break;
            case DIALOG_UNENROLL_WARNING:
                AlertDialog unenrollAlertdialog = (AlertDialog) dialog;
                unenrollAlertdialog.setMessage(getString(R.string.afw_do_unenrollment_message));
                break;
            case DIALOG_LOGIN_URL_CONFIRM:
                AlertDialog loginUrlWarningAlertdialog = (AlertDialog) dialog;
                loginUrlWarningAlertdialog.setMessage(getString(R.string.login_url_change_warning));
                break;
            case RESET_DIALOG_CONFIRM:
                AlertDialog deviceResetAlertdialog = (AlertDialog) dialog;
                deviceResetAlertdialog.setMessage(getString(R.string.device_reset_confirm));
                break;
        }
    }

    /**
     * Builds a new dialog on every call; nothing is cached. Returns null for an unknown id, and
     * showDialog then skips preparing and showing it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.logout_error_title));

                // The error text is taken from the Intermediate store under "ESERRORMESSAGE" and
                // cast to String. The default error message is used when nothing is stored.
                Object obj = Intermediate.getIntermediateObject("ESERRORMESSAGE");
                String errorMessage = (String)obj;
                if (null == errorMessage) {
                    errorMessage = getResources().getString(R.string.defaulterrormessage);
                }
                builder.setMessage(errorMessage);

                builder.setCancelable(false);
                builder.setPositiveButton(getString(android.R.string.ok), (dialog13, id12) ->
                        dialog13.cancel());
                dialog = builder.create();
                break;
            case DIALOG_CONFIRM:
                AlertDialog.Builder dialog2 = new AlertDialog.Builder(getActivity());
                dialog2.setTitle(R.string.logout);
                dialog2.setMessage("");
                dialog2.setCancelable(false);
                dialog2.setNegativeButton(getString(android.R.string.cancel), (dialog11, id1) ->
                        dialog11.cancel());
                // Confirming calls unenroll, which finishes the activity, so nothing after this
                // dialog runs on the settings screen.
                dialog2.setPositiveButton(getString(R.string.webapps_saving_auth_confirm_title_msg),
                        (dialog12, id14) -> unenroll());

                dialog = dialog2.create();
                break;
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(getActivity());
                String content = getResources().getString(R.string.resetting_to_original_settings);
                ((ProgressDialog)dialog).setMessage(content);
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setCancelable(false);
                break;
            case DIALOG_CLEAR_COOKIES:
                AlertDialog.Builder clearDiaog = new AlertDialog.Builder(getActivity());
                clearDiaog.setTitle(R.string.clear_browser_data_title);
                clearDiaog.setMessage(R.string.clear_browser_data_message);
                clearDiaog.setCancelable(false);
                clearDiaog.setNegativeButton(android.R.string.cancel, (dialog14, id13) ->
                        dialog14.cancel());
                // Clears CBE cookies and then opens BrowserActivity with ClearAll set. From API 23
                // it uses an excluded-from-recents new document. Older versions use
                // REORDER_TO_FRONT to bring an existing browser activity forward.
                clearDiaog.setPositiveButton(R.string.clear_browser_data_clear, (dialog15, id15) -> {
                    Clean.clearCBECookies(TelravioApplication.getAppInstance().getApplicationContext());
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.putExtra("ClearAll", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    } else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    startActivity(intent);
                    String keyValue = "prefs_default_browser";
                    PreferenceCategory defaultBrowser = (PreferenceCategory)findPreference(keyValue);
                    // The clear row stays disabled only on this screen instance. setupUI inflates
                    // a new, enabled row, and the CLEAR_COOKIES lookup is cast without a null
                    // check.
                    if(null != defaultBrowser) {
                        ((PreferenceScreen)defaultBrowser.findPreference("CLEAR_COOKIES")).setEnabled(false);
                    }
                });

                dialog = clearDiaog.create();
                break;
            case REMOVE_CONTAINER:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.title_warning)
                        .setMessage(R.string.warning_remove_container)
                        .setCancelable(false)
                        .setNegativeButton(getString(android.R.string.cancel), (dialog16, id14) -> dialog16.cancel())
                        .setPositiveButton(android.R.string.ok, (dialog17, id16) -> {
                            // delete container and update UI
                            KnoxUtils.removeKnoxContainer();
                            // After removal the Knox category is taken off the parent screen right
                            // away. hideOrShowKnoxContainerManagementMenu may add it back on
                            // resume if the stored container flags still say a container exists.
                            String keyValue = getResources().getString(R.string.preference_parent);
                            PreferenceScreen parentScreen = (PreferenceScreen) findPreference(keyValue);
                            if(null != parentScreen) {
                                parentScreen.removePreference(mKnoxContainerManagement);
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            case CHECK_UPDATE:
                // Kiosk mode gets a notice with only a cancel button, so no update can be started
                // from it.
                if(isInKioskMode()) {
                    dialog = createUpgradeDialogInKioskMode();
                } else {
                    dialog = createUpgradeDialog();
                }
                break;
            case DIALOG_UNENROLL_WARNING:
                AlertDialog.Builder unEnrolldialog = new AlertDialog.Builder(getActivity());
                unEnrolldialog.setTitle(R.string.logout);
                unEnrolldialog.setMessage("");
                unEnrolldialog.setCancelable(false);
                // This device owner variant only explains why unenrolment is not offered. Its
                // single button closes the dialog without calling unenroll.
                unEnrolldialog.setPositiveButton(getString(android.R.string.ok),
                        (dialog18, id15) -> dialog18.cancel());

                dialog = unEnrolldialog.create();
                break;
            case DIALOG_LOGIN_URL_CONFIRM:
                AlertDialog.Builder loginWarningdialog = new AlertDialog.Builder(getActivity());
                loginWarningdialog.setMessage("");
                loginWarningdialog.setCancelable(false);
                // Cancelling also closes the login URL row's own subscreen dialog if it is open,
                // so the user returns to the settings list.
                loginWarningdialog.setNegativeButton(getString(android.R.string.cancel), (dlg, which) -> {
                    dlg.cancel();
                    if (null!=mLoginUrlEditText && null!=mLoginUrlEditText.getDialog()) {
                        mLoginUrlEditText.getDialog().cancel();
                    }
                });
                // Yes opens the URL dialog in editable mode and then closes this warning.
                loginWarningdialog.setPositiveButton(getString(android.R.string.yes), (dlg, which) -> {
                    showLogInUrlDialog(true);
                    dlg.cancel();
                });

                dialog = loginWarningdialog.create();
                break;
            case RESET_DIALOG_CONFIRM:
                AlertDialog.Builder resetBuilder= new AlertDialog.Builder(getActivity());
                resetBuilder.setTitle(R.string.device_reset_settings);
                resetBuilder.setMessage("");
                resetBuilder.setCancelable(false);
                resetBuilder.setNegativeButton(getString(android.R.string.cancel),
                        (dialog111, id18) -> dialog111.cancel());
                resetBuilder.setPositiveButton(getString(R.string.webapps_saving_auth_confirm_title_msg),
                        (dialog112, id17) -> {
                            // The reset is started through UnenrollUtil, and the settings activity
                            // is finished straight after.
                            UnenrollUtil.initiateResetDevice(getActivity());
                            getActivity().finish();
                        });

                dialog = resetBuilder.create();
                break;
            default:
                LogUtil.info(TAG, id + " is not handled");
                dialog = null;
        }

        return dialog;
    }

    private Dialog createUpgradeDialogInKioskMode() {
        AlertDialog.Builder updateDialog = new AlertDialog.Builder(getActivity());
        updateDialog.setTitle(R.string.kiosk_modeupdate_not_allowed_title)
                .setMessage(R.string.kiosk_mode_update_not_allowed_message)
                .setCancelable(false)
                .setNegativeButton(getString(android.R.string.cancel),
                        (dialog, id) -> dialog.cancel());
        return updateDialog.create();
    }

    /**
     * For UMC launches, the dialog offers "later" and, on OK, queues
     * SelfUpdateService.regularUpdateCheck on a background thread. Otherwise the title and message
     * depend on whether the version is below the minimum or only below the latest, and OK opens
     * the app's Play Store page.
     */
    private Dialog createUpgradeDialog() {
        int message = 0;
        int title = 0;
        // Read once when the dialog is built and captured by the OK handler, so the action matches
        // the text the dialog shows.
        boolean isUMCEnrollment = UMCUtils.isAppLaunchedByUMC();
        int negativeButtonId;
        if(isUMCEnrollment) {
            title = R.string.umc_update_title;
            message = R.string.umc_update_message;
            negativeButtonId = R.string.later_text;
        } else {
            int checkResult = mClientUpgrade.checkMMNewVersion();
            if (MobileManagerUpgrade.MM_VERSION_LESS_MINIMUM == checkResult) {
                title = R.string.emm_update_older_than_minimum_version_title;
                message = R.string.emm_update_older_than_minimum_version_message;
            } else if (MobileManagerUpgrade.MM_VERSION_LESS_LATEST == checkResult) {
                title = R.string.emm_update_older_than_latest_version_title;
                message = R.string.emm_update_older_than_latest_version_message;
            }
            negativeButtonId = android.R.string.cancel;
        }
        AlertDialog.Builder updateDialog = new AlertDialog.Builder(getActivity());
        updateDialog.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(negativeButtonId, (dialog, id) ->
                        dialog.cancel())
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    if(isUMCEnrollment) {
                        ThreadModule.getInstance().enqueueTask(new Runnable() {
                            @Override
                            @RunOnBackgroundThread
                            public void run() {
                                SelfUpdateService.regularUpdateCheck(getApplicationContext());
                            }
                        });
                    } else {
                        AppsManager.redirectToGooglePlay(getApplicationContext(), getApplicationContext().getPackageName());
                    }
                });

        return updateDialog.create();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Visibility is computed again on every resume because login status, device lock, kiosk mode
     * and container state can change while the screen is in the background, when the preference
     * listener is not registered.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateOptionMenuBasedOnAppState();
        updateEnableDebugLoggingState();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registration is paired with onStop so that the store never keeps calling a stopped
        // fragment.
        TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * UnenrollUtil does the work. The activity is then finished, so getActivity must be non-null
     * here.
     */
    private void unenroll(){
        LogUtil.debug(TAG, "TelravioSettings::unenroll-Begin");
        UnenrollUtil.unenroll(getActivity());
        getActivity().finish();
        LogUtil.debug(TAG, "TelravioSettings::unenroll-End");
    }
    /**
     * updateApplicationState runs first because it may call setupUI, which reassigns the cached
     * preference fields that the later hideOrShow calls read.
     */
    private void updateOptionMenuBasedOnAppState() {
        String keyValue = getResources().getString(R.string.preference_parent);
        PreferenceScreen parentScreen = (PreferenceScreen) findPreference(keyValue);

        if(null != parentScreen) {
            updateApplicationState();
            hideOrShowAuthenticatorMenu();
            hideOrShowDefaultBrowserGroup();
            hideOrShowProfileMgmtCategory(parentScreen);
            hideOrShowNFCProvisioning(parentScreen);
            hideOrShowKnoxContainerManagementMenu(parentScreen);
        }
    }

    /**
     * Despite the name, the gate is the build type: the debug category is removed from the parent
     * screen in every build that is not a Brave build.
     */
    private void showDebugSettingCategoryInDebugMode(){
        if(null != mDebugCategory) {
            if(!ReleaseManager.isBraveBuild()) {
                String keyValue = getResources().getString(R.string.preference_parent);
                PreferenceScreen parentScreen = (PreferenceScreen) findPreference(keyValue);
                if(null != parentScreen){
                    parentScreen.removePreference(mDebugCategory);
                }
            }
        }
    }

    /**
     * Only ever removes the DERIVED_CREDENTIALS row, never adds it. Once removed, it returns only
     * when setupUI inflates the screen again. For example, with the DC flow off and the Mideria
     * flow on, on a device that is not Knox-licensed, the row stays.
     */
    private void hideOrShowDerivedCredentialInfo(PreferenceCategory parentCategory) {
        DerivedCredentialManager dcMan = DerivedCredentialManager.getInstance();
        boolean isDCSettingAllowed = dcMan.isDCFlowEnabled() ;
        LogUtil.debug(TAG, "DC Setting display:" + isDCSettingAllowed);
        MideriaManager mideriaManager = MideriaManager.getInstance();
        boolean isMideriaAllowed = mideriaManager.isMideriaFlowEnabled();
        LogUtil.debug(TAG, "MideriaManager option:" + isMideriaAllowed);
        boolean hasOwnContainers = TelravioPreferenceUtils.getBoolean(
                "KnoxContainerOwned", false);
        boolean existContainer = TelravioPreferenceUtils.getBoolean(
                "KnoxContainerExisted", false);
        boolean isKnoxLicensed = SamsungAgentManager.getInstance().isLicensedKnoxDevice();
        boolean showDCCategory = isDCSettingAllowed || isMideriaAllowed;
        boolean hasLicensedKnoxContainer = isKnoxLicensed && hasOwnContainers && existContainer;
        // The derived credentials row is removed when neither the DC flow nor the Mideria flow
        // is enabled. It is also removed on a licensed Knox device that owns an existing
        // container.
        if(!showDCCategory || hasLicensedKnoxContainer) {
            if (parentCategory != null) {
                Preference pref = parentCategory.findPreference("DERIVED_CREDENTIALS");
                if (pref != null) {
                    parentCategory.removePreference(pref);
                }
            }
        }
    }

    /**
     * The category is shown only when STATUS is "LOGGED IN SETTINGS", AfW provisioning is allowed
     * and the API level is at least JELLY_BEAN. PreferenceGroup.addPreference returns early for a
     * child it already holds, so repeating this on every resume is harmless.
     */
    private void hideOrShowNFCProvisioning(PreferenceScreen parentScreen) {
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        boolean isAllowAfwProvisioning = TelravioPreferenceUtils.getBoolean("pref_allow_afw_provisioning", false);
        boolean isNfcOperationSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        LogUtil.info(TAG, "Allow Afw provisioning:" + isAllowAfwProvisioning + "is NFC operation supported:" + isNfcOperationSupported);
        if(null != mAndroidForWorkCategory) {
            if (status.equals("LOGGED IN SETTINGS") && isAllowAfwProvisioning && isNfcOperationSupported) {
                // A re-added preference keeps the order it was given at inflation, so the category
                // returns to its original position on the screen.
                parentScreen.addPreference(mAndroidForWorkCategory);
            } else {
                parentScreen.removePreference(mAndroidForWorkCategory);
            }
        }
    }

    /**
     * When logged in, the unenroll and reset rows are decided first. The category is shown only if
     * at least one row is left, so it never appears empty.
     */
    private void hideOrShowProfileMgmtCategory(PreferenceScreen parentScreen) {
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        if(status.equals("LOGGED IN SETTINGS")) {
            hideOrShowUnenrollDeviceOption();
            hideOrShowResetDeviceOption();
            if(mProfileMgmtCategory.getPreferenceCount()>0){
                parentScreen.addPreference(mProfileMgmtCategory);
            }else{
                parentScreen.removePreference(mProfileMgmtCategory);
            }
        } else {
            parentScreen.removePreference(mProfileMgmtCategory);
        }
    }

    private void hideOrShowResetDeviceOption() {
        if(null != mProfileMgmtCategory) {
            boolean isAfwDeviceOwner = AfwUtils.isClientDeviceOwner(getActivity());
            LogUtil.debug(TAG, "Afw device owner:" + isAfwDeviceOwner);
            RestrictionPolicyManager restrictionMan = RestrictionPolicyMangerFactory.getInstance();
            // The reset row needs both conditions: the client must be device owner and the
            // restriction policy must allow user-initiated reset.
            boolean showResetDevice = isAfwDeviceOwner && restrictionMan.isUserDeviceResetAllowed();
            if(showResetDevice) {
                mProfileMgmtCategory.addPreference(mResetDevicePref);
            } else {
                mProfileMgmtCategory.removePreference(mResetDevicePref);
            }
        }
    }

    private void hideOrShowUnenrollDeviceOption() {
        if(null != mProfileMgmtCategory){
            boolean isKioskInMode = isInKioskMode();
            LogUtil.debug(TAG, "Kiosk mode enabled:" + isKioskInMode);
            RestrictionPolicyManager restrictionMan = RestrictionPolicyMangerFactory.getInstance();
            // The unenroll row is hidden in kiosk mode even when the restriction policy allows
            // unenrolment.
            boolean showUnenroll = !isKioskInMode && restrictionMan.isUserUnenrollAllowed();
            if(showUnenroll){
                mProfileMgmtCategory.addPreference(mUnenrollPref);
            }else{
                mProfileMgmtCategory.removePreference(mUnenrollPref);
            }
        }
    }

    /**
     * When logged in and unlocked, the change password row follows isNotAllowedToChangePassword,
     * and the always-show checkbox appears unless AfW enrolment or kiosk mode is active. Otherwise
     * the whole authentication category is removed from the root screen. findPreference then
     * returns null, so this method skips it until setupUI rebuilds the screen.
     */
    private void hideOrShowAuthenticatorMenu() {
        boolean isKioskInMode = isInKioskMode();
        LogUtil.debug(TAG, " hideOrShowAuthenticatorMenu Kiosk mode enabled:" + isKioskInMode);
        String keyValue = "prefs_authentication";
        PreferenceCategory authentication = (PreferenceCategory)findPreference(keyValue);
        if(null != authentication){
            String status = TelravioPreferenceUtils.getString("STATUS", "");
            if (status.equals("LOGGED IN SETTINGS") && !AppUtils.isDeviceLocked()) {
                Preference changePasswordPre = mChangePasswordPref;
                if (null != changePasswordPre) {
                    // If change password not allowed, then remove the preference
                    if(AppUtils.isNotAllowedToChangePassword()) {
                        authentication.removePreference(changePasswordPre);
                    } else {
                        authentication.addPreference(changePasswordPre);
                    }
                }

                CheckBoxPreference showAuthenticatorPref = mShowAuthenticatorPref;
                if(showAuthenticatorPref != null) {
                    if(!AfwUtils.isAfwEnrolling(getApplicationContext()) && !isKioskInMode) {
                        authentication.addPreference(showAuthenticatorPref);
                        // When the authenticator is enabled by the admin, the checkbox is forced
                        // on and locked. Otherwise it shows the user's own saved choice.
                        if (TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", false)) {
                            showAuthenticatorPref.setEnabled(false);
                            showAuthenticatorPref.setChecked(true);

                        } else {
                            boolean userValue = TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", false);
                            showAuthenticatorPref.setEnabled(true);
                            showAuthenticatorPref.setChecked(userValue);
                            // By the time the click listener runs, the checkbox has already stored
                            // its toggled value under its own key. The listener copies that new
                            // value into the user-choice key.
                            showAuthenticatorPref.setOnPreferenceClickListener(preference -> {
                                boolean userValue1 = TelravioPreferenceUtils.getBoolean("prefs_authentication_always_show", false);
                                TelravioPreferenceUtils.putBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", userValue1);
                                return true;
                            });
                        }
                    } else {
                        authentication.removePreference(showAuthenticatorPref);
                    }
                }
                hideOrShowDerivedCredentialInfo(authentication);
            } else {
                PreferenceScreen screen = getPreferenceScreen();
                screen.removePreference(authentication);
            }
        }
    }

    /**
     * The whole group is removed when isHideDefaultBrowserSettingGroup says so. Otherwise the
     * default browser row appears only outside kiosk mode, while the clear browsing data row is
     * wired in both cases.
     */
    private void hideOrShowDefaultBrowserGroup() {
        String keyValue = "prefs_default_browser";
        PreferenceCategory defaultBrowserGroup = (PreferenceCategory)findPreference(keyValue);
        if(null != defaultBrowserGroup) {
            if(isHideDefaultBrowserSettingGroup()) {
                PreferenceScreen screen = getPreferenceScreen();
                screen.removePreference(defaultBrowserGroup);
            } else {
                boolean isShow = !isInKioskMode();
                setupDefaultBrowserSetting(defaultBrowserGroup, isShow);
                showClearBrowsingData(defaultBrowserGroup);
            }
        }
    }

    /**
     * CLEAR_COOKIES is dereferenced without a check, so the XML must define it inside this group.
     */
    private void showClearBrowsingData(PreferenceCategory defaultBrowserGroup) {
        PreferenceScreen clearCookies = (PreferenceScreen)defaultBrowserGroup.findPreference("CLEAR_COOKIES");
        clearCookies.setOnPreferenceClickListener(preference -> {
            showDialog(DIALOG_CLEAR_COOKIES);
            return true;
        });
    }

    /**
     * Reads the kiosk policy controller from the profile controller. Returns false if no
     * controller is registered under that name or if it is not a DeviceKioskManager.
     */
    private boolean isInKioskMode() {
        AbstractPolicyController controller = ProfileManager
                .getProfileController()
                .getPolicyController("com.telravio.mobile.kiosk");

        return (null != controller
                && controller instanceof DeviceKioskManager
                && ((DeviceKioskManager) controller).isMDMInKioskMode());
    }

    private void setupDefaultBrowserSetting(PreferenceCategory defaultBrowserGroup, boolean isShow) {
        PreferenceScreen defaultBrowserSetting = mDefaultBrowserSetting;
        if(isShow) {
            defaultBrowserGroup.addPreference(defaultBrowserSetting);
            // A new BrowserPacker is built on each pass, so the row's summary shows whichever
            // browser is the default at resume time.
            final BrowserPacker browserPacker = new BrowserPacker(getActivity());
            String defaultBrowserName = browserPacker.getDefaultBrowserName();
            defaultBrowserSetting.setSummary(defaultBrowserName);
            defaultBrowserSetting.setOnPreferenceClickListener(preference -> {
                browserPacker.showPackerDialogSetting();
                return true;
            });
        } else {
            if(null != defaultBrowserSetting) {
                defaultBrowserGroup.removePreference(defaultBrowserSetting);
            }
        }
    }

    private boolean isHideDefaultBrowserSettingGroup(){
        String keyLoginState = TelravioPreferenceUtils.getString(
                "STATUS", "");
        // Hidden whenever any one condition holds. For example, an empty STATUS hides the group
        // even on an unlocked device that is not enrolling.
        boolean isHide = !keyLoginState.equals("LOGGED IN SETTINGS") || AppUtils.isDeviceLocked() || AfwUtils.isAfwEnrolling(getApplicationContext());
        LogUtil.debug(TAG, "isHideDefaultBrowserSettingGroup: " + isHide);

        return isHide;
    }

    /**
     * The Knox category needs all six conditions: logged in, licensed Knox device, a container
     * that exists and is owned, a Brave build, and an unlocked device. If any one fails, the
     * category is removed.
     */
    private void hideOrShowKnoxContainerManagementMenu(PreferenceScreen parentScreen) {
        LogUtil.debug(TAG, "hideOrShowKnoxContainerManagementMenu " + SamsungAgentManager.getInstance().isLicensedKnoxDevice());
        boolean hasOwnContainers = TelravioPreferenceUtils.getBoolean(
                "KnoxContainerOwned", false);
        boolean existContainer = TelravioPreferenceUtils.getBoolean(
                "KnoxContainerExisted", false);
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        if(null != mKnoxContainerManagement) {
            if ( status.equals("LOGGED IN SETTINGS")
                    && SamsungAgentManager.getInstance().isLicensedKnoxDevice()
                    && existContainer
                    && hasOwnContainers
                    && ReleaseManager.isBraveBuild()
                    && !AppUtils.isDeviceLocked()) {
                parentScreen.addPreference(mKnoxContainerManagement);
            } else {
                parentScreen.removePreference(mKnoxContainerManagement);
            }
        }
    }

    /**
     * Because && binds tighter than ||, web apps are shown when logged in and either the device is
     * not Knox or no container has been created or exists. On a Knox device with
     * KnoxContainerCreate stored as 1, the category is removed.
     */
    private void updateApplicationState() {
        if(!AppUtils.isDeviceLocked() && !AfwUtils.isAfwEnrolling(getApplicationContext())) {
            // On Knox devices the Applications category is shown only while no container has been created
            int createContainer = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
            boolean containerExisted = TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
            LogUtil.debug(TAG, "containerExisted=" + containerExisted);
            PreferenceCategory webAppsCategory = (PreferenceCategory)findPreference("WEBAPP_CATEGORY_KEY");

            String status = TelravioPreferenceUtils.getString("STATUS", "");
            LogUtil.debug(TAG, "status : " + status);
            if (status.equals("LOGGED IN SETTINGS") &&
                    (!SamsungAgentManager.getInstance().isKnoxDevice() || createContainer == 0 && !containerExisted)) {
                // A missing category means an earlier pass removed it. setupUI is the only path
                // here that restores it, and it rebuilds the entire screen to do so.
                if(null == webAppsCategory) {
                    setupUI();
                }
                CheckBoxPreference pref = (CheckBoxPreference)findPreference("PREF_SHOW_ALL_WEBAPP");
                // PREF_SHOW_ALL_WEBAPP defaults to true when unset, and the checkbox is cast
                // without a null check, so it must exist once the category is present.
                pref.setChecked(TelravioPreferenceUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true));
            } else {
                LogUtil.debug(TAG, "updateApplicationState--->Remove appication pref");
                if(null != webAppsCategory) {
                    PreferenceScreen screen = getPreferenceScreen();
                    screen.removePreference(webAppsCategory);
                }
            }
        } else {
            PreferenceCategory webAppsCategory = (PreferenceCategory)findPreference("WEBAPP_CATEGORY_KEY");
            if(null != webAppsCategory) {
                PreferenceScreen screen = getPreferenceScreen();
                screen.removePreference(webAppsCategory);
            }
        }
    }

    /**
     * Syncs the checkbox with the stored value on resume, because the value may have been written
     * while the fragment's listener was unregistered.
     */
    private void updateEnableDebugLoggingState() {
        CheckBoxPreference pref = (CheckBoxPreference)findPreference("ENABLE_LOGGING");
        if(null != pref) {
            boolean enabled = TelravioPreferenceUtils.getBoolean("ENABLE_LOGGING", false);
            pref.setChecked(enabled);
        }
    }

    /**
     * Uses the application singleton's context instead of the activity's, so callers such as the
     * background tasks can use it after the fragment detaches.
     */
    private Context getApplicationContext() {
        return TelravioApplication.getAppInstance().getApplicationContext();
    }

    /**
     * Stands in for the activity's managed dialogs: it builds a new dialog, lets onPrepareDialog
     * fill the message and shows it. The fragment keeps no reference to the dialog afterward.
     */
    private void showDialog(int id) {
        Dialog dialog = onCreateDialog(id);
        if(dialog != null ) {
            onPrepareDialog(id, dialog);
            dialog.show();
        }
    }

    private void requestStoragePermission() {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        PermissionHelper helper = new PermissionHelper(getActivity(), REQUEST_STORAGE_PERMISSION, permission);

        // The redirect text is set only when shouldShowRationale is false. The helper then has an
        // explanation ready for sending the user to the system settings.
        if(!PermissionUtils.shouldShowRationale(getActivity(), permission)) {
            helper.setRedirectReasons(getString(R.string.permission_dialog_message_storage_enable));
        }

        // The log is sent only if WRITE_EXTERNAL_STORAGE is among the granted permissions. The
        // return value tells the helper whether the action ran.
        helper.setOnPermissionChangeListener((permissionsGranted, isUserDeny) -> {
            boolean isExecuted = false;
            if(permissionsGranted.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                sendLog();
                isExecuted = true;
            }

            return isExecuted;
        });

        // Only a TelravioSettings host can run the request. In any other activity the log is never
        // sent on this path.
        if(getActivity() instanceof TelravioSettings) {
            ((TelravioSettings)getActivity()).checkPermissions(helper);
        }
    }

    /**
     * The address comes from the store, where the send log dialog saved it just before. A new
     * SendLogHandling is created and executed on each send.
     */
    private void sendLog() {
        mSendLogs = new SendLogHandling(getActivity(),
                TelravioPreferenceUtils.getString("EMAIL_ADDRESS", ""));
        mSendLogs.execute();
    }

    /**
     * Older platforms call only onAttach(Activity). On newer ones the platform onAttach(Context)
     * also forwards to this method, so the listener may be assigned twice to the same object,
     * which is harmless.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof SettingDialogListener) {
            mSettingDialogListener = (SettingDialogListener)activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof SettingDialogListener) {
            mSettingDialogListener = (SettingDialogListener)context;
        }
    }

    /**
     * Implemented by the host activity. The return value of onChangePasswordClick is used as the
     * click-consumed result for the change password row.
     */
    public interface SettingDialogListener {
        boolean onChangePasswordClick();
    }
}
