package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the distance, in miles, within which ServicesMap searches for local health
 * services. A new choice is saved at once and confirmed with a dialog that closes the screen.
 */
public class LocalServiceDistance extends BaseFragmentActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Choices in miles, in display order. 3 is the distance ServicesMap uses while none is saved;
     * the others are the distances SelectSurgery offers.
     */
    private static final Integer[] DISTANCES = { 3, 5, 10, 25, 50 };

    private Spinner spinnerDistance;

    private int currentSpinnerItemIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_service_distance);
        setScreenTitle(getString(R.string.menu_title_local_services_distance));

        // The saved distance is preselected; an unsaved or unknown one shows the first choice.
        if (PreferencesUtils.isDistanceSet(this)) {
            int savedDistance = PreferencesUtils.getServiceDistance(this);
            for (int i = 0; i < DISTANCES.length; i++) {
                if (DISTANCES[i] == savedDistance) {
                    currentSpinnerItemIndex = i;
                }
            }
        }

        spinnerDistance = (Spinner) findViewById(R.id.spinner_local_service_distance);

        List<Integer> distances = new ArrayList<Integer>(DISTANCES.length);
        for (int i = 0; i < DISTANCES.length; i++) {
            distances.add(DISTANCES[i]);
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item,
                distances);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDistance.setAdapter(adapter);
        spinnerDistance.setSelection(currentSpinnerItemIndex);
        spinnerDistance.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner also reports the preselected item once laid out; only a different choice is
        // saved.
        if (position != currentSpinnerItemIndex) {
            currentSpinnerItemIndex = position;
            PreferencesUtils.saveServiceDistance(this, DISTANCES[position]);
            AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name),
                    getString(R.string.local_service_distance_changed, DISTANCES[position]), getString(R.string.ok),
                    null, AlertDialogId.LOCAL_DISTANCE_CHANGED, null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    @Override
    public void onPositiveClick(AlertDialogFragment fragment, AlertDialogId id, Bundle data) {
        if (id == AlertDialogId.LOCAL_DISTANCE_CHANGED) {
            finish();
        } else {
            super.onPositiveClick(fragment, id, data);
        }
    }
}
