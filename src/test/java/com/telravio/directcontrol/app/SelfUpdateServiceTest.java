/*
 * Checks that the daily reporting alarm makes the app ask the server for update info, download a
 * newer build, and store the advertised latest and minimum versions. setUp enrolls a device, then
 * replaces the process-wide default HTTPS socket factory with one that trusts only the server's
 * CA. tearDown stops the device and puts the saved factory back, so the factory must be captured
 * before it is replaced. The published package is built on the fly by apk, which runs aapt.
 */
package com.telravio.directcontrol.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.reporting.ReportingAlarmReceiver;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.standin.UpdateRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Self update: the daily report asks the server for a newer client and downloads it. (Under
 * Robolectric the installer step is not reached: the signature check reads the APK's certificates
 * with StrictJarFile, whose native zip access Robolectric lacks, so the APK is rejected there.)
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateServiceTest {
    private StandInDevice device;
    /**
     * Saved before setUp overrides the static default, so tearDown can restore it and later tests
     * in the same JVM do not keep a trust store that holds only this CA.
     */
    private SSLSocketFactory defaultSocketFactory;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        device.enroll();
        // The download URL is the server's own: the device trusts its CA (installed on the managed device).
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty keystore; a KeyStore must be loaded before
        // setCertificateEntry, or it throws KeyStoreException.
        trust.load(null, null);
        trust.setCertificateEntry("standin", device.server().ca().caCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers means no client certificate is offered; the null SecureRandom selects
        // the default source.
        tls.init(null, tmf.getTrustManagers(), null);
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This setter is static, so every HttpsURLConnection the app opens afterwards uses this
        // context, including the download below.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void tearDown() {
        device.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
    }

    @Test
    public void dailyReportFetchesTheNewerClientFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package is published as version 2 with minimum 1; those same numbers come back as
        // the strings "2" and "1" asserted at the end.
        UpdateRoutes.install(device.server()).publish(app.getPackageName(), 2, 1, apk(app.getPackageName(), 2));

        app.sendBroadcast(new Intent(app, ReportingAlarmReceiver.class).setAction("repotinging_manager_24_alarm"));

        assertNotNull(device.awaitRequest("/IosAppRest/GetClientUpdateInfo",
                r -> device.udid().equals(r.param("deviceId")), StandInDevice.TIMEOUT));
        // A null filter accepts any request to the download path.
        assertNotNull(device.awaitRequest("/ClientUpdate/client.apk", null, StandInDevice.TIMEOUT));
        // The preference writes happen in background jobs, so the reads below wait for them to go
        // idle; if they never do, the assertions fail instead.
        device.waitUntil(() -> !SystemJobs.busy(), StandInDevice.TIMEOUT);
        assertEquals("2", TelravioPreferenceUtils.getString("AppLatestVersion", ""));
        assertEquals("1", TelravioPreferenceUtils.getString("AppMinVersion", ""));
    }

    /** A build of the app with versionCode, packed by aapt as the build packs the app. */
    private static byte[] apk(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("selfupdate").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "client.apk");
        // Needs aapt on the PATH and the framework resources at this fixed path: -f overwrites, -M
        // names the manifest, -I adds the framework for resolving android: attributes, -F names
        // the output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // Stderr is merged into stdout, and the output is read to its end before waitFor, so a
        // full pipe buffer cannot stall the process.
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The aapt output is the assertion message, so a non-zero exit code shows aapt's own
        // diagnostics.
        assertEquals(output, 0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }
}
