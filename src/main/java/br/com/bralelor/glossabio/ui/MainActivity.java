package br.com.bralelor.glossabio.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import br.com.bralelor.glossabio.R;
import br.com.bralelor.glossabio.data.DictionaryContract;
import br.com.bralelor.glossabio.data.DictionaryContract.DictionaryEntry;
import br.com.bralelor.glossabio.data.DictionaryContract.HistoryEntry;

import java.util.Date;

/**
 * Launcher activity: searches the dictionary and shows the word of a tapped suggestion.
 */
public class MainActivity extends SearchActivity {

    /**
     * The layout is set before the intent is handled, as handling a tapped suggestion fills views
     * of this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initSearchView();
        handleIntent(getIntent());
    }

    /**
     * Searches and tapped suggestions reach the running activity here, as it is single top.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return this intent from now on, not the one that first started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Shows the word whose row id ends the intent's data, and records the visit in the history.
     *
     * @param intent the intent of a tapped suggestion
     */
    @Override
    public void onViewIntent(Intent intent) {
        // Kept as text, as the upgrade code stores word ids, so that a revisit meets the UNIQUE
        // word_id of the same row.
        String id = intent.getData().getLastPathSegment();
        Cursor cursor = getContentResolver().query(intent.getData(),
                new String[]{DictionaryEntry.SUGGEST_TEXT_1_NAME, DictionaryEntry.COLUMN_ETYMOLOGY,
                        DictionaryEntry.COLUMN_DEFINITION}, null, null, null);
        // The provider answers null when no row matches.
        if (cursor == null) return;
        // A new cursor sits before its first row, so it must be moved before any column is read.
        cursor.moveToFirst();
        ((TextView) findViewById(R.id.word)).setText(cursor.getString(0));
        ((TextView) findViewById(R.id.etymology)).setText(cursor.getString(1));
        ((TextView) findViewById(R.id.definition)).setText(cursor.getString(2));
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(DictionaryContract.COLUMN_WORD_ID, id);
        // Milliseconds since the epoch; the history is listed by this column, so a revisit moves
        // the word to the end.
        values.put(DictionaryContract.COLUMN_LAST_ACCESS, new Date().getTime());
        // The word id goes both in the path and in the values; a second visit to a word keeps one
        // history row and only renews its time.
        getContentResolver().insert(HistoryEntry.CONTENT_URI.buildUpon().appendPath(id).build(), values);
    }
}
