/*
 * Shows one local health service's name, address and phone number, passed in through the intent,
 * with actions to call it or get directions. onCreate reads the ServicesEntry and the search
 * coordinates from the intent extras and fills the views; onClick then uses the same entry to
 * start a phone or maps intent. The call row is hidden when the entry has no telephone number.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

/**
 * {@link ServiceDetails} class displays the details of the service eg name
 * address of the service and gives a phone call and a direction option
 */

public class ServiceDetails extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Intent extra key for the ServicesEntry to display.
     */
    public final static String ENTRY = "ServicesEntry";

    /**
     * Intent extra key for the coordinates of the original search, used as the directions start.
     */
    public final static String SEARCH_COORDS = "SearchCoords";

    private LinearLayout layoutCallService;

    private LinearLayout layoutgetDirection;

    private TextView phoneNumberText;

    private TextView serviceName;

    private TextView serviceAddress;

    private ServicesEntry service;

    private String locationString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.service_details);
        setScreenTitle(getString(R.string.details));

        service = (ServicesEntry) getIntent().getSerializableExtra(ENTRY);
        locationString = getIntent().getStringExtra(SEARCH_COORDS);
        layoutCallService = (LinearLayout) findViewById(R.id.call_service);
        layoutCallService.setOnClickListener(this);

        layoutgetDirection = (LinearLayout) findViewById(R.id.get_direction);
        layoutgetDirection.setOnClickListener(this);

        phoneNumberText = (TextView) findViewById(R.id.phone_number_text);
        String phoneNumber = service.getContent().getTelephone();
        phoneNumberText.setText(phoneNumber);
        // phone number is empty now hide call service
        if (TextUtils.isEmpty(phoneNumber)) {
            layoutCallService.setVisibility(View.GONE);
        }
        serviceName = (TextView) findViewById(R.id.service_name);
        serviceName.setText(service.getTitle());

        serviceAddress = (TextView) findViewById(R.id.service_address);
        serviceAddress.setText(service.getContent().getAddressLine());
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Local health service - details");
    }

    @Override
    public void onClick(View clickedView) {

        if (clickedView == layoutCallService) {
            // Spaces are removed so a number like "020 7946 0000" dials as one string; this row is
            // only visible when a number exists.
            Utils.startPhoneIntent(this, service.getContent().getTelephone().replace(" ", ""),
                    true);
        } else if (clickedView == layoutgetDirection) {
            // Directions go from the search location to the service's latitude and longitude.
            Utils.startMapsIntent(this, locationString, service.getContent().getLatitude(), service.getContent()
                    .getLongitude());
        }
    }
}
