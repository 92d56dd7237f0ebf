/*
 * Holds the names shared by the database helper and the content provider: the provider authority
 * and the content URIs built from it, the integer codes the provider's UriMatcher returns for each
 * URI pattern, the table and column names used in the SQL, and the MIME types reported by getType.
 * The helper's CREATE statements and the provider's queries read the same constants, so renaming
 * one changes both sides.
 */
package br.com.bralelor.glossabio.data;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Defines table and column names for the dictionary database.
 */
public final class DictionaryContract {

    /**
     * Content URIs built from this string reach the provider only if it is registered under this
     * same authority.
     */
    public static final String AUTHORITY = "br.com.bralelor.glossabio.data.DictionaryProvider";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /* Path used by the search framework for suggestion queries */
    public static final String ANDROID_SUGGEST_QUERY = "search_suggest_query";

    // interface to dictionary
    public static final int CODE_SEARCH_SUGGEST = 1;
    /**
     * The codes must stay distinct, because the provider switches on the value the matcher returns
     * for each URI pattern.
     */
    public static final int CODE_DICTIONARY = 100;
    public static final int CODE_DICTIONARY_ID = 101;

    // interface to favorites
    public static final int CODE_FAVORITES = 102;
    public static final int CODE_FAVORITES_ID = 103;

    // interface to history
    public static final int CODE_HISTORY = 104;
    public static final int CODE_HISTORY_ID = 105;

    // commons fields
    public static final String COLUMN_WORD_ID = "word_id";
    /**
     * Holds epoch milliseconds, as written by the helper's insertHistory.
     */
    public static final String COLUMN_LAST_ACCESS = "last_access";

    /* MIME types returned by the provider */
    public static final String MIME_DICTIONARY_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE +
                    "/br.com.bralelor.glossabio";

    public static final String MIME_DEFINITION_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE +
                    "/br.com.bralelor.glossabio";

    public static final class DictionaryEntry {

        /* The TABLE_NAME of the dictionary database is used for the searchable dictionary. */
        public static final String TABLE_NAME = "FTSdictionary";
        public static final String SUGGEST_TEXT_1_NAME = "suggest_text_1";
        public final static String COLUMN_KEY_WORD_ASCII = "key_word_ascii";
        public final static String COLUMN_ETYMOLOGY = "etymology";
        public final static String COLUMN_DEFINITION = "definition";
        public static final Uri CONTENT_URI =
                DictionaryContract.CONTENT_URI.buildUpon().appendPath("dictionary").build();
        /**
         * Has the same value as SUGGEST_TEXT_1_NAME, which is the search framework's
         * suggest_text_1 column name, so the FTS column can be returned as suggestion text.
         */
        static final String COLUMN_SUGGEST_TEXT_1 = SUGGEST_TEXT_1_NAME;
    }

    public static final class FavoriteEntry {

        public static final String TABLE_NAME = "Favorite";

        public static final Uri CONTENT_URI =
                DictionaryContract.CONTENT_URI.buildUpon().appendPath("favorites").build();

    }

    public static final class HistoryEntry {

        public static final String TABLE_NAME = "History";

        public static final Uri CONTENT_URI =
                DictionaryContract.CONTENT_URI.buildUpon().appendPath("history").build();

    }

}
