/*
 * Shows four local health service choices: GP, dentists, opticians and hospitals. A tap on one
 * logs an analytics click event labelled with that choice's localized name, then opens ServicesMap
 * with the name as its title and the matching MapServiceType as an extra. onCreate must bind the
 * four layouts before any click arrives, because onClick tells them apart by comparing references
 * against the stored fields.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

public class FindServices extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Intent extra key for the service type set by goToMaps; it is public so other classes can
     * read the extra with the same key.
     */
    public static final String MAP_SERVICE_TYPE = "mapServiceType";
    private LinearLayout btnGP;
    private LinearLayout btnDentist;
    private LinearLayout btnOptician;
    private LinearLayout btnHospitals;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_services);
        setScreenTitle(getString(R.string.find_services));
        
        // Each layout is kept in a field because onClick identifies the tapped view by reference;
        // the activity itself is the single listener for all four.
        btnGP = (LinearLayout) findViewById(R.id.gp);
        btnGP.setOnClickListener(this);
        btnDentist = (LinearLayout) findViewById(R.id.dentists);
        btnDentist.setOnClickListener(this);
        btnOptician = (LinearLayout) findViewById(R.id.opticians);
        btnOptician.setOnClickListener(this);
        btnHospitals = (LinearLayout) findViewById(R.id.hospitals);
        btnHospitals.setOnClickListener(this);


    }
    
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Local health services - main");
    }

    @Override
    public void onClick(View v)
    {
        // Views are compared by identity with the fields set in onCreate, so a click from any
        // other view falls through and does nothing.
        if(v == btnGP){
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.gp));
            goToMaps(getString(R.string.gp), ServicesMap.MapServiceType.GP_SERVICE);
        }else if(v == btnDentist){
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.dentists));
            goToMaps(getString(R.string.dentists), ServicesMap.MapServiceType.DENTIST_SERVICE);
        }else if(v == btnOptician){
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.opticians));
            goToMaps(getString(R.string.opticians), ServicesMap.MapServiceType.OPTICIAN_SERVICE);
        }else if(v == btnHospitals){
            GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", getString(R.string.hospitals));
            goToMaps(getString(R.string.hospitals), ServicesMap.MapServiceType.HOSPITALS_SERVICE);
        }
    }

    /**
     * The enum goes in as a Serializable extra. The title key "title" is a literal with the same
     * value as Home.TITLE.
     */
    private void goToMaps(String title, ServicesMap.MapServiceType serviceType){
        Intent i = new Intent(this, ServicesMap.class);
        i.putExtra("title", title);
        i.putExtra(MAP_SERVICE_TYPE, serviceType);
        startActivity(i);
    }

}
