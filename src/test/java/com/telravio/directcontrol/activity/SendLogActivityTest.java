/*
 * Checks the log mail the send-log screen builds and the zipped log it attaches. The first test
 * enters an address in the screen's dialog and confirms it. It then polls the main looper until a
 * chooser intent is started and unwraps the send intent inside. Finally it opens the attached zip
 * and looks for the preferences file. The second test checks that building the log again leaves
 * out an agent log written into the earlier run's folder.
 */
package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.utilities.DeviceLogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs under Robolectric with a real file system under the activity's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {

    @Test
    public void sendLogBuildsTheLogMail() throws Exception {
        // Setting up the activity shows the dialog that asks for the recipient address.
        SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("support@standin.test");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent chooser = null;
        // Polls every 20 ms for up to 20 seconds, running the main looper each time, until the
        // activity starts an intent.
        for (long end = System.currentTimeMillis() + 20_000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no mail was offered", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@standin.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_name)));

        // The attachment is the zipped log folder, with the app's preferences in it.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        boolean preferences = false;
        assertEquals("com.samsung.knoxemm.mdm.provider", log.getAuthority());
        // The URI path begins with "/files/", so removing that prefix gives a path under the files
        // folder. For example, "/files/a.zip" maps to filesDir/a.zip.
        File file = new File(activity.getFilesDir(), log.getPath().substring("/files/".length()));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Becomes true once any entry name ends in preference.txt.
                preferences |= entry.getName().endsWith("preference.txt");
            }
        }
        assertTrue(preferences);
    }

    @Test
    public void aSecondLogLeavesOutTheFirstRunsAgentLogs() throws Exception {
        // the first run's folder, with an agent log that the agent has since rotated away
        File folder = new File(DeviceLogUtils.generateDeviceLogFile()).getParentFile();
        // This path matches the one the assertion below rejects, and it is written with stale
        // content before the second run.
        File stale = new File(folder, "agent_log/log_3.txt");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), "old".getBytes());

        // Builds the log a second time; no entry may end in agent_log/log_3.txt.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(DeviceLogUtils.generateDeviceLogFile()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                assertFalse(entry.getName(), entry.getName().endsWith("agent_log/log_3.txt"));
            }
        }
    }
}
