/*
 * Drives the Settings activity under Robolectric, tapping list rows as a user would and following
 * the started activities. It checks page navigation and the back stack across a recreate, setting
 * an app PIN and unlocking after a return from background, the terms and help web pages, and the
 * change-password row and dialog. Most tests start from a stored STATUS that passes for an
 * enrolled device. The password tests instead enroll through StandInDevice and check the server's
 * account. The helper page runs pending fragment transactions before looking up the page. idle
 * also drains the main looper, which the preference-driven changes need before they show.
 */
package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.GenericWebView;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.activity.fragment.AppLockFragment;
import com.telravio.directcontrol.activity.fragment.SecurityOptionsFragment;
import com.telravio.directcontrol.activity.fragment.ServerAuthFragment;
import com.telravio.directcontrol.app.activity.behavior.AppLockBehaviorHandler;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TelravioSettingsTest {

    /**
     * Without this stored status the Settings pages would not open as for an enrolled device;
     * enrolledSettings clears it again to enroll for real.
     */
    @Before
    public void enrolled() {
        // The state enrollment leaves behind.
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
    }

    @After
    public void tearDown() {
        // Runs after every test, including the ones that never touched the device.
        StandInDevice.current().stop();
    }

    @Test
    public void settingsOpenWithTheirPages() {
        // setup() takes the activity through create, start and resume, so the first page is
        // already attached.
        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        assertNotNull(find(page(settings), "TERMSOFUSE"));

        // Each click goes one page deeper: Security options, then App lock.
        click(page(settings), "SECURITY_OPTIONS");
        assertTrue(page(settings) instanceof SecurityOptionsFragment);
        assertNotNull(find(page(settings), settings.getString(R.string.security_option_pin_key)));
        click(page(settings), "APP_LOCK_SETTINGS_SCREEN");
        assertTrue(page(settings) instanceof AppLockFragment);
        assertNotNull(find(page(settings), "LOCK_ON_EXIT"));

        // Two backs leave App lock and Security options; idle lets the main page come back before
        // the next tap.
        settings.onBackPressed();
        settings.onBackPressed();
        idle(settings);
        click(page(settings), "SERVER_AUTH");
        assertTrue(page(settings) instanceof ServerAuthFragment);
    }

    @Test
    public void aSubPageOpenedByItsExtraIsStillTwoBacksFromLeavingAfterARotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TelravioSettings.class)
                .putExtra(TelravioSettings.OPEN_SECURITY_OPTION, true);
        ActivityController<TelravioSettings> controller = Robolectric.buildActivity(TelravioSettings.class, intent).setup();
        // The extra opens Security options directly, without any tap.
        assertTrue(page(controller.get()) instanceof SecurityOptionsFragment);

        // After the recreate, the restored activity still shows the sub-page.
        controller.recreate();
        TelravioSettings settings = controller.get();
        assertTrue(page(settings) instanceof SecurityOptionsFragment);
        // The main page is under the sub-page even though it was never shown, so the first back
        // reaches it and the second finishes the activity.
        settings.onBackPressed();
        idle(settings);
        assertNotNull(find(page(settings), "TERMSOFUSE"));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anAppPinLocksTheAppOnReturnAndOpensIt() {
        ActivityController<TelravioSettings> controller = Robolectric.buildActivity(TelravioSettings.class).setup();
        TelravioSettings settings = controller.get();
        click(page(settings), "SECURITY_OPTIONS");
        click(page(settings), settings.getString(R.string.security_option_pin_key));
        Intent pinIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(PinOptionActivity.class.getName(), pinIntent.getComponent().getClassName());

        ActivityController<PinOptionActivity> pinController = Robolectric.buildActivity(PinOptionActivity.class, pinIntent).setup();
        PinOptionActivity pin = pinController.get();
        EditText confirm = pin.findViewById(R.id.pin_confirm);
        ((EditText) pin.findViewById(R.id.pin_new)).setText("2468");
        confirm.setText("2469");
        pin.findViewById(R.id.pin_save).performClick();
        assertEquals(pin.getString(R.string.new_and_confirm_pins_dont_match), String.valueOf(confirm.getError()));
        assertFalse(AppUtils.isAppPinSet());
        confirm.setText("2468");
        pin.findViewById(R.id.pin_save).performClick();
        // Matching entries save the PIN and close the screen.
        assertTrue(pin.isFinishing());
        assertTrue(AppUtils.isAppPinSet());
        // Ends the PIN screen's lifecycle before the settings activity is driven on.
        pinController.pause().stop().destroy();

        // Lock on exit, then the app goes to the background and comes back.
        click(page(settings), "APP_LOCK_SETTINGS_SCREEN");
        click(page(settings), "LOCK_ON_EXIT");
        // The tap stores the lock-on-exit flag straight away.
        assertTrue(TelravioPreferenceUtils.getBoolean("LOCK_ON_EXIT", false));
        controller.pause().stop();
        // Runs the work posted while the app was in the background, before it comes back.
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().start().resume();

        // On return Settings starts the lock screen for a result, under the request code the
        // behavior handler expects.
        ShadowActivity.IntentForResult lock = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AppLockActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(AppLockBehaviorHandler.APPLOCK_REQUEST_CODE, lock.requestCode);
        AppLockActivity lockScreen = Robolectric.buildActivity(AppLockActivity.class, lock.intent).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText pinInput = prompt.findViewById(R.id.applock_confirm_pwd);
        // A wrong PIN shows an error and keeps the lock screen open.
        pinInput.setText("1357");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(lockScreen.isFinishing());
        assertEquals(lockScreen.getString(R.string.app_wrong_pin_error), String.valueOf(pinInput.getError()));
        pinInput.setText("2468");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right PIN finishes the lock screen with RESULT_OK and clears the locked state.
        assertTrue(lockScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockScreen).getResultCode());
        assertFalse(AppUtils.isAppLocked());
    }

    @Test
    public void termsAndHelpOpenInTheWebPageScreen() {
        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        // Each key is found by name on the main page; each one has to start GenericWebView.
        for (String key : new String[] {"TERMSOFUSE", settings.getString(R.string.help)}) {
            click(page(settings), key);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(GenericWebView.class.getName(), intent.getComponent().getClassName());
            GenericWebView web = Robolectric.buildActivity(GenericWebView.class, intent).setup().get();
            WebView view = web.findViewById(R.id.genericWebView);
            // The web view loads exactly the URL the starting intent carried as its data.
            assertEquals(intent.getDataString(), shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void theChangePasswordRowComesBackWhenChangingIsAllowedAgain() {
        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        String key = settings.getString(R.string.change_password_key);
        assertNotNull(find(page(settings), key));

        // The page reacts to the stored flag once idle has drained the main looper: the row goes
        // away, then comes back when the flag is cleared.
        TelravioPreferenceUtils.putBoolean("pref_not_allowed_to_change_password", true);
        idle(settings);
        assertNull(find(page(settings), key));
        TelravioPreferenceUtils.putBoolean("pref_not_allowed_to_change_password", false);
        idle(settings);
        assertNotNull(find(page(settings), key));
    }

    @Test
    public void aChangedPasswordIsTheOneTheNextSignInTakes() throws Exception {
        StandInDevice device = StandInDevice.current();
        TelravioSettings settings = enrolledSettings(device);
        // The current password is right, so the server accepts the change.
        changePassword(device, settings, StandInDevice.PASSWORD, "N3w-Secret");
        assertEquals(settings.getString(R.string.your_password_has_been_changed), snackbar(device, settings));
        // The server's account now holds the new password, not just the app.
        assertEquals("N3w-Secret", device.server().account(StandInDevice.USER).password);

        // Signed out, the old password no longer enrolls the device; the new one does.
        click(page(settings), settings.getString(R.string.logout_key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(device.waitUntil(() -> device.topActivity() instanceof LoginMfaActivity, StandInDevice.TIMEOUT));
        // Sign-in with the old password stays on the login screen and shows the failure dialog.
        assertTrue(device.signInAndWait(StandInDevice.USER, StandInDevice.PASSWORD) instanceof LoginMfaActivity);
        assertEquals("Authentication failed: wrong user name or password.",
                String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        ShadowDialog.getLatestDialog().dismiss();
        // The new password gets past the login screen and enrolls the device.
        assertFalse(device.signInAndWait(StandInDevice.USER, "N3w-Secret") instanceof LoginMfaActivity);
        assertTrue(device.record().enrolled);
    }

    @Test
    public void aWrongCurrentPasswordOrAnEmptyFieldChangesNothing() throws Exception {
        StandInDevice device = StandInDevice.current();
        TelravioSettings settings = enrolledSettings(device);
        // A current password of a single space counts as empty, so the field error appears and the
        // dialog stays open without a request.
        android.support.v7.app.AlertDialog dialog = changePassword(device, settings, " ", "N3w-Secret");
        assertEquals(settings.getString(R.string.app_pin_empty_error),
                String.valueOf(((EditText) dialog.findViewById(R.id.current_password)).getError()));
        assertTrue(dialog.isShowing());
        // Cancels the open dialog so the next changePassword opens a new one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.step();

        changePassword(device, settings, "Wr0ng-Secret", "N3w-Secret");
        assertEquals("The current password is not correct.", snackbar(device, settings));
        assertEquals(StandInDevice.PASSWORD, device.server().account(StandInDevice.USER).password);
        // Only the wrong-password attempt reached the server, which shows the blank attempt sent
        // nothing.
        assertEquals(1, device.server().requests("/UserMgmt/ChangeUserPassword").size());
    }

    @Test
    public void aPasswordChangeTheServerFailsIsReportedAndChangesNothing() throws Exception {
        StandInDevice device = StandInDevice.current();
        TelravioSettings settings = enrolledSettings(device);
        // Every change request now gets a 503 with a body.
        device.server().route("/UserMgmt/ChangeUserPassword", request -> StandInServer.Response.status(503, "Down for maintenance"));

        changePassword(device, settings, StandInDevice.PASSWORD, "N3w-Secret");
        // The snackbar shows the status's reason phrase, not the body text.
        assertEquals("Service Unavailable", snackbar(device, settings));
        assertEquals(StandInDevice.PASSWORD, device.server().account(StandInDevice.USER).password);
    }

    /** Enrolls for real (not the state the other tests take) and opens Settings. */
    private static TelravioSettings enrolledSettings(StandInDevice device) throws Exception {
        // Clears the stored status that enrolled() set, so enroll runs from an unenrolled state.
        TelravioPreferenceUtils.putString("STATUS", "");
        device.enroll();
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, TelravioSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Lets the started activity come up so topActivity returns it.
        device.step();
        return (TelravioSettings) device.topActivity();
    }

    /** Taps "Change password", types the current password and the new one twice, and saves. */
    private static android.support.v7.app.AlertDialog changePassword(StandInDevice device, TelravioSettings settings, String current, String next) {
        click(page(settings), settings.getString(R.string.change_password_key));
        // This dialog is the support-library AlertDialog, not the platform one the other dialogs
        // use.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.current_password)).setText(current);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(next);
        ((EditText) dialog.findViewById(R.id.confirm_new_password)).setText(next);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the request and its answer before the caller checks the result.
        device.step();
        return dialog;
    }

    /** The text of the snackbar Settings shows, once shown. */
    private static String snackbar(StandInDevice device, TelravioSettings settings) {
        // The snackbar appears only after the server answers, so this polls until its text view
        // exists.
        assertTrue(device.waitUntil(() -> settings.findViewById(android.support.design.R.id.snackbar_text) != null, StandInDevice.TIMEOUT));
        return String.valueOf(((TextView) settings.findViewById(android.support.design.R.id.snackbar_text)).getText());
    }

    private static PreferenceFragment page(TelravioSettings settings) {
        // Without this, a page just committed by a click would not yet be in the container.
        settings.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void idle(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        // Also drains the main looper, so posted work such as preference listeners has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Preference find(PreferenceFragment fragment, String key) {
        // Returns null for a key the page does not show.
        return fragment.findPreference(key);
    }

    /** Taps the row of the preference in the page's list, as the user does. */
    private static void click(PreferenceFragment fragment, String key) {
        // Uses the page's list view, so only a row actually shown there can be tapped.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The click goes through the list with a null view, reaching the preference as a
                // user's tap would.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle(fragment.getActivity());
                return;
            }
        }
        // A key with no visible row fails the test rather than being skipped.
        fail("no row " + key);
    }
}
