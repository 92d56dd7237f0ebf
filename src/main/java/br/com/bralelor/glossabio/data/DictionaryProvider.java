package br.com.bralelor.glossabio.data;

import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_DICTIONARY;
import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_DICTIONARY_ID;
import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_FAVORITES;
import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_FAVORITES_ID;
import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_HISTORY;
import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_HISTORY_ID;
import static br.com.bralelor.glossabio.data.DictionaryContract.CODE_SEARCH_SUGGEST;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import br.com.bralelor.glossabio.data.DictionaryContract.DictionaryEntry;
import br.com.bralelor.glossabio.data.DictionaryContract.FavoriteEntry;
import br.com.bralelor.glossabio.data.DictionaryContract.HistoryEntry;
import br.com.bralelor.glossabio.util.Diacritics;

import java.util.HashMap;

/**
 * Content provider over the FTS dictionary table and the Favorite and History tables, addressed by
 * the URIs registered in the static block below.
 */
public class DictionaryProvider extends ContentProvider {


    /**
     * Shared by all instances; built once in the static initializer and only read afterwards.
     */
    private static final UriMatcher uriMatcher;

    /*
     * Maps every Uri supported by this ContentProvider to one of the codes declared in
     * {@link DictionaryContract}.
     */
    static {
        // NO_MATCH makes match() return -1 for unregistered URIs, which every switch below sends
        // to its default branch and an IllegalArgumentException.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = DictionaryContract.AUTHORITY;

// Dictionary entries and search suggestions
        matcher.addURI(authority, "dictionary", DictionaryContract.CODE_DICTIONARY);
        // "#" matches only a numeric segment, so "dictionary/abc" falls through to NO_MATCH.
        matcher.addURI(authority, "dictionary/#", DictionaryContract.CODE_DICTIONARY_ID);
        // The search framework may send the suggest path with or without a trailing query segment;
        // both forms map to the same code.
        matcher.addURI(authority, DictionaryContract.ANDROID_SUGGEST_QUERY, DictionaryContract.CODE_SEARCH_SUGGEST);
        // "*" accepts any text segment, including one holding the typed query.
        matcher.addURI(authority, DictionaryContract.ANDROID_SUGGEST_QUERY + "/*", DictionaryContract.CODE_SEARCH_SUGGEST);

// Favorites
        matcher.addURI(authority, "favorites", DictionaryContract.CODE_FAVORITES);
        matcher.addURI(authority, "favorites/#", DictionaryContract.CODE_FAVORITES_ID);

// History
        matcher.addURI(authority, "history", DictionaryContract.CODE_HISTORY);
        matcher.addURI(authority, "history/#", DictionaryContract.CODE_HISTORY_ID);

        // Assigned only after every addURI call, so the static field is never seen half-built.
        uriMatcher = matcher;
    }


    /* Maps the requested column names to the columns returned by the queries */
    private final HashMap<String, String> projectionMap;

    {
        // Keys are the names callers may ask for; values are the SQL emitted. SQLiteQueryBuilder
        // drops or rejects requested columns that are not keys here.
        projectionMap = new HashMap<>();
        // Exposes the FTS rowid as _id, which cursor adapters require.
        projectionMap.put(DictionaryEntry.TABLE_NAME + ".rowid", DictionaryEntry.TABLE_NAME + ".rowid AS " + BaseColumns._ID);
        // The suggestion's intent data id and shortcut id are both the dictionary rowid, so a
        // tapped suggestion carries the word's row id.
        projectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, DictionaryEntry.TABLE_NAME + ".rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        projectionMap.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, DictionaryEntry.TABLE_NAME + ".rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        projectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, DictionaryEntry.COLUMN_SUGGEST_TEXT_1);
        projectionMap.put(DictionaryEntry.COLUMN_KEY_WORD_ASCII, DictionaryEntry.COLUMN_KEY_WORD_ASCII);
        projectionMap.put(DictionaryEntry.COLUMN_ETYMOLOGY, DictionaryEntry.COLUMN_ETYMOLOGY);
        projectionMap.put(DictionaryEntry.COLUMN_DEFINITION, DictionaryEntry.COLUMN_DEFINITION);
        projectionMap.put(DictionaryContract.COLUMN_WORD_ID, DictionaryContract.COLUMN_WORD_ID);
        projectionMap.put(DictionaryContract.COLUMN_LAST_ACCESS, DictionaryContract.COLUMN_LAST_ACCESS);
    }

    /* Used to notify observers of changes in the data */
    private ContentResolver resolver;

    /* A helper class to manage database creation and version management. */
    private DictionaryDatabaseHelper dbHelper;

    /**
     * Runs a query on the given tables through a SQLiteQueryBuilder using the projection map.
     *
     * @param table         The tables to query
     * @param selection     An optional restriction to apply to rows when querying
     * @param selectionArgs The values replacing the ?s in selection
     * @param projection    The list of columns to put into the cursor. @see SQLiteQueryBuilder.query
     * @param sortOrder     How the rows in the cursor should be sorted.
     * @return A cursor containing the results of the query, or null if there are none.
     */
    private Cursor queryTables(String table, String selection, String[] selectionArgs, String[] projection, String sortOrder) {
        // Stays null when the query yields no rows, and callers must handle that instead of an
        // empty cursor.
        Cursor cursor = null;

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

        sqLiteQueryBuilder.setTables(table);

        // Applied for every table, joined ones included, so only mapped column names can be
        // requested.
        sqLiteQueryBuilder.setProjectionMap(projectionMap);

        cursor = sqLiteQueryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        if (null != cursor) {
            // An empty result is closed here and turned into null; callers test for null, not
            // getCount() == 0.
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Inserts all the given rows into the dictionary table within a single transaction.
     *
     * @param uri    The incoming Insert URI.
     * @param values array of ContentValues containing the data rows to be inserted
     * @return The number of rows that were successfully inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Counts only rows that db.insert accepted; a row that fails returns -1 and is skipped
        // without aborting the batch.
        int rowsInserted = 0;
        // The URI is not matched: every call writes into the dictionary table, whatever URI is
        // given.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction for the whole array, so a large import is committed once instead of once
        // per row.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long insert = db.insert(DictionaryEntry.TABLE_NAME, null, value);
                if (insert != -1) rowsInserted++;
            }
            // Reached only if the loop did not throw; otherwise endTransaction rolls back every
            // row of the batch.
            db.setTransactionSuccessful();
        } finally {
            // No change notification is sent after a bulk insert.
            db.endTransaction();
        }
        return rowsInserted;
    }

    /**
     * Deletes data at a given URI with optional arguments for more fine-grained deletions.
     *
     * @param uri           The full URI to query
     * @param selection     An optional restriction to apply to rows when deleting (all rows, or the
     *                      item of an item URI, if null)
     * @param selectionArgs The values replacing the ?s in selection
     * @return The number of rows deleted
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // "1" as the WHERE clause deletes every row and makes SQLite report the number deleted.
        if (selection == null) selection = "1";

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // Favorites are deleted only through the item URI and history only through the directory
        // URI; the other forms throw.
        switch (uriMatcher.match(uri)) {
            case CODE_FAVORITES_ID:
                // The id in the URI is the favorite's word_id, and is added to the caller's selection.
                count = db.delete(FavoriteEntry.TABLE_NAME,
                        DatabaseUtils.concatenateWhere(selection, DictionaryContract.COLUMN_WORD_ID + " = ?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}));
                break;
            case CODE_HISTORY:
                count = db.delete(HistoryEntry.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // notify all listeners of changes and return itemCount
        if (count != 0) resolver.notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the MIME type of the given Uri, which can either be a specific row or a directory.
     *
     * @param uri The URI to match and determine what kind of Uri it represents.
     * @return A matching MIME type for the passed in Uri
     */
    @Override
    public String getType(Uri uri) {
        String mimeType;
        // Only the suggest and single-dictionary URIs have a type; every other registered URI
        // throws here.
        switch (uriMatcher.match(uri)) {
            // Uri is a directory
            case CODE_SEARCH_SUGGEST:
                mimeType = DictionaryContract.MIME_DICTIONARY_TYPE;
                break;
            // Uri is a single entry
            case CODE_DICTIONARY_ID:
                mimeType = DictionaryContract.MIME_DEFINITION_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return mimeType;
    }

    /**
     * Inserts a row into the favorites or, replacing an existing entry, into the history.
     *
     * @param uri    The content:// URI of the insertion request.
     * @param values A set of column_name/value pairs to add to the database.
     * @return The given uri
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Either a row id or -1 from a failed insert.
        long id;

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only the item URIs are accepted for inserting; "favorites" and "history" without an id
        // throw.
        switch (uriMatcher.match(uri)) {

            case CODE_FAVORITES_ID:
                // Favorite has no UNIQUE column, so inserting the same word twice stores two rows.
                id = db.insert(FavoriteEntry.TABLE_NAME, null, values);
                break;

            case CODE_HISTORY_ID:
                // History.word_id is UNIQUE, so revisiting a word replaces its row and keeps one
                // entry per word with the newest last_access.
                id = db.insertWithOnConflict(HistoryEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified only on success; the returned URI is the request URI, not one for
        // the new row, even when the insert failed.
        if (id != -1) resolver.notifyChange(uri, null);
        return uri;
    }

    /**
     * Creates the database helper and keeps the content resolver.
     *
     * @return true, the provider is always loaded
     */
    @Override
    public boolean onCreate() {
        // The helper is created here, but its database is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        final Context context = getContext();
        dbHelper = new DictionaryDatabaseHelper(context);
        assert context != null;
        resolver = context.getContentResolver();
        return true;
    }


    /**
     * Queries the dictionary, the search suggestions, the favorites or the history.
     *
     * @param uri           The URI of the query
     * @param projection    The list of columns to put into the cursor
     * @param selection     The columns to filter by (this is the WHERE clause)
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values in selectionArgs, IN ORDER of how they appear
     * @param sortOrder     How to order the rows (in SQL)
     * @return A cursor containing the results of the query, or null if there are none.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        Cursor cursor;

        switch (uriMatcher.match(uri)) {

            // suggestions shown in the search box, matching the typed prefix
            case CODE_SEARCH_SUGGEST:
                // selectionArgs[0] must hold the typed text; the suggest URI has to be declared
                // with a selection so the framework passes it as an argument.
                // The trailing "*" turns the term into an FTS prefix query, e.g. "ácido" becomes
                // "acido*", matching the accent-free key column.
                selectionArgs = new String[]{Diacritics.removeDiacriticalMarks(selectionArgs[0]) + "*"};
                // Caller selection, arguments, sort order and projection are all replaced for
                // suggestions.
                selection = DictionaryEntry.COLUMN_KEY_WORD_ASCII + " MATCH ?";
                sortOrder = DictionaryEntry.COLUMN_KEY_WORD_ASCII;
                projection = new String[]{
                        DictionaryEntry.TABLE_NAME + ".rowid",
                        DictionaryEntry.COLUMN_SUGGEST_TEXT_1,
                        // Column alias the search framework reads to build the intent for a
                        // tapped suggestion.
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
                };
                cursor = queryTables(DictionaryEntry.TABLE_NAME, selection, selectionArgs, projection, sortOrder);
                break;
            // LEFT JOIN keeps the word when it has no favorite row; favorite columns are then
            // null, which tells whether the word is a favorite.
            case CODE_DICTIONARY_ID:
                String table = DictionaryEntry.TABLE_NAME
                        + " LEFT JOIN "+FavoriteEntry.TABLE_NAME + " ON " + DictionaryEntry.TABLE_NAME + ".rowid = " + DictionaryContract.COLUMN_WORD_ID;
                        // The id in the URI is the word's rowid, and is added to the caller's selection.
                        cursor = queryTables(table,
                                DatabaseUtils.concatenateWhere(selection, DictionaryEntry.TABLE_NAME + ".rowid = ?"),
                                DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}),
                                projection, null);
                break;
            case CODE_DICTIONARY:
                // Selection and arguments are ignored for the directory URI; all dictionary rows
                // come back.
                cursor = queryTables(DictionaryEntry.TABLE_NAME, null, null, projection, sortOrder);
                break;
            case CODE_FAVORITES:
                // Inner JOIN returns only words that have a favorite row.
                table = DictionaryEntry.TABLE_NAME
                        + " JOIN "+FavoriteEntry.TABLE_NAME + " ON " + DictionaryEntry.TABLE_NAME + ".rowid = " + DictionaryContract.COLUMN_WORD_ID;
                cursor = queryTables(table, selection, selectionArgs, projection, sortOrder);
                break;
            case CODE_HISTORY:
                // Inner JOIN returns only words present in History.
                table = DictionaryEntry.TABLE_NAME
                        + " JOIN "+HistoryEntry.TABLE_NAME + " ON " + DictionaryEntry.TABLE_NAME + ".rowid = " + DictionaryContract.COLUMN_WORD_ID;
                cursor = queryTables(table, selection, selectionArgs, projection, sortOrder);
                break;

            // By default, we assume a bad URI
            default:
                // Also reached by URIs that are registered but not queryable here, such as
                // "favorites/#" and "history/#".
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        /* Let the cursor be notified when the data at this URI changes */
        if (null != cursor)
            cursor.setNotificationUri(resolver, uri);

        // May be null when nothing matched.
        return cursor;
    }

    /**
     * Updates are not supported.
     *
     * @param uri           The URI of the update request
     * @param values        A set of column_name/value pairs to update in the database.
     * @param selection     An optional restriction to apply to rows when updating
     * @param selectionArgs The values replacing the ?s in selection
     * @return never returns
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Callers must not update through this provider; history changes go through insert with
        // replace.
        throw new UnsupportedOperationException();

    }


}
