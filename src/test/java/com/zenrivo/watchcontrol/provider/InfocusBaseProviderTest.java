/*
 * Registers InfocusBaseProvider under its authority, inserts rows through the content resolver,
 * and reads them back two ways: straight from the SQLite table with DBHelper, and through the
 * resolver with a selection. One watch row and two fence rows for different watch ids are
 * inserted, so the counts show each URI wrote its own table and the selection was applied.
 */
package com.zenrivo.watchcontrol.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zenrivo.watchcontrol.provider.sql.DBHelper;
import com.zenrivo.watchcontrol.provider.sql.ProviderCommonAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each content URI reads and writes the table it names, with the caller's selection. */
@RunWith(RobolectricTestRunner.class)
public class InfocusBaseProviderTest {

    @Test
    public void rowsGoToTheTableTheUriNames() {
        // Rows inserted below go to this provider only because it is registered under this
        // authority.
        Robolectric.setupContentProvider(InfocusBaseProvider.class, "com.zenrivo.watchcontrol.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues watch = new ContentValues();
        watch.put(ProviderCommonAttribute.TB_WATCH_INFO_PHONE_ID, "parent");
        watch.put(ProviderCommonAttribute.TB_WATCH_INFO_WATCH_IMEI, "860000000000001");
        watch.put(ProviderCommonAttribute.TB_WATCH_INFO_PHONE_NUMBER, "13800000000");
        watch.put(ProviderCommonAttribute.TB_WATCH_INFO_WATCH_JID, "watch@im.server.example");
        resolver.insert(ProviderCommonAttribute.URI_WATCH_INFO, watch);
        ContentValues fence = new ContentValues();
        fence.put(ProviderCommonAttribute.TB_ELECTRONIC_FENCE_WATCH_ID, "860000000000001");
        fence.put(ProviderCommonAttribute.TB_ELECTRONIC_FENCE_EF_NAME, "school");
        resolver.insert(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, fence);
        // The same ContentValues is reused; put replaces both keys, so the second fence is park
        // for watch 860000000000002.
        fence.put(ProviderCommonAttribute.TB_ELECTRONIC_FENCE_WATCH_ID, "860000000000002");
        fence.put(ProviderCommonAttribute.TB_ELECTRONIC_FENCE_EF_NAME, "park");
        resolver.insert(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, fence);

        // Reads the table without the provider: exactly one row proves the watch insert reached
        // the watch info table, and the try closes both the helper and the cursor.
        try (DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
                Cursor c = helper.getReadableDatabase().query(ProviderCommonAttribute.TAB_NAME_WATCH_INFO,
                        null, null, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // The ? argument selects only watch 860000000000001, so one of the two fences matches and
        // its name must be school.
        try (Cursor c = resolver.query(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, null,
                ProviderCommonAttribute.TB_ELECTRONIC_FENCE_WATCH_ID + " = ?", new String[] {"860000000000001"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("school", c.getString(c.getColumnIndex(ProviderCommonAttribute.TB_ELECTRONIC_FENCE_EF_NAME)));
        }
    }
}
