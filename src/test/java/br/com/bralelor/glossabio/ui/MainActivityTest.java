/*
 * Drives the launcher activity under Robolectric the way the system would. It starts the activity
 * from the package's launch intent, asks the search framework for suggestions for typed text, and
 * then sends the intent a tapped suggestion produces, followed by a search intent.
 * HostSearchManager builds the searchable info from the activity's manifest meta-data, so
 * getSuggestions can reach the provider. The test checks the word shown, the history row written
 * and the text left in the search view.
 */
package br.com.bralelor.glossabio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import br.com.bralelor.glossabio.R;
import br.com.bralelor.glossabio.data.DictionaryContract;
import br.com.bralelor.glossabio.data.DictionaryContract.HistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts the app from its launcher intent, then sends it what a tapped suggestion and a search send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.HostSearchManager.class)
public class MainActivityTest {

    /** The host's part of search: reads the activity's searchable configuration from the manifest. */
    @Implements(SearchManager.class)
    public static class HostSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // Parses the activity's meta-data with the framework's own SearchableInfo reader; the
            // final 0 is the user id.
            return SearchableInfo.getActivityMetaData(context, context.getPackageManager()
                    .getActivityInfo(component, PackageManager.GET_META_DATA), 0);
        }
    }

    @Test
    public void showsTappedSuggestionRecordsItAndKeepsSearchedText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launch intent rather than being named, so the test
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        // The suggestion the search framework gets for the typed text, and the intent a tap sends.
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchable = searchManager.getSearchableInfo(activity.getComponentName());
        // The accented prefix "célu" still matches Célula, whose id is 3; at most 10 rows are
        // asked for.
        Cursor suggestion = searchManager.getSuggestions(searchable, "célu", 10);
        suggestion.moveToFirst();
        String id = suggestion.getString(suggestion.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        suggestion.close();
        // The action and data come from the searchable configuration, with the id appended as the
        // last path segment that onViewIntent reads.
        controller.newIntent(new Intent(searchable.getSuggestIntentAction(),
                Uri.parse(searchable.getSuggestIntentData() + "/" + id)));

        assertEquals("Célula", ((TextView) activity.findViewById(R.id.word)).getText().toString());
        assertEquals("Do latim cellula, \"pequena cela\"",
                ((TextView) activity.findViewById(R.id.etymology)).getText().toString());
        assertEquals("Menor unidade estrutural e funcional dos seres vivos.",
                ((TextView) activity.findViewById(R.id.definition)).getText().toString());
        Cursor history = context.getContentResolver().query(HistoryEntry.CONTENT_URI,
                new String[]{DictionaryContract.COLUMN_WORD_ID}, null, null, null);
        assertNotNull(history);
        // The visit wrote exactly one history row, with the word id stored as the text "3".
        assertEquals(1, history.getCount());
        assertEquals("3", history.getString(0));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gen"));
        // After a search intent, the typed query stays in the search view.
        assertEquals("gen", ((SearchView) activity.findViewById(R.id.search)).getQuery().toString());
    }
}
