/*
 * Creates and upgrades the SQLite database behind the provider: an FTS3 dictionary table filled
 * from a raw text resource, plus Favorite and History tables whose word_id points at dictionary
 * rowids. onCreate builds all three tables and loads every resource line in one transaction.
 * onUpgrade drops and rebuilds only the dictionary, and the other two tables survive because they
 * are created IF NOT EXISTS. For a version 1 database it first reads favorites and stale entries
 * from the old table, then writes them into the new tables after onCreate.
 */
package br.com.bralelor.glossabio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import br.com.bralelor.glossabio.R;
import br.com.bralelor.glossabio.util.Diacritics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides access to a database of words. The dictionary table is filled
 * from a raw resource packaged with the application.
 */
final class DictionaryDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which rebuilds the dictionary from the
     * resource.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Needed in onCreate to open the raw definitions resource.
     */
    private final Context context;


    DictionaryDatabaseHelper(Context context) {
        super(context, "dictionary", null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The transaction commits only after the whole loop; an exception rolls back every row in
     * endTransaction. A row whose insert returns -1 is skipped and not counted.
     */
    private static int insertValues(SQLiteDatabase db, List<ContentValues> values) {
        int rowsInserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                long insert = db.insert(DictionaryContract.DictionaryEntry.TABLE_NAME, null, value);
                if (insert != -1) rowsInserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowsInserted;
    }


    /* Return a List of word_id (AKA row id) whose date is before now, oldest first */
    private static List<String> getStaleWordIds(SQLiteDatabase db) {
        // "Now" is passed as a millisecond string. It runs only from onUpgrade, against the
        // version 1 table before that table is dropped.
        String[] selectionArgs = {String.valueOf(new Date().getTime())};
        Cursor staleHistoryCursor = db.query(DictionaryContract.DictionaryEntry.TABLE_NAME, new String[]{DictionaryContract.DictionaryEntry.TABLE_NAME + ".rowid"}, "date < ?", selectionArgs, null, null, "date ASC");
        List<String> ids = new ArrayList<>(staleHistoryCursor.getCount());
        // An empty result returns the empty list, after closing the cursor.
        if ( ! staleHistoryCursor.moveToFirst() ) {
            staleHistoryCursor.close();
            return ids;
        }
        do {
            ids.add(staleHistoryCursor.getString(0));
        } while (staleHistoryCursor.moveToNext());

        // release the cursor
        staleHistoryCursor.close();

        return ids;
    }

    /**
     * Inserts one row per id with no transaction, and ignores the insert result.
     */
    private static void insertFavorites(List<String> favoritesIds, SQLiteDatabase db) {
        for (int i = 0; i < favoritesIds.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put(DictionaryContract.COLUMN_WORD_ID, favoritesIds.get(i));
            db.insert(DictionaryContract.FavoriteEntry.TABLE_NAME, null, cv);
        }
    }

    /**
     * Each row takes the clock at its own insert, so ids given oldest first receive non-decreasing
     * last_access values, keeping their order.
     */
    private static void insertHistory(List<String> staleWordIds, SQLiteDatabase db) {
        for (int i = 0; i < staleWordIds.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put(DictionaryContract.COLUMN_WORD_ID, staleWordIds.get(i));
            cv.put(DictionaryContract.COLUMN_LAST_ACCESS, (new Date().getTime()));
            db.insert(DictionaryContract.HistoryEntry.TABLE_NAME, null, cv);
        }
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
/* Switch the journal mode to DELETE. The PRAGMA returns a row, so it is run as a query
 * and the cursor is closed before super.onConfigure(db). */
        Cursor c = db.rawQuery("PRAGMA main.journal_mode=DELETE;", null);
        c.moveToNext();
        c.close();

        super.onConfigure(db);
    }


    @Override
    public final void onCreate(SQLiteDatabase db) {

        // FTS3 assigns rowid implicitly; onCreate sets it explicitly for each row.
        final String CREATE_FTS_TABLE = "CREATE VIRTUAL TABLE " + DictionaryContract.DictionaryEntry.TABLE_NAME + " USING fts3 (" +
                DictionaryContract.DictionaryEntry.COLUMN_SUGGEST_TEXT_1 + ", " +
                DictionaryContract.DictionaryEntry.COLUMN_KEY_WORD_ASCII + "," +
                DictionaryContract.DictionaryEntry.COLUMN_ETYMOLOGY + "," +
                DictionaryContract.DictionaryEntry.COLUMN_DEFINITION + ");";

        final String CREATE_FAVORITES_TABLE = "CREATE TABLE IF NOT EXISTS " + DictionaryContract.FavoriteEntry.TABLE_NAME +
                " (" + DictionaryContract.COLUMN_WORD_ID + ",FOREIGN KEY " + "(" + DictionaryContract.COLUMN_WORD_ID + ")" + " REFERENCES " + DictionaryContract.DictionaryEntry.TABLE_NAME + "(rowid)" + " );";

        // UNIQUE on word_id lets the provider's CONFLICT_REPLACE insert replace a word's existing
        // row, refreshing last_access instead of adding a duplicate.
        final String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " + DictionaryContract.HistoryEntry.TABLE_NAME +
                " (" + DictionaryContract.COLUMN_WORD_ID + " UNIQUE, " + DictionaryContract.COLUMN_LAST_ACCESS + ",FOREIGN KEY " + "(" + DictionaryContract.COLUMN_WORD_ID + ")" + " REFERENCES " + DictionaryContract.DictionaryEntry.TABLE_NAME + "(rowid)" + " );";

        // create table
        db.execSQL(CREATE_FTS_TABLE);
        // IF NOT EXISTS matters on upgrade: onUpgrade drops only the dictionary table, so
        // favorites and history are kept.
        db.execSQL(CREATE_FAVORITES_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);


        /* populate it from local source: one "word#etymology#definition" entry per line,
         * a line with an empty word only takes up a row id */
        try {
            // rowId advances on every line, skipped ones included, so a word's rowid equals its
            // line number. Favorite and History word_ids therefore still point to the same words
            // after a rebuild, as long as the resource keeps its line positions.
            long rowId = 1;
            InputStream stream = context.getResources().openRawResource(R.raw.definitions);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            // Only an initial capacity; the list grows past it.
            List<ContentValues> values = new ArrayList<>(1005);
            try {
                String line;
                String word,etymology,definition;
                while ((line = reader.readLine()) != null) {
                    String[] split = TextUtils.split(line, "#");
                    // A blank line splits into no fields at all.
                    word = split.length > 0 ? split[0] : "";
                    // A line starting with "#" also yields an empty first field and is skipped,
                    // e.g. "#a#b" only uses up a row id.
                    if(word.isEmpty()) { rowId++; continue;}
                    // Trimming comes after the emptiness test, so a word made only of spaces is
                    // not skipped.
                    word= word.trim();
                    // Every non-skipped line must have at least three fields; any fields past the
                    // third are ignored.
                    etymology = split[1].trim();
                    definition = split[2].trim();

                    ContentValues cv = new ContentValues();
                    cv.put("rowid", rowId);
                    cv.put(DictionaryContract.DictionaryEntry.COLUMN_SUGGEST_TEXT_1, word);
                    // The lowercase, accent-free key is what the provider's suggestion MATCH query
                    // searches.
                    cv.put(DictionaryContract.DictionaryEntry.COLUMN_KEY_WORD_ASCII,
                            Diacritics.removeDiacriticalMarks(word).toLowerCase()
                    );
                    cv.put(DictionaryContract.DictionaryEntry.COLUMN_ETYMOLOGY, etymology);
                    cv.put(DictionaryContract.DictionaryEntry.COLUMN_DEFINITION, definition);
                    values.add(cv);
                    rowId++;
                }
            } finally {
                // Closing the reader also closes the resource stream, even when reading fails.
                reader.close();
            }
            // Rows are written only after the whole file is read, in one transaction; the inserted
            // count is not used.
            insertValues(db, values);
        } catch (IOException e) {
            // Wrapping the IOException makes it escape onCreate, so database creation fails
            // instead of leaving an empty dictionary.
            throw new RuntimeException(e);
        }


    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> favoriteIds = null;
        List<String> staleWordIds = null;
        // The old rows must be read here, before the drop, and written only after onCreate has
        // created the Favorite and History tables.
        if (oldVersion == 1) {
                    /* version 1 marked favorites with an is_favorite flag in the dictionary
                     * table; collect them to move them into the Favorite table.
                     * */
            String[] columns = new String[]{DictionaryContract.DictionaryEntry.TABLE_NAME + ".rowid"};
            String selection = "is_favorite" + " = ?";
            String[] selectionArgs = {"1"};
            Cursor favoritesCursor = db.query(DictionaryContract.DictionaryEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            favoriteIds = new ArrayList<>(favoritesCursor.getCount());
            if (!favoritesCursor.moveToFirst()) {
                favoritesCursor.close();
            } else {
                do {
                    favoriteIds.add(favoritesCursor.getString(0));
                } while (favoritesCursor.moveToNext());

                    /* release the cursor */
                favoritesCursor.close();
            }
            staleWordIds = getStaleWordIds(db);
        }

        // Runs for every old version: the dictionary is always rebuilt from the resource.
        db.execSQL("DROP TABLE IF EXISTS " + DictionaryContract.DictionaryEntry.TABLE_NAME);
        onCreate(db);
        if (oldVersion == 1) {
            // The lists are non-null only on this branch, where they were filled above.
            insertFavorites(favoriteIds, db);
            insertHistory(staleWordIds, db);
        }
    }
}
