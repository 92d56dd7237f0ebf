/*
 * Checks the dictionary provider through the content resolver against the packaged word list. It
 * covers building the table, suggestions that ignore accents and case, lookup by row id,
 * favorites, history, the upgrade from schema version one, MIME types, refused URIs and bulk
 * insert. Small helpers turn a cursor into one column's values, run a suggestion query, list the
 * words of a URI, and insert a favorite or history row at a directory URI with the word id
 * appended. The assertions count on each test starting without favorites or history.
 */
package br.com.bralelor.glossabio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import br.com.bralelor.glossabio.R;
import br.com.bralelor.glossabio.data.DictionaryContract.DictionaryEntry;
import br.com.bralelor.glossabio.data.DictionaryContract.FavoriteEntry;
import br.com.bralelor.glossabio.data.DictionaryContract.HistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the provider's jobs through the content resolver, reaching the provider that the manifest
 * declares.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryProviderTest {

    /**
     * The suggestion path that the search framework queries; suggest sends the typed text as the
     * only selection argument, as the framework does.
     */
    private static final Uri SUGGEST = Uri.parse("content://" + DictionaryContract.AUTHORITY + "/"
            + DictionaryContract.ANDROID_SUGGEST_QUERY);
    private static final String WORD = DictionaryEntry.SUGGEST_TEXT_1_NAME;
    private static final String WORD_ID = DictionaryContract.COLUMN_WORD_ID;
    /**
     * Selection for a lookup that also passes the row id as an argument; the table name qualifies
     * rowid because the same lookup returns the favorites' word id column.
     */
    private static final String BY_ROW_ID = DictionaryEntry.TABLE_NAME + ".rowid = ?";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** The given column of every row, or null for the provider's empty answer. */
    private static List<String> column(Cursor cursor, String column) {
        // Passes null through, so a test can assertNull the provider's answer when nothing matches
        // instead of getting an empty list.
        if (cursor == null) return null;
        List<String> values = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Reads by column name, so the projection's order does not matter; the cursor is
            // closed once every row is read.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values;
    }

    private List<String> suggest(String typed) {
        return column(resolver.query(SUGGEST, null, " ?", new String[]{typed}, null), WORD);
    }

    private List<String> words(Uri uri) {
        return column(resolver.query(uri, new String[]{WORD}, null, null, null), WORD);
    }

    /**
     * The word id goes both into the values and onto the URI's last segment, the same way
     * MainActivity records history; lastAccess is left out when null, because favorites carry
     * none.
     */
    private void insert(Uri directory, String wordId, Long lastAccess) {
        ContentValues values = new ContentValues();
        values.put(WORD_ID, wordId);
        if (lastAccess != null) values.put(DictionaryContract.COLUMN_LAST_ACCESS, lastAccess);
        resolver.insert(directory.buildUpon().appendPath(wordId).build(), values);
    }

    @Test
    public void buildsWholeDictionaryFromPackagedWordList() throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.definitions)))) {
            // Each line holds fields split by '#', and the word is the text before the first '#'.
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        }
        // Ordering by _ID lines each cursor position up with the line of the same index in the
        // file.
        Cursor cursor = resolver.query(DictionaryEntry.CONTENT_URI, new String[]{
                DictionaryEntry.TABLE_NAME + ".rowid", WORD, DictionaryEntry.COLUMN_KEY_WORD_ASCII}, null, null, BaseColumns._ID);
        assertEquals(lines.size(), cursor.getCount());
        for (int row = 0; row < lines.size(); row++) {
            cursor.moveToPosition(row);
            // Row ids start at 1 and follow line order, so the word on the first line gets rowid
            // 1.
            assertEquals(row + 1, cursor.getLong(0));
            assertEquals(lines.get(row).split("#")[0], cursor.getString(1));
        }
        cursor.moveToFirst();
        // The first word is stored as written, and its ASCII key has the accent removed and is
        // lower case.
        assertEquals("Ácido nucleico", cursor.getString(1));
        assertEquals("acido nucleico", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void blankLineInWordListOnlyTakesUpItsRowId() {
        Resources resources = context.getResources();
        // Wraps the application context so that the helper reads a three-line list whose middle
        // line is blank.
        Context withBlankLine = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream("Alelo#e#d\n\nGene#e#d\n".getBytes());
                    }
                };
            }
        };
        // Builds the database directly through the helper, so the wrapped resources are read
        // instead of the packaged list.
        Cursor cursor = new DictionaryDatabaseHelper(withBlankLine).getReadableDatabase().query(
                DictionaryEntry.TABLE_NAME, new String[]{"rowid", WORD}, null, null, null, null, "rowid");
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals(3, cursor.getLong(0));
        assertEquals("Gene", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void suggestsWordsBeginningWithTypedText() {
        Cursor cursor = resolver.query(SUGGEST, null, " ?", new String[]{"gen"}, null);
        // "gen" matches Gene and Genoma; Gene has rowid 8, and the intent data id carries the same
        // 8 as text, which becomes the path segment of a tapped suggestion.
        assertEquals(2, cursor.getCount());
        assertEquals(8, cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        assertEquals("Gene", cursor.getString(cursor.getColumnIndexOrThrow(WORD)));
        assertEquals("8", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        cursor.moveToNext();
        assertEquals("Genoma", cursor.getString(cursor.getColumnIndexOrThrow(WORD)));
        cursor.close();
    }

    @Test
    public void suggestionsIgnoreAccentsAndCaseSortByKeyAndAreNullForNoMatch() {
        // "ÓRG" reduces to "org" and matches both words; their keys "organela" and "orgao" first
        // differ at 'n' and 'o', so Organela comes first.
        assertEquals(List.of("Organela", "Órgão"), suggest("ÓRG"));
        // "acido nucleico" sorts before "alelo" because 'c' comes before 'l'.
        assertEquals(List.of("Ácido nucleico", "Alelo"), suggest("a"));
        assertNull(suggest("xyz"));
    }

    @Test
    public void findsWordByRowIdAndTellsWhetherItIsFavorite() {
        Uri uri = DictionaryEntry.CONTENT_URI.buildUpon().appendPath("3").build();
        String[] projection = {WORD, DictionaryEntry.COLUMN_ETYMOLOGY, DictionaryEntry.COLUMN_DEFINITION, WORD_ID};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        assertEquals(1, cursor.getCount());
        assertEquals("Célula", cursor.getString(0));
        assertEquals("Do latim cellula, \"pequena cela\"", cursor.getString(1));
        assertEquals("Menor unidade estrutural e funcional dos seres vivos.", cursor.getString(2));
        // Célula is not yet a favorite, so its favorite word id is null.
        assertNull(cursor.getString(3));
        cursor.close();

        insert(FavoriteEntry.CONTENT_URI, "3", null);
        cursor = resolver.query(uri, projection, BY_ROW_ID, new String[]{"3"}, null);
        // After row 3 is favorited, the same lookup returns its word id "3".
        assertEquals("3", cursor.getString(3));
        cursor.close();
    }

    @Test
    public void addsListsAndRemovesFavorites() {
        insert(FavoriteEntry.CONTENT_URI, "3", null);
        insert(FavoriteEntry.CONTENT_URI, "9", null);
        assertEquals(List.of("Célula", "Genoma"), words(FavoriteEntry.CONTENT_URI));

        Uri item = FavoriteEntry.CONTENT_URI.buildUpon().appendPath("3").build();
        // Deleting a single favorite by its item URI reports one row removed.
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(List.of("Genoma"), words(FavoriteEntry.CONTENT_URI));
    }

    @Test
    public void recordsRevisitsOnceListsAndClearsHistory() {
        insert(HistoryEntry.CONTENT_URI, "5", 100L);
        insert(HistoryEntry.CONTENT_URI, "12", 200L);
        // A second visit to word 5 replaces its earlier row rather than adding one, so only two
        // rows remain.
        insert(HistoryEntry.CONTENT_URI, "5", 300L);
        Cursor cursor = resolver.query(HistoryEntry.CONTENT_URI,
                new String[]{WORD, DictionaryContract.COLUMN_LAST_ACCESS}, null, null, DictionaryContract.COLUMN_LAST_ACCESS);
        assertEquals(2, cursor.getCount());
        // In ascending order of last access, word 12 (Órgão, at 200) comes before word 5
        // (Ecologia, now at 300).
        assertEquals("Órgão", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("Ecologia", cursor.getString(0));
        assertEquals(300, cursor.getLong(1));
        cursor.close();

        assertEquals(2, resolver.delete(HistoryEntry.CONTENT_URI, null, null));
        // An empty history gives null, not an empty list.
        assertNull(words(HistoryEntry.CONTENT_URI));
    }

    @Test
    public void upgradeFromVersionOneMovesFavoritesAndDatedWordsUnderSameIds() {
        // Writes a version-one database under the provider's file name, with is_favorite and date
        // columns and rows 2, 5, 8 and 9.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dictionary"), null);
        v1.execSQL("CREATE TABLE " + DictionaryEntry.TABLE_NAME + " (" + WORD + ", is_favorite INTEGER, date INTEGER)");
        v1.execSQL("INSERT INTO " + DictionaryEntry.TABLE_NAME + " (rowid, " + WORD + ", is_favorite, date) VALUES"
                + " (2, 'alelo', 1, NULL), (5, 'ecologia', 0, 1500000000000), (8, 'gene', 1, 1600000000000), (9, 'genoma', 0, NULL)");
        v1.setVersion(1);
        v1.close();

        // Opening the database through the provider runs the upgrade, after which the dictionary
        // holds the 14 packaged words instead of the four old rows.
        assertEquals(14, words(DictionaryEntry.CONTENT_URI).size());
        // The rows with is_favorite 1 (2 and 8) become favorites and now show the packaged
        // spelling.
        assertEquals(List.of("Alelo", "Gene"), words(FavoriteEntry.CONTENT_URI));
        // The rows with a non-null date (5 and 8) become history entries.
        assertEquals(List.of("Ecologia", "Gene"), words(HistoryEntry.CONTENT_URI));
    }

    @Test
    public void givesTypesAndRefusesUnknownOrUnsupportedUris() {
        // Calls the provider itself, so its exceptions reach assertThrows directly.
        ContentProvider provider = resolver.acquireContentProviderClient(DictionaryContract.AUTHORITY).getLocalContentProvider();
        assertEquals(DictionaryContract.MIME_DICTIONARY_TYPE, provider.getType(SUGGEST));
        assertEquals(DictionaryContract.MIME_DEFINITION_TYPE,
                provider.getType(DictionaryEntry.CONTENT_URI.buildUpon().appendPath("3").build()));

        Uri unknown = Uri.parse("content://" + DictionaryContract.AUTHORITY + "/words");
        Uri favorite = FavoriteEntry.CONTENT_URI.buildUpon().appendPath("3").build();
        ContentValues values = new ContentValues();
        values.put(WORD_ID, "3");
        // Each operation works only on its own URIs: a favorite item can't be queried, and the
        // favorites directory takes neither insert nor delete.
        assertThrows(IllegalArgumentException.class, () -> provider.query(unknown, new String[]{WORD}, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.query(favorite, new String[]{WORD}, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.insert(unknown, values));
        assertThrows(IllegalArgumentException.class, () -> provider.insert(FavoriteEntry.CONTENT_URI, values));
        assertThrows(IllegalArgumentException.class, () -> provider.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.delete(FavoriteEntry.CONTENT_URI, null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(unknown));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(FavoriteEntry.CONTENT_URI));
        // Update is refused for every URI with a different exception type.
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(favorite, values, null, null));
    }

    @Test
    public void bulkInsertCountsTheRowsAccepted() {
        ContentValues added = new ContentValues();
        added.put("rowid", 20);
        added.put(WORD, "Tecido");
        added.put(DictionaryEntry.COLUMN_KEY_WORD_ASCII, "tecido");
        ContentValues takenRowId = new ContentValues(added);
        takenRowId.put("rowid", 1);
        // Rowid 1 is already taken, so the second row is refused without an exception and only one
        // row is counted.
        assertEquals(1, resolver.bulkInsert(DictionaryEntry.CONTENT_URI, new ContentValues[]{added, takenRowId}));
        // The added row can be found through its ASCII key.
        assertEquals(List.of("Tecido"), suggest("tec"));
    }
}
