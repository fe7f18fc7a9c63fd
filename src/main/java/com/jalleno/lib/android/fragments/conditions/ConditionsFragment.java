/*
 * Shows the A to Z list of condition categories and, with a search box in the action bar, lets the
 * user open a list of leaflets. A tapped category is tagged PATIENT_BY_A_Z; a submitted query
 * becomes a new Category tagged PATIENT_BY_KEYWORD that holds the query as its keyword. Both paths
 * meet in goToLeaflets, which pushes a SelectConditionLeafletFragment built from that category.
 */
package com.jalleno.lib.android.fragments.conditions;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.SelectConditionLeaflet;
import com.jalleno.lib.android.adapters.CategoriesAdapter;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class ConditionsFragment extends BaseNavigatorFragment implements AdapterView.OnItemClickListener {

   //region Members
   private ListView listViewCategories;
   /**
    * Bundle key under which SelectConditionLeafletFragment.newInstance stores the category; that
    * fragment's onCreateView reads it back with the same key.
    */
   public static final String SELECTED_CATEGORY="selectedCategory";
   //endregion

   //region Lifecycle

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this the fragment's onCreateOptionsMenu is not called, so the search box never
      // appears.
      setHasOptionsMenu(true);
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.select_leaflet, container, false);

      setScreenTitle(getString(R.string.conditions_leaflets));

      // The categories are built locally from the context, with no network call, so the list is
      // filled as soon as the view is created.
      ArrayList<Category> categories= Utils.generateConditionsFromAtoZ(getContext());
      CategoriesAdapter categoriesAdapter = new CategoriesAdapter(getContext(), categories);
      listViewCategories= (ListView)view.findViewById(R.id.list_leaflets);
      listViewCategories.setAdapter(categoriesAdapter);
      listViewCategories.setOnItemClickListener(this);

      return view;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.menu_search, menu);
      // Kept final so the listener below can collapse the search action view after a submit.
      final MenuItem myActionMenuItem = menu.findItem(R.id.menu_item_search);
      SearchView searchView = (SearchView) myActionMenuItem.getActionView();
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            myActionMenuItem.collapseActionView();
            performSearch(query);
            // Returning false lets SearchView also run its default submit handling.
            return false;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            // Typing has no effect; a search only runs on submit.
            return false;
         }
      });
   }

   @Override
   public void onStart() {
      super.onStart();
      // Sent on every start, so returning to this screen from the leaflet list reports another
      // view.
      GoogleAnalyticsUtils.sendScreenView("Filtered leaflets");
   }
   //endregion

   //region Private methods

   private void performSearch(String query)
   {
      // A fresh Category is built for each search, so the A to Z items in the adapter stay
      // unchanged.
      Category selectedCategory= new Category();
      selectedCategory.setName(getString(R.string.search_results));
      selectedCategory.setKeyword(query);
      selectedCategory.setLeafletSearchType(SelectConditionLeaflet.LeafletSearchType.PATIENT_BY_KEYWORD);

      goToLeaflets(selectedCategory);
   }

   //endregion

   //region OnItemClickListener

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Category selectedCategory= (Category)parent.getItemAtPosition(position);
      // The search type is set on the item object the adapter returned, then passed on to the next
      // screen.
      selectedCategory.setLeafletSearchType(SelectConditionLeaflet.LeafletSearchType.PATIENT_BY_A_Z);
      goToLeaflets(selectedCategory);
   }

   private void goToLeaflets(Category selectedCategory)
   {
      fragmentNavigation.pushFragment(SelectConditionLeafletFragment.newInstance(selectedCategory));
   }
   //endregion

   //region Factory methods
   /**
    * New instance of fragment
    *
    * @return a new instance of fragment
    */
   public static ConditionsFragment newInstance()
   {
      // The arguments are an empty Bundle; nothing in this class reads them.
      Bundle bundle= new Bundle();
      ConditionsFragment conditionsFragment = new ConditionsFragment();
      conditionsFragment.setArguments(bundle);
      return conditionsFragment;
   }
   //endregion

}
