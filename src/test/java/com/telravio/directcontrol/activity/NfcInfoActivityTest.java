/*
 * Checks registering and removing NFC tags on the tag list screen. A discovered tag is delivered
 * as a new intent, which opens a naming dialog. The confirmed name appears in the list, and the
 * tag's UID hash is recorded. A second tag under a name already taken keeps its dialog open with
 * an error. Tapping a row and confirming removes the tag, leaving no tags registered.
 */
package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.nfc.NfcUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs under Robolectric, with the activity driven by an ActivityController.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcInfoActivityTest {

    /**
     * Every test starts with the device marked as logged in.
     */
    @Before
    public void enrolled() {
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
    }

    @Test
    public void aTagHeldToTheDeviceIsStoredUnderItsNameAndRemoved() {
        // setup() takes the activity through create, start and resume, and the list starts empty.
        ActivityController<NfcInfoActivity> controller = Robolectric.buildActivity(NfcInfoActivity.class).setup();
        NfcInfoActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.nfc_tag_list);
        assertEquals(0, list.getAdapter().getCount());

        // Holding a tag to the device arrives as a new intent carrying it, which opens the naming
        // dialog.
        controller.newIntent(tagDiscovered(new byte[] {4, 17, 35, 66, 7, 1, 9}));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Desk badge");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the saved name reaches the list before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(nameDialog.isShowing());
        assertEquals("Desk badge", list.getAdapter().getItem(0));
        // The tag is stored under the hash of its UID bytes.
        assertTrue(NfcUtils.isNfcTagPresent(NfcUtils.getNfcUidHashFromBytes(new byte[] {4, 17, 35, 66, 7, 1, 9})));

        // A second tag under a name already taken keeps the dialog open with the code's message.
        controller.newIntent(tagDiscovered(new byte[] {4, 99}));
        AlertDialog secondDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText secondName = (EditText) shadowOf(secondDialog).getView();
        secondName.setText("Desk badge");
        secondDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The duplicate name leaves the dialog showing, with nfc_tag_name_exists set as the
        // field's error.
        assertTrue(secondDialog.isShowing());
        assertEquals(activity.getString(R.string.nfc_tag_name_exists), String.valueOf(secondName.getError()));
        secondDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Tapping the row asks for confirmation; accepting it removes the only tag.
        shadowOf(list).performItemClick(0);
        AlertDialog removeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        removeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(NfcUtils.isNfcTagsRegistered());
    }

    private static Intent tagDiscovered(byte[] id) {
        // Calls the platform's hidden createMockTag through reflection with the given id, no
        // technologies, no extras and a zero handle.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        // Wrapped as an ACTION_TAG_DISCOVERED intent, the form in which the activity receives a
        // tag.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }
}
