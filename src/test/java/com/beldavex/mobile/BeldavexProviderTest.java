/*
 * Checks the content provider through Robolectric's application resolver directly, without
 * AppTestCase. The API cache table must store a row and read it back. The category word table must
 * take a bulk insert, answer prefix full-text matches and empty fully on a delete with no
 * selection.
 */
package com.beldavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database: the provider the manifest registers, its schema from the raw scripts. */
@RunWith(RobolectricTestRunner.class)
public class BeldavexProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storesAndReadsApiCacheRows() {
        ContentValues row = new ContentValues();
        row.put("date", 1000L);
        row.put("url", "https://host/version/9/category/all");
        row.put("revision", 7L);
        row.put("response", "{\"revision\":7}");
        // insert returns the new row's Uri, and a null here would mean the row was not stored.
        assertTrue(resolver.insert(BeldavexProvider.ApiCacheTable.contentUri, row) != null);

        // With no wildcard in the argument, LIKE matches only the exact URL here.
        try (Cursor c = resolver.query(BeldavexProvider.ApiCacheTable.contentUri, BeldavexProvider.ApiCacheTable.defaultProjection,
                "url LIKE ?", new String[] {"https://host/version/9/category/all"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(7L, c.getLong(c.getColumnIndex("revision")));
            assertEquals("{\"revision\":7}", c.getString(c.getColumnIndex("response")));
        }
    }

    @Test
    public void categoryWordsMatchWordPrefixesAndAreReplacedWhole() {
        Uri words = BeldavexProvider.CategoryWordsTable.contentUri;
        // bulkInsert returns the number of rows written, two for the two phrases.
        assertEquals(2, resolver.bulkInsert(words, new ContentValues[] {word("bob cut hair", 5), word("gel nails manicure", 9)}));

        // "bo* cu*" needs both prefixes in one row, which "bob cut hair" has and row 9 does not,
        // so exactly one id comes back.
        try (Cursor c = resolver.query(words, BeldavexProvider.CategoryWordsTable.idProjection, "word MATCH 'bo* cu*'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5L, c.getLong(c.getColumnIndex("category_id")));
            assertFalse(c.moveToNext());
        }

        // A delete with no selection removes every row, which is why even "gel*" then finds
        // nothing.
        resolver.delete(words, null, null);
        try (Cursor c = resolver.query(words, BeldavexProvider.CategoryWordsTable.idProjection, "word MATCH 'gel*'", null, null)) {
            assertFalse(c.moveToFirst());
        }
        // A path the provider doesn't know reads nothing.
        assertNull(resolver.query(Uri.withAppendedPath(BeldavexProvider.ContentTable.baseUri, "Nothing"), null, null, null, null));
    }

    /**
     * Builds one word-table row from a phrase and the id of its category.
     */
    private static ContentValues word(String text, long categoryId) {
        ContentValues values = new ContentValues();
        values.put("word", text);
        values.put("category_id", categoryId);
        return values;
    }
}
