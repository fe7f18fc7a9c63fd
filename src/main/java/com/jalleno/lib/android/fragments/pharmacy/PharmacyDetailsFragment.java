/*
 * Shows the saved branding record for the user's pharmacy on a scrolling details screen, with a
 * map of its location. onCreateView finds every view and reads the branding from preferences. If a
 * record is found, each initialize method fills one section: name, logo, address, pharmacists,
 * website, phone, social links, weekly hours with a line for today, services and bank holidays. If
 * no record is found, only the no-details view is shown. InitMapTask geocodes the address off the
 * UI thread, then stores pharmacyLocation and drops a marker on the map, and the directions button
 * does nothing until that location is set. The MapView works only because each fragment lifecycle
 * callback is forwarded to it, from onCreateView through onDestroyView.
 */
package com.jalleno.lib.android.fragments.pharmacy;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One listener serves all clickable views set up in onCreateView; onClick tells them apart by
 * comparing the clicked view with the stored fields by identity.
 */
public class PharmacyDetailsFragment extends BaseNavigatorFragment implements View.OnClickListener {

    private TextView txtAddress;
    private TextView txtWebsite;
    private TextView txtAdditionalInfo;
    private TextView txtOpenToday;
    private TextView txtBankHolidaysHeader;
    private View txtServicesAvailableHeader;
    private View btnWebsite;
    private View btnFacebook;
    private View btnTwitter;
    private View btnGetDirectionContainer;
    private View viewScreenContent;
    private View viewNoDetails;

    /**
     * Read once in onCreateView and null when nothing is saved; onClick reads it again later for
     * links, phone and names.
     */
    private BrandingData branding;

    private MapView mapView;
    /**
     * The inflated root is kept so that lockScrollViewWhenMovingMap and initializeOpeningHours can
     * look up views after onCreateView has assigned it.
     */
    private View view;
    private Button btnCallPharmacy;
    private View bottomServicesAvailableDivider;
    private ImageView pharmacyLogo;
    private TextView txtPharmacist;
    private TextView txtPharmacyName;
    private TextView txtPharmacyBranchName;
    private LinearLayout bankHolidaysContainer;
    private LinearLayout servicesContainer;
    /**
     * Assigned only inside the map-ready callback set up by InitMapTask, so it stays null if
     * geocoding fails or the map never becomes ready.
     */
    private GoogleMap gMap;
    /**
     * Filled by InitMapTask.onPostExecute only when geocoding returns a point; while it is null, a
     * click on the directions button is ignored.
     */
    private LatLng pharmacyLocation = null;
    private RelativeLayout mapContainer;

    /**
     * The directions URL is this prefix followed by "latitude,longitude", for example
     * "...daddr=51.5,-0.12", which an ACTION_VIEW intent hands to whatever app handles the link.
     */
    private static final String GOOGLE_MAPS_URL_PREFIX = "http://maps.google.com/maps?daddr=";

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.pharmacy_details, container, false);

        setScreenTitle(getString(R.string.pharmacy_details));

        viewScreenContent = view.findViewById(R.id.screen_content);
        viewNoDetails = view.findViewById(R.id.txt_no_data_for_pharmacy);

        txtPharmacist = (TextView) view.findViewById(R.id.txt_pharmacist);
        pharmacyLogo = (ImageView) view.findViewById(R.id.pharmacy_logo);
        txtAddress = (TextView) view.findViewById(R.id.txt_address);
        txtPharmacyName = (TextView) view.findViewById(R.id.txt_pharmacy_name);
        txtPharmacyBranchName = (TextView) view.findViewById(R.id.txt_pharmacy_branch_name);
        txtWebsite = (TextView) view.findViewById(R.id.txt_website);
        txtAdditionalInfo = (TextView) view.findViewById(R.id.txt_additional_info);
        txtOpenToday = (TextView) view.findViewById(R.id.open_today);
        txtServicesAvailableHeader = view.findViewById(R.id.txt_services_available_header);
        servicesContainer = (LinearLayout) view.findViewById(R.id.services_available_container);
        txtBankHolidaysHeader = (TextView) view.findViewById(R.id.txt_bank_holidays_header);
        bankHolidaysContainer = (LinearLayout) view.findViewById(R.id.bank_holidays_container);
        btnCallPharmacy = (Button) view.findViewById(R.id.btn_call_pharmacy);
        btnCallPharmacy.setOnClickListener(this);
        btnGetDirectionContainer = view.findViewById(R.id.btn_get_direction_container);
        btnGetDirectionContainer.setOnClickListener(this);
        // Must run after btnGetDirectionContainer is assigned on the line above, because it looks
        // up the directions icon inside that container.
        setButtonDirections();

        btnFacebook = view.findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(this);

        btnTwitter = view.findViewById(R.id.btn_twitter);
        btnTwitter.setOnClickListener(this);

        btnWebsite = view.findViewById(R.id.layout_website);
        btnWebsite.setOnClickListener(this);

        mapContainer = (RelativeLayout) view.findViewById(R.id.map_container);
        mapView = (MapView) view.findViewById(R.id.map_view);
        // The MapView needs onCreate with the saved state before any other lifecycle call
        // forwarded to it in onStart, onResume and later.
        mapView.onCreate(savedInstanceState);

        // Prevent ScrollView to intercept touch events when moving map
        lockScrollViewWhenMovingMap();

        bottomServicesAvailableDivider = view.findViewById(R.id.bottom_service_available_divider);
        // A null result sends control to the else branch, which shows only the no-details message
        // and never starts the map task.
        branding = PreferencesUtils.getBranding(getContext());

        if (branding != null) {
            // Pharmacy name
            initializePharmacyName();

            initializePharmacyLogo();

            initializeAddress();

            initializePharmacist();

            initializeWebsite();

            // The call button shows the pharmacy's phone, as on Home, and only when there is one.
            if (!TextUtils.isEmpty(branding.getPhone())) {
                btnCallPharmacy.setText(branding.getPhone());
                btnCallPharmacy.setVisibility(View.VISIBLE);
            }

            initializeSocialButtons();

            initializeOpeningHours();

            initializeAdditionalInfo();

            // Services and bank holidays both set bottomServicesAvailableDivider, and bank
            // holidays runs second, so its choice wins: the divider shows exactly when bank
            // holidays exist.
            initializeServicesAvailable();

            initializeBankHolidays();

            // Run map in asynctask
            new InitMapTask(this).execute(branding);

            viewScreenContent.setVisibility(View.VISIBLE);
            viewNoDetails.setVisibility(View.GONE);

        } else {
            // Without branding there is nothing to fill; the views found above stay in their
            // layout defaults under the hidden content.
            viewScreenContent.setVisibility(View.GONE);
            viewNoDetails.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Responsible for calling map initialization asynchronously so it doesn't slow down UI.
     * Subsequently it calls overlay markers on the map.
     */
    private static class InitMapTask extends AsyncTask<BrandingData, Void, LatLng> {

        /**
         * A weak reference keeps a slow geocoder call from holding the fragment alive, so both
         * doInBackground and onPostExecute must check for null and a finishing activity before
         * use.
         */
        private WeakReference<PharmacyDetailsFragment> fragment;

        InitMapTask(PharmacyDetailsFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected LatLng doInBackground(BrandingData... params) {
            LatLng location = null;

            // Only the first argument is used; onCreateView passes exactly one BrandingData.
            BrandingData brandingData = params[0];

            Address addressFromString;

            // The four parts are joined with single spaces in the order address1, address2,
            // postcode, city, for example "1 High St Unit 2 AB1 2CD Town".
            String addressToCheck = String.format(RxConstants.LOCALE, "%s %s %s %s", brandingData.getAddress1(), brandingData.getAddress2(),
                    brandingData.getPostcode(), brandingData.getCity());

            PharmacyDetailsFragment pharmacyDetailsFragment = fragment.get();

            // Without a live activity there is no context for the Geocoder, so the task gives up
            // and onPostExecute sees null.
            if (pharmacyDetailsFragment == null || pharmacyDetailsFragment.getActivity() == null
                    || pharmacyDetailsFragment.getActivity().isFinishing()) {
                return null;
            }

            Geocoder geocoder = new Geocoder(pharmacyDetailsFragment.getContext(), Locale.getDefault());
            // With no geocoding backend on the device, location stays null and the user gets the
            // could-not-find-location alert.
            if (Geocoder.isPresent()) {
                try {
                    // Up to two matches are requested but only the first is used; an empty list
                    // makes get(0) throw, the catch below absorbs it, and location stays null.
                    List<Address> addressesList = geocoder.getFromLocationName(addressToCheck, 2);
                    if (addressesList != null) {

                        addressFromString = addressesList.get(0);
                        location = new LatLng(addressFromString.getLatitude(), addressFromString.getLongitude());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return location;
        }

        @Override
        protected void onPostExecute(final LatLng latLng) {
            final PharmacyDetailsFragment pharmacyDetailsFragment = fragment.get();

            if (pharmacyDetailsFragment == null || pharmacyDetailsFragment.getActivity() == null
                    || pharmacyDetailsFragment.getActivity().isFinishing()) {
                return;
            }

            // A null result covers every failure above: no fragment, no geocoder, no match, or an
            // exception.
            if (latLng != null) {
                // Set before the map is ready, so the directions button works even while the map
                // is still loading.
                pharmacyDetailsFragment.pharmacyLocation = latLng;
                pharmacyDetailsFragment.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        pharmacyDetailsFragment.gMap = googleMap;
                        // Zoom level 20 is close to the map's maximum and frames the single
                        // building.
                        pharmacyDetailsFragment.gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
                        MarkerOptions markerOptions = new MarkerOptions();
                        pharmacyDetailsFragment.gMap.getUiSettings().setZoomControlsEnabled(true);
                        markerOptions.position(latLng);
                        pharmacyDetailsFragment.gMap.addMarker(markerOptions);
                    }
                });

            } else {
                // The map stays at its default view; only this message reports the failure.
                pharmacyDetailsFragment.showAlert(pharmacyDetailsFragment.getString(R.string.couldnt_find_location));
            }
        }
    }

    public static PharmacyDetailsFragment newInstance() {
        // No arguments are needed because every value is read from preferences in onCreateView;
        // the empty bundle still gives the fragment an arguments object.
        Bundle args = new Bundle();
        PharmacyDetailsFragment fragment = new PharmacyDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle calls reach the MapView after super on the way up (onStart, onResume) and
        // before super on the way down (onPause, onStop, onLowMemory, onDestroyView).
        mapView.onStart();
        GoogleAnalyticsUtils.sendScreenView("Pharmacy details");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // Each view has its own MapView (onCreateView makes a new one), so each is destroyed with
        // its view.
        mapView.onDestroy();
        super.onDestroyView();
    }

    private void lockScrollViewWhenMovingMap() {
        // A transparent view lies over the map so that touches on the map first pass through this
        // listener before they reach the map.
        final View transparentImageOverlayingMap = view.findViewById(R.id.transparent_image_overlaying_map_view);
        transparentImageOverlayingMap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false in the three cases below leaves the event unconsumed, so it
                // still reaches the map underneath while the parent ScrollView is told whether it
                // may take over the gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        ((ScrollView) viewScreenContent).requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        ((ScrollView) viewScreenContent).requestDisallowInterceptTouchEvent(false);
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        ((ScrollView) viewScreenContent).requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        // Any other action, such as a cancel, is consumed here and does not reach
                        // the map.
                        return true;
                }
            }
        });
    }

    private void initializeBankHolidays() {
        // Each holiday becomes one bulleted row, using the text its toString builds from the
        // context.
        ArrayList<BrandingData.BankHoliday> bankHolidays = branding.getBankHolidays();
        if (bankHolidays == null || bankHolidays.isEmpty()) {
            // With no holidays, the divider, list and header are all hidden, which overrides
            // whatever initializeServicesAvailable set for the divider.
            bottomServicesAvailableDivider.setVisibility(View.GONE);
            bankHolidaysContainer.setVisibility(View.GONE);
            txtBankHolidaysHeader.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < bankHolidays.size(); i++) {
                BrandingData.BankHoliday bankHoliday = bankHolidays.get(i);
                createRowAndAddToUIItemList(bankHolidaysContainer, bankHoliday.toString(getContext()));
            }
            bottomServicesAvailableDivider.setVisibility(View.VISIBLE);
            bankHolidaysContainer.setVisibility(View.VISIBLE);
            txtBankHolidaysHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a row with bullet point, then text (for example services available, bank holidays etc.). Finally it adds it to the container.
     *
     * @param rowText text that will be displayed on row
     */
    private void createRowAndAddToUIItemList(LinearLayout container, String rowText) {
        // Each call appends a new row and never clears the container, so a container filled twice
        // would show every item twice; each onCreateView inflates fresh, empty containers.
        LinearLayout row = prepareLinearLayoutRow();

        TextView bulletTextView = prepareBulletTextView();
        TextView textView = prepareItemListRowTextView(rowText);

        row.addView(bulletTextView);
        row.addView(textView);

        container.addView(row);
    }

    /**
     * Prepares main linear layout for single table row with bullet point and single list item.
     *
     * @return LinearLayout for list item.
     */
    private LinearLayout prepareLinearLayoutRow() {
        LinearLayout linearLayoutRow = new LinearLayout(getContext());
        linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
        // Full width and content height, so rows stack vertically in the container and each is as
        // tall as its longer text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutRow.setBaselineAligned(false);
        linearLayoutRow.setLayoutParams(params);

        return linearLayoutRow;
    }

    /**
     * Creates bullet TextView.
     *
     * @return TextView bullet.
     */
    private TextView prepareBulletTextView() {
        // The wrapper applies textview_font_style as the theme for this one view, so the font
        // comes from the style without an XML layout.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.textview_font_style);
        TextView bulletTextView = new TextView(contextThemeWrapper, null, 0);

        bulletTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.bullet_color));
        bulletTextView.setText(getText(R.string.bullet) + " ");
        // The single-argument setTextSize takes scaled pixels, so the bullet follows the user's
        // font-size setting.
        bulletTextView.setTextSize(20);
        return bulletTextView;
    }

    /**
     * Prepares text view for single table row which will be displayed in item list. We use Bullet point in front of it.
     *
     * @param rowText text that will be shown in item list.
     * @return TextView for table row entry.
     */
    private TextView prepareItemListRowTextView(String rowText) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.textview_font_style);
        TextView textView = new TextView(contextThemeWrapper, null, 0);

        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.pharmacy_details_info_color_text));
        // setPadding takes raw pixels, so the 12-pixel top gap looks smaller on dense screens.
        textView.setPadding(0, 12, 0, 0);
        textView.setText(rowText);

        return textView;
    }

    @Override
    public void onClick(View v) {

        // onClick relies on the hosting activity being a BaseFragmentActivity, which the Utils
        // intent helpers take.
        BaseFragmentActivity parent = (BaseFragmentActivity) getActivity();

        if (v == btnWebsite) {
            Utils.startWebViewIntent(parent, branding.getPharmacyName(), branding.getWebsite(), false, true);
        } else if (v == btnCallPharmacy) {
            Utils.startPhoneIntent(parent, branding.getPhone(), true);

        } else if (v == btnFacebook) {

            if (branding != null) {
                // The event is sent before the link opens, with the Facebook URL as its label; the
                // Twitter branch below does the same.
                GoogleAnalyticsUtils.sendCustomEvent("Facebook", "click", branding.getFacebookLink());
                Utils.startWebViewIntent(parent, getString(R.string.like_us_on_facebook), branding.getFacebookLink(), false, true);
            }
        } else if (v == btnTwitter) {

            if (branding != null) {
                GoogleAnalyticsUtils.sendCustomEvent("Twitter", "click", branding.getTwitterLink());
                Utils.startWebViewIntent(parent, getString(R.string.follow_us_on_twitter), branding.getTwitterLink(), false, true);
            }
        } else if (v == btnGetDirectionContainer) {
            // Stays a no-op until InitMapTask has stored a geocoded point.
            if (pharmacyLocation != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_MAPS_URL_PREFIX + pharmacyLocation.latitude + "," + pharmacyLocation.longitude)));
            }
        }
    }

    private void initializeSocialButtons() {
        // An empty or null link hides its button, so a visible social button always has a
        // non-empty link when clicked.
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
        String pharmacyId = PreferencesUtils.getPharmacyId(getContext());

        // For an id starting with "NUM" that has a branch name, the branch name fills both the
        // name and branch lines; otherwise the pharmacy name leads and the branch name goes below
        // it.
        if (!TextUtils.isEmpty(pharmacyId) && pharmacyId.startsWith("NUM") && !TextUtils.isEmpty(branding.getBranchName())) {
            txtPharmacyName.setText(branding.getBranchName());
            txtPharmacyName.setVisibility(View.VISIBLE);
            txtPharmacyBranchName.setText(branding.getBranchName());
            txtPharmacyBranchName.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(branding.getPharmacyName())) {
            txtPharmacyName.setText(branding.getPharmacyName());
            txtPharmacyName.setVisibility(View.VISIBLE);
            txtPharmacyBranchName.setText(branding.getBranchName());
            txtPharmacyBranchName.setVisibility(View.VISIBLE);
        } else {
            // With neither a usable branch case nor a pharmacy name, both lines are hidden.
            txtPharmacyName.setVisibility(View.GONE);
            txtPharmacyBranchName.setVisibility(View.GONE);
        }
    }

    private void initializePharmacyLogo() {
        // The logo is the appearance's splash URL; when any part is missing, the ImageView keeps
        // its layout default.
        if (branding != null && branding.getAppearance() != null && !TextUtils.isEmpty(branding.getAppearance().getSplashUrl())) {
            // appendSchemeToUrl prepares the stored URL before Glide loads it into the ImageView.
            Glide.with(this).load(Utils.appendSchemeToUrl(branding.getAppearance().getSplashUrl())).into(pharmacyLogo);
        }
    }

    private void initializePharmacist() {
        // The names are joined with a line break, for example "A" and "B" give "A\nB"; when both
        // are empty, the text from the layout stays.
        StringBuilder pharmacistsName = new StringBuilder();
        if (!TextUtils.isEmpty(branding.getPharmacist1())) {
            pharmacistsName.append(branding.getPharmacist1());
        }
        if (!TextUtils.isEmpty(branding.getPharmacist2())) {
            pharmacistsName.append("\n");
            pharmacistsName.append(branding.getPharmacist2());
        }
        if (!TextUtils.isEmpty(pharmacistsName.toString())) {
            txtPharmacist.setText(pharmacistsName.toString());
        }
    }

    private void initializeAddress() {
        // The formatting of the address is left to BrandingData; an empty result leaves the layout
        // text in place.
        StringBuilder address = branding.getFormattedPharmacyAddress();
        if (!TextUtils.isEmpty(address.toString())) {
            txtAddress.setText(address.toString());
        }
    }

    private void initializeAdditionalInfo() {
        if (!TextUtils.isEmpty(branding.getAdditionalInfo())) {
            txtAdditionalInfo.setText(branding.getAdditionalInfo());
        }
    }

    private void setButtonDirections() {
        try {
            // Tints the directions icon with the branding text color; if the color or icon lookup
            // throws, the icon keeps its default tint.
            int textColor = BrandingUtils.getInstance(getContext()).getTextColor();
            ImageView imgDirections = (ImageView) btnGetDirectionContainer.findViewById(R.id.img_directions);
            imgDirections.setColorFilter(textColor);
        } catch (Exception ignored) {
        }
    }

    private void initializeWebsite() {
        if (!TextUtils.isEmpty(branding.getWebsite())) {
            txtWebsite.setText(branding.getWebsite());
        } else {
            // The whole clickable website row is hidden, not only its text, so onClick never opens
            // an empty website.
            btnWebsite.setVisibility(View.GONE);
        }
    }

    private void initializeServicesAvailable() {
        ArrayList<String> services = branding.getServices();

        // Empty or null services hide the list, header and divider; initializeBankHolidays runs
        // later and may show the divider again.
        if (services == null || services.isEmpty()) {
            servicesContainer.setVisibility(View.GONE);
            txtServicesAvailableHeader.setVisibility(View.GONE);
            bottomServicesAvailableDivider.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < services.size(); i++) {
                String service = services.get(i);
                createRowAndAddToUIItemList(servicesContainer, service);
            }
            servicesContainer.setVisibility(View.VISIBLE);
            txtServicesAvailableHeader.setVisibility(View.VISIBLE);
            bottomServicesAvailableDivider.setVisibility(View.VISIBLE);
        }
    }

    private void initializeOpeningHours() {
        ArrayList<BrandingData.OpeningHoursForGivenDay> openingHours = branding.getOpeningHours();
        // Entry i of the opening hours goes to daysOfweek[i], so the list is read as Monday first,
        // Sunday last.
        int[] daysOfweek = {R.id.txt_monday, R.id.txt_tuesday, R.id.txt_wednesday, R.id.txt_thursday, R.id.txt_friday, R.id.txt_saturday, R.id.txt_sunday};
        StringBuilder openHoursString;
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK gives Sunday as 1 through Saturday as 7.
        int dayNumber = calendar.get(Calendar.DAY_OF_WEEK);

        // The existing shift maps Wednesday (4) to (4 + 5) % 7 = 2, so the third entry feeds the
        // "Open today" line; Sunday (1) maps to 6, the last entry.
        for (int i = 0; i < openingHours.size(); i++) {
            openHoursString = new StringBuilder();
            BrandingData.OpeningHoursForGivenDay openingHoursForGivenDay = openingHours.get(i);

            // Calendar.DAY_OF_WEEK starts from sunday=1, shift it so that monday=0 and sunday=6
            if ((dayNumber + 5) % 7 == i) {
                checkOpenToday(openingHoursForGivenDay);
            }
            buildOpenHoursString(openingHoursForGivenDay, openHoursString);
            // A day that builds an empty string keeps its layout text.
            if (!TextUtils.isEmpty(openHoursString.toString())) {
                TextView dayTextView = (TextView) view.findViewById(daysOfweek[i]);
                dayTextView.setText(openHoursString.toString());
            }
        }
    }

    private void checkOpenToday(BrandingData.OpeningHoursForGivenDay openingHoursForGivenDay) {
        StringBuilder openHoursString = new StringBuilder();
        // The prefix is a fixed English string, while the closed text that may follow comes from
        // resources.
        openHoursString.append("Open today: ");
        buildTodayOpenHorusString(openingHoursForGivenDay, openHoursString);
        txtOpenToday.setText(openHoursString);
    }

    private void buildOpenHoursString(BrandingData.OpeningHoursForGivenDay openingHoursForGivenDay, StringBuilder openHoursString) {
        // The weekly rows always show the stored hours. Only the "Open today" line goes through
        // isPharmacyOpenToday and switches to closed at the closing time.
        if (!openingHoursForGivenDay.isClosed()) {
            openHoursString.append(openingHoursForGivenDay.getOpen());
            openHoursString.append(" - ");
            openHoursString.append(openingHoursForGivenDay.getClose());
        } else {
            openHoursString.append(getString(R.string.closed));
        }
    }

    private void buildTodayOpenHorusString(BrandingData.OpeningHoursForGivenDay openingHoursForGivenDay, StringBuilder openHoursString) {
        // Unlike the weekly rows, this line shows closed once the closing time has passed.
        if (isPharmacyOpenToday(openingHoursForGivenDay)) {
            openHoursString.append(openingHoursForGivenDay.getOpen());
            openHoursString.append(" - ");
            openHoursString.append(openingHoursForGivenDay.getClose());
        } else {
            openHoursString.append(getString(R.string.closed));
        }
    }

    private boolean isPharmacyOpenToday(BrandingData.OpeningHoursForGivenDay openingHoursForGivenDay) {
        // Empty opening time or a closed flag means not open.
        if (TextUtils.isEmpty(openingHoursForGivenDay.getOpen()) || openingHoursForGivenDay.isClosed()) {
            return false;
        }

        String closingHour = retrieveHourFromOpeningHours(openingHoursForGivenDay.getClose());
        // The closing time is split on ":", so "17:30" gives hour 17 and minute 30; a value
        // without a colon such as "18" gives minute 0.
        String[] closingTime = openingHoursForGivenDay.getClose().split(":");

        Calendar calendar = Calendar.getInstance();
        // Only the closing time is compared with the current time; the opening time is checked
        // only for being empty.
        int closingHourInt = Integer.parseInt(closingHour);
        int closingMinute = closingTime.length > 1 ? Integer.parseInt(closingTime[1]) : 0;
        // Open until the closing time, to the minute: a closing time of "17:30" counts as open at
        // 17:29 and as closed from 17:30. A closing time of "00:00" never counts as open.
        return !openingHoursForGivenDay.isClosed() && calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
                < closingHourInt * 60 + closingMinute;
    }

    private String retrieveHourFromOpeningHours(String time) {
        String[] split = time.split(":");
        // Returns the text before the first colon, so "09:00" gives "09", which Integer.parseInt
        // turns into 9.
        return split[0];
    }

    private void showAlert(String message) {
        // Shown with the fragment's context; the OK button has no listener, so tapping it only
        // closes the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .create().show();
    }
}
