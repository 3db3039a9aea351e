/*
 * Drives the web-app and mobile-app pages in Robolectric against routes that AppsRoutes registers
 * on the device's server. It covers the app list, launching the browser, saving a credential,
 * downloading and installing an APK, and two kinds of failed download. setUp registers four apps
 * before the device starts. Each test enrolls and opens a drawer page through openPage, acts on
 * views, and polls with mDevice.waitUntil until the expected state appears. tearDown stops the
 * device, then waits for both the AsyncTask pool and the ThreadModule executor to drain. location
 * repeats the browser's request over HTTPS to read where it redirects.
 */
package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.PackageReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.AppDetailsActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.WebAppDetailsActivity;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.AppsRoutes;
import com.telravio.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The web-app and mobile-app pages of an enrolled device, with the apps the server stand-in offers:
 * listing, opening in the browser, credentials, app details, download and install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsPagesTest {
    /**
     * The exact bytes served as the Notes package. The install test compares the downloaded file
     * with them byte for byte; the checksum test serves other bytes in their place.
     */
    private static final byte[] NOTES_PACKAGE = "a package for com.example.notes".getBytes();

    private Application mApp;
    private StandInDevice mDevice;
    /**
     * Kept so tests can read back what the server stored, such as the user name and password saved
     * for wa2.
     */
    private AppsRoutes mApps;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDevice = new StandInDevice();
        // Routes are added before mDevice.start(). "Broken" is given no package bytes, and its
        // test expects the download error dialog.
        mApps = AppsRoutes.install(mDevice.server())
                .addWebApp("wa1", "Wiki", "https://wiki.example/")
                .addCredentialWebApp("wa2", "Mail", "https://mail.example/")
                .addMobileApp("ma1", "Notes", "com.example.notes", 3, "1.3", NOTES_PACKAGE)
                .addMobileApp("ma2", "Broken", "com.example.broken", 1, "1.0", null);
        mDevice.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        mDevice.stop();
        // The app's background work ends with the test, before the next test's app starts.
        idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        // The app's own executor is drained the same way, because both pools can still hold work
        // from the test that just ended.
        idle((ThreadPoolExecutor) ThreadModule.getInstance().getExecutorService());
    }

    /**
     * Polls every 20 ms until no task is active and the queue is empty, or until
     * StandInDevice.TIMEOUT passes. It returns quietly on timeout instead of failing.
     * ThreadPoolExecutor's counts are approximate, so this is a best-effort wait.
     */
    private static void idle(ThreadPoolExecutor executor) throws InterruptedException {
        long end = System.currentTimeMillis() + StandInDevice.TIMEOUT;
        while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Enrolls, opens the drawer entry at position, and waits until its list shows the app named. */
    private RecyclerView openPage(int position, String appName) throws Exception {
        mDevice.enroll();
        MainDrawerActivity main = awaitTop(MainDrawerActivity.class);
        ListView entries = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Passes the visible child, its position and the adapter's id, as a real tap does. The
        // tests use position 0 for the web apps and 2 for the mobile apps.
        entries.performItemClick(entries.getChildAt(position), position, entries.getAdapter().getItemId(position));
        // Stepped before the lookup so that the page switch caused by the click can take effect.
        mDevice.step();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.webapp_recycler_view);
        // Rows appear only after the server's list arrives, so this polls for the named row
        // instead of checking once.
        assertTrue(appName + " isn't listed", mDevice.waitUntil(() -> item(list, appName) != null, StandInDevice.TIMEOUT));
        return list;
    }

    /** The row of the app named, or null. */
    private static View item(RecyclerView list, String appName) {
        // Only rows attached as children are searched, so an app outside the laid-out rows is
        // reported as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.app_name_text);
            // contentEquals compares with the CharSequence directly. A row without an
            // app_name_text view is skipped.
            if (name != null && appName.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * On timeout, the assertion message names whatever activity is on top instead.
     */
    private <T extends Activity> T awaitTop(Class<T> type) {
        assertTrue(type.getSimpleName() + " didn't open; top: " + mDevice.topActivity(),
                mDevice.waitUntil(() -> type.isInstance(mDevice.topActivity()), StandInDevice.TIMEOUT));
        return type.cast(mDevice.topActivity());
    }

    @Test
    public void theWebAppsPageListsTheServersAppsAndATapOpensTheBrowserOnTheApp() throws Exception {
        // "Wiki" is wa1 and "Mail" is wa2, both registered in setUp.
        RecyclerView list = openPage(0, "Wiki");
        assertNotNull(item(list, "Mail"));

        item(list, "Wiki").performClick();
        mDevice.step();
        // The browser chooser: the built-in browser, just once.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.default_browser_built_in), chooser.getListView().getAdapter().getItem(0).toString());
        // The negative button is the "just once" choice, so no default browser is stored for later
        // tests.
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        BrowserActivity browser = awaitTop(BrowserActivity.class);

        assertEquals("Wiki", browser.getTitle().toString());
        String loaded = shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl();
        // The browser loads the server's HandleAppClick endpoint for wa1, not the app's own
        // address.
        assertEquals(mDevice.server().url() + "/uprest/HandleAppClick?appkey=wa1&markAppVisited=true", loaded);
        // The page the browser loads with the session cookie it was given leads to the app's address.
        assertEquals("https://wiki.example/", location(loaded, CookieManager.getInstance().getCookie(loaded)));
    }

    @Test
    public void aWebAppLaunchThatEndsAfterTheScreenTurnsDoesNotCrash() throws Exception {
        RecyclerView list = openPage(0, "Wiki");
        MainDrawerActivity main = awaitTop(MainDrawerActivity.class);
        // Holds the SSO reply until the activity has been recreated, so the launch finishes
        // against the new activity.
        CountDownLatch turned = new CountDownLatch(1);
        // Replaces the SSO handler. It blocks for up to TIMEOUT on the latch, then answers 503, so
        // the launch ends with a failure after the turn.
        mDevice.server().route("/security/SSO", request -> {
            turned.await(StandInDevice.TIMEOUT, TimeUnit.MILLISECONDS);
            return StandInServer.Response.status(503, "Service Unavailable");
        });
        item(list, "Wiki").performClick();
        mDevice.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waiting for this request confirms the launch is in flight before recreate() is called.
        assertNotNull(mDevice.awaitRequest("/security/SSO", null, StandInDevice.TIMEOUT));

        // The screen turns while the launch fetches its sign-in.
        main.recreate();
        mDevice.step();
        turned.countDown();
        // Draining the pool lets the failed launch deliver its result, and the step after it runs
        // whatever that posts.
        idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        mDevice.step();
        assertTrue(mDevice.topActivity() instanceof MainDrawerActivity);
    }

    @Test
    public void webAppDetailsShowAndSaveTheAppsCredential() throws Exception {
        // Mail was added with addCredentialWebApp, the only app in setUp with a credential.
        RecyclerView list = openPage(0, "Mail");
        // No user name is set for the app yet, so a tap opens its details to set one.
        item(list, "Mail").performClick();
        WebAppDetailsActivity details = awaitTop(WebAppDetailsActivity.class);
        assertEquals("Mail", ((TextView) details.findViewById(R.id.app_name_text)).getText().toString());
        assertTrue(details.findViewById(R.id.user_pwd_layout).isShown());

        ((EditText) details.findViewById(R.id.username)).setText("alice");
        ((EditText) details.findViewById(R.id.password)).setText("pw-1");
        // clickMenuItem returns true only when the activity handled the menu item.
        assertTrue(shadowOf(details).clickMenuItem(R.id.save_menuitem));

        assertTrue(mDevice.waitUntil(details::isFinishing, StandInDevice.TIMEOUT));
        // The server holds the credential as user name, then password.
        assertArrayEquals(new String[]{"alice", "pw-1"}, mApps.credential("wa2"));
    }

    @Test
    public void aMobileAppsDetailsInstallDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        RecyclerView list = openPage(2, "Notes");
        // Before the install, the list's status button reads "install" for Notes.
        assertEquals(mApp.getString(R.string.mobileapp_status_install),
                ((TextView) item(list, "Notes").findViewById(R.id.app_status_button)).getText().toString());

        item(list, "Notes").performClick();
        AppDetailsActivity details = awaitTop(AppDetailsActivity.class);
        assertEquals("1.3", ((TextView) details.findViewById(R.id.app_version_text)).getText().toString());
        Button action = (Button) details.findViewById(R.id.app_action_button);
        action.performClick();
        // The file name is the package name, an underscore, then version code 3:
        // com.example.notes_3.apk in the external cache directory.
        File apk = new File(mApp.getExternalCacheDir(), "com.example.notes_3.apk");
        // Waits for both the file and the re-enabled button, which together show that the download
        // finished.
        assertTrue(mDevice.waitUntil(() -> apk.exists() && action.isEnabled(), StandInDevice.TIMEOUT));

        // The package is in place: Install hands it to the package installer.
        action.performClick();
        mDevice.step();
        // Nothing handles the installer intent, so it is the last entry of the unhandled intents.
        Intent install = mDevice.unhandled().get(mDevice.unhandled().size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.samsung.knoxemm.mdm.provider/external_cache/com.example.notes_3.apk",
                install.getData().toString());
        assertArrayEquals(NOTES_PACKAGE, Files.readAllBytes(apk.toPath()));

        // The installer's part: the package is installed and the system tells the app.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        installed.versionCode = 3;
        installed.versionName = "1.3";
        // Records version 3 ("1.3") as installed, matching what ma1 offers.
        shadowOf(mApp.getPackageManager()).installPackage(installed);
        // (Robolectric's broadcasts don't match the manifest's data schemes, so it goes to the receiver as the system delivers it.)
        new PackageReceiver().onReceive(mApp, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        // Once the package is reported as installed, the action button changes from install to
        // open.
        assertTrue(mDevice.waitUntil(() -> mApp.getString(R.string.appdetails_open).contentEquals(action.getText()),
                StandInDevice.TIMEOUT));
    }

    @Test
    public void installingAMobileAppWhoseDownloadFailsShowsTheDownloadError() throws Exception {
        RecyclerView list = openPage(2, "Broken");
        // Taps the row's status button directly, without opening the details page.
        item(list, "Broken").findViewById(R.id.app_status_button).performClick();

        assertTrue(mDevice.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), StandInDevice.TIMEOUT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title and message must both be the download-failure strings.
        assertEquals(mApp.getString(R.string.appdetails_alert_download_title), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.appdetails_alert_download_msg), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aMobileAppWhosePackageDoesNotMatchItsChecksumIsNotKept() throws Exception {
        // The package arrives changed from the one whose checksum the server gives.
        mDevice.server().route(AppsRoutes.BINARY_PATH, request ->
                new StandInServer.Response(200, "application/vnd.android.package-archive", "a changed package".getBytes()));
        // The route is replaced before the page opens, so the first download already gets the
        // changed bytes with status 200.
        RecyclerView list = openPage(2, "Notes");
        item(list, "Notes").findViewById(R.id.app_status_button).performClick();

        assertTrue(mDevice.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), StandInDevice.TIMEOUT));
        assertEquals(mApp.getString(R.string.appdetails_alert_download_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the mismatch, no package file is kept in the cache.
        assertFalse(new File(mApp.getExternalCacheDir(), "com.example.notes_3.apk").exists());
    }

    /** Where the page at url (requested with the cookie, as a browser does) redirects to. */
    private String location(String url, String cookie) throws Exception {
        // An empty key store holding only the server's CA certificate, so the TLS handshake
        // accepts the server's certificate.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", mDevice.server().ca().caCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        // Redirects are not followed, so the 302 and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        try {
            assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, connection.getResponseCode());
            return connection.getHeaderField("Location");
        } finally {
            // Disconnects in finally, so the connection is released even when the status assertion
            // fails.
            connection.disconnect();
        }
    }
}
