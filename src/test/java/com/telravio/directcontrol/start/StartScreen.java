package com.telravio.directcontrol.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartScreen).
 * Robolectric is the program's host: it creates the Application the manifest names; this class does
 * the launcher's part, starting the manifest's launcher activity and each activity it hands on to,
 * then prints the texts the screen shows and writes a PNG of it, with the dialog it shows over it
 * (-Dshot=FILE, default target/start.png).
 * The management server is the stand-in (StandInApplication starts it and points the app's settings
 * at it before the app starts; its account: -Dstandin.user, -Dstandin.password). With
 * -Dsignin.user=U -Dsignin.password=P the user signs in on the login screen (and the screen after
 * the enrollment once it has settled, or the login error, is shown). -Dstandin.data=FILE gives the
 * stand-in's account what FILE holds (web apps, mobile apps, vault, devices, authenticator accounts;
 * see StandInDevice.loadData and stubs/com/telravio/standin/standin-data.json). With
 * -Dsamsung=true the device is a Samsung (see SamsungDevice). With -Dinvite=true the stand-in invites its
 * account to enroll without a password and the invitation's link is opened, as Android opens a link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StandInApplication.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("samsung")) {
            SamsungDevice.setUp(app);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String user = System.getProperty("signin.user");
        StandInDevice device = StandInDevice.current();
        Activity activity;
        if (Boolean.getBoolean("invite")) {
            // the invitation's link, opened as Android hands a browser's link to the app that takes it
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(device.server().invitations()
                    .invite(System.getProperty("standin.user", StandInDevice.USER))))
                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            activity = settle(device, device.awaitEnrollment());
        } else {
            activity = user == null ? launch(intent) : settle(device, device.signInAndWait(user, System.getProperty("signin.password", "")));
        }
        System.out.println("== screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // the dialog's window over the screen, dimmed and centred, as the system shows it
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File shot = new File(System.getProperty("shot", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + shot.getAbsolutePath());
    }

    /** Starts the activity of the intent and follows the activities it starts, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity next = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(next).getNextStartedActivity();
            if (activity == null || !next.isFinishing()) {
                activity = next;
            }
        }
        return activity;
    }

    /**
     * Runs the device until the screen has settled (no web-app list loading, and the texts it shows
     * unchanged for a second; bounded), and returns the top screen then.
     */
    private static Activity settle(StandInDevice device, Activity signedIn) {
        StringBuilder last = new StringBuilder();
        long[] since = {0};
        device.waitUntil(() -> {
            if (device.topActivity() == null) {
                return false;
            }
            View root = device.topActivity().getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            texts(root, texts);
            if (!texts.toString().contentEquals(last)) {
                last.setLength(0);
                last.append(texts);
                since[0] = System.currentTimeMillis();
            }
            View loading = root.findViewById(R.id.webapp_loading_view);
            return (loading == null || !loading.isShown()) && System.currentTimeMillis() - since[0] >= 1000;
        }, StandInDevice.TIMEOUT);
        return device.topActivity() == null ? signedIn : device.topActivity();
    }

    private static void printTexts(View view) {
        StringBuilder texts = new StringBuilder();
        texts(view, texts);
        System.out.print(texts);
    }

    /** The texts the visible views show, a line each. */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
