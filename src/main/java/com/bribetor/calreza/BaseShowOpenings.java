/*
 * A screen that lets the user pick a chess opening by name from a list that filters as they type,
 * and hands the chosen name back to the caller as the activity result. A subclass calls the
 * layout-taking onCreate first, which loads the openings, and then setControls with its views.
 * setControls restores the last search, wires refiltering, and scrolls to the opening named in the
 * launching intent. populateOpeningsList rebuilds openingsToDisplay, which backs the list rows,
 * taps and the long-press menu. That menu also offers an opening info page or a web search.
 */
package com.bribetor.calreza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import calreza.MainController;
import calreza.openings.Openings;

public class BaseShowOpenings extends Activity {

    public static final int SHOW_OPENING = 5001;
    public static final String SELECTED_OPENING = "SelectedOpening";
    public static final String OPENING = "Opening";

    private static final int MENU_SELECT_OPENING = 2000;
    private static final int MENU_OPENING_INFO = 2001;
    private static final int MENU_OPENING_GOOGLE_SEARCH = 2002;


    private Openings openings;

    private ArrayAdapter<String> openingsAdapter;

    private EditText editSearchOpening;

    private ListView lvOpenings;

    /**
     * Static, so the search text outlives a single instance and is put back into the box the next
     * time the screen opens in the same process.
     */
    private static String lastSearch = "";

    /**
     * Row positions in the list match indexes here, so click and context-menu handlers read the
     * chosen name straight from this list.
     */
    private final List<String> openingsToDisplay = new ArrayList<String>();

    /**
     * An overload, not an override of Activity.onCreate(Bundle), so a subclass must call it
     * itself, and before setControls, since filtering reads openings.
     */
    public void onCreate(Bundle savedInstanceState, int layout) {
            super.onCreate(savedInstanceState);
            setContentView(layout);
            openings = MainController.getInstance().getOpenings();
    }

    protected void setControls(ListView lvOpenings, EditText editSearchOpening, Button btnClearSearch) {

        this.lvOpenings = lvOpenings;
        this.editSearchOpening = editSearchOpening;

        // Set before the watcher is attached, so restoring the text does not trigger a filter; the
        // explicit populate call below does it instead.
        editSearchOpening.setText(lastSearch);

        // Refilter the list as the search text changes.
        editSearchOpening.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                populateOpeningsList();
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editSearchOpening.setText("");
                populateOpeningsList();
            }
        });

        populateOpeningsList();

        Bundle bundle = getIntent().getExtras();
        
        String selectedOpening = bundle.getString(SELECTED_OPENING);
        // The search text restored above may filter out the selected opening; indexOf then returns
        // -1 and the list keeps its default position.
        int selectedOpeningPos = openingsToDisplay.indexOf(selectedOpening);
        if (selectedOpeningPos > -1) {
            lvOpenings.setSelection(selectedOpeningPos);
        }

        registerForContextMenu(lvOpenings);
    }

    private void populateOpeningsList() {

        // Matching is case-insensitive on trimmed text, while lastSearch keeps the raw text. For
        // example, "  sicil " becomes "SICIL" and matches "Sicilian Defence".
        String searchText = editSearchOpening.getText().toString().trim().toUpperCase();
        lastSearch = editSearchOpening.getText().toString();
        
        openingsToDisplay.clear();

        // The extra entry appears only for an empty search and takes row 0, which shifts every
        // opening name down by one row.
        if (searchText.length() == 0) {
            openingsToDisplay.add("Random opening");
        }
        
        // An empty searchText is contained in every string, so with no search all names are
        // listed.
        for (String opening : openings.getOpeningNames()) {
            if (opening.toUpperCase().contains(searchText)) {
                openingsToDisplay.add(opening);
            }
        }

        // A fresh adapter is built from a snapshot array on each refilter rather than updating the
        // old one.
        openingsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                openingsToDisplay.toArray(new String[openingsToDisplay.size()]));
        lvOpenings.setAdapter(openingsAdapter);

        lvOpenings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Reads the list when the tap happens, so the name matches whatever filter is
                // current.
                returnResult(openingsToDisplay.get(position));
            }
        });
    }

    /**
     * Returns the name under the OPENING key with RESULT_OK and closes the screen.
     */
    private void returnResult(String opening) {
        Intent output = new Intent();
        output.putExtra(OPENING, opening);
        setResult(RESULT_OK, output);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The adapter was built from this same list, so the menu position indexes it directly.
        String opening = openingsToDisplay.get(info.position);
        menu.setHeaderTitle("Select Action");
        menu.add(0, MENU_SELECT_OPENING, MENU_SELECT_OPENING, "Select Opening");
        // The random entry gets only the select action; the info action appears only for openings
        // the openings object reports as ECO.
        if (! "Random opening".equals(opening)) {
            if (openings.isEcoOpening(opening)) {
                menu.add(0, MENU_OPENING_INFO, MENU_OPENING_INFO, "Opening Info");
            }
            menu.add(0, MENU_OPENING_GOOGLE_SEARCH, MENU_OPENING_GOOGLE_SEARCH, "Google Search");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case MENU_SELECT_OPENING:
            returnResult(openingsToDisplay.get(info.position));
            break;
        case MENU_OPENING_INFO:
            showOpeningInfo(openingsToDisplay.get(info.position));
            break;
        case MENU_OPENING_GOOGLE_SEARCH:
            searchGoogleForOpening(openingsToDisplay.get(info.position));
            break;
        }
        // Every item id is reported as consumed, including ids not handled by the switch.
        return true;
    }

    private void searchGoogleForOpening(String opening) {
        // A leading underscore is dropped before the name is put into the query.
        String googleSearch = "http://www.google.com/search?q=chess+opening+" + (opening.startsWith("_") ? opening.substring(1) : opening);
        Intent googleSearchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleSearch));
        startActivity(googleSearchIntent);
    }

    private void showOpeningInfo(String opening) {
        if (openings.isEcoOpening(opening)) {
            // The first three characters of the name are used as the ECO code in the page query.
            String webSearch = "http://www.chessgames.com/perl/chessopening?eco=" + opening.substring(0, 3);
            Intent openWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(webSearch));
            startActivity(openWeb);
        }
        else {
            // Names that are not ECO openings fall back to the web search.
            searchGoogleForOpening(opening);
        }
    }
}
