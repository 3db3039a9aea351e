package com.telravio.directcontrol.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentActivity;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.cbe.AndroidJsInterface;
import com.telravio.directcontrol.reporting.ReportingAlarmReceiver;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A Robolectric device with a management-server stand-in, for tests (and the start command).
 * <pre>
 * &#64;Config(application = StandInApplication.class)   // on the test class: the stand-in starts before the app
 * StandInDevice device = StandInDevice.current();    // account USER/PASSWORD on a started StandInServer
 *   (or: new StandInDevice().start(), after the app's own start)
 * Activity main = device.enroll();                  // signs in on the login screen, runs the real
 *                                                   // enrollment, returns the main screen
 * device.awaitEnrollment()                          // after a link or broadcast started one: runs it to its end
 * device.server()                                   // the StandInServer: records, routes, commands
 * device.record()                                   // the server's record of this device
 * device.awaitRequest("/IosAppRest/UpdateDevSettings", r -> ..., 20_000)
 * device.waitUntil(() -> condition, 20_000)         // runs the device meanwhile (see step())
 * device.stop();                                    // in @After
 * </pre>
 * {@link #step()} is one turn of what Android and the user would do: it runs the main looper, the
 * queued job-service work ({@link SystemJobs}), opens the activities the app starts (following
 * them as a stack: the one below pauses, and resumes when the top one finishes, getting its result
 * when it started it for one; the resumed top one's window has the focus), and answers the
 * device-admin request as the system does when the user activates it (DevicePolicyManager shadow,
 * DEVICE_ADMIN_ENABLED to the receiver, RESULT_OK). Intents that no activity of the app handles are
 * left in {@link #unhandled()}. Background threads run for real; waits poll with a timeout.
 */
public class StandInDevice {
    public static final String USER = "alice@standin.test";
    public static final String PASSWORD = "Str0ng-Secret";
    public static final long TIMEOUT = 60_000;

    private final StandInServer mServer;
    private final String mUser;
    private final String mPassword;
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Intent> mUnhandled = new ArrayList<>();
    /** Activities of the stack that are paused (an activity of the app over them). */
    private final Set<ActivityController<? extends Activity>> mPaused = new HashSet<>();
    /** Activities of the stack started for a result, with the intent that started them. */
    private final Map<ActivityController<? extends Activity>, Intent> mForResult = new HashMap<>();
    /** The activity whose window has the focus (the resumed top one, once shown), or null. */
    private ActivityController<? extends Activity> mFocused;
    /** Whether step() accepts the prompts the enrollment asks the user (device-admin request). */
    private boolean mAcceptPrompts;

    public StandInDevice() {
        this(USER, PASSWORD);
    }

    /** A device whose server knows the account user/password. */
    public StandInDevice(String user, String password) {
        mUser = user;
        mPassword = password;
        mServer = new StandInServer().addAccount(user, password);
    }

    /** The device StandInApplication started for this test (null when the app isn't a StandInApplication). */
    public static StandInDevice current() {
        return RuntimeEnvironment.getApplication() instanceof StandInApplication ? StandInApplication.device() : null;
    }

    public StandInServer server() {
        return mServer;
    }

    /**
     * Gives the server's account what a data file holds (JSON, as
     * stubs/com/telravio/standin/standin-data.json): "webApps" [{key, name, url, credentials?}],
     * "mobileApps" [{key, name, package, versionCode, versionName}], "vaultServers" [{id, name, fqdn,
     * class}], "vaultAccounts" [{id, server, user, rights}], "devices" [{id, name, type, admin}],
     * "authenticator" [{issuer, account, secret (Base32)}], "workProfile" (true: the account may have
     * a work profile).
     */
    public StandInDevice loadData(File file) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        mServer.account(mUser).workProfile = data.optBoolean("workProfile");
        JSONArray list = data.optJSONArray("webApps");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            if (app.optBoolean("credentials")) {
                mServer.apps().addCredentialWebApp(app.getString("key"), app.getString("name"), app.getString("url"));
            } else {
                mServer.apps().addWebApp(app.getString("key"), app.getString("name"), app.getString("url"));
            }
        }
        list = data.optJSONArray("mobileApps");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject app = list.getJSONObject(i);
            mServer.apps().addMobileApp(app.getString("key"), app.getString("name"), app.getString("package"),
                    app.getInt("versionCode"), app.getString("versionName"), null);
        }
        list = data.optJSONArray("vaultServers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject server = list.getJSONObject(i);
            mServer.vault().addServer(server.getString("id"), server.getString("name"), server.getString("fqdn"), server.getString("class"));
        }
        list = data.optJSONArray("vaultAccounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            mServer.vault().addAccount(account.getString("id"), account.getString("server"), account.getString("user"), account.getString("rights"));
        }
        list = data.optJSONArray("devices");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject device = list.getJSONObject(i);
            mServer.vault().addDevice(mUser, device.getString("id"), device.getString("name"), device.getString("type"), device.getString("admin"));
        }
        list = data.optJSONArray("authenticator");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            mServer.authenticator().addProfile(mUser, account.getString("issuer"), account.getString("account"), account.getString("secret"));
        }
        return this;
    }

    /** Starts the server and points the app's settings at it (the app installed as on a device: signed). */
    public StandInDevice start() throws Exception {
        return start(RuntimeEnvironment.getApplication());
    }

    StandInDevice start(Application app) throws Exception {
        mServer.start();
        pointSettingsAt(mServer);
        signInstalledApp(app);
        // As the system does for a connection that isn't bound (Robolectric would call its
        // onServiceDisconnected with no name instead): unbindService throws IllegalArgumentException.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        return this;
    }

    /**
     * The installer's part: an installed package carries its signing certificate (Robolectric's
     * has none). Signs the app's package with a certificate made here.
     */
    public static void signInstalledApp(Application app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.signatures == null || info.signatures.length == 0) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + app.getPackageName());
            long now = System.currentTimeMillis();
            byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60_000L),
                    new Date(now + 3650L * 24 * 3600_000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
            info.signatures = new Signature[]{new Signature(cert)};
        }
    }

    /** Lets the app's queued job work finish (bounded), closes the open activities and stops the server. */
    public void stop() {
        // Work still running when the test ends would go on into the next test's process.
        waitUntil(() -> !SystemJobs.busy(), 15_000);
        closeActivities();
        mServer.stop();
    }

    /** Closes the open activities, top first. */
    public void closeActivities() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).get();
            if (!activity.isDestroyed()) {
                try {
                    if (!mPaused.contains(mStack.get(i))) {
                        mStack.get(i).pause();
                    }
                    mStack.get(i).stop().destroy();
                } catch (RuntimeException ignored) {
                    // already on its way out
                }
            }
        }
        mStack.clear();
        mPaused.clear();
        mForResult.clear();
        mFocused = null;
    }

    /** The app's own settings for its server: the login URL, trust of its self-signed certificate, no pinning. */
    public static void pointSettingsAt(StandInServer server) {
        TelravioPreferenceUtils.putString("LOGINURL", server.url());
        TelravioPreferenceUtils.putBoolean("TRUSTALLCERTS", true);
        TelravioPreferenceUtils.putBoolean("ENABLE_CERT_PINNING", false);
    }

    /** This device's udid, as the app names it to the server. */
    public String udid() {
        return DeviceUtils.getDeviceUDID(RuntimeEnvironment.getApplication());
    }

    /** The server's record of this device. */
    public StandInServer.Device record() {
        return mServer.device(udid());
    }

    /** A push for the device, as the app's messaging service hands it on: the command loop (MdmRetrieveService) starts. */
    public void push() {
        Context app = RuntimeEnvironment.getApplication();
        AbstractWakefulIntentService.startWakefulService(app, MdmRetrieveService.class,
                JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), new Intent(app, MdmRetrieveService.class));
    }

    /** The daily alarm fires; runs the device until the server has a report that lists the profiles (false after the timeout). */
    public boolean dailyReport() {
        Context app = RuntimeEnvironment.getApplication();
        // The work under way ends first: a daily report asked for while one is still being handled is dropped.
        waitUntil(() -> !SystemJobs.busy(), 15_000);
        StandInServer.Device record = record();
        int before = record.reports.size();
        app.sendBroadcast(new Intent(app, ReportingAlarmReceiver.class).setAction("repotinging_manager_24_alarm"));
        return waitUntil(() -> {
            synchronized (record.reports) {
                return record.reports.subList(before, record.reports.size()).stream().anyMatch(r -> r.has("ClientAppProfiles"));
            }
        }, TIMEOUT);
    }

    /** The topmost open activity, or null. */
    public Activity topActivity() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Intents the app started that no activity of the app handles (browser, installer, ...). */
    public List<Intent> unhandled() {
        return mUnhandled;
    }

    /** Starts the launcher as the home screen would, and follows it to the login screen. */
    public LoginMfaActivity openLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (!waitUntil(() -> topActivity() instanceof LoginMfaActivity, TIMEOUT)) {
            throw new AssertionError("The login screen didn't open; top: " + topActivity());
        }
        return (LoginMfaActivity) topActivity();
    }

    /**
     * Acts as the login page in the login screen's WebView (Robolectric's WebView loads and runs
     * nothing): loads the page from the URL the screen loaded, does what its script does when the
     * user submits user and password (asks the server for a login session, hands the password and
     * the login data to the AndroidJsInterface bridge), and moves on as the page does. Returns the
     * server's answer to the sign-in.
     */
    public JSONObject signIn(LoginMfaActivity login, String user, String password) throws Exception {
        WebView webView = (WebView) login.findViewById(R.id.login_webview);
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        if (pageUrl == null) {
            throw new AssertionError("The login screen loaded no page");
        }
        http("GET", pageUrl, null);
        URL page = new URL(pageUrl);
        String origin = page.getProtocol() + "://" + page.getAuthority();
        JSONObject answer = new JSONObject(http("POST", origin + "/login/StartAuthentication",
                new JSONObject().put("User", user).toString()));
        if (answer.optBoolean("success")) {
            AndroidJsInterface bridge = (AndroidJsInterface) shadowOf(webView).getJavascriptInterface("AndroidJsInterface");
            bridge.setUserPassword(password);
            bridge.setLoginData(answer.getJSONObject("Result").toString());
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.shouldOverrideUrlLoading(webView, origin + "/login/done");
        }
        step();
        return answer;
    }

    /**
     * Enrolls as a user does: opens the login screen, signs in with the device's account, accepts
     * the enrollment's prompts, and waits until the stored STATUS is "LOGGED IN SETTINGS" and the
     * login screen has handed over to the next screen. Returns that screen (the main screen).
     */
    public Activity enroll() throws Exception {
        Activity top = signInAndWait(mUser, mPassword);
        if (!AppUtils.isAuthenticated() || top instanceof LoginMfaActivity) {
            throw new AssertionError("Enrollment didn't finish; STATUS=\"" + TelravioPreferenceUtils.getString("STATUS", "")
                    + "\", top: " + top + ", server saw: " + mServer.requests());
        }
        return top;
    }

    /**
     * Opens the login screen, signs in with user and password as the user does (accepting the
     * enrollment's prompts), and runs the device until the enrollment has ended: enrolled and past
     * the login screen, or back on the login screen with an error dialog. Returns the top screen.
     */
    public Activity signInAndWait(String user, String password) throws Exception {
        LoginMfaActivity login = openLoginScreen();
        JSONObject answer = signIn(login, user, password);
        if (!answer.optBoolean("success")) {
            return topActivity();
        }
        return awaitEnrollment();
    }

    /**
     * Runs the device, accepting the enrollment's prompts, until the enrollment under way has
     * ended: enrolled and past the login screen, or back on the login screen with an error dialog.
     * Returns the top screen.
     */
    public Activity awaitEnrollment() {
        mAcceptPrompts = true;
        try {
            waitUntil(() -> (AppUtils.isAuthenticated() && topActivity() != null && !(topActivity() instanceof LoginMfaActivity))
                    || (topActivity() instanceof LoginMfaActivity && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()), TIMEOUT);
        } finally {
            mAcceptPrompts = false;
        }
        return topActivity();
    }

    /** The first request on path matching the predicate (null: any), running the device while waiting; null after the timeout. */
    public StandInServer.Request awaitRequest(String path, Predicate<StandInServer.Request> match, long timeoutMillis) {
        StandInServer.Request[] found = new StandInServer.Request[1];
        waitUntil(() -> {
            for (StandInServer.Request request : mServer.requests(path)) {
                if (match == null || match.test(request)) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        return found[0];
    }

    /** Runs the device (see {@link #step()}) until the condition holds; false after the timeout. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** One turn of the system's (and, while enrolling, the user's) part. Call on the main thread. */
    public void step() {
        // Until nothing more happens (bounded): what one part does may hand work to another.
        for (int round = 0; round < 20 && stepOnce(); round++) {
            // again
        }
    }

    private boolean stepOnce() {
        boolean acted = false;
        shadowOf(Looper.getMainLooper()).idle();
        acted |= SystemJobs.runPending();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
                activateDeviceAdmin(intent);
            } else if (!launch(intent)) {
                mUnhandled.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            acted = true;
        }
        // Finished activities go, wherever they are; the top one comes back if it was paused.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> gone = mStack.remove(i);
                if (!mPaused.remove(gone)) {
                    gone.pause();
                }
                gone.stop().destroy();
                Intent request = mForResult.remove(gone);
                if (request != null && i > 0) {
                    // Its result goes to the activity below, as the system hands it back.
                    shadowOf(mStack.get(i - 1).get()).receiveResult(request,
                            shadowOf(gone.get()).getResultCode(), shadowOf(gone.get()).getResultIntent());
                }
                acted = true;
            }
        }
        if (!mStack.isEmpty() && mPaused.remove(mStack.get(mStack.size() - 1))) {
            mStack.get(mStack.size() - 1).resume();
            acted = true;
        }
        acted |= focusTop();
        shadowOf(Looper.getMainLooper()).idle();
        if (mAcceptPrompts && topActivity() instanceof SamsungAgentActivity) {
            // The device-admin question: the user taps Continue.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.getOwnerActivity() == topActivity()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                acted = true;
            }
        }
        return acted;
    }

    /**
     * As the window manager does once the top activity is resumed and shown: its window gains the
     * focus, which the one that had it loses. True if the focus moved.
     */
    private boolean focusTop() {
        ActivityController<? extends Activity> top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (top == mFocused || (top != null && (top.get().isFinishing() || mPaused.contains(top)))) {
            return false;
        }
        if (mFocused != null && !mFocused.get().isDestroyed()) {
            mFocused.windowFocusChanged(false);
        }
        mFocused = top;
        if (top != null) {
            top.windowFocusChanged(true);
        }
        return true;
    }

    /** Opens an activity of the app over the current one; false if no activity of the app handles the intent. */
    @SuppressWarnings("unchecked")
    private boolean launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        String className = null;
        if (intent.getComponent() != null) {
            if (intent.getComponent().getPackageName().equals(app.getPackageName())) {
                className = intent.getComponent().getClassName();
            }
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                className = info.activityInfo.name;
            }
        }
        if (className == null) {
            return false;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // An instance in the stack goes with those over it, and a new one comes.
            for (int i = 0; i < mStack.size(); i++) {
                if (mStack.get(i).get().getClass() == type) {
                    for (int j = mStack.size() - 1; j >= i; j--) {
                        mStack.get(j).get().finish();
                    }
                    break;
                }
            }
        }
        if (!mStack.isEmpty() && !topActivity().isFinishing() && !mPaused.contains(mStack.get(mStack.size() - 1))) {
            mStack.get(mStack.size() - 1).pause();
            mPaused.add(mStack.get(mStack.size() - 1));
        }
        ShadowActivity.IntentForResult forResult = mStack.isEmpty() ? null
                : shadowOf(topActivity()).peekNextStartedActivityForResult();
        boolean startedForResult = forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(intent);
        if (startedForResult) {
            shadowOf(topActivity()).getNextStartedActivityForResult();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        mStack.add(controller);
        if (startedForResult) {
            mForResult.put(controller, intent);
        }
        return true;
    }

    /** The system's device-admin screen, the user activating: admin on, receiver told, RESULT_OK. */
    private void activateDeviceAdmin(Intent request) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        Activity caller = topActivity();
        if (caller != null) {
            shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
        }
    }

    /** An HTTPS request to the stand-in as the WebView makes it (trusting the server's CA). */
    private String http(String method, String url, String json) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", mServer.ca().caCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            if (code >= 400) {
                throw new IOException(method + " " + url + " answered " + code + ": " + out);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
