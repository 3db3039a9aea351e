/*
 * Drives the authenticator page against the routes that AuthenticatorRoutes registers on the
 * device's server. Accounts are added by a typed key and by feeding a generated QR frame to the
 * camera preview callback. The codes shown are compared with AuthenticatorRoutes.totp, and edits
 * and deletes are checked against the profiles the server keeps for the device's udid. The second
 * test turns on challengeSaves, so each save goes through MfaWebViewActivity before it is kept.
 * openPage, addAccount, typeAccount, menu and scan each end with mDevice.step(), and rows lays the
 * list out so that its children can be read.
 */
package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MfaWebViewActivity;
import com.telravio.directcontrol.activity.OtpAccountDetailsActivity;
import com.telravio.directcontrol.activity.ScanQRCodeActivity;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.AuthenticatorRoutes;

import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The authenticator page of an enrolled device with the server stand-in: accounts added by typed
 * key and by a scanned otpauth:// code, their RFC 6238 codes, edit, delete and a key that isn't Base32;
 * an account added when the server asks for an MFA challenge first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AuthenticationFragmentTest {
    /**
     * A valid Base32 key, typed into the add form and then used to compute the expected codes.
     */
    private static final String KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final String SCANNED_KEY = "JBSWY3DPEHPK3PXP";
    private final StandInDevice mDevice = StandInDevice.current();
    /**
     * Set in each test by AuthenticatorRoutes.install before the device enrolls.
     */
    private AuthenticatorRoutes mOtp;

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void accountsAreAddedByKeyAndByCodeShownWithTheirCodesEditedAndDeleted() throws Exception {
        mOtp = AuthenticatorRoutes.install(mDevice.server());
        FragmentActivity main = (FragmentActivity) mDevice.enroll();
        Fragment page = openPage(main);

        // Typed key.
        addAccount(page, "Enter key");
        typeAccount("ACME", "bob", KEY);
        TelravioRecyclerView list = (TelravioRecyclerView) page.getView().findViewById(R.id.recycler_view);
        // The row appears only after the server accepts the save, so this polls.
        assertTrue(mDevice.waitUntil(() -> rows(list).size() == 1, StandInDevice.TIMEOUT));
        assertCode(row(list, "ACME"), KEY);
        // Index 1: the device's profile list already holds one entry before any account is added,
        // as the challenge test's size-1 check shows.
        String uuid = mOtp.profiles(mDevice.udid()).get(1).getString("Uuid");

        // Scanned code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addAccount(page, "Scan QR code");
        scan((ScanQRCodeActivity) mDevice.topActivity(), "otpauth://totp/Example:carol@example.com?secret=" + SCANNED_KEY + "&issuer=Example");
        assertTrue(mDevice.waitUntil(() -> rows(list).size() == 2, StandInDevice.TIMEOUT));
        assertCode(row(list, "Example"), SCANNED_KEY);

        // Edit: the issuer changes, on the server too.
        menu(row(list, "ACME"), "Account settings");
        assertTrue(mDevice.topActivity() instanceof OtpAccountDetailsActivity);
        ((EditText) mDevice.topActivity().findViewById(R.id.otp_account_issuer)).setText("ACME Corp");
        mDevice.topActivity().findViewById(R.id.save_account_button).performClick();
        assertTrue(mDevice.waitUntil(() -> row(list, "ACME Corp") != null, StandInDevice.TIMEOUT));
        assertEquals("ACME Corp", profile(uuid).getString("Issuer"));

        // Delete, confirmed.
        menu(row(list, "ACME Corp"), "Delete account");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete only "Example" is left.
        assertTrue(mDevice.waitUntil(() -> rows(list).size() == 1 && row(list, "Example") != null, StandInDevice.TIMEOUT));
        // profile returns null once the server no longer lists that Uuid.
        assertEquals(null, profile(uuid));

        // A key that isn't Base32: the server's refusal is shown, nothing is added.
        addAccount(page, "Enter key");
        typeAccount("Bad", "dave", "NOT-BASE32!");
        // The server refuses the key, and the page shows that refusal in an AlertDialog.
        assertTrue(mDevice.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), StandInDevice.TIMEOUT));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.otp_failed), shadowOf(error).getTitle().toString());
        assertEquals("The secret key is not valid Base32.", shadowOf(error).getMessage().toString());
        // The refused key adds no row, so only "Example" remains.
        assertEquals(1, rows(list).size());
    }

    @Test
    public void anAccountAddedUnderAChallengeIsSavedOnceTheChallengeIsCompleted() throws Exception {
        mOtp = AuthenticatorRoutes.install(mDevice.server());
        // With this set, each save opens the challenge screen instead of completing straight away.
        mOtp.challengeSaves(true);
        FragmentActivity main = (FragmentActivity) mDevice.enroll();
        Fragment page = openPage(main);
        TelravioRecyclerView list = (TelravioRecyclerView) page.getView().findViewById(R.id.recycler_view);

        // Cancelled: the server's message is shown, nothing is added.
        addAccount(page, "Enter key");
        typeAccount("ACME", "bob", KEY);
        // Back cancels the challenge, and the page then shows the server's message.
        challenge().onBackPressed();
        mDevice.step();
        assertTrue(mDevice.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), StandInDevice.TIMEOUT));
        assertEquals("Saving the account needs a second factor.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Only the entry that existed before enrolment is there, so the cancelled save stored
        // nothing.
        assertEquals(1, mOtp.profiles(mDevice.udid()).size());

        // Completed: the page's link back to the app retries the save with the challenge id.
        addAccount(page, "Enter key");
        typeAccount("ACME", "bob", KEY);
        WebView web = (WebView) challenge().findViewById(R.id.mfa_webview);
        // The link is read from the challenge page's HTML, fetched the same way the device fetches
        // it.
        String link = link(shadowOf(web).getLastLoadedUrl());
        // A true result means the app handles the link itself instead of loading it, which starts
        // the retried save.
        assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        mDevice.step();
        assertTrue(mDevice.waitUntil(() -> row(list, "ACME") != null, StandInDevice.TIMEOUT));
        assertEquals("ACME", mOtp.profiles(mDevice.udid()).get(1).getString("Issuer"));
    }

    private Fragment openPage(FragmentActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_menu_list);
        // Drawer entry 4 opens the authenticator page; the next line checks this through the
        // fragment type.
        drawer.performItemClick(drawer.getChildAt(4), 4, drawer.getAdapter().getItemId(4));
        mDevice.step();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof AuthenticationFragment);
        return page;
    }

    /** The challenge screen the refused save opens, on the stand-in's challenge page. */
    private MfaWebViewActivity challenge() {
        assertTrue(mDevice.waitUntil(() -> mDevice.topActivity() instanceof MfaWebViewActivity, StandInDevice.TIMEOUT));
        WebView web = (WebView) mDevice.topActivity().findViewById(R.id.mfa_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The challenge page must be the server's /security/challenge URL carrying a challengeId.
        assertTrue(url, url.startsWith(mDevice.server().url() + "/security/challenge?challengeId="));
        return (MfaWebViewActivity) mDevice.topActivity();
    }

    /** Reads the page at url from the stand-in (trusting its CA, as the device does) and returns where its link goes. */
    private String link(String url) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", mDevice.server().ca().caCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        // The \A delimiter makes next() return the whole body as one token.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // Takes the first double-quoted href value on the page.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(in.useDelimiter("\\A").next());
            assertTrue(href.find());
            return href.group(1);
        }
    }

    private void addAccount(Fragment page, String entry) {
        page.getView().findViewById(R.id.add_account_button).performClick();
        // The add button opens a list whose entries are found by their visible text, such as
        // "Enter key".
        find(page.getView(), entry).performClick();
        mDevice.step();
    }

    private void typeAccount(String issuer, String name, String key) {
        Activity details = mDevice.topActivity();
        // Fails early when the add entry didn't open the details form.
        assertTrue(details instanceof OtpAccountDetailsActivity);
        ((EditText) details.findViewById(R.id.otp_account_issuer)).setText(issuer);
        ((EditText) details.findViewById(R.id.otp_account_name)).setText(name);
        ((EditText) details.findViewById(R.id.otp_account_key)).setText(key);
        details.findViewById(R.id.save_account_button).performClick();
        mDevice.step();
    }

    /** The camera shows the QR code of text: the surface comes up and a preview frame arrives. */
    private void scan(ScanQRCodeActivity scan, String text) throws Exception {
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.scan_preview);
        SurfaceHolder holder = preview.getHolder();
        // Calls surfaceCreated on every registered callback, since Robolectric's surface never
        // comes up by itself. The camera field is then expected to be non-null.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera lives in the private mCamera field, so it is read through reflection.
        Field field = ScanQRCodeActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        assertNotNull(camera);
        int size = 240;
        Camera.Parameters parameters = camera.getParameters();
        // Sets the preview to the same 240 by 240 size as the encoded frame, so the decoder reads
        // the frame with matching dimensions.
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 takes width×height luma bytes plus half that again for chroma: 57600 + 28800 =
        // 86400 bytes for 240×240.
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Only the luma plane is filled. A set module becomes 0 (dark) and a clear one 255
                // (light); the chroma bytes stay 0.
                nv21[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        mDevice.step();
    }

    /** Opens a row's menu and picks the entry. */
    private void menu(View row, String entry) {
        row.findViewById(R.id.more_menu_image).performClick();
        // The row's menu is a popup window, so it is fetched from the shadow application and its
        // ListView is found inside it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, and every matching entry is clicked.
            if (entry.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
            }
        }
        mDevice.step();
    }

    private void assertCode(View row, String key) throws Exception {
        String shown = ((TextView) row.findViewById(R.id.code_text)).getText().toString();
        long now = System.currentTimeMillis();
        // Uses SHA1, 6 digits and a 30-second period. The previous step is also accepted, so a
        // boundary crossed between rendering and checking doesn't fail the test.
        assertTrue(shown, shown.equals(AuthenticatorRoutes.totp(key, "Sha1", 6, 30, now))
                || shown.equals(AuthenticatorRoutes.totp(key, "Sha1", 6, 30, now - 30_000)));
    }

    private JSONObject profile(String uuid) throws Exception {
        for (JSONObject profile : mOtp.profiles(mDevice.udid())) {
            if (profile.getString("Uuid").equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    private static List<View> rows(TelravioRecyclerView list) {
        // Measures and lays out at 1080×1920, so the RecyclerView binds its current rows before
        // they are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(TelravioRecyclerView list, String issuer) {
        for (View row : rows(list)) {
            // Rows are matched by their issuer text only; the first match wins.
            if (issuer.equals(((TextView) row.findViewById(R.id.issuer_text)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * what is either a Class, matched by isInstance, or text, matched against a TextView's text.
     * The search is depth-first, tests the root before its children, and returns the first match
     * in child order.
     */
    private static View find(View root, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(root)
                : root instanceof TextView && what.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
