package br.com.bralelor.glossabio.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import br.com.bralelor.glossabio.R;

/**
 * Base activity with the search behavior shared by the main activities: it handles
 * view and search intents and sets up the {@linkplain SearchView}.
 */
public abstract class SearchActivity extends AppCompatActivity {


    /** the view in which the {@linkplain SearchView} is inflated */
    private SearchView searchView;


    /**
     * Intent handler manager. It's a common tasks across all the main activities
     *
     * @param intent the intent
     */
    public final void handleIntent(Intent intent) {

        // View intents come from tapped suggestions and are left to the subclass.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) onViewIntent(intent);
        else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            /* Put the searched text back into the search view */
            String stringExtra = intent.getStringExtra(SearchManager.QUERY);
            // Replaces the query text without submitting it again.
            searchView.setQuery(stringExtra, false);
            searchView.requestFocus();
        }

    }

    /**
     * Handles a view intent.
     *
     * @param intent the intent
     */
    public abstract void onViewIntent(Intent intent);


    /**
     * Init the {@linkplain SearchView}. Furthermore, the common logic
     * to deal with search gesture and user interaction is implemented
     */
    public final void initSearchView() {
        // The layout must contain a SearchView with id "search", or the calls below fail.
        searchView = ((SearchView) findViewById(R.id.search));
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);


        /* Assign searchable info to SearchView */
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setIconifiedByDefault(true);
        // Called after setIconifiedByDefault; the order of these setup calls is kept as is.
        searchView.onActionViewExpanded();

        searchView.clearFocus();


        // Returning false from the callback lets the SearchView still fire the suggestion's
        // intent.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public final boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public final boolean onSuggestionClick(int position) {
                /* Clear the text once the view has handled the suggestion */
                searchView.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                // Posted so the text is cleared after the SearchView has finished
                                // handling the suggestion; clearing at once would act before that.
                                searchView.setQuery(null, false);
                            }
                        }
                );
                searchView.clearFocus();
                return false;
            }
        });


          /* Then set the background image*/
        final View searchPlate = searchView.findViewById(R.id.search_plate);
        // Relies on the support library's internal view ids, so a library change in those ids
        // breaks these lookups.
        searchPlate.setBackgroundResource(R.drawable.abc_textfield_search_material);

        /* Remove the left margin of the edit frame, so there is no gap between the
         * search icon and the query text. */
        final View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        final LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
        // Changes the existing params object in place; no new params are set.
        layoutParams.leftMargin = 0;

        searchView.setOnQueryTextFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public final void onFocusChange(View v,
                                                    boolean hasFocus) {
                        // The id check keeps the keyboard hiding to the search view; it runs only
                        // on focus loss.
                        if (v.getId() == R.id.search && !hasFocus) {
                            // Hide soft keyboard
                            InputMethodManager imm = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    v.getApplicationWindowToken(), 0);
                        }
                    }
                }
        );

    }

}
