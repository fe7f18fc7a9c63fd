/*
 * Runs the branded home screen. It shows five feature tiles, a call-pharmacy button, today's
 * opening hours, an auto-rotating promotions pager and a navigation drawer, all styled from cached
 * BrandingData and BrandingUtils colours. When launched with the "dataWiped" extra, it skips setup
 * and hands over to EnterPharmacyId. onResume and onPause work as a pair: together they register
 * and unregister the event bus and start and cancel the advert timer, and they refresh the opening
 * hours and notification badge. Bus events rebuild the pager when new adverts arrive and refresh
 * the badge when an order status changes.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.OffersPagerAdapter;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.models.events.AdvertsFetchedEvent;
import com.jalleno.lib.android.models.events.OrderStatusChangedEvent;
import com.jalleno.lib.android.models.general.DayOfWeek;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.ImageUtils;
import com.jalleno.lib.android.utils.LogUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends BaseFragmentActivity implements View.OnClickListener, AlertDialogFragment.AlertDialogListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code used when the drawer opens ChangePin with startActivityForResult.
     */
    private static final int CHANGE_PIN_REQUEST_CODE = 1234;
    /**
     * Delay and period of the advert timer in milliseconds: the first page change comes 5 s after
     * scheduling, then every 5 s.
     */
    private static final int TIMER_PERIOD = 5000;
    public static final String TITLE = "title";

    private View btnOrderRepeat;
    private View btnPillReminder;
    private View btnPharmacyDetails;
    private View btnConditionLeaflets;
    private View btnLocalHealthServices;
    private Button btnCallPharmacy;
    private View btnCallPharmacyContainer;
    private ImageView iconPharmacy;
    private ImageView iconRepeats;
    private ImageView iconPills;
    private ImageView iconCondition;
    private ImageView iconServices;
    private Timer timer;
    private TextView txtOpeningHours;
    private TextView txtNotificationCount;
    private ViewPager viewPagerPromotions;
    private OffersPagerAdapter pagerAdapter;
    private CirclePageIndicator circlePageIndicator;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private ImageView pharmacyLogo;
    private TextView pharmacyTitle;
    private TextView pharmacySubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // With dataWiped=true, none of the views are set up; handleNewIntent sends the user to
        // EnterPharmacyId and finishes this activity.
        if(getIntent().getBooleanExtra("dataWiped", false)){
            handleNewIntent(getIntent());
        }else{
            checkPlayServices();

            // Set default screen title
            BrandingData brandingData = PreferencesUtils.getBranding(this);
            setScreenTitle(brandingData);
            // Initialize views
            initViews(brandingData);
            // Initialize promotions pager
            setPager();
            // Check if user pharmacy was removed
            checkIfPharmacyIsRemoved();
            // Check if user details should be fetched
            if (canFetchUserDetails(savedInstanceState)) {
                // Whether to fetch depends on the saved-state bundle, so a recreated activity can
                // be treated differently from a fresh launch.
                checkUserDetails();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button toggles the drawer instead of navigating up; returning true consumes
        // the event.
        if (item.getItemId() == android.R.id.home) {
            openOrCloseDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openOrCloseDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background is rebuilt on every start from the current branding colours; a null
        // result from the builder is passed on as is.
        Utils.setBackgroundDrawable(btnCallPharmacyContainer, initCallPharmacyContainerDrawableBackground());
        GoogleAnalyticsUtils.sendScreenView("Home");
    }

    @Override
    public void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);

        // This reads the activity's own intent, not the intent argument.
        if(getIntent().getBooleanExtra("dataWiped", false)){
            startActivity(new Intent(this, EnterPharmacyId.class));
            finish();
        }

    }

    private void checkIfPharmacyIsRemoved() {
        // Only a stored value of 1 shows the dialog; the dialog has no negative button and no
        // extras.
        if (PreferencesUtils.getPharmacyRemoved(this) == 1){
            AlertDialogFragment.showAlertDialog(this,
                                                getString(R.string.app_name),
                                                getString(R.string.pharmacy_removed),
                                                getString(R.string.ok),
                                                null,
                                                AlertDialogFragment.AlertDialogId.ERROR,
                                                null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOpeningHours();
        // Registering here and unregistering in onPause limits event delivery to the time the
        // screen is in the foreground.
        Utils.getDefaultEventBus().register(this);
        setNotificationView();
        // Each resume creates a fresh Timer, because onPause cancels the previous one and a
        // cancelled Timer cannot be rescheduled.
        createAdvertsTimer();

        // GCM registration is attempted only when Play services report SUCCESS.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
            registerToGcm(this);
        }
    }

    /**
     * Dispatches on the event's runtime type; events of any other type are ignored, as are adverts
     * or order events whose update flag is false.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof AdvertsFetchedEvent) {
            boolean updateAdverts = ((AdvertsFetchedEvent) event).updateAdverts();
            if (updateAdverts) {
                setPagerAdapter();
            }
        }else if(event instanceof OrderStatusChangedEvent){
            boolean updateOrdersList = ((OrderStatusChangedEvent) event).updateOrdersList();
            if(updateOrdersList){
                setNotificationView();
            }
        }
    }

    @Override
    protected void onPause() {
        // The bus is unregistered and the timer stopped before super.onPause, so no event or page
        // change reaches a paused screen.
        Utils.getDefaultEventBus().unregister(this);
        clearAdvertsTimer();
        super.onPause();
    }

    private void setScreenTitle(BrandingData brandingData) {
        // The title starts as the default string. A pharmacy id starting with "NUM" plus a
        // non-empty branch name makes the branch the title; otherwise a non-empty pharmacy name is
        // used. The subtitle is the branch name whenever it is non-empty. Example: with id
        // "NUM12", branch "High Street" and pharmacy "Main Pharmacy", both title and subtitle are
        // "High Street". With id "AB1", the title is "Main Pharmacy" and the subtitle is "High
        // Street".
        String title = getString(R.string.name_of_pharmacy);
        String subtitle = null;
        if(brandingData != null){
            String pharmacyId = PreferencesUtils.getPharmacyId(this);
            if( !TextUtils.isEmpty(pharmacyId) && pharmacyId.startsWith("NUM") && !TextUtils.isEmpty(brandingData.getBranchName())){
                title = brandingData.getBranchName();
            }else{
                if(!TextUtils.isEmpty(brandingData.getPharmacyName())){
                    title = brandingData.getPharmacyName();
                }
            }
            if(!TextUtils.isEmpty(brandingData.getBranchName())){
                subtitle = brandingData.getBranchName();
            }
        }
        setScreenTitle(title, subtitle);
    }

    private void initViews(BrandingData brandingData) {
        iconPharmacy = (ImageView) findViewById(R.id.iconPharmacy);
        iconRepeats = (ImageView) findViewById(R.id.order_repeat_image);
        iconPills = (ImageView) findViewById(R.id.iconPills);
        iconCondition = (ImageView) findViewById(R.id.iconCondition);
        iconServices = (ImageView) findViewById(R.id.iconServices);
        // A single shared BrandingUtils instance tints all five tile icons.
        BrandingUtils instance = BrandingUtils.getInstance(this);
        instance.colorizeIcon(iconPharmacy);
        instance.colorizeIcon(iconRepeats);
        instance.colorizeIcon(iconPills);
        instance.colorizeIcon(iconCondition);
        instance.colorizeIcon(iconServices);
        
        btnPharmacyDetails = findViewById(R.id.btn_pharmacy_details);
        btnPharmacyDetails.setOnClickListener(this);
        btnOrderRepeat = findViewById(R.id.btn_order_repeat);
        btnOrderRepeat.setOnClickListener(this);
        btnPillReminder = findViewById(R.id.btn_pill_reminder);
        btnPillReminder.setOnClickListener(this);
        btnConditionLeaflets = findViewById(R.id.btn_condition_leaflets);
        btnConditionLeaflets.setOnClickListener(this);
        btnLocalHealthServices = findViewById(R.id.btn_local_health_services);
        btnLocalHealthServices.setOnClickListener(this);
        txtOpeningHours = (TextView) findViewById(R.id.txt_opening_hour);
        // Hidden until setOpeningHours finds today's hours or a bank holiday.
        txtOpeningHours.setVisibility(View.GONE);
        txtNotificationCount = (TextView) findViewById(R.id.txt_notifications_count);
        // Hidden until setNotificationView sees a positive stored count.
        txtNotificationCount.setVisibility(View.GONE);
        btnCallPharmacy = (Button) findViewById(R.id.btn_call_pharmacy);
        btnCallPharmacyContainer = findViewById(R.id.btn_call_pharmacy_container);
        btnCallPharmacyContainer.setOnClickListener(this);
        // Hidden unless branding supplies a non-empty phone number, as checked below.
        btnCallPharmacyContainer.setVisibility(View.GONE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle listens to drawer slides, and syncState aligns its indicator with the
        // drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        initNavigationView(brandingData);

        if(brandingData!=null && !TextUtils.isEmpty(brandingData.getPhone())){
            // The button text doubles as the number that onClick dials.
            btnCallPharmacy.setText(brandingData.getPhone());
            try{
                // If the tint fails, the failure is only logged and the button is still made
                // visible.
                int mColor = instance.getTextColor();
                ImageView imgIcon = (ImageView) btnCallPharmacyContainer.findViewById(R.id.img_telephone);
                imgIcon.setColorFilter(mColor);
            } catch(Exception e){
                LogUtils.v(TAG, "No text color");
            }
            btnCallPharmacyContainer.setVisibility(View.VISIBLE);
        }
    }

    private void initNavigationView(BrandingData brandingData) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Views are looked up in the drawer's first header.
        View headerView = navigationView.getHeaderView(0);
        pharmacyLogo = (ImageView) headerView.findViewById(R.id.pharmacy_logo);
        pharmacyTitle = (TextView) headerView.findViewById(R.id.pharmacy_title);
        pharmacySubtitle = (TextView) headerView.findViewById(R.id.pharmacy_subtitle);

        if(brandingData != null){
            // The splash image URL becomes the drawer logo. A scheme is added by
            // Utils.appendSchemeToUrl, and the display options are copied from the shared
            // defaults.
            if (brandingData.getAppearance() != null && brandingData.getAppearance().getSplashUrl() != null) {
                String splashUrlString = brandingData.getAppearance().getSplashUrl();
                if (splashUrlString != null) {
                    App app = App.getInstance();
                    String splashUrl = Utils.appendSchemeToUrl(splashUrlString);

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(ImageUtils.getDisplayImageOptions(app))
                    .build();

                    ImageLoader imageLoader = ImageUtils.getImageLoader(app);
                    imageLoader.displayImage(splashUrl, pharmacyLogo, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        // A failed load falls back to the launcher icon.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ((ImageView) view).setImageResource(R.drawable.ic_launcher);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        }

                        // A cancelled load also falls back to the launcher icon.
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            ((ImageView) view).setImageResource(R.drawable.ic_launcher);
                        }
                    });
                }
            }

            pharmacyTitle.setText(brandingData.getPharmacyName());
            pharmacySubtitle.setText(brandingData.getBranchName());
        }

        // Every drawer menu icon is tinted with the primary colour using SRC_ATOP; each menu item
        // must have an icon.
        int themeColor = BrandingUtils.getInstance(this).getPrimaryColor();
        for (int i = 0; i < navigationView.getMenu().size(); i++){
            navigationView.getMenu().getItem(i).getIcon().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @SuppressWarnings("deprecation")
    private void setOpeningHours(){
        BrandingData brandingData = PreferencesUtils.getBranding(this);
        if(brandingData == null){
            return;
        }
        ArrayList<BrandingData.OpeningHoursForGivenDay> openingHoursList = brandingData.getOpeningHours();
        ArrayList<BrandingData.BankHoliday> bankHolidayList = brandingData.getBankHolidays();
        boolean dayIsBankHoliday = false;
        // Bank holidays are checked first, and a match overrides the weekly hours for today.
        GregorianCalendar currentDate = new GregorianCalendar();

        if(bankHolidayList != null && bankHolidayList.size()>0){
            int currentDay = currentDate.get(GregorianCalendar.DAY_OF_MONTH);
            int currentMonth = currentDate.get(GregorianCalendar.MONTH);
            int currentYear = currentDate.get(GregorianCalendar.YEAR);

            // clear() resets every field and then only the date is set back, so currentDate
            // becomes midnight today. For example, 14:30 becomes 00:00:00.000 on the same date.
            // finalDate is a copy of that instant, and both are passed to isHolidayToday.
            currentDate.clear();
            currentDate.set(GregorianCalendar.DAY_OF_MONTH, currentDay);
            currentDate.set(GregorianCalendar.MONTH, currentMonth);
            currentDate.set(GregorianCalendar.YEAR, currentYear);
            GregorianCalendar finalDate = (GregorianCalendar) currentDate.clone();

            for(BrandingData.BankHoliday bankHoliday : bankHolidayList){
                // The first matching holiday decides the text, and the break stops further checks.
                if(bankHoliday.isHolidayToday(currentDate, finalDate)){
                    dayIsBankHoliday = true;
                    txtOpeningHours.setVisibility(View.VISIBLE);
                    if(!bankHoliday.isClosed()){
                        txtOpeningHours.setText(getString(R.string.open_today)
                                + " "  + bankHoliday.getOpenHour() + " - " + bankHoliday.getCloseHour());
                    }else{
                        txtOpeningHours.setText(getString(R.string.pharmacy_is_closed_today));
                    }
                    break;
                }
            }
        }

        // Weekly hours are used only when no holiday matched. A date truncated to midnight still
        // gives the correct weekday.
        if(!dayIsBankHoliday){
            checkOpeningHours(openingHoursList, currentDate);
        }
        // Text and background colours come from the appearance colour strings on every resume, in
        // a form Color.parseColor accepts, such as "#RRGGBB".
        txtOpeningHours.setTextColor(Color.parseColor(brandingData.getAppearance().getFontColor()));
        txtOpeningHours.setBackgroundColor(Color.parseColor(brandingData.getAppearance().getPrimaryColor()));
    }

    /**
     * An entry applies when its day name equals a DAYS_OF_WEEK name, ignoring case, and that
     * DayOfWeek's id equals Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7. For
     * example, on a Tuesday (3), an entry named "tuesday" matches if the DayOfWeek named "Tuesday"
     * has id 3. The break only leaves the inner loop, so a later entry for the same day overwrites
     * the text.
     */
    private void checkOpeningHours(ArrayList<BrandingData.OpeningHoursForGivenDay> openingHoursList, GregorianCalendar currentDate){
        // A null list leaves the label as it was, hidden unless set earlier.
        if(openingHoursList == null){
            return;
        }
        for (BrandingData.OpeningHoursForGivenDay openingHour : openingHoursList) {
            String dayName = openingHour.getName();
            if (dayName != null) {
                for (DayOfWeek dayOfWeek : RxConstants.DAYS_OF_WEEK) {
                    if (dayOfWeek.getName().equalsIgnoreCase(dayName) && dayOfWeek.getId() == currentDate.get(GregorianCalendar.DAY_OF_WEEK)) {
                        txtOpeningHours.setVisibility(View.VISIBLE);
                        if (!openingHour.isClosed()) {
                            txtOpeningHours.setText(getString(R.string.open_today)
                                    + " "  + openingHour.getOpen() + " - " + openingHour.getClose());
                        }else{
                            txtOpeningHours.setText(getString(R.string.pharmacy_is_closed_today));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the call button's background. Pressed, focused or selected states show a solid
     * secondary colour; every other state shows the secondary layer under a primary layer inset by
     * zero, so the primary colour covers it completely. Each gradient repeats one colour three
     * times, making it a solid fill. If a branding colour lookup throws, the error is logged and
     * null is returned.
     */
    private Drawable initCallPharmacyContainerDrawableBackground(){
        StateListDrawable drawable = null;
        try{
            int mColor = BrandingUtils.getInstance(this).getPrimaryColor();
            int mSecondaryColor = BrandingUtils.getInstance(this).getSecondaryColor();
            int[] colors = {mColor, mColor, mColor};
            GradientDrawable mGradientDrawableAccept = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            int[] colors2 = {mSecondaryColor,mSecondaryColor,mSecondaryColor};
            GradientDrawable mGradientDrawableAccept2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors2);
            // Radii come as x/y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners, giving square top corners and 7 px rounded bottom corners.
            float[] radii = new float[]{0,0,0,0,7,7,7,7};
            mGradientDrawableAccept.setCornerRadii(radii);
            mGradientDrawableAccept2.setCornerRadii(radii);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{mGradientDrawableAccept2, mGradientDrawableAccept});
            layerDrawable.setLayerInset(1, 0, 0, 0, 0);
            drawable = new StateListDrawable();
            drawable.mutate();
            drawable.addState(new int[] { android.R.attr.state_pressed }, mGradientDrawableAccept2);
            drawable.addState(new int[] { android.R.attr.state_focused }, mGradientDrawableAccept2);
            drawable.addState(new int[] { android.R.attr.state_selected }, mGradientDrawableAccept2);
            // StateListDrawable uses the first state that matches, so the wildcard must be added
            // last or it would hide the pressed, focused and selected entries.
            drawable.addState(StateSet.WILD_CARD, layerDrawable);
        } catch(Exception e){
            LogUtils.v(TAG, "Couldn't get button background");
        }
        return drawable;
    }

    /**
     * The TimerTask runs on the Timer's background thread, so the ViewPager is moved on the UI
     * thread. With three adverts the index cycles 0→1→2→0; with one or none nothing happens.
     */
    private void createAdvertsTimer(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs the code on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(viewPagerPromotions != null && pagerAdapter != null && pagerAdapter.getCount() > 1){
                            int currentIndex = viewPagerPromotions.getCurrentItem();
                            int lastIndex = pagerAdapter.getCount() - 1;
                            if(currentIndex < lastIndex){
                                viewPagerPromotions.setCurrentItem(currentIndex + 1, true);
                            }else if(currentIndex == lastIndex){
                                viewPagerPromotions.setCurrentItem(0, true);
                            }
                        }
                    }
                });
            }
        }, TIMER_PERIOD, TIMER_PERIOD);
    }

    /**
     * cancel stops future runs and purge drops the cancelled task from the queue; the field still
     * points at the dead Timer until createAdvertsTimer replaces it.
     */
    public void clearAdvertsTimer(){
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
    }

    private void setNotificationView(){
        if(txtNotificationCount != null){
            // The badge is shown only for a positive stored count. If styling fails, the error is
            // logged and the badge stays visible; the count text is not set here.
            if(PreferencesUtils.getNotificationCount(this) > 0){
                txtNotificationCount.setVisibility(View.VISIBLE);
                BrandingUtils brandingUtils = BrandingUtils.getInstance(this);
                if(brandingUtils != null){
                    try{
                        int mColor = brandingUtils.getTextColor();
                        txtNotificationCount.setTextColor(mColor);
                        Utils.setBackgroundDrawable(txtNotificationCount, brandingUtils.getOrderRepeatBackground());
                    } catch(Exception e){
                        LogUtils.v(TAG, "No text color");
                    }
                }
            }else {
                txtNotificationCount.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Tiles open NavigationActivity at these indexes: 0 pharmacy details, 1 repeat orders, 2
        // pill reminder, 3 condition leaflets, 4 local health services.
        if (view == btnPillReminder) {
            NavigationActivity.startActivity(Home.this, 2);
        } else if(view == btnPharmacyDetails) {
            NavigationActivity.startActivity(Home.this, 0);
        } else if(view == btnOrderRepeat) {
            NavigationActivity.startActivity(Home.this, 1);
        } else if(view == btnLocalHealthServices) {
            NavigationActivity.startActivity(Home.this, 4);
        } else if(view == btnConditionLeaflets) {
            NavigationActivity.startActivity(Home.this, 3);
        } else if(view == btnCallPharmacyContainer){
            Utils.startPhoneIntent(this, btnCallPharmacy.getText().toString(), true);
        }
    }

    private void setPager() {
        viewPagerPromotions = (ViewPager) findViewById(R.id.view_pager_offers);
        // Keeps up to five pages on each side of the current one alive, so rotating through
        // adverts does not rebuild their views.
        viewPagerPromotions.setOffscreenPageLimit(5);

        setPagerAdapter();
    }

    private void setPagerAdapter() {
        // The adapter is rebuilt from cached adverts each time new adverts arrive. The indicator
        // is hidden for zero or one advert and shown otherwise, also when the cache is null.
        ArrayList advertsChache = PreferencesUtils.getAdverts(this);
        pagerAdapter = new OffersPagerAdapter(this, advertsChache);
        viewPagerPromotions.setAdapter(pagerAdapter);
        // The indicator is rebound on every rebuild so that it follows the new adapter and page
        // count.
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.view_pager_circle_indicator);
        circlePageIndicator.setViewPager(viewPagerPromotions);
        if (advertsChache != null && advertsChache.size() <= 1) {
            circlePageIndicator.setVisibility(View.GONE);
        } else {
            circlePageIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetch the user details
     */
    private void checkUserDetails() {
        // The task is built from the stored credentials and started with execute(); nothing here
        // waits for its result.
        GetUserDetailsTask getUserDetails = GetUserDetailsTask.getUserDetails(this, false, PreferencesUtils
                .getCredentials(this), null);
        getUserDetails.execute();
    }

    @Override
    public void onNegativeClick(AlertDialogFragment alertDialogFragment, AlertDialogFragment.AlertDialogId alertDialogId, Bundle extras) {
        // Only a negative answer on an OPEN_WEBSITE dialog restarts the advert timer; every id
        // then goes on to the base handler.
        switch(alertDialogId){
            case OPEN_WEBSITE:
                createAdvertsTimer();
                break;
            default:
                break;
        }
        super.onNegativeClick(alertDialogFragment, alertDialogId, extras);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.your_details) {
            Intent yourDetailsIntent = new Intent(Home.this, YourDetails.class);
            startActivity(yourDetailsIntent);
        } else if (itemId == R.id.change_security_pin) {
            Intent changePinIntent = new Intent(Home.this, ChangePin.class);
            startActivityForResult(changePinIntent, CHANGE_PIN_REQUEST_CODE);
        } else if (itemId == R.id.local_services_distance) {
            Intent intent = new Intent(Home.this, LocalServiceDistance.class);
            startActivity(intent);
        } else if (itemId == R.id.terms_and_conditions) {
            // Terms and support open in a web view, with URLs taken from RxConstants.
            Utils.startWebViewIntent(this, getString(R.string.terms_and_conditions), RxConstants.getTermsAndConditionUrl(), false, false);
        } else if (itemId == R.id.support) {
            Utils.startWebViewIntent(this, getString(R.string.support), RxConstants.getSupportUrl(), false, false);
        }
        return false;
    }
}
