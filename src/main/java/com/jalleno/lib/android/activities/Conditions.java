/*
 * Lists condition categories from A to Z and opens the leaflet screen for a tapped category or a
 * typed search. Both paths end in goToLeaflets, which passes a Category carrying the search type
 * SelectConditionLeaflet should use. A search builds a stand-alone category that holds the
 * keyword. The action bar search view supplies ACTION_SEARCH intents, and the inherited
 * runnableSearch reads the current query when it runs.
 */
package com.jalleno.lib.android.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.CategoriesAdapter;
import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.models.general.RunnableSearch;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class Conditions extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

	private ListView	listViewCategories;

	public static final String	SELECTED_CATEGORY	= "selectedCategory";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_leaflet);

		setScreenTitle(getString(R.string.conditions_leaflets));

		ArrayList<Category> categories = Utils.generateConditionsFromAtoZ(this);

		CategoriesAdapter categoriesAdapter = new CategoriesAdapter(this, categories);

		listViewCategories = (ListView) findViewById(R.id.list_leaflets);
		listViewCategories.setAdapter(categoriesAdapter);
		listViewCategories.setOnItemClickListener(this);

		// Searches with whatever query is current when it runs, not when it was created.
		runnableSearch = new RunnableSearch() {

			@Override
			public void run() {
				performSearch(getSearchedQuery());
			}
		};

		// Also handles a search intent the activity was launched with.
		handleNewIntent(getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Filtered leaflets");
	}

	/*
	 * This method creates the options menu, putting a menu item that works as the search box
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_search, menu);

		setCollapsibleSearchView(menu, getString(R.string.condition_name));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void handleNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			// Only searches flagged as submitted from the keyboard are logged and run at once;
			// other search intents are ignored here.
			boolean keyboardSearch = intent.getBooleanExtra("KEYBOARD_SEARCH", false);

			if (keyboardSearch) {
				GoogleAnalyticsUtils.sendCustomEvent("Patient.co.uk", 
						"search", query);
				startSearching(query, SEARCH_NO_DELAY);
			}
		}
	}

	private void performSearch(String query) {
		// Results need no real category, so a new one carries the heading text and the keyword.
		Category category = new Category();
		category.setName(getString(R.string.search_results));
		category.setKeyword(query);
		category.setLeafletSearchType(SelectConditionLeaflet.LeafletSearchType.PATIENT_BY_KEYWORD);

		goToLeaflets(category);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Category category = (Category) parent.getItemAtPosition(position);
		// The tapped adapter item itself gets its search type set before it is passed on.
		category.setLeafletSearchType(SelectConditionLeaflet.LeafletSearchType.PATIENT_BY_A_Z);
		goToLeaflets(category);
	}

	private void goToLeaflets(Category category) {
		Bundle bundle = new Bundle();
		// Passed as a Serializable extra under SELECTED_CATEGORY.
		bundle.putSerializable(SELECTED_CATEGORY, category);

		Intent myIntent = new Intent(this, SelectConditionLeaflet.class);
		myIntent.putExtras(bundle);
		startActivity(myIntent);
	}

}
