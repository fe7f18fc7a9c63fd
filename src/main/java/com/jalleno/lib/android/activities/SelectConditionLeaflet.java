/*
 * Shows the leaflets for the category passed in the intent as a list and opens a tapped leaflet's
 * web link in a web view. On first creation the list comes from GetLeafletsTask. After recreation
 * it comes from the saved instance state, and both routes go through the same listener, which
 * builds the adapter and clears the running-task field. While that field is set, the options menu
 * marks the refresh item as active. Each tap also sends an analytics event with the leaflet's
 * link.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.LeafletsAdapter;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.models.general.Leaflet;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.GetLeafletsTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class SelectConditionLeaflet extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    public enum LeafletSearchType {
        PATIENT_BY_KEYWORD, PATIENT_BY_A_Z, PATIENT_PLUS_BY_KEYWORD, PATIENT_PLUS_BY_A_Z, DRUGS_BY_KEYWORD, DRUGS_BY_A_Z
    }

    public enum LeafletCategory {DRUG, HEALTH}

    private static final String LEAFLETS = "leaflets";

    private ListView listViewLeaflets;
    private LeafletsAdapter leafletsAdapter;
    /**
     * Kept so onSaveInstanceState can store it; it stays null until a load succeeds, which makes
     * the next recreation fetch again.
     */
    private ArrayList<Leaflet> leaflets;
    /**
     * Non-null only while a load is running; both listener outcomes reset it.
     */
    private GetLeafletsTask getDrugLeafletTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_leaflet);
        Category selectedCategory = (Category) getIntent().getSerializableExtra("selectedCategory");
        // The intent must carry a Category under "selectedCategory"; without it getName is called
        // on null and throws.
        setScreenTitle(selectedCategory.getName());

        listViewLeaflets = (ListView) findViewById(R.id.list_leaflets);
        listViewLeaflets.setOnItemClickListener(this);
        // A ListView shows its empty view while the adapter is unset or empty, so it covers both a
        // running load and an empty result.
        listViewLeaflets.setEmptyView(findViewById(R.id.txt_leaflets_empty_view));

        // A fresh start, or a recreation before the load had finished, loads from the task. Otherwise
        // the saved list is fed through the same listener, so nothing is fetched again.
        if (savedInstanceState == null || savedInstanceState.getSerializable(LEAFLETS) == null) {
            getDrugLeafletTask = new GetLeafletsTask(this, true, leafletsListener, selectedCategory);
            getDrugLeafletTask.execute();
        } else {
            leafletsListener.onSuccess(savedInstanceState.getSerializable(LEAFLETS));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Condition leaflets");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (getDrugLeafletTask != null) {
            // The menu can be built after onCreate has started the load, so the refresh item is
            // shown active while the task is still pending.
            setRefreshActionItemState(true);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // A null list is stored when no load has succeeded, and onCreate treats that as a reason
        // to fetch again.
        outstate.putSerializable(LEAFLETS, leaflets);
        super.onSaveInstanceState(outstate);
    }

    private final BaseAsyncTask.AsyncTaskListener leafletsListener = new BaseAsyncTask.AsyncTaskListener() {

        @Override
        public void onSuccess(Object object) {
            // Cleared on every outcome, so a later onCreateOptionsMenu no longer marks the refresh
            // item active.
            getDrugLeafletTask = null;
            if (object != null) {
                // The result is cast to ArrayList<Leaflet> without a check; a result of any other
                // type throws ClassCastException here.
                leaflets = (ArrayList<Leaflet>) object;
                leafletsAdapter = new LeafletsAdapter(SelectConditionLeaflet.this, leaflets);
                listViewLeaflets.setAdapter(leafletsAdapter);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            getDrugLeafletTask = null;
            // Unknown exceptions are dropped without a message, and the list then shows its empty
            // view.
            if (ExceptionHandler.isKnownException(exception)) {
                AlertDialogFragment.showAlertDialog(SelectConditionLeaflet.this, getString(R.string.app_name), exception.getMessage(), getString(R.string.ok), null,
                        AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
            }
        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taken from the adapter view, so the leaflet matches the adapter's list at the tapped
        // position.
        Leaflet leaflet = (Leaflet) adapterView.getItemAtPosition(position);
        GoogleAnalyticsUtils.sendCustomEvent("Patient.co.uk", "click", leaflet.getWebLink());
        Utils.startWebViewIntent(this, leaflet.getTitle(), leaflet.getWebLink(), false, false);
    }

}
