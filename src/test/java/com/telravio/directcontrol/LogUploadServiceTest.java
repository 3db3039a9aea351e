package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telravio.directcontrol.activity.SendLogActivity;
import com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService;
import com.telravio.directcontrol.knox.auditlog.AuditLogController;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.standin.ReportRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The device log sent through the server (the tenant has the email system on).
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadServiceTest {
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        // Installed before enrollment, so the upload endpoints exist from the device's first
        // request.
        ReportRoutes.install(device.server());
        // Set on the server record before enroll rather than afterwards, so the setting is in
        // place from the first settings answer.
        device.record().settings.put("EmailSystemEnabled", true);
        device.enroll();
        // The enrollment's report has been answered and its work is done.
        device.waitUntil(() -> !device.server().requests("/IosAppRest/ObtainDevSettings").isEmpty()
                && !SystemJobs.busy(), StandInDevice.TIMEOUT);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void sentLogIsUploadedToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, SendLogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Lets the activity be created and show its dialog before the dialog is looked up.
        device.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view tree is searched for its first EditText rather than looked up by id.
        EditText email = findEditText(dialog.getWindow().getDecorView());
        email.setText("admin@standin.test");
        // The upload runs in the background after the click, hence the polling wait below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(device.waitUntil(() -> !ReportRoutes.uploads(device.server()).isEmpty(), StandInDevice.TIMEOUT));
        ReportRoutes.Upload upload = ReportRoutes.uploads(device.server()).get(0);
        assertEquals("/DeviceLog/PostDeviceLog", upload.path);
        assertEquals(device.udid(), upload.deviceId);
        // The message argument prints the actual payload or file name when the check fails.
        assertTrue(upload.mailPayload, upload.mailPayload.contains("admin@standin.test"));
        assertTrue(upload.fileName, upload.fileName.endsWith(".zip"));
        // The archive holds the collected logs.
        assertTrue(upload.file.contains("preference.txt"));
    }

    @Test
    public void pendingAuditLogIsUploadedWhenWifiConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the service the enrollment started, which registers the Wi-Fi receiver
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceAdminForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own; creating and starting it by hand
        // runs the startup that registers the Wi-Fi receiver (flags 0, start id 1).
        Robolectric.buildService(DeviceAdminForegroundService.class, started).create().startCommand(0, 1);
        AuditLogController audit = AuditLogController.getInstance();
        // Records a pending audit-log command, so a file saved in the sandbox has a request
        // waiting for it.
        audit.saveGetAuditLogCommand("0", "admin@standin.test", true);
        // The name is built from the AuditLogs- prefix and a formatted timestamp. The formatting
        // depends on the default time zone, which does not matter because uploads are matched on
        // this exact name.
        File log = new File(audit.getSandBoxPath(), "AuditLogs-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(0)));
        // Creates the sandbox folder, which need not exist on a fresh device.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "audit entries".getBytes(StandardCharsets.UTF_8));

        // The same NetworkInfo feeds both the connectivity manager and the broadcast extra, so the
        // receiver sees connected Wi-Fi from either source.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));

        assertTrue(device.waitUntil(() -> !ReportRoutes.uploads(device.server()).isEmpty(), StandInDevice.TIMEOUT));
        ReportRoutes.Upload upload = ReportRoutes.uploads(device.server()).get(0);
        assertEquals("/DeviceLog/PostDeviceAuditLog", upload.path);
        assertEquals(log.getName(), upload.fileName);
    }

    @Test
    public void auditLogThatCannotGoOutIsKeptForTheNextTry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuditLogController audit = AuditLogController.getInstance();
        audit.saveGetAuditLogCommand("0", "admin@standin.test", true);
        File log = new File(audit.getSandBoxPath(), "AuditLogs-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(0)));
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "audit entries".getBytes(StandardCharsets.UTF_8));
        // No service is started in this test; it drives the controller directly and only needs
        // connectivity to report Wi-Fi as down.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Wi-Fi only while Wi-Fi is off: the upload cannot run now.
        audit.sendLogFile(log.getName());
        // Waiting for jobs to go idle makes the empty-upload check below mean that the attempt
        // finished without sending, rather than that it had not started yet.
        assertTrue(device.waitUntil(() -> !SystemJobs.busy(), StandInDevice.TIMEOUT));
        assertTrue(ReportRoutes.uploads(device.server()).isEmpty());

        // Once Wi-Fi is on, the pending audit logs go out (as WifiStateReceiver has them sent).
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The retry runs after Wi-Fi is reported connected, so the same pending file is expected
        // to arrive under its name.
        audit.sendAuditFile();
        assertTrue(device.waitUntil(() -> !ReportRoutes.uploads(device.server()).isEmpty(), StandInDevice.TIMEOUT));
        assertEquals(log.getName(), ReportRoutes.uploads(device.server()).get(0).fileName);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree has
     * none; the caller would then fail on setText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
