/*
 * Lets the user pick a doctor's surgery, either by filtering a list loaded from preferences or by
 * an online name or postcode search within a chosen distance. A keyboard search intent reaches
 * handleSearchStart, which drops repeats and short queries, then filters the stored list in
 * searchInPharmacySurgery or, when that list is empty and the country is England, starts an online
 * search through the inherited startSearching. The online path ends in performSearch, which builds
 * a SearchPlaceCriteria and runs a GetSurgeriesAsyncTask; its listener replaces the shared entries
 * list and the adapter. Tapping an entry or the manual button opens EnterSurgeryDetails, and a
 * successful result there closes this screen too.
 */
package com.jalleno.lib.android.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.SurgeryAdapter;
import com.jalleno.lib.android.models.general.RunnableSearch;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.ws.Surgery;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetSurgeriesAsyncTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SelectSurgery extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Spinner choices in miles; the spinner index picks one of these to set the search range.
     */
    private static final Integer[] DISTANCES = { 5, 10, 25, 50 };

    private ListView listViewSurgeries;

    private Spinner spinnerDistance;

    /**
     * Index into DISTANCES; kept across recreation through the saved state.
     */
    private int currentSpinnerItemIndex = 0;

    private LinearLayout distLayout;

    private LinearLayout notFoundLayout;

    private SearchPlaceCriteria searchCriteria;

    /**
     * The running online search, kept so a newer search can cancel it.
     */
    private GetSurgeriesAsyncTask task;

    private static final String SELECTED_DISTANCE_INDEX = null;

    /**
     * Surgeries behind the list adapter; onItemClick reads it by position, so every adapter built
     * from it keeps positions aligned.
     */
    private LinkedList<Surgery> entries;

    private Button btnEnterManuallly;

    private final Collator collator = Collator.getInstance(RxConstants.LOCALE);

    private static final String SELECTED_COUNTRY = "selected_country_code";
    private String selectedCountry;
    private String queryString;
    private TextView txtEmptyList;

    /**
     * Surgeries stored in preferences; when non-empty, searches filter this list locally instead
     * of going online.
     */
    private ArrayList<Surgery> pharmacySurgeries;

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putInt(SELECTED_DISTANCE_INDEX, currentSpinnerItemIndex);
        if (selectedCountry != null) {
            state.putString(SELECTED_COUNTRY, selectedCountry);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The country comes from the launching intent, and saved state overrides it after
        // recreation.
        this.selectedCountry = getIntent().getStringExtra(SELECTED_COUNTRY);
        entries = new LinkedList<Surgery>();
        if (savedInstanceState != null) {
            currentSpinnerItemIndex = savedInstanceState.getInt(SELECTED_DISTANCE_INDEX, 0);
            selectedCountry = savedInstanceState.getString(SELECTED_COUNTRY);
        }

        setContentView(R.layout.select_surgery);
        setScreenTitle(getString(R.string.choose_doctor_surgery));
        listViewSurgeries = (ListView) findViewById(R.id.list_surgeries);
        listViewSurgeries.setOnItemClickListener(this);
        txtEmptyList = (TextView) findViewById(R.id.txt_surgerys_empty_view);
        listViewSurgeries.setEmptyView(txtEmptyList);
        spinnerDistance = (Spinner) findViewById(R.id.distSpinner);

        // Boxes the distances into a list so the ArrayAdapter can show them as spinner items.
        List<Integer> distances = new ArrayList<Integer>(DISTANCES.length);
        for (int i = 0; i < DISTANCES.length; i++) {
            distances.add(DISTANCES[i]);
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item,
                distances);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDistance.setAdapter(adapter);
        // Restores the saved distance before the listener is attached.
        spinnerDistance.setSelection(currentSpinnerItemIndex);
        spinnerDistance.setOnItemSelectedListener(this);

        distLayout = (LinearLayout) findViewById(R.id.distLayout);
        notFoundLayout = (LinearLayout) findViewById(R.id.notFoundLayout);
        pharmacySurgeries = PreferencesUtils.getSurgieres(SelectSurgery.this);

        // The runnable searches with whatever query it carries, ending in performSearch.
        runnableSearch = new RunnableSearch() {
            @Override
            public void run() {
                performSearch(this.getSearchedQuery());
            }
        };

        btnEnterManuallly = (Button) findViewById(R.id.btnEnterManuallly);
        btnEnterManuallly.setOnClickListener(this);

        // Handles a search intent that launched this activity, not only later ones.
        handleNewIntent(getIntent());

        Drawable btnDrawable = ContextCompat.getDrawable(this, R.drawable.ic_add);
        int textColor = BrandingUtils.getInstance(this).getTextColor();
        // Wrapping lets DrawableCompat tint the icon to the branding text colour on older platform
        // versions.
        btnDrawable = DrawableCompat.wrap(btnDrawable);
        DrawableCompat.setTint(btnDrawable, textColor);
        btnEnterManuallly.setCompoundDrawablesWithIntrinsicBounds(null, null, btnDrawable, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Select surgery");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        setCollapsibleSearchView(menu, getString(R.string.name_of_surgery));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void handleNewIntent(Intent intent) {
        // Only keyboard searches run; other search intents are ignored. The query is trimmed
        // before the duplicate check in handleSearchStart.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            boolean isKeyBoardSearch = intent.getBooleanExtra("KEYBOARD_SEARCH", false);
            if (isKeyBoardSearch) {
                GoogleAnalyticsUtils.sendCustomEvent("Patient.co.uk",
                        "search",
                        searchQuery);
                handleSearchStart(searchQuery.trim());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A confirmed surgery in EnterSurgeryDetails also closes this picker, so the user returns
        // to the screen before it.
        if (requestCode == RxConstants.PICK_SURGERY_REQUEST && resultCode == RESULT_OK) {
            this.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View targetView, int position, long id) {
        // Marks the chosen surgery as coming from a search before passing it on.
        Surgery surgeryEntry = entries.get(position);
        surgeryEntry.setSelectedFromSearch(true);

        Intent intent = new Intent(SelectSurgery.this, EnterSurgeryDetails.class);
        // Passes the not-logged-in flag on so the details screen knows the same state.
        if (getIntent().getBooleanExtra("notLoggedIn", false)) {
            intent.putExtra("notLoggedIn", true);
        }
        intent.putExtra("SELECTED_SURGERY_DATA_INTENT", surgeryEntry);
        startActivityForResult(intent, RxConstants.PICK_SURGERY_REQUEST);
    }

    private void searchInPharmacySurgery(String queryString) {
        // Lower-cases the query once so each field comparison uses the same form.
        if (!TextUtils.isEmpty(queryString)) {
            queryString = queryString.trim().toLowerCase(RxConstants.LOCALE);
        }
        LinkedList<Surgery> surgeries = new LinkedList<Surgery>();
        if (!TextUtils.isEmpty(queryString)) {
            for (Surgery surgery : pharmacySurgeries) {
                // A surgery matches when the query appears in its name, any address field or its
                // postcode.
                if (Utils.doesContainText(surgery.getName(), queryString) ||
                        Utils.doesContainText(surgery.getAddress(), queryString) ||
                        Utils.doesContainText(surgery.getAddress1(), queryString) ||
                        Utils.doesContainText(surgery.getAddress2(), queryString) ||
                        Utils.doesContainText(surgery.getAddress3(), queryString) ||
                        Utils.doesContainText(surgery.getAddress4(), queryString) ||
                        Utils.doesContainText(surgery.getAddress5(), queryString) ||
                        Utils.doesContainText(surgery.getPostcode(), queryString)) {
                    // Blank combined addresses are rebuilt from the address parts so the list row
                    // has something to show.
                    if (surgery.getAddress() == null || surgery.getAddress().trim().length() == 0) {
                        surgery.rebuildAddress();
                    }
                    surgeries.add(surgery);
                }
            }
            // With no matches the previous entries stay on screen instead of an empty list.
            if (surgeries.size() > 0) {
                entries = surgeries;
            }
        } else {
            entries = new LinkedList<Surgery>(pharmacySurgeries);
        }
        // Sort surgeries by name.
        Collections.sort(entries, new Comparator<Surgery>() {
            @Override
            public int compare(final Surgery entry1, final Surgery entry2) {
                return collator.compare(entry1.getName(), entry2.getName());
            }
        });
        listViewSurgeries.setAdapter(new SurgeryAdapter(this, entries));
    }

    private void performSearch(String query) {
        // Cancels first, so an empty query still stops an older search.
        cancelPreviousSearch();

        if (TextUtils.isEmpty(query)) {
            return;
        }

        query = query.trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Upper-casing puts a postcode such as "sw1a 1aa" into "SW1A 1AA" before validation.
        query = query.toUpperCase(RxConstants.LOCALE);
        searchCriteria = new SearchPlaceCriteria();
        searchCriteria.setServiceType(ServicesMap.MapServiceType.GP_SERVICE);
        // A valid postcode gives a distance search and shows the distance picker; any other text
        // searches by name and hides it.
        if (Utils.validatePostcode(query)) {
            searchCriteria.setPostCode(query);
            searchCriteria.setSearchType(ServicesMap.MapSearchType.POSTCODE);
            distLayout.setVisibility(View.VISIBLE);
        } else {
            searchCriteria.setName(query);
            searchCriteria.setSearchType(ServicesMap.MapSearchType.NAME);
            distLayout.setVisibility(View.GONE);
        }

        // Reads the current spinner choice, e.g. index 2 gives a range of 25 * MILE_TO_KM.
        currentSpinnerItemIndex = spinnerDistance.getSelectedItemPosition();
        // Distances are in miles, the range is in kilometres.
        searchCriteria.setRange(DISTANCES[currentSpinnerItemIndex] * RxConstants.MILE_TO_KM);

        getPlaces(searchCriteria);
    }

    private void cancelPreviousSearch() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private void getPlaces(SearchPlaceCriteria searchPlaceCriteria) {
        // The new task replaces the old reference so the next search cancels this one.
        task = new GetSurgeriesAsyncTask(this, taskgetPlacesListener, searchPlaceCriteria);
        task.execute();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Changing the distance reruns the last query with the new range.
        cancelPreviousSearch();
        startSearching(queryString, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnEnterManuallly) {
            Intent detailsIntent = new Intent(SelectSurgery.this, EnterSurgeryDetails.class);
            if (getIntent().getBooleanExtra("notLoggedIn", false)) {
                detailsIntent.putExtra("notLoggedIn", true);
            }
            startActivityForResult(detailsIntent, RxConstants.PICK_SURGERY_REQUEST);
        }
    }

    private final AsyncTaskListenerImpl taskgetPlacesListener = new AsyncTaskListenerImpl() {

        @Override
        public void onSuccess(Object object) {
            // A null result leaves the current list on screen. A result hides the not-found
            // layout an earlier failure showed.
            if (object != null) {
                entries = (LinkedList<Surgery>) object;
                listViewSurgeries.setAdapter(new SurgeryAdapter(SelectSurgery.this, entries));
                notFoundLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Exception e) {
            // Keeps the current entries on screen and shows the not-found message.
            listViewSurgeries.setAdapter(new SurgeryAdapter(SelectSurgery.this, entries));
            notFoundLayout.setVisibility(View.VISIBLE);
        }
    };

    private void handleSearchStart(String query) {
        // Repeating the last query does nothing, so the same search is not rerun.
        if (query.equals(queryString)) {
            return;
        }
        queryString = query;
        cancelPreviousSearch();

        // Queries shorter than MIN_SURGERY_LENGTH_TO_QUERY clear the list without searching;
        // entries is left as it was, but an empty list cannot be clicked.
        if (TextUtils.isEmpty(queryString) || queryString.length() < RxConstants.MIN_SURGERY_LENGTH_TO_QUERY) {
            listViewSurgeries.setAdapter(new SurgeryAdapter(SelectSurgery.this, new LinkedList<Surgery>()));
            return;
        }

        if (pharmacySurgeries == null || pharmacySurgeries.size() == 0) {
            // The online search runs only when the selected country matches the England string;
            // other countries with no stored list get no search.
            if (selectedCountry != null && selectedCountry.equalsIgnoreCase(getString(R.string.country_england))) {
                startSearching(queryString, 0);
            }
        } else {
            searchInPharmacySurgery(queryString);
        }
    }
}
