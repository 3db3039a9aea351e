/*
 * Shows one page at a time in fragment_container and switches pages from drawer taps, launch
 * intents and new intents. Every route ends in selectMenu, which builds the page with
 * createFragment, swaps it in, and updates the drawer selection, title and search item.
 * mCurrentMenu is the shared state: it holds the shown page, lets repeated requests skip the swap,
 * survives recreation, and decides whether search is visible. The drawer entries are rebuilt from
 * the MDM state on each resume, and they must exist before any page is chosen. The search text
 * lives in preferences and is announced by local broadcast. The upgrade receiver is registered
 * only while the screen is resumed.
 */
package com.telravio.directcontrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.MobileManagerUpgrade;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.activity.adapter.DrawerMenuAdapter;
import com.telravio.directcontrol.activity.fragment.AuthenticationFragment;
import com.telravio.directcontrol.activity.fragment.CPSResourceFragment;
import com.telravio.directcontrol.activity.fragment.DeviceListFragment;
import com.telravio.directcontrol.activity.fragment.MobileAppFragment;
import com.telravio.directcontrol.activity.fragment.NotificationFragment;
import com.telravio.directcontrol.activity.fragment.SetupFragment;
import com.telravio.directcontrol.activity.fragment.WebAppFragment;
import com.telravio.directcontrol.activity.view.AuthenticatorViewManager;
import com.telravio.directcontrol.activity.view.UserInfoViewManager;
import com.telravio.directcontrol.agenttoelm.AgentToELMController;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutController;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.knox.KLMSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a toolbar with a search box and a navigation drawer whose entries open the
 * app, vault, device, authenticator, notification and setup pages, or the settings screen. The
 * drawer also shows the user information and the authenticator code.
 */
public class MainDrawerActivity extends TelravioFragmentActivity {
    private static final String TAG = "MainDrawerActivity";

    /**
     * Carries a menu id. For the auto-create action a missing value means setup; for any other
     * intent it means web apps.
     */
    public static final String EXTRA_CURRENT_MENU = "extra_current_menu";
    public static final String ACTION_OPEN_NOTIFICATION = "com.telravio.directcontrol.action.OPEN_NOTIFICATION";
    public static final String ACTION_SUBMIT_OTP = "com.telravio.directcontrol.action.SUBMIT_OTP";
    public static final String ACTION_AUTO_CREATE_CONTAINER = "com.telravio.directcontrol.action.AUTO_CREATE_CONTAINER";
    public static final String ACTION_WEBAPP_SHORTCUT_LAUNCH = "com.telravio.directcontrol.action.ACTION_WEBAPP_SHORTCUT_LAUNCH";

    /**
     * Menu ids, also the values of extra_current_menu; callers rely on 2 and 6.
     */
    public static final int MENU_WEB_APPS = 0;
    public static final int MENU_VAULT = 1;
    public static final int MENU_MOBILE_APPS = 2;
    public static final int MENU_DEVICES = 3;
    public static final int MENU_AUTHENTICATOR = 4;
    public static final int MENU_NOTIFICATIONS = 5;
    public static final int MENU_SETUP = 6;
    /**
     * Never stored in mCurrentMenu, because selectMenu starts the settings screen instead of
     * showing a page.
     */
    public static final int MENU_SETTINGS = 7;

    /**
     * Bundle key for mCurrentMenu across recreation.
     */
    private static final String STATE_CURRENT_MENU = "state_current_menu";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerMenuAdapter mDrawerMenuAdapter;
    private UserInfoViewManager mUserInfoViewManager;
    private AuthenticatorViewManager mAuthenticatorViewManager;
    /**
     * A negative value means no page has been chosen yet; showDefaultPage then picks web apps even
     * for a later intent.
     */
    private int mCurrentMenu = -1;

    /**
     * Offers the upgrade when a report (local broadcast) or the daily reminder alarm (broadcast)
     * asks for the version check.
     */
    private final BroadcastReceiver mUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new upgrade checker is built for every broadcast, whichever of the two
            // registrations delivered it.
            new MobileManagerUpgrade().checkMMUpgrade(MainDrawerActivity.this);
        }
    };

    public MainDrawerActivity() {
        addBehavior(1);
        addBehavior(3);
        addBehavior(4);
        addBehavior(5);
        addBehavior(8);
        addBehavior(9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_drawer_activity);
        initToolBar();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_menu_list);
        // The toolbar's navigation icon opens and closes the drawer; syncState in onPostCreate
        // sets the icon to match the restored drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerMenuAdapter = new DrawerMenuAdapter(this);
        mDrawerList.setAdapter(mDrawerMenuAdapter);
        // The adapter's item id is used as the menu id, so the adapter must report DrawerMenuItem
        // ids as its row ids.
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            selectMenu((int) id, null);
        });
        // The entries must be filled before any selectMenu call, because selectMenu treats a menu
        // missing from the adapter as unavailable and falls back to web apps.
        refreshMenuItems();

        mUserInfoViewManager = new UserInfoViewManager(this, findViewById(R.id.drawer_header));
        mUserInfoViewManager.loadUserInfo();
        mAuthenticatorViewManager = new AuthenticatorViewManager();
        mAuthenticatorViewManager.setup(this);
        // This needs the adapter built above, so it stays after the menu setup.
        mAuthenticatorViewManager.setupWithDrawerMenu(mDrawerMenuAdapter);

        // After recreation the launch intent is not handled again, so its action, such as
        // submitting an OTP, is not repeated.
        if (savedInstanceState != null) {
            // The fragment manager restores the page itself; only the selection is restored here.
            mCurrentMenu = savedInstanceState.getInt(STATE_CURRENT_MENU, MENU_WEB_APPS);
            mDrawerMenuAdapter.setSelectedMenu(mCurrentMenu);
            updateTitle();
        } else {
            // A new screen starts without the search text of an earlier one.
            setAppFilter(null);
            handleIntent(getIntent(), true);
            // Runs on every fresh creation whatever the action; handleIntent skips its own call
            // when isNewScreen is true, so the hand-off runs once.
            AgentToELMController.getInstance().handleAgentToELM(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent instead of the launch intent.
        setIntent(intent);
        // false keeps the current page when the intent only asks for the default, for example
        // mCurrentMenu 3 stays on devices.
        handleIntent(intent, false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so that a change to MDM while the screen was away adds or removes
        // mobile apps and setup.
        refreshMenuItems();
        mDrawerMenuAdapter.setBadge(MENU_MOBILE_APPS, TelravioPreferenceUtils.getInt("badge_number", 0));
        mUserInfoViewManager.onActivityResumed();
        mAuthenticatorViewManager.onActivityResumed();
        // The same receiver listens both in-process and system-wide. Both registrations are undone
        // in onPause, and the two pairs must stay matched, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpgradeReceiver, new IntentFilter(MobileManagerUpgrade.ACTION_MM_UPGRADE));
        registerReceiver(mUpgradeReceiver, new IntentFilter(MobileManagerUpgrade.ACTION_MM_UPGRADE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUserInfoViewManager.onActivityPaused();
        mAuthenticatorViewManager.onActivityPaused();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpgradeReceiver);
        unregisterReceiver(mUpgradeReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May save -1 when no page was ever chosen; the restore default applies only when the key
        // is absent.
        outState.putInt(STATE_CURRENT_MENU, mCurrentMenu);
    }

    /**
     * @param isNewScreen true on first creation, when a page must be shown even without a request.
     */
    private void handleIntent(Intent intent, boolean isNewScreen) {
        String action = intent.getAction();
        LogUtil.debug(TAG, "handleIntent action: " + action);
        // Actions are checked first, then the extras. An intent that carries both the derived
        // credential flag and a menu id opens settings over the default page and ignores the id.
        if (ACTION_OPEN_NOTIFICATION.equals(action)) {
            // Passing the extras as arguments forces a fresh notifications page even when it is
            // already shown.
            selectMenu(MENU_NOTIFICATIONS, intent.getExtras());
        } else if (ACTION_SUBMIT_OTP.equals(action)) {
            selectMenu(MENU_AUTHENTICATOR, null);
            // The page is selected first, then the authenticator manager submits.
            mAuthenticatorViewManager.submitOtp();
        } else if (ACTION_AUTO_CREATE_CONTAINER.equals(action)) {
            // Without MDM the setup entry is absent, so selectMenu falls back to web apps.
            selectMenu(intent.getIntExtra(EXTRA_CURRENT_MENU, MENU_SETUP), null);
            // The flag is cleared first, so the creation is asked for once.
            if (TelravioPreferenceUtils.getBoolean("KnoxContainerCreateAutomatically", false)) {
                TelravioPreferenceUtils.putBoolean("KnoxContainerCreateAutomatically", false);
                new KLMSUtil().userCreateContainer(this);
            }
        } else if (AgentToELMController.AGENT_TO_ELM_ACTION.equals(action)) {
            showDefaultPage(isNewScreen);
            // On first creation onCreate starts the hand-off.
            if (!isNewScreen) {
                AgentToELMController.getInstance().handleAgentToELM(this);
            }
        } else if (ACTION_WEBAPP_SHORTCUT_LAUNCH.equals(action)) {
            launchWebAppShortcut(intent);
        } else if (intent.getBooleanExtra(TelravioSettings.OPEN_DERIVED_CREDENTIAL, false)) {
            // A page is placed under settings so that going back from settings shows the drawer
            // screen.
            showDefaultPage(isNewScreen);
            startActivity(new Intent(this, TelravioSettings.class)
                    .putExtra(TelravioSettings.OPEN_DERIVED_CREDENTIAL, true));
        } else if (intent.hasExtra(EXTRA_CURRENT_MENU)) {
            // An id of 7 starts settings, and an id not in the drawer falls back to web apps.
            selectMenu(intent.getIntExtra(EXTRA_CURRENT_MENU, MENU_WEB_APPS), null);
        } else {
            showDefaultPage(isNewScreen);
        }
    }

    private void showDefaultPage(boolean isNewScreen) {
        // A first creation always shows web apps; a later intent changes the page only if none was
        // chosen (mCurrentMenu < 0).
        if (isNewScreen || mCurrentMenu < 0) {
            selectMenu(MENU_WEB_APPS, null);
        }
    }

    /**
     * The web apps page is shown first; the launch waits until its view exists.
     */
    private void launchWebAppShortcut(Intent intent) {
        final String appKey = intent.getStringExtra(AppShortcutController.EXTRA_APPLICATION_ID);
        final String appName = intent.getStringExtra(AppShortcutController.EXTRA_APPLICATION_NAME);
        selectMenu(MENU_WEB_APPS, null);
        // commit in selectMenu is asynchronous; running it now lets findFragmentById see the new
        // page. If web apps was already shown, selectMenu returned early and the existing page is
        // found.
        getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // If the container holds anything else, the shortcut is dropped without launching.
        if (fragment instanceof WebAppFragment) {
            final WebAppFragment webAppFragment = (WebAppFragment) fragment;
            // Posting defers the launch until after the current message, when the page's view
            // exists; isAdded skips it if the page was replaced in between.
            mDrawerLayout.post(() -> {
                if (webAppFragment.isAdded()) {
                    webAppFragment.launchWebApp(appKey, appName);
                }
            });
        }
    }

    /**
     * Shows the page of a drawer entry, or starts the settings screen. A menu that is not shown
     * (for example mobile apps without MDM) falls back to the web apps page.
     */
    private void selectMenu(int menuId, Bundle arguments) {
        if (menuId == MENU_SETTINGS) {
            startActivity(new Intent(this, TelravioSettings.class));
            return;
        }
        // A lookup fails for menus hidden by refreshMenuItems, and for ids outside 0 to 6.
        if (mDrawerMenuAdapter.getMenuItem(menuId) == null) {
            LogUtil.warning(TAG, "Menu not available: " + menuId);
            menuId = MENU_WEB_APPS;
        }
        // The same page is kept unless new arguments have to reach it.
        if (menuId == mCurrentMenu && arguments == null) {
            return;
        }
        // Reached when the page changes, or when arguments must reach the same page, which then
        // gets a fresh instance.
        Fragment fragment = createFragment(menuId);
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        // The search text is cleared only on a real page change, so reopening the same page with
        // arguments keeps the filter.
        if (menuId != mCurrentMenu) {
            setAppFilter(null);
        }
        // Set before updateTitle and invalidateOptionsMenu, because both read it.
        mCurrentMenu = menuId;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        mDrawerMenuAdapter.setSelectedMenu(menuId);
        updateTitle();
        // Reruns onCreateOptionsMenu, so the search item's visibility follows the new page.
        invalidateOptionsMenu();
    }

    private Fragment createFragment(int menuId) {
        Fragment fragment;
        switch (menuId) {
            case MENU_VAULT:
                CPSResourceFragment resourceFragment = new CPSResourceFragment();
                // The drawer badge shows the count; returning false keeps the page's own panel.
                resourceFragment.setCheckOutNumChangedListener(num -> {
                    mDrawerMenuAdapter.setBadge(MENU_VAULT, num);
                    return false;
                });
                fragment = resourceFragment;
                break;
            case MENU_MOBILE_APPS:
                fragment = new MobileAppFragment();
                break;
            case MENU_DEVICES:
                fragment = new DeviceListFragment();
                break;
            case MENU_AUTHENTICATOR:
                fragment = new AuthenticationFragment();
                break;
            case MENU_NOTIFICATIONS:
                fragment = new NotificationFragment();
                break;
            case MENU_SETUP:
                fragment = new SetupFragment();
                break;
            case MENU_WEB_APPS:
            // Unknown ids also get the web apps page, matching the fallback in selectMenu.
            default:
                fragment = new WebAppFragment();
                break;
        }
        return fragment;
    }

    /**
     * Mobile apps and device setup exist only with MDM enabled.
     */
    private void refreshMenuItems() {
        // The order of additions is the order of the drawer rows; settings is always last.
        List<DrawerMenuAdapter.DrawerMenuItem> items = new ArrayList<>();
        items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_WEB_APPS, R.string.drawer_menu_webapps));
        items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_VAULT, R.string.drawer_menu_vault));
        boolean isMdmEnabled = MDMUtils.isMDMEnabled();
        if (isMdmEnabled) {
            items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_MOBILE_APPS, R.string.drawer_menu_mobileapps));
        }
        items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_DEVICES, R.string.drawer_menu_devices));
        items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_AUTHENTICATOR, R.string.drawer_menu_authenticator));
        items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_NOTIFICATIONS, R.string.notification_activity_label));
        if (isMdmEnabled) {
            items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_SETUP, R.string.drawer_menu_setup));
        }
        items.add(new DrawerMenuAdapter.DrawerMenuItem(MENU_SETTINGS, R.string.menu_settings));
        mDrawerMenuAdapter.setItems(items);
    }

    private void updateTitle() {
        DrawerMenuAdapter.DrawerMenuItem item = mDrawerMenuAdapter.getMenuItem(mCurrentMenu);
        // No title is set while no page is chosen, or when there is no action bar.
        if (item != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(item.titleRes);
        }
    }

    /**
     * Search applies to the pages that filter by name: web apps, mobile apps, vault and devices.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_drawer_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Visible for menu ids 0, 1, 2 and 3. For any other page the item is hidden, but the
        // listener is still attached.
        searchItem.setVisible(mCurrentMenu == MENU_WEB_APPS || mCurrentMenu == MENU_MOBILE_APPS
                || mCurrentMenu == MENU_VAULT || mCurrentMenu == MENU_DEVICES);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.drawer_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting usually repeats the text already sent by onQueryTextChange, so
                // setAppFilter's equality check suppresses a second broadcast. Clearing focus
                // hides the keyboard.
                setAppFilter(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setAppFilter(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home icon tap, which opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it can leave the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores the search text and tells the shown page to filter again.
     */
    private void setAppFilter(String filter) {
        String old = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
        // A null-aware comparison: old null and new null, or old "mail" and new "mail", return
        // without writing or broadcasting.
        if (old == null ? filter == null : old.equals(filter)) {
            return;
        }
        TelravioPreferenceUtils.putString("PREF_APP_FILTER_KEY", filter);
        // The broadcast carries no text; receivers read PREF_APP_FILTER_KEY, so it is written
        // before sending.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TelravioApplication.ACTION_FILTER_APP));
    }
}
