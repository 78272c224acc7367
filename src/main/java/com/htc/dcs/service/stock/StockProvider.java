/*
 * Serves stock quotes and saved searches from a local SQLite database through a content provider
 * with quotes, quotes/<id> and search URIs. Every operation matches the URI with URL_MATCHER to
 * choose a table. Id URIs add an _id condition to the caller's selection. delete first runs query
 * to find the matching symbols and removes their cached chart files, and only then deletes the
 * rows. DatabaseHelper creates both tables on first database access and, on a version change,
 * drops and recreates them.
 */
package com.htc.dcs.service.stock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class StockProvider extends ContentProvider {

    private static final String DATABASE_NAME = "stock.db";
    /**
     * Raising this number triggers onUpgrade, which drops all stored quotes and searches.
     */
    private static final int DATABASE_VERSION = 1;

    public static final Uri QUOTES_URI = Uri.parse("content://stock/quotes");

    public static final Uri SEARCH_URI = Uri.parse("content://stock/search");

    /**
     * Maps paths under authority "stock" to the codes below; "#" matches only a numeric last
     * segment, so quotes/abc gives NO_MATCH.
     */
    private static final UriMatcher URL_MATCHER;
    private static final int QUOTES = 1;
    private static final int QUOTES_ID = 2;
    private static final int SEARCH = 3;

    private SQLiteOpenHelper mOpenHelper;

    private static StockProvider spInstance = null;

    static {
      URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
      URL_MATCHER.addURI("stock", "quotes", QUOTES);
      URL_MATCHER.addURI("stock", "quotes/#", QUOTES_ID);
      URL_MATCHER.addURI("stock", "search", SEARCH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Suffixes of the per-symbol cached files in the app's private files directory; symbol ABC
        // maps to abc_1d, abc_5d and so on up to abc_2y.
        String[] fileNameExpands = { "1d", "5d", "1m", "3m", "6m", "1y", "2y" };
        // Remove the cached chart files of each matched symbol before deleting the rows
        Cursor cur = query(uri, new String[]{ "_symbol" }, selection, selectionArgs, null);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                // String.valueOf turns a null symbol into the text "null" instead of throwing, and
                // the name is lowercased, so symbol ABC gives abc.
                String fileName = String.valueOf(cur.getString(0)).toLowerCase();
                for (int i = 0; i < fileNameExpands.length; i++) {
                    getContext().deleteFile(fileName + "_" + fileNameExpands[i]);
                }
            }
            cur.close();
        } else if (cur != null) {
            cur.close();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (URL_MATCHER.match(uri)) {
            case QUOTES: {
                count = db.delete("quotes", selection, selectionArgs);
                break;
            }
            case QUOTES_ID: {
                // Segment 1 is the id after "quotes", so quotes/42 yields "42".
                String quoteId = uri.getPathSegments().get(1);
                // The id condition is ANDed with the caller's selection when present: quotes/42
                // with selection "_type=1" deletes where "_id=42 AND (_type=1)".
                count =
                    db.delete("quotes", "_id="
                            + quoteId
                            + (!TextUtils.isEmpty(selection) ? " AND ("
                                    + selection + ')' : ""), selectionArgs);
                break;
            }
            default: {
                // Only quote URIs delete rows; any other match throws IllegalArgumentException.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri resultUri = null;
        // Values holding neither a _symbol nor a _search key insert nothing, and the method
        // returns null instead of a URI; either key passes the check for either table.
        if (values != null
                && (values.containsKey("_symbol") || values
                        .containsKey("_search"))) {

            long rowId = 0;
            Uri baseUri = null;
            switch (URL_MATCHER.match(uri)) {
                case QUOTES: {
                    // The second argument names the column to set to NULL for empty values, though
                    // the key check above already keeps values non-empty.
                    rowId = db.insert("quotes", "_symbol", values);
                    baseUri = QUOTES_URI;
                    break;
                }
                case SEARCH: {
                    rowId = db.insert("search", "_search", values);
                    baseUri = SEARCH_URI;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknow URI " + uri);
                }
            }

            if (rowId > 0) {
                resultUri = ContentUris.withAppendedId(baseUri, rowId);
            } else {
                throw new SQLException("Failed to insert row into " + uri);
            }
        }

        return resultUri;
    }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database, so creation fails only if that
        // constructor throws a RuntimeException; the exception is swallowed and false is returned.
        boolean result = false;
        try {
          mOpenHelper = new DatabaseHelper(getContext());
          spInstance = this;
          result = true;
      } catch (RuntimeException e) {
      }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URL_MATCHER.match(uri)) {
            case QUOTES: {
                qb.setTables("quotes");
                break;
            }
            case QUOTES_ID: {
                qb.setTables("quotes");
                // For quotes/<id>, the builder combines this id term with the caller's selection
                // using AND.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            }
            case SEARCH: {
                qb.setTables("search");
                break;
            }
        }

        // Opening the readable database here is what first creates the tables through
        // DatabaseHelper.onCreate when the file does not yet exist.
        Cursor cur =
                qb.query(mOpenHelper.getReadableDatabase(), projection,
                        selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the requested URI, so observers notified for that URI are told to
        // requery.
        cur.setNotificationUri(getContext().getContentResolver(), uri);
        return cur;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int updated = 0;
        // Uses the same URI handling as delete: quotes updates by selection alone, quotes/<id>
        // ANDs the id with it, and anything else throws.
        switch (URL_MATCHER.match(uri)) {
            case QUOTES: {
                updated =
                    db.update("quotes", values, selection, selectionArgs);
                break;
            }
            case QUOTES_ID: {
                String quoteId = uri.getPathSegments().get(1);
                updated =
                    db.update("quotes", values,
                            "_id="
                            + quoteId
                            + (!TextUtils.isEmpty(selection) ? " AND ("
                                    + selection + ")" : ""), selectionArgs);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return updated;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so it aliases the rowid, the id that insert returns and
            // that quotes/<id> URIs address.
            String CREATE_QUOTES_TABLE_SQL =
                "CREATE TABLE quotes ("
                + "_id INTEGER PRIMARY KEY,"
                + "_name TEXT,"
                + "_symbol TEXT,"
                + "_price FLOAT,"
                + "_change FLOAT,"
                + "_percent FLOAT,"
                + "_open FLOAT,"
                + "_high FLOAT,"
                + "_low FLOAT,"
                + "_volume LONG,"
                + "_link TEXT,"
                + "_type INTEGER,"
                + "_sequence FLOAT,"
                + "_updatetime LONG"
                + ");";

            String CREATE_SEARCH_TABLE_SQL =
                "CREATE TABLE search ("
                + "_id INTEGER PRIMARY KEY,"
                + "_search TEXT"
                + ");";
            db.execSQL(CREATE_QUOTES_TABLE_SQL);
            db.execSQL(CREATE_SEARCH_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String DROP_QUOTES_TABLE_SQL = "DROP TABLE IF EXISTS quotes";
            String DROP_SEARCH_TABLE_SQL = "DROP TABLE IF EXISTS search";
            db.execSQL(DROP_QUOTES_TABLE_SQL);
            db.execSQL(DROP_SEARCH_TABLE_SQL);
            onCreate(db);
        }
    }

}
