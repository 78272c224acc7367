/*
 * Exercises StockProvider through the application's ContentResolver, and the backup service
 * through its broadcasts. watchList covers inserting, updating and querying quote rows by item
 * URI. It checks that deleting a quote, by URI or by selection, also removes the files named after
 * that symbol, and that the search table keeps its own ids. backupThenRestore sends the backup
 * action, changes the data, then sends the restore action and expects the old rows back. The
 * broadcast helper delivers each action and runs the started service by hand.
 */
package com.htc.dcs.service.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.htc.util.backup.BackupRestoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StockProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Inserts a row with a single column and returns the URI of the new row, which later calls use
     * as an item URI.
     */
    private Uri insert(Uri uri, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return resolver.insert(uri, values);
    }

    private List<String> symbols() {
        List<String> symbols = new ArrayList<String>();
        // Sorting by _id gives insertion order, which the list comparisons below rely on.
        try (Cursor c = resolver.query(StockProvider.QUOTES_URI, new String[] { "_symbol" }, null, null, "_id")) {
            while (c.moveToNext()) {
                symbols.add(c.getString(0));
            }
        }
        return symbols;
    }

    @Test
    public void watchList() throws Exception {
        Uri aapl = insert(StockProvider.QUOTES_URI, "_symbol", "aapl");
        insert(StockProvider.QUOTES_URI, "_symbol", "msft");
        insert(StockProvider.QUOTES_URI, "_symbol", "goog");
        assertEquals(List.of("aapl", "msft", "goog"), symbols());

        ContentValues price = new ContentValues();
        price.put("_price", 12.5f);
        // An update through the item URI must touch exactly that row, so the count is 1.
        assertEquals(1, resolver.update(aapl, price, null, null));
        try (Cursor c = resolver.query(aapl, new String[] { "_symbol", "_price" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("aapl", c.getString(0));
            assertEquals(12.5f, c.getFloat(1), 0f);
        }

        // The file names follow symbol_interval. Two files belong to aapl and one to msft, to show
        // that deleting a quote removes only that symbol's files.
        for (String name : new String[] { "aapl_1d", "aapl_2y", "msft_1d" }) {
            try (FileOutputStream out = app.openFileOutput(name, 0)) {
                out.write(1);
            }
        }
        assertEquals(1, resolver.delete(aapl, null, null));
        assertFalse(app.getFileStreamPath("aapl_1d").exists());
        assertFalse(app.getFileStreamPath("aapl_2y").exists());
        assertTrue(app.getFileStreamPath("msft_1d").exists());

        // A delete by selection, not by item URI, must also remove the matching symbol's files.
        assertEquals(1, resolver.delete(StockProvider.QUOTES_URI, "_symbol=?", new String[] { "msft" }));
        assertFalse(app.getFileStreamPath("msft_1d").exists());
        assertEquals(List.of("goog"), symbols());
        // The search table numbers its rows on its own, so its first insert gets id 1 although
        // three quote rows were inserted before it.
        assertEquals(1, ContentUris.parseId(insert(StockProvider.SEARCH_URI, "_search", "apple")));
        try (Cursor c = resolver.query(StockProvider.SEARCH_URI, new String[] { "_search" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("apple", c.getString(0));
        }
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            // fail() throws AssertionError, which the catch below does not take. The test
            // therefore fails unless update itself throws IllegalArgumentException for a URI that
            // the provider does not match.
            resolver.update(Uri.parse("content://stock/other"), new ContentValues(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Idling the main looper delivers the broadcast to the receiver, which only records a
     * startService intent. Robolectric does not run that service on its own, so the recorded
     * intent is taken and the service is created, started once and destroyed by hand.
     */
    private void broadcast(String action, File folder) {
        app.sendBroadcast(new Intent(action)
                .putExtra(BackupRestoreService.EXTRA_FOLDER, folder.getPath())
                .putExtra(BackupRestoreService.EXTRA_MODEL, "test")
                .putExtra(BackupRestoreService.EXTRA_VERSION, "1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(StockDBBackupRestoreService.class, started).create().startCommand(0, 1).destroy();
    }

    @Test
    public void backupThenRestore() throws Exception {
        insert(StockProvider.QUOTES_URI, "_symbol", "aapl");
        File folder = Files.createTempDirectory("backup").toFile();
        broadcast(BackupRestoreService.ACTION_BACKUP, folder);
        // The backup keeps each file under its absolute path inside the folder. A database at
        // /data/…/stock.db therefore lands at folder/data/…/stock.db.
        assertTrue(new File(folder, app.getDatabasePath("stock.db").getPath()).isFile());

        resolver.delete(StockProvider.QUOTES_URI, null, null);
        insert(StockProvider.QUOTES_URI, "_symbol", "msft");
        // A file that is in the backup but not in the app's files before restore. The test expects
        // restore to leave it out, while the database comes back with only the aapl row it held at
        // backup time.
        File other = new File(folder, app.getFileStreamPath("other").getPath());
        other.getParentFile().mkdirs();
        other.createNewFile();
        broadcast(BackupRestoreService.ACTION_RESTORE, folder);

        assertEquals(List.of("aapl"), symbols());
        assertFalse(app.getFileStreamPath("other").exists());
    }
}
