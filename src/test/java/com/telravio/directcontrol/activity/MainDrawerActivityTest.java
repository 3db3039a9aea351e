/*
 * Exercises the main screen of an enrolled device, whose preferences are written directly rather
 * than produced by enrollment. Each test opens the screen through an intent and steps the device
 * until the screen is on top. It then drives the drawer list, the intent's extra_current_menu or
 * the toolbar search. Small helpers read the current page fragment, the toolbar title and whether
 * a view is shown. Teardown waits for the app's two background executors to drain so that one
 * test's work cannot run into the next.
 */
package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioLruCache;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.activity.adapter.SectionedAdapter;
import com.telravio.directcontrol.activity.fragment.AuthenticationFragment;
import com.telravio.directcontrol.activity.fragment.CPSResourceFragment;
import com.telravio.directcontrol.activity.fragment.DeviceListFragment;
import com.telravio.directcontrol.activity.fragment.MobileAppFragment;
import com.telravio.directcontrol.activity.fragment.NotificationFragment;
import com.telravio.directcontrol.activity.fragment.SetupFragment;
import com.telravio.directcontrol.activity.fragment.WebAppFragment;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.appstore.WebApps;
import com.telravio.directcontrol.testing.StandInDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen of an enrolled device (the state enrollment leaves) with the server stand-in
 * running: its drawer, the pages the drawer and the intent's extra_current_menu open, and search.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest {
    private StandInDevice mDevice;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDevice = new StandInDevice().start();
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
        TelravioPreferenceUtils.putString("POD_URL", mDevice.server().url() + "/");
        // The first contact (policies received) has happened.
        TelravioPreferenceUtils.putLong("PROFILE_LAST_UPDATE_TIME", System.currentTimeMillis());
    }

    @After
    public void tearDown() throws InterruptedException {
        mDevice.stop();
        // The app's background work ends with the test, before the next test's app starts.
        idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        // Both the shared AsyncTask pool and the app's own executor must be drained.
        idle((ThreadPoolExecutor) ThreadModule.getInstance().getExecutorService());
    }

    /**
     * Polls every 20 ms until the executor has no running tasks and an empty queue. It gives up
     * silently once TIMEOUT has passed.
     */
    private static void idle(ThreadPoolExecutor executor) throws InterruptedException {
        long end = System.currentTimeMillis() + StandInDevice.TIMEOUT;
        while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Starts an activity as the system would and runs the device until the main screen is on top. */
    private MainDrawerActivity open(Intent intent) {
        // Uses the application context, so the new-task flag is needed; fails the test if the main
        // screen is not on top within TIMEOUT.
        mApp.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(mDevice.waitUntil(() -> mDevice.topActivity() instanceof MainDrawerActivity, StandInDevice.TIMEOUT));
        return (MainDrawerActivity) mDevice.topActivity();
    }

    private static Fragment page(MainDrawerActivity main) {
        // The page shown is whatever fragment currently sits in fragment_container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String title(MainDrawerActivity main) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolBar)).getTitle());
    }

    private boolean shows(View root, int id) {
        // isShown needs the view and all its ancestors to be visible, and a missing view counts as
        // not shown.
        View view = root.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void theLauncherOpensTheMainScreenWithItsDrawer() {
        MainDrawerActivity main = open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opening without animation lets one step settle the drawer.
        drawer.openDrawer(GravityCompat.START, false);
        mDevice.step();

        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView entries = (ListView) main.findViewById(R.id.drawer_menu_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Passing no convert view builds each row afresh, so titles are read even for rows the
            // list has not laid out.
            View row = entries.getAdapter().getView(i, null, entries);
            titles.add(((TextView) row.findViewById(R.id.drawer_item_title)).getText().toString());
        }
        // The full drawer has eight entries; Settings is last and opens its own activity rather
        // than a page.
        assertEquals(Arrays.asList("Web Apps", "Resources", "Mobile Apps", "Devices", "Authenticator",
                "Notifications", "Device Setup", "Settings"), titles);
        // With no extra_current_menu the launcher lands on the Web Apps page.
        assertTrue(page(main) instanceof WebAppFragment);
        assertEquals("Web Apps", title(main));
    }

    @Test
    public void eachDrawerEntryOpensItsPageWhichShowsItsEmptyState() {
        MainDrawerActivity main = open(new Intent(mApp, MainDrawerActivity.class));
        ListView entries = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Each row holds a drawer position, the page class, the toolbar title and the empty-state
        // view id. A null id skips the empty-state check. Web Apps comes after Notifications, so
        // its click switches back from another page rather than reselecting the start page.
        Object[][] pages = {
                // the vault page's empty state waits on the server's answer (CPSResourceFragmentTest covers it)
                {1, CPSResourceFragment.class, "Resources", null},
                {2, MobileAppFragment.class, "Mobile Apps", R.id.webapp_empty_view},
                {3, DeviceListFragment.class, "Devices", R.id.empty_view},
                {4, AuthenticationFragment.class, "Authenticator", R.id.empty_view},
                {5, NotificationFragment.class, "Notifications", R.id.notification_empty_view},
                {0, WebAppFragment.class, "Web Apps", R.id.webapp_empty_view},
                {6, SetupFragment.class, "Device Setup", R.id.empty_text},
        };
        for (Object[] expected : pages) {
            int position = (Integer) expected[0];
            entries.performItemClick(entries.getChildAt(position), position, entries.getAdapter().getItemId(position));
            mDevice.step();
            Fragment page = page(main);
            assertEquals(expected[1], page.getClass());
            assertEquals(expected[2], title(main));
            // A null id passes at once; otherwise the test waits up to TIMEOUT for that page's
            // empty-state view to be shown.
            assertTrue(expected[2] + " shows no empty state", expected[3] == null
                    || mDevice.waitUntil(() -> shows(page.getView(), (Integer) expected[3]), StandInDevice.TIMEOUT));
        }
        // After the loop the Device Setup page is current, and with no policy its text settles to
        // setup_no_policy.
        TextView setupText = (TextView) main.findViewById(R.id.empty_text);
        assertTrue(mDevice.waitUntil(() -> mApp.getString(R.string.setup_no_policy).equals(setupText.getText().toString()),
                StandInDevice.TIMEOUT));

        // With eight entries this is position 7, the Settings entry.
        int settings = entries.getAdapter().getCount() - 1;
        entries.performItemClick(entries.getChildAt(settings), settings, entries.getAdapter().getItemId(settings));
        mDevice.step();
        assertTrue(mDevice.topActivity() instanceof TelravioSettings);
    }

    @Test
    public void backFromSettingsAfterLeavingTheNotificationsPageReturnsToTheMainScreen() {
        MainDrawerActivity main = open(new Intent(mApp, MainDrawerActivity.class));
        ListView entries = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Visits Notifications (5), then Web Apps (0), then the last entry, Settings.
        for (int position : new int[]{5, 0, entries.getAdapter().getCount() - 1}) {
            entries.performItemClick(entries.getChildAt(position), position, entries.getAdapter().getItemId(position));
            mDevice.step();
        }
        assertTrue(mDevice.topActivity() instanceof TelravioSettings);

        // the main screen's window gets the focus back
        mDevice.topActivity().onBackPressed();
        mDevice.step();
        assertEquals(main, mDevice.topActivity());
        assertTrue(page(main) instanceof WebAppFragment);
    }

    @Test
    public void extraCurrentMenuOpensTheMobileAppsOrTheSetupPage() {
        // extra_current_menu uses drawer positions: 2 opens Mobile Apps here, and 6 sent through
        // onNewIntent opens Device Setup.
        MainDrawerActivity main = open(new Intent(mApp, MainDrawerActivity.class).putExtra("extra_current_menu", 2));
        assertTrue(page(main) instanceof MobileAppFragment);
        assertEquals("Mobile Apps", title(main));

        main.onNewIntent(new Intent(mApp, MainDrawerActivity.class).putExtra("extra_current_menu", 6));
        mDevice.step();
        assertTrue(page(main) instanceof SetupFragment);
        assertEquals("Device Setup", title(main));
    }

    @Test
    public void withoutMdmTheAppsAndSetupEntriesAreHiddenAndTheirMenuOpensWebApps() {
        // With MDM turned off, the drawer drops two of its eight entries, leaving 6. A request for
        // menu 6 (Device Setup) then falls back to Web Apps.
        TelravioPreferenceUtils.putBoolean("PREF_TELRAVIO_AS_MDM", false);
        MainDrawerActivity main = open(new Intent(mApp, MainDrawerActivity.class).putExtra("extra_current_menu", 6));

        assertTrue(page(main) instanceof WebAppFragment);
        ListView entries = (ListView) main.findViewById(R.id.drawer_menu_list);
        assertEquals(6, entries.getAdapter().getCount());
    }

    @Test
    public void searchingFiltersTheShownPageByName() {
        // Seeds the cache with three apps before the screen opens, so the page lists them without
        // asking the server.
        List<WebApp> list = new ArrayList<>();
        for (String name : new String[]{"Mail", "Wallboard", "Wiki"}) {
            WebApp app = new WebApp();
            app.rowKey = name.toLowerCase();
            app.name = name;
            app.icon = "";
            list.add(app);
        }
        WebApps cache = new WebApps();
        cache.setWebAppList(list);
        TelravioLruCache.getInstance().setWebAppsFromDatabase(cache);
        MainDrawerActivity main = open(new Intent(mApp, MainDrawerActivity.class));
        TelravioRecyclerView view = (TelravioRecyclerView) page(main).getView().findViewById(R.id.webapp_recycler_view);
        assertEquals(Arrays.asList("Mail", "Wallboard", "Wiki"), names(view));

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolBar);
        // The action view is expanded first so the search field is active when the query is set.
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The query is set without submitting. It is stored in PREF_APP_FILTER_KEY, and of Mail,
        // Wallboard and Wiki only Wiki contains "wi", ignoring case.
        search.setQuery("wi", false);
        mDevice.step();

        assertEquals("wi", TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null));
        assertEquals(Arrays.asList("Wiki"), names(view));
    }

    private static List<String> names(TelravioRecyclerView view) {
        List<String> names = new ArrayList<>();
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) view.getAdapter();
        // Collects the names of WebApp items in adapter order, skipping items that hold other
        // values.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object value = adapter.getItem(i).mValue;
            if (value instanceof WebApp) {
                names.add(((WebApp) value).name);
            }
        }
        return names;
    }
}
