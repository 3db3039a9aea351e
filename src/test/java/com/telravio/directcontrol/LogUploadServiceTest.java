package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telravio.directcontrol.activity.SendLogActivity;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.standin.ReportRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device log sent through the server (the tenant has the email system on).
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadServiceTest {
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        ReportRoutes.install(device.server());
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
        device.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = findEditText(dialog.getWindow().getDecorView());
        email.setText("admin@standin.test");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(device.waitUntil(() -> !ReportRoutes.uploads(device.server()).isEmpty(), StandInDevice.TIMEOUT));
        ReportRoutes.Upload upload = ReportRoutes.uploads(device.server()).get(0);
        assertEquals("/DeviceLog/PostDeviceLog", upload.path);
        assertEquals(device.udid(), upload.deviceId);
        assertTrue(upload.mailPayload, upload.mailPayload.contains("admin@standin.test"));
        assertTrue(upload.fileName, upload.fileName.endsWith(".zip"));
        // The archive holds the collected logs.
        assertTrue(upload.file.contains("preference.txt"));
    }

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
