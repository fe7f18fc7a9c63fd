package com.jalleno.lib.android.fragments.conditions;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.adapters.LeafletsAdapter;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.models.general.Leaflet;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.GetLeafletsTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

import java.util.ArrayList;

/**
 * Shows the leaflets for the Category in the arguments. On first creation it fetches them with
 * GetLeafletsTask; after recreation it restores them from saved state. Tapping a leaflet opens its
 * web link in WebViewFragment.
 */
public class SelectConditionLeafletFragment extends BaseNavigatorFragment implements AdapterView.OnItemClickListener {

	//region Members
	private ListView listViewLeaflets;
	/**
	 * This is non-null only while a fetch is pending. onSuccess and onFailure reset it to null,
	 * and onCreateOptionsMenu checks it to decide whether to show progress.
	 */
	private GetLeafletsTask getDrugLeafletTask;
	private LeafletsAdapter leafletsAdapter;
	private static final String LEAFLETS = "leaflets";
	private ArrayList<Leaflet> leaflets;
	private MenuItem menuItemRefresh;
	//endregion

	//region Lifecycle

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.select_leaflet, container, false);
		Category selectedCategory;
		if(getArguments()!=null)
		{
			selectedCategory= (Category)getArguments().getSerializable(ConditionsFragment.SELECTED_CATEGORY);
		}
		else{
			// With no arguments there is no category, so the fragment pops itself and returns the
			// bare layout.
			fragmentNavigation.popFragment();
			return view;
		}

		// A null category leaves the list without an adapter or listener, and no fetch runs.
		if(selectedCategory!=null) {
			setScreenTitle(selectedCategory.getName());

			listViewLeaflets = (ListView) view.findViewById(R.id.list_leaflets);
			listViewLeaflets.setOnItemClickListener(this);
			View viewEmptyLeaflets = view.findViewById(R.id.txt_leaflets_empty_view);
			listViewLeaflets.setEmptyView(viewEmptyLeaflets);
			// Fetches on first creation, and on recreation when no list was saved (the fetch was
			// still pending or failed). Otherwise the saved list goes through the same onSuccess
			// path, so the adapter is set up in one place.
			if (savedInstanceState == null || savedInstanceState.getSerializable(LEAFLETS) == null) {
				getDrugLeafletTask = new GetLeafletsTask(getContext(), true, leafletsListener, selectedCategory);
				getDrugLeafletTask.execute();
			} else {
				leafletsListener.onSuccess(savedInstanceState.getSerializable(LEAFLETS));
			}
		}

		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Condition leaflets");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_refresh, menu);
		menuItemRefresh = menu.findItem(R.id.menu_item_refresh_element);
		// The refresh item shows an indeterminate progress view. This method makes it visible only
		// while a fetch is pending, and the listener hides it when the fetch ends.
		menuItemRefresh.setActionView(R.layout.indeterminate_progress_ab);
		if (getDrugLeafletTask != null) {
			menuItemRefresh.setVisible(true);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// leaflets stays null until the first successful fetch, so null can be saved here; the
		// recreated fragment then fetches again.
		outState.putSerializable(LEAFLETS, leaflets);
		super.onSaveInstanceState(outState);
	}
	//endregion

	//region OnItemClickListener

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Leaflet selectedLeaflet = (Leaflet) parent.getItemAtPosition(position);
		// Logs the leaflet's web link as the event label before the link is opened.
		GoogleAnalyticsUtils.sendCustomEvent("Patient.co.uk", "click", selectedLeaflet.getWebLink());
		// Back/forward navigation stays shown (hideNavigation false) and the pin option is on.
		fragmentNavigation.pushFragment(WebViewFragment.newInstance(selectedLeaflet.getTitle(), selectedLeaflet.getWebLink(), false, true));
	}
	//endregion

	//region LeafletListener
	// The menu may not exist yet, e.g. when results are restored in onCreateView
	private final BaseAsyncTask.AsyncTaskListener leafletsListener = new BaseAsyncTask.AsyncTaskListener() {
		@Override
		public void onSuccess(Object returnObject) {
			if (menuItemRefresh != null) {
				menuItemRefresh.setVisible(false);
			}
			// Clearing the task stops a later onCreateOptionsMenu from showing progress again.
			getDrugLeafletTask = null;
			// A fragment no longer attached (its activity was recreated while the fetch ran) has
			// no context for the adapter; its successor fetches for itself.
			if (returnObject != null && getContext() != null) {
				leaflets = (ArrayList<Leaflet>) returnObject;

				leafletsAdapter = new LeafletsAdapter(getContext(), leaflets);
				listViewLeaflets.setAdapter(leafletsAdapter);

			}
		}

		@Override
		public void onFailure(Exception exception) {
			if (menuItemRefresh != null) {
				menuItemRefresh.setVisible(false);
			}
			getDrugLeafletTask = null;
			// Only recognised exceptions show a dialog. Any other failure just hides the progress
			// item.
			if (ExceptionHandler.isKnownException(exception)) {
				BaseFragmentActivity baseActivity = (BaseFragmentActivity) getActivity();
				// getActivity() returns null once the fragment is detached, for example if the
				// task finishes after the user has left.
				if (null != baseActivity) {
					AlertDialogFragment.showAlertDialog(baseActivity, getString(R.string.app_name), exception.getMessage(), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
				}
			}
		}

		@Override
		public void onCancel() {
			if (menuItemRefresh != null) {
				menuItemRefresh.setVisible(false);
			}
		}
	};
	//endregion

	//region Factory methods
	/**
	 * New instance of fragment
	 *
	 * @param category the category to search
	 * @return a new instance of fragment
	 */
	public static SelectConditionLeafletFragment newInstance(Category category)

	{
		Bundle args = new Bundle();
		args.putSerializable(ConditionsFragment.SELECTED_CATEGORY, category);
		SelectConditionLeafletFragment fragment = new SelectConditionLeafletFragment();
		fragment.setArguments(args);
		return fragment;
	}

	//endregion

	public enum LeafletSearchType {
		PATIENT_BY_KEYWORD,
		PATIENT_BY_A_Z,
		PATIENT_PLUS_BY_KEYWORD,
		PATIENT_PLUS_BY_A_Z,
		DRUGS_BY_KEYWORD,
		DRUGS_BY_A_Z
	}


	public enum LeafletCategory {
		DRUG,
		HEALTH
	}
}
