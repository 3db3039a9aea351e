/*
 * Inserts one row into the profile table and checks that the Knox content provider's
 * advancedrestrictions path returns exactly that one row.
 */
package com.telravio.directcontrol.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the Samsung agent reads from the app's Knox provider. */
@RunWith(RobolectricTestRunner.class)
public class KnoxProviderTest {

    @Test
    public void advancedRestrictionsAreReadable() {
        ContentValues ccMode = new ContentValues();
        ccMode.put("policykey", 5902);
        ccMode.put("policyvalue", "true");
        ccMode.put("profiletype", 27);
        DBAdapter.getDBInstance().insert("profile", ccMode);
        // The query passes no projection, selection or sort order, so the count depends only on
        // what the provider's advancedrestrictions path selects from the single row inserted
        // above.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.telravio.mdm.samsung.providers.knox_provider/advancedrestrictions"),
                null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
