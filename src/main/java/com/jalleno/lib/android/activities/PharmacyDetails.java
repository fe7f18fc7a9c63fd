/*
 * Shows the pharmacy details stored in the branding preferences as one screen: name, logo,
 * address, pharmacists, website, call and social buttons, weekly opening hours with today's hours
 * called out, bulleted lists of services and bank holidays, and a map marker placed by geocoding
 * the address. onCreate binds every view, loads the branding and, only when it is present, runs
 * the initialize methods that fill each section; otherwise it shows the no-data view in place of
 * the content. The MapView receives the activity's lifecycle callbacks, and onMapReady places the
 * camera at pharmacyLocation, which initializeMap sets before it asks for the map. onClick handles
 * button clicks by comparing the clicked view with the stored button fields.
 */
package com.jalleno.lib.android.activities;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is itself the click listener for its buttons and the map-ready callback, so both
 * kinds of event arrive here.
 */
public class PharmacyDetails extends BaseFragmentActivity implements
        View.OnClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady delivers the map; nothing else in the class reads it.
     */
    private GoogleMap gMap;

    private TextView txtAddress;

    /**
     * Set from the geocoder result in initializeMap and read in onMapReady; the map is only
     * requested after it has a value.
     */
    private LatLng pharmacyLocation;

    private TextView txtPharmacist;
    private ImageView pharmacyLogo;
    private TextView txtWebsite;
    private Button btnCallPharmacy;
    private TextView txtAdditionalInfo;
    private TextView txtOpenToday;
    private TextView txtPharmacyName;
    private TextView txtPharmacyBranchName;
    private View viewNoDetails;
    private View viewScreenContent;
    private View btnGetDirectionContainer;
    private View btnFacebook;
    private View btnTwitter;
    private View btnWebsite;
    private View txtServicesAvailableHeader;
    private TextView txtBankHolidaysHeader;
    private LinearLayout bankHolidaysContainer;

    // services available UI components
    private LinearLayout servicesContainer;

    /**
     * Loaded once in onCreate; the initialize methods use it without a null check, so they only
     * run in the branch where it was found.
     */
    private BrandingData branding;

    private MapView mapView;

    /**
     * Shown and hidden together with the services header and container.
     */
    private View bottomServicesAvailableDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharmacy_details);

        setScreenTitle(getString(R.string.pharmacy_details));

        viewScreenContent = findViewById(R.id.screen_content);
        viewNoDetails = findViewById(R.id.txt_no_data_for_pharmacy);

        txtPharmacist = (TextView) findViewById(R.id.txt_pharmacist);
        pharmacyLogo = (ImageView) findViewById(R.id.pharmacy_logo);
        txtAddress = (TextView) findViewById(R.id.txt_address);
        txtPharmacyName = (TextView) findViewById(R.id.txt_pharmacy_name);
        txtPharmacyBranchName = (TextView) findViewById(R.id.txt_pharmacy_branch_name);
        txtWebsite = (TextView) findViewById(R.id.txt_website);
        txtAdditionalInfo = (TextView) findViewById(R.id.txt_additional_info);
        txtOpenToday = (TextView) findViewById(R.id.open_today);
        txtServicesAvailableHeader = findViewById(R.id.txt_services_available_header);
        servicesContainer = (LinearLayout) findViewById(R.id.services_available_container);
        txtBankHolidaysHeader = (TextView) findViewById(R.id.txt_bank_holidays_header);
        bankHolidaysContainer = (LinearLayout) findViewById(R.id.bank_holidays_container);

        btnCallPharmacy = (Button) findViewById(R.id.btn_call_pharmacy);
        // All clickable views share this listener, and onClick tells them apart by reference.
        btnCallPharmacy.setOnClickListener(this);

        btnGetDirectionContainer = findViewById(R.id.btn_get_direction_container);
        btnGetDirectionContainer.setOnClickListener(this);
        // Needs btnGetDirectionContainer to be bound already, because it looks up the directions
        // icon inside that view.
        setButtonDirections();

        btnFacebook = findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(this);

        btnTwitter = findViewById(R.id.btn_twitter);
        btnTwitter.setOnClickListener(this);

        btnWebsite = findViewById(R.id.layout_website);
        btnWebsite.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.map_view);

        bottomServicesAvailableDivider = findViewById(R.id.bottom_service_available_divider);

        // A null branding means there is nothing to show, so the whole content view is swapped for
        // the no-data message.
        branding = PreferencesUtils.getBranding(this);
        if(branding != null){
            initializePharmacyName();
            initializePharmacyLogo();
            initializeAddress();
            initializePharmacist();
            initializeWebsite();
            initializeCallButton();
            initializeSocialButtons();
            initializeOpeningHours();
            initializeAdditionalInfo();
            initializeServicesAvailable();
            initializeBankHolidays();
            // Receives the saved state so the MapView can restore what onSaveInstanceState wrote
            // into the bundle.
            initializeMap(savedInstanceState);

            viewScreenContent.setVisibility(View.VISIBLE);
            viewNoDetails.setVisibility(View.GONE);
        } else {
            viewScreenContent.setVisibility(View.GONE);
            viewNoDetails.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each lifecycle step is forwarded to the MapView, which needs them to manage its own
        // rendering and resources.
        mapView.onStart();
        GoogleAnalyticsUtils.sendScreenView("Pharmacy details");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map's state in the same bundle that later comes back to initializeMap through
        // onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Teardown callbacks notify the MapView before calling super, the reverse of the startup
        // order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    private void initializeMap(Bundle savedInstanceState){
        String addressToCheck = String.format(RxConstants.LOCALE, "%s %s %s %s",
                branding.getAddress1(), branding.getAddress2(), branding.getPostcode(), branding.getCity());

        Geocoder geo = new Geocoder(PharmacyDetails.this);

        Address addr = null;
        try {
            // Up to two matches are requested but only the first is used; an empty list makes
            // get(0) throw, and the catch then leaves addr null just as a lookup failure does.
            List<Address> addresses = geo.getFromLocationName(addressToCheck, 2);
            if (addresses != null) {
                addr = addresses.get(0);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }

        // The MapView is only created and asked for a map when a location was found; otherwise the
        // user sees an alert and the map is never initialised.
        if (addr != null) {
            pharmacyLocation = new LatLng(addr.getLatitude(), addr.getLongitude());
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        } else {
            showAlert(getString(R.string.couldnt_find_location));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // Centres the camera straight on the pharmacy at zoom level 20, with no animation.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pharmacyLocation, 20));

        // Creates a marker at the pharmacy location
        MarkerOptions markerOptions = new MarkerOptions();
        // Adds on-screen zoom buttons so the close-up view can be zoomed out.
        gMap.getUiSettings().setZoomControlsEnabled(true);
        markerOptions.position(pharmacyLocation);
        gMap.addMarker(markerOptions);
    }

    private void showAlert(String message) {
        // A simple message dialog whose single OK button only dismisses it, because it has no
        // listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getString(R.string.ok), null).create()
                .show();
    }

    @Override
    public void onClick(View view) {
        // The social buttons send an analytics event with their link before opening it in the
        // in-app web view.
        if (view == btnWebsite) {
            Utils.startWebViewIntent(this, branding.getPharmacyName(), branding.getWebsite(), false, true);
        } else if (view == btnCallPharmacy) {
            Utils.startPhoneIntent(this, branding.getPhone(), true);
        } else if (view == btnFacebook) {
            if (branding != null) {
                GoogleAnalyticsUtils.sendCustomEvent("Facebook", "click", branding.getFacebookLink());
                Utils.startWebViewIntent(this, getString(R.string.like_us_on_facebook), branding.getFacebookLink(), false, true);
            }
        } else if (view == btnTwitter) {
            if (branding != null) {
                GoogleAnalyticsUtils.sendCustomEvent("Twitter", "click", branding.getTwitterLink());
                Utils.startWebViewIntent(this, getString(R.string.follow_us_on_twitter), branding.getTwitterLink(), false, true);
            }
        }
    }

    /**
     * The call button shows the pharmacy's phone number, as on Home, and stays hidden without one.
     */
    private void initializeCallButton() {
        if (!TextUtils.isEmpty(branding.getPhone())) {
            btnCallPharmacy.setText(branding.getPhone());
            btnCallPharmacy.setVisibility(View.VISIBLE);
        }
    }

    private void initializeSocialButtons() {
        // Each social button is shown only when its link is non-empty, so a missing link never
        // opens an empty page.
        if (!TextUtils.isEmpty(branding.getFacebookLink())) {
            btnFacebook.setVisibility(View.VISIBLE);
        } else {
            btnFacebook.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(branding.getTwitterLink())) {
            btnTwitter.setVisibility(View.VISIBLE);
        } else {
            btnTwitter.setVisibility(View.GONE);
        }
    }

    private void initializePharmacyName() {
        // For ids starting with NUM that have a branch name, the branch name fills both the name
        // and branch fields; otherwise the pharmacy name is used with the branch name below it,
        // which can then be empty but still visible; with neither, both fields are hidden.
        String pharmacyId = PreferencesUtils.getPharmacyId(this);
        if(!TextUtils.isEmpty(pharmacyId) && pharmacyId.startsWith("NUM")
                && !TextUtils.isEmpty(branding.getBranchName())){
            txtPharmacyName.setText(branding.getBranchName());
            txtPharmacyName.setVisibility(View.VISIBLE);
            txtPharmacyBranchName.setText(branding.getBranchName());
            txtPharmacyBranchName.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(branding.getPharmacyName())) {
            txtPharmacyName.setText(branding.getPharmacyName());
            txtPharmacyName.setVisibility(View.VISIBLE);
            txtPharmacyBranchName.setText(branding.getBranchName());
            txtPharmacyBranchName.setVisibility(View.VISIBLE);
        }else {
            txtPharmacyName.setVisibility(View.GONE);
            txtPharmacyBranchName.setVisibility(View.GONE);
        }
    }

    private void initializePharmacyLogo() {
        // The splash image URL gets a scheme added before Glide loads it asynchronously into the
        // logo view; without a URL the layout's own image stays.
        if(branding != null && branding.getAppearance() != null &&
                !TextUtils.isEmpty(branding.getAppearance().getSplashUrl())){
            Glide.with(this)
                    .load(Utils.appendSchemeToUrl(branding.getAppearance().getSplashUrl()))
                    .into(pharmacyLogo);
        }

    }

    private void initializePharmacist() {
        // Joins the two pharmacist names with a newline: names A and B give A then B on two lines,
        // while only B gives a leading newline before B. When both are empty the layout text is
        // left unchanged.
        StringBuilder pharmacist = new StringBuilder();
        if(!TextUtils.isEmpty(branding.getPharmacist1())){
            pharmacist.append(branding.getPharmacist1());
        }

        if(!TextUtils.isEmpty(branding.getPharmacist2())){
            pharmacist.append("\n");
            pharmacist.append(branding.getPharmacist2());
        }

        if(!TextUtils.isEmpty(pharmacist.toString())) {
            txtPharmacist.setText(pharmacist.toString());
        }
    }

    private void initializeAddress() {
        // Uses the address already formatted by the branding object; an empty result keeps
        // whatever the layout shows.
        StringBuilder address = branding.getFormattedPharmacyAddress();
        if(!TextUtils.isEmpty(address.toString())) {
            txtAddress.setText(address.toString());
        }
    }

    private void initializeAdditionalInfo(){
        if(!TextUtils.isEmpty(branding.getAdditionalInfo())){
            txtAdditionalInfo.setText(branding.getAdditionalInfo());
        }
    }

    private void setButtonDirections() {
        // Tints the directions icon with the branding text colour; any failure while reading the
        // colour or finding the icon is swallowed, so the icon keeps its drawn colour.
        try {
            int directionsIconColor = BrandingUtils.getInstance(this).getTextColor();
            ImageView imgDirections = (ImageView) btnGetDirectionContainer.findViewById(R.id.img_directions);
            imgDirections.setColorFilter(directionsIconColor);
        } catch (Exception e) {
            // if fails, default state, leave predefined color of the image
        }
    }

    private void initializeWebsite() {
        // Without a website, the whole website view that carries the click listener is hidden, so
        // it cannot be tapped.
        if (!TextUtils.isEmpty(branding.getWebsite())) {
            txtWebsite.setText(branding.getWebsite());
        } else {
            btnWebsite.setVisibility(View.GONE);
        }
    }

    private void initializeBankHolidays() {
        // Each holiday is turned into text by its context-aware toString and appended as a
        // bulleted row; the header and container appear only when at least one holiday exists.
        ArrayList<BrandingData.BankHoliday> bankHolidays = branding.getBankHolidays();

        if(bankHolidays != null && !bankHolidays.isEmpty()) {
            for (int i = 0; i < bankHolidays.size(); i++) {
                BrandingData.BankHoliday bankHoliday = bankHolidays.get(i);

                String currentBankHoliday = bankHoliday.toString(this);

                createRowAndAddToUIItemList(bankHolidaysContainer, currentBankHoliday);
            }

            bankHolidaysContainer.setVisibility(View.VISIBLE);
            txtBankHolidaysHeader.setVisibility(View.VISIBLE);
        } else {
            bankHolidaysContainer.setVisibility(View.GONE);
            txtBankHolidaysHeader.setVisibility(View.GONE);
        }
    }

    private void initializeServicesAvailable() {
        // Same pattern as the bank holidays: one bulleted row per service, with the header, the
        // list and the divider below it shown or hidden together.
        ArrayList<String> pharmacyServices = branding.getServices();

        if(pharmacyServices != null && !pharmacyServices.isEmpty()) {

            for (int i = 0; i < pharmacyServices.size(); i++) {
                String service = pharmacyServices.get(i);

                createRowAndAddToUIItemList(servicesContainer, service);
            }

            servicesContainer.setVisibility(View.VISIBLE);
            txtServicesAvailableHeader.setVisibility(View.VISIBLE);
            bottomServicesAvailableDivider.setVisibility(View.VISIBLE);
        } else {
            servicesContainer.setVisibility(View.GONE);
            txtServicesAvailableHeader.setVisibility(View.GONE);
            bottomServicesAvailableDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Each row is a horizontal layout holding the bullet and then the text, appended at the end of
     * the container, so rows keep the list order.
     */
    private void createRowAndAddToUIItemList(LinearLayout container, String text) {
        LinearLayout rowLinearLayout = prepareLinearLayoutRow();

        TextView bullet = prepareBulletTextView();
        TextView itemTextView = prepareItemListRowTextView(text);

        rowLinearLayout.addView(bullet);
        rowLinearLayout.addView(itemTextView);

        container.addView(rowLinearLayout);
    }

    private LinearLayout prepareLinearLayoutRow() {
        LinearLayout rowLinearLayout = new LinearLayout(this);
        rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The row spans the container's width and is as tall as its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLinearLayout.setLayoutParams(layoutParams);
        return rowLinearLayout;
    }

    @SuppressWarnings("ResourceType")
    private TextView prepareBulletTextView() {
        // The theme wrapper applies the shared font style to a view built in code; passing 0 as
        // the default style attribute leaves that style as the only source of styling.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.textview_font_style);
        TextView bulletTextView = new TextView(contextThemeWrapper, null, 0);
        bulletTextView.setTextColor(ContextCompat.getColor(this, R.color.bullet_color));
        bulletTextView.setText(getText(R.string.bullet) + " ");
        // setTextSize with one argument uses scaled pixels, so the bullet follows the user's font
        // size setting.
        bulletTextView.setTextSize(20);
        return bulletTextView;
    }

    @SuppressWarnings("ResourceType")
    private TextView prepareItemListRowTextView(String text) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.textview_font_style);
        final  TextView itemTextView = new TextView(contextThemeWrapper, null, 0);
        itemTextView.setTextColor(ContextCompat.getColor(this,
                R.color.pharmacy_details_info_color_text));
        itemTextView.setText(text);
        return itemTextView;
    }

    private void initializeOpeningHours() {
        // The list is read as Monday-first, and index i also picks the day view from the seven ids
        // below, so it must hold at most seven entries.
        ArrayList<BrandingData.OpeningHoursForGivenDay> openingHoursForEachDay = branding.getOpeningHours();

        TextView openingHoursView = null;
        int[] dayOfTheWeekTextViewIds = {
                R.id.txt_monday,
                R.id.txt_tuesday,
                R.id.txt_wednesday,
                R.id.txt_thursday,
                R.id.txt_friday,
                R.id.txt_saturday,
                R.id.txt_sunday
        };

        Calendar calendar = Calendar.getInstance();
        // Calendar numbers the days from Sunday, which is 1, to Saturday, which is 7.
        int todayDay = calendar.get(Calendar.DAY_OF_WEEK);

        for (int i = 0; i < openingHoursForEachDay.size(); i++) {
            StringBuilder result = new StringBuilder();
            BrandingData.OpeningHoursForGivenDay openingHoursForTheDay = openingHoursForEachDay.get(i);

            // list starts on Monday, Calendar.DAY_OF_WEEK starts on Sunday (1)
            if (todayDay == (i + 1) % 7 + 1) {
                checkOpenToday(openingHoursForTheDay);
            }

            buildOpenHoursString(openingHoursForTheDay, result);

            if(!TextUtils.isEmpty(result.toString())) {
                // Each day's row gets either its hours or the closed text, written into the
                // matching view of the id array.
                openingHoursView = (TextView) findViewById(dayOfTheWeekTextViewIds[i]);
                openingHoursView.setText(result.toString());
            }
        }
    }

    private void checkOpenToday(BrandingData.OpeningHoursForGivenDay openingHoursForTheDay) {
        StringBuilder result = new StringBuilder();
        // The English prefix is written in code, and the view only changes when some list entry
        // matches today, so with a shorter list it can keep the layout text.
        result.append("Open today: ");

        buildOpenHoursString(openingHoursForTheDay, result);

        txtOpenToday.setText(result);
    }

    private void buildOpenHoursString(BrandingData.OpeningHoursForGivenDay openingHoursForTheDay,
                                         StringBuilder result) {
        // Appends to the caller's builder, so checkOpenToday can place its prefix first. For
        // example, open 09:00 and close 17:00 give 09:00 - 17:00, while a closed day gives the
        // localized closed string.
        if(!openingHoursForTheDay.isClosed()){
            result.append(openingHoursForTheDay.getOpen());
            result.append(" - ");
            result.append(openingHoursForTheDay.getClose());
        } else {
            result.append(getString(R.string.closed));
        }
    }
}
