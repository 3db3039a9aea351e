/*
 * Checks that NumberTextPreference fills its summary's %d with its number and updates it after the
 * dialog is confirmed. Page builds a screen with one such preference, shown in a fragment added to
 * a bare Activity. The test reads the row's summary, clicks the row to open the dialog, enters 45,
 * presses the positive button and reads the summary again.
 */
package com.telravio.directcontrol.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A number preference whose summary shows its value, on a settings page. */
@RunWith(RobolectricTestRunner.class)
public class NumberTextPreferenceTest {

    /** A page with one number preference, its summary "%d seconds". */
    public static class Page extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            // The summary comes in as an attribute, as it would from layout XML, so the preference
            // receives it through its constructor.
            NumberTextPreference period = new NumberTextPreference(getActivity(), Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.summary, "%d seconds").build());
            // The key by which the test finds the preference again with findPreference.
            period.setKey("period");
            period.setTitle("Period");
            screen.addPreference(period);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void aConfirmedNumberShowsInTheSummary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Page page = new Page();
        // commitNow attaches the fragment at once, so onCreate has run and the list exists once
        // the looper is idled.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.getView().findViewById(android.R.id.list);
        // With nothing stored yet, the number in the summary is 0.
        assertEquals("0 seconds", summary(list));

        // Clicking row 0 opens the preference's dialog, as a tap would.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberTextPreference) page.findPreference("period")).getEditText().setText("45");
        // Only the positive button commits the typed text; idling afterwards lets the list redraw
        // the new summary.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("45 seconds", summary(list));
    }

    /** The summary the page's row shows. */
    private static String summary(ListView list) {
        // Reads the summary of child 0, so the single preference must be the first visible row.
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString();
    }
}
