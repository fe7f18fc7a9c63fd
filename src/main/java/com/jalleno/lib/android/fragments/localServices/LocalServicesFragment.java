/*
 * Shows a menu of four service types (GP, dentists, opticians, hospitals) and opens the
 * ServicesMap activity for the one tapped. Each tap sends an analytics event labelled with the
 * service's display name. The intent carries that name as the title and the matching
 * MapServiceType. A screen-view event is sent each time the fragment starts.
 */
package com.jalleno.lib.android.fragments.localServices;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.ServicesMap;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

public class LocalServicesFragment extends BaseNavigatorFragment implements View.OnClickListener {

    /**
     * Public so the same key can be used wherever the intent extras are read. The enum value goes
     * through the Serializable overload of putExtra, as every Java enum is Serializable.
     */
    public static final String MAP_SERVICE_TYPE = "mapServiceType";

    /**
     * Kept as fields only so onClick can tell which of the four buttons was tapped.
     */
    private LinearLayout btnGP;
    private LinearLayout btnDentist;
    private LinearLayout btnOptician;
    private LinearLayout btnHospitals;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find_services, container, false);
        setScreenTitle(getString(R.string.find_services));

        btnGP = view.findViewById(R.id.gp);
        btnGP.setOnClickListener(this);

        btnDentist = view.findViewById(R.id.dentists);
        btnDentist.setOnClickListener(this);

        btnOptician = view.findViewById(R.id.opticians);
        btnOptician.setOnClickListener(this);

        btnHospitals = view.findViewById(R.id.hospitals);
        btnHospitals.setOnClickListener(this);

        return view;
    }

    /**
     * Buttons are matched by reference to the fields set in onCreateView, so clicks only work
     * after that method has run. A view that matches none of them does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == btnGP) {
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.gp));
            goToMaps(getString(R.string.gp), ServicesMap.MapServiceType.GP_SERVICE);

        } else if (v == btnDentist) {
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.dentists));
            goToMaps(getString(R.string.dentists), ServicesMap.MapServiceType.DENTIST_SERVICE);

        } else if (v == btnOptician) {
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.opticians));
            goToMaps(getString(R.string.opticians), ServicesMap.MapServiceType.OPTICIAN_SERVICE);

        } else if (v == btnHospitals) {
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.hospitals));
            goToMaps(getString(R.string.hospitals), ServicesMap.MapServiceType.HOSPITALS_SERVICE);
        }
    }

    /**
     * The title goes under the literal key "title", while the service type uses the
     * MAP_SERVICE_TYPE constant.
     */
    private void goToMaps(String title, ServicesMap.MapServiceType mapServiceType) {
        Intent intent = new Intent(getContext(), ServicesMap.class);
        intent.putExtra("title", title);
        intent.putExtra(MAP_SERVICE_TYPE, mapServiceType);
        startActivity(intent);
    }


    /**
     * onStart runs whenever the fragment becomes visible again, for example on returning from the
     * map, so the screen view is counted each time and not just once.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Local health services - main");
    }

    /**
     * The arguments bundle is empty; this fragment reads no arguments.
     */
    public static LocalServicesFragment newInstance() {
        Bundle args = new Bundle();
        LocalServicesFragment fragment = new LocalServicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
