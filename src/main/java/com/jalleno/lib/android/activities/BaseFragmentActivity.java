/*
 * Base activity that the app's screens share: on create it hides the soft keyboard and picks
 * action bar display options from the concrete subclass, and on start it applies branding styles
 * and the action bar background. On every resume it reads user-state flags from PreferencesUtils
 * and forwards to the removed, disabled or rejected screens, or else to EnterPin when App reports
 * the app was in the background. The onPause/onResume pair starts and stops App's activity
 * transition timer around each screen switch. It also offers debounced search through a shared
 * Handler and RunnableSearch, a SearchView that turns queries into ACTION_SEARCH intents passed to
 * handleNewIntent, and a refresh menu item that can swap in a progress view. Alert dialog button
 * callbacks are dispatched by AlertDialogId, including GCM registration retries and Play Services
 * recovery.
 */
package com.jalleno.lib.android.activities;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalleno.lib.R;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.fragments.BaseFragment;
import com.jalleno.lib.android.models.general.RunnableSearch;
import com.jalleno.lib.android.tasks.AcceptTermsTask;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.RegisterGcmTask;
import com.jalleno.lib.android.tasks.UpdatePushIdTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GCMUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.TermsAndConditionsDialogUtil;
import com.jalleno.lib.android.utils.Utils;

/**
 * Abstract so each screen subclasses it; it receives the positive, negative and cancel callbacks
 * of AlertDialogFragment.AlertDialogListener, and subclasses can override them to handle their own
 * dialog ids.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogListener {

    /**
     * Intent extra key: redirectToProperScreen sets it when nomination is not granted,
     * showPinScreenIfNecessary forwards it to EnterPin, and the DATA_WIPE dialog uses it to choose
     * between YourDetails and Home.
     */
    public static final String NOT_LOGGED_IN = "notLoggedIn";
    /**
     * Intent extra key carrying the email address to ResetPin in goToResetPinScreen.
     */
    public static final String EMAIL = "email";
    /**
     * Bundle key that checkPlayServices sets to true in the extras of both of its dialogs.
     */
    public static final String DIALOG_IS_CANCELABLE = "dialogIsCancelable";

    /*
     * Extra indicating that the data from a phone has been wiped.
     */
    protected static final String DATA_WIPED = "dataWiped";
    /**
     * Boolean extra on synthetic search intents: true for a keyboard submit or a suggestion click,
     * false for each text change.
     */
    public static final String KEYBOARD_SEARCH = "KEYBOARD_SEARCH";

    /**
     * One factory per activity, reused by getTitleWithSpans for every title and subtitle.
     */
    private final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Extra key that showPinScreenIfNecessary puts as true on the EnterPin intent.
     */
    protected String APP_WAS_IN_BACKGROUND = "appWasInBackground";
    /**
     * Looked up in onCreateOptionsMenu; stays null until the menu exists, so
     * setRefreshActionItemState does nothing before that.
     */
    private MenuItem menuItemRefresh;
    /**
     * Visibility the refresh item had when the menu was built, restored when refreshing stops.
     */
    private boolean isMenuItemRefreshVisible;
    /**
     * Read only in onCreateOptionsMenu, so blockColorizingToolBar must be called before the menu
     * is created to take effect.
     */
    protected boolean colorizeOptionsMenuItems = true;
    /**
     * Null until setCollapsibleSearchView runs; onSearchRequested checks for that.
     */
    protected SearchView searchView;

    /* ---------------------------------------------------------------------------------------------------------------
     * Search handling
     */

    protected final int SEARCH_DELAY = 1000;
    /**
     * Together with SEARCH_DELAY, delays in milliseconds for startSearching, since
     * Handler.postDelayed takes milliseconds; 0 runs the search on the next pass of the message
     * loop.
     */
    protected final int SEARCH_NO_DELAY = 0;
    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity, the
     * main thread, and the search runnable runs on the UI thread.
     */
    protected Handler searchHandler = new Handler();
    /**
     * A single runnable is reused for every search, so a new query overwrites the previous one
     * before it is posted.
     */
    protected RunnableSearch runnableSearch = new RunnableSearch();

    /**
     * Debounces searches: any pending post is cancelled before the new one is scheduled. Typing
     * "a" then "ab" within 1000 ms with SEARCH_DELAY runs only one search, for "ab".
     */
    public void startSearching(String text, int delay) {
        stopSearching();
        runnableSearch.setSearchedQuery(text);
        searchHandler.postDelayed(runnableSearch, delay);
    }

    /**
     * Removes every pending post of runnableSearch; onPause calls it so no search fires after the
     * screen leaves the foreground.
     */
    public void stopSearching() {
        searchHandler.removeCallbacks(runnableSearch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even if a text field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // setUpActionBar does nothing when the activity has no action bar.
        setUpActionBar();
    }

    /**
     * Opens the collapsible SearchView when one exists; returning false tells the platform no
     * search dialog was launched.
     */
    @Override
    public boolean onSearchRequested() {
        if (searchView != null) {
            searchView.setIconified(false);
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Branding is applied again on every start, so styles are re-applied when the user returns
        // to a stopped screen.
        View view = Utils.getRootViewForActivity(this);
        BrandingUtils brandingUtils = BrandingUtils.getInstance(this);
        // Sometimes brandingUtils instance could be null and it will prevent exception to be thrown.
        if (brandingUtils != null) {
            brandingUtils.applyStyleRecursively(view);
            setActionBarBackground(brandingUtils);
        }
    }

    /**
     * Adds a fragment to the fragment container
     *
     * @param fragment the fragment to add to activity
     * @param tag      the tag of the fragment
     */
    public void addFragment(BaseFragment fragment, String tag) {
        // Uses add rather than replace, so repeated calls stack fragments in
        // R.id.fragment_container. The commit is asynchronous and, per the support library, throws
        // if it happens after the activity state has been saved.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.fragment_container, fragment, tag);
        transaction.commit();
    }

    private void setActionBarBackground(BrandingUtils brandingUtils) {
        LayerDrawable layerDrawable = brandingUtils.getActionBarBackground(this, 0);
        // With no drawable from BrandingUtils, the action bar keeps its theme background and
        // title.
        if (layerDrawable != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(layerDrawable);

                // toggle the title display so the title is shown again over the new background
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);

                Utils.setHomeAsUpIndicator(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Starts App's timer as the screen pauses and cancels any pending debounced search.
        App.getInstance().startActivityTransitionTimer();
        stopSearching();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routing checks run in priority order and at most one target is started: removed, then
        // disabled, then rejected, and only when none applies the PIN check.
        if (shouldGoToUserRemovedScreen(this)) {
            Intent i = new Intent(this, UserRemoved.class);
            startActivity(i);
        } else if (shouldGoToUserDisabledScreen(this)) {
            Intent i = new Intent(this, UserDisabled.class);
            startActivity(i);
        } else if (shouldGoToYourDetailsAfterRejection(this)) {
            Intent i = new Intent(this, YourDetails.class);
            startActivity(i);
        } else {
            showPinScreenIfNecessary();
        }
        // Runs after the routing checks, so showPinScreenIfNecessary reads App's background state
        // before the timer is stopped.
        App.getInstance().stopActivityTransitionTimer();
    }

    /**
     * Each shouldGoTo check excludes its own target screen so the redirect cannot reopen itself,
     * and also excludes EnterPin and NotificationDetails.
     */
    public static boolean shouldGoToUserRemovedScreen(Context context) {
        return PreferencesUtils.isUserRemoved(context)
                && !(context instanceof UserRemoved) && !(context instanceof EnterPin) && !(context instanceof NotificationDetails);
    }

    public static boolean shouldGoToUserDisabledScreen(Context context) {
        return PreferencesUtils.isUserDisabled(context)
                && !(context instanceof UserDisabled) && !(context instanceof EnterPin) && !(context instanceof NotificationDetails);
    }

    /**
     * Depends only on the activity type, not on stored preferences.
     */
    public static boolean shouldGoToVerifyPinScreen(Context context) {
        return !(context instanceof EnterPin) && !(context instanceof EnterPharmacyId);
    }

    /**
     * Like the other redirects, but SelectSurgery is also exempt, so a rejected user can still use
     * it.
     */
    public static boolean shouldGoToYourDetailsAfterRejection(Context context) {
        return PreferencesUtils.isUserRejected(context)
                && !(context instanceof YourDetails) && !(context instanceof EnterPin)
                && !(context instanceof NotificationDetails) && !(context instanceof SelectSurgery);
    }

    /**
     * Starts EnterPin with FLAG_ACTIVITY_SINGLE_TOP, so an EnterPin already at the top gets
     * onNewIntent instead of a second copy; NOT_LOGGED_IN is forwarded only when this screen's
     * intent has it as true.
     */
    private void showPinScreenIfNecessary() {
        if (wasInBackground() && isApplicableForPinScreen()) {
            Intent intent = new Intent(this, EnterPin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(APP_WAS_IN_BACKGROUND, true);
            if (getIntent().getBooleanExtra(NOT_LOGGED_IN, false)) {
                intent.putExtra(NOT_LOGGED_IN, true);
            }

            startActivity(intent);
        }
    }

    /**
     * WebViewActivity decides for itself through shouldShowPin; every other type is eligible
     * unless it is one of the splash or PIN setup and entry screens listed.
     */
    private boolean isApplicableForPinScreen() {
        if (this instanceof WebViewActivity) {
            return ((WebViewActivity) this).shouldShowPin();
        } else {
            return !(this instanceof SplashScreen) && !(this instanceof EnterPin)
                    && !(this instanceof EnterPharmacyId) && !(this instanceof SetPin)
                    && !(this instanceof ResetPin) && !(this instanceof ResetPinEnterEmail)
                    && !(this instanceof CollectSinglePin);
        }
    }

    /**
     * A null background state from App counts as being in the background, so the PIN screen is
     * shown when App has recorded no state yet. NotificationDetails also counts while the stored
     * flag says EnterPin is active.
     */
    private boolean wasInBackground() {
        return App.getInstance().wasInBackground() == null || App.getInstance().wasInBackground()
                || isNotificationDetailsCalledAndPinScreenActive();
    }

    private boolean isNotificationDetailsCalledAndPinScreenActive() {
        return (this instanceof NotificationDetails) && PreferencesUtils.isEnterPinScreenActive(this);
    }

    /**
     * True only on a fresh creation (no saved state) for a user not flagged removed, disabled or
     * rejected.
     */
    public boolean canFetchUserDetails(Bundle savedInstanceState) {
        return savedInstanceState == null
                && !PreferencesUtils.isUserRemoved(this)
                && !PreferencesUtils.isUserDisabled(this)
                && !PreferencesUtils.isUserRejected(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A subclass may already have inflated a menu containing the refresh item; inflating
        // menu_refresh only when it is missing avoids a duplicate item. The later isVisible call
        // assumes menu_refresh contains R.id.menu_item_refresh_element.
        menuItemRefresh = menu.findItem(R.id.menu_item_refresh_element);
        if (menuItemRefresh == null) {
            getMenuInflater().inflate(R.menu.menu_refresh, menu);
            // the activity can change and add another item to the options menu
            // along with Refresh items item,which is why on an active activity the menuItem is not new ( null)
            // the Refresh item needs to be identified to be used later
            menuItemRefresh = menu.findItem(R.id.menu_item_refresh_element);
        }
        // Records the visibility chosen by the menu resource or the subclass, which
        // setRefreshActionItemState(false) restores.
        isMenuItemRefreshVisible = menuItemRefresh.isVisible();

        if (colorizeOptionsMenuItems) {
            BrandingUtils utils = BrandingUtils.getInstance(this);
            utils.colorizeActionBarMenuIcons(menu, this);
        }

        return true;
    }

    /**
     * Only affects menus created after this call, because the flag is read in onCreateOptionsMenu.
     */
    public void blockColorizingToolBar() {
        colorizeOptionsMenuItems = false;
    }

    /**
     * Sets the progress bar as an action view in the action bar. If isRefreshing is true, the MenuItem is shown with an indeterminate progress bar as its view.
     */
    public void setRefreshActionItemState(boolean isRefreshing) {
        // Does nothing before the menu exists. Starting a refresh forces the item visible with a
        // progress layout; stopping clears the action view and restores the visibility recorded at
        // menu creation.
        if (menuItemRefresh != null) {
            if (isRefreshing) {
                menuItemRefresh.setVisible(true);
                MenuItemCompat.setActionView(menuItemRefresh, R.layout.indeterminate_progress_ab);
            } else {
                MenuItemCompat.setActionView(menuItemRefresh, null);
                menuItemRefresh.setVisible(isMenuItemRefreshVisible);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes first so later getIntent calls, such as the NOT_LOGGED_IN checks, see
        // the newest intent.
        setIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Empty hook that subclasses override; it receives both real new intents and the ACTION_SEARCH
     * intents built by search.
     */
    public void handleNewIntent(Intent intent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button acts exactly like the back key for every screen unless a subclass
                // overrides this.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Precondition: the menu must already contain R.id.menu_item_search with a SearchView action
     * view, so call this from onCreateOptionsMenu after inflating. The maximum width is the screen
     * width in pixels, so the expanded field can span the whole bar.
     */
    public void setCollapsibleSearchView(Menu menu, String hint) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_item_search));
        searchView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
        // Uses the searchable configuration of this activity's own component for suggestions.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryRefinementEnabled(true);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // The inner text field is styled only if it is found under that id.
        if (searchAutoComplete != null) {
            searchAutoComplete.setDropDownBackgroundResource(R.drawable.search_dropdown_light);
            searchAutoComplete.setTextColor(getResources().getColor(R.color.black));
        }

        Utils.styleSearchView(this, searchView, hint);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Reads the first suggestion text column of the cursor row at the clicked position
                // and runs it as a keyboard search; returning false for a null text leaves the
                // click to the default handling.
                String suggestion = Utils.getStringFromCursorColumn(searchView.getSuggestionsAdapter().getCursor(), position,
                        SearchManager.SUGGEST_COLUMN_TEXT_1);
                if (suggestion != null) {
                    search(suggestion, true);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so the SearchView does not launch
                // its own search intent; the query is routed through search instead.
                search(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke produces a non-keyboard search; subclasses can use
                // KEYBOARD_SEARCH to debounce these with SEARCH_DELAY.
                search(newText, false);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
    }

    private void search(String searchedQuery, boolean keyboardSearch) {
        // The intent is never started; it goes straight to handleNewIntent, bypassing onNewIntent,
        // so getIntent still returns the screen's real intent.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, searchedQuery);
        intent.putExtra(KEYBOARD_SEARCH, keyboardSearch);
        handleNewIntent(intent);
    }

    public void setScreenTitle(String title) {
        setScreenTitle(title, null);
    }

    /**
     * An empty title leaves the current title unchanged. The subtitle is skipped when it is empty
     * or equals the title ignoring case, and an earlier subtitle is not cleared: ("Orders",
     * "orders") sets only the title.
     */
    public void setScreenTitle(String title, String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!TextUtils.isEmpty(title)) {
                actionBar.setTitle(getTitleWithSpans(title));
            }
            if (!TextUtils.isEmpty(subtitle) && !subtitle.equalsIgnoreCase(title)) {
                actionBar.setSubtitle(getTitleWithSpans(subtitle));
            }
        }

    }

    public CharSequence getTitleWithSpans(String text) {
        // Both spans cover the whole text: the foreground color comes from branding and the style
        // is forced to normal.
        Spannable spannable = spannableFactory.newSpannable(text);
        Integer textColor = BrandingUtils.getInstance(this).getActionBarTextColor(this);
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(spannable);
    }

    /**
     * setDisplayOptions replaces all options: gate screens, and YourDetails while the user cannot
     * leave it, show only the title; Home gets an up button with the drawer icon; every other
     * screen gets up plus title.
     */
    protected void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (this instanceof EnterPharmacyId || this instanceof EnterPin
                    || this instanceof UserRemoved || this instanceof UserDisabled
                    || this instanceof EnterVerificationCode || (this instanceof YourDetails && cantGoBackFromYourDetails())) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            } else if (this instanceof Home) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
    }

    /**
     * With nomination granted and the user not rejected this is false, so YourDetails gets an up
     * button.
     */
    private boolean cantGoBackFromYourDetails() {
        // No way back from YourDetails until nomination is granted, or after the user was rejected
        return !PreferencesUtils.isNominationGranted(this) || PreferencesUtils.isUserRejected(this);
    }

    public void goToResetPinScreen(String email) {
        Intent intent = new Intent(this, ResetPin.class);
        intent.putExtra(EMAIL, email);
        startActivity(intent);
    }

    /**
     * Dispatches on the dialog id; ids with no case here, such as TERMS_AND_CONDITIONS, do nothing
     * unless a subclass overrides this. Only some cases dismiss the fragment themselves.
     */
    @Override
    public void onPositiveClick(AlertDialogFragment fragment, AlertDialogFragment.AlertDialogId id, Bundle data) {
        switch (id) {
            case CONFIRMATION:
            case ERROR:
                fragment.dismiss();
                break;
            case CONFIRMATION_BACK:
            case ERROR_BACK:
                fragment.dismiss();
                onBackPressed();
                break;
            case ENABLE_LOCATION_SERVICES:
                Utils.startSettingsIntent(this);
                break;
            case OPEN_WEBSITE:
                // The bundle keys must match those used where the dialog was built; a null bundle
                // just skips the navigation.
                if (data != null) {
                    Utils.startWebViewIntent(this,
                            data.getString("webViewTitle"),
                            data.getString("webViewUrl"),
                            data.getBoolean("webViewHideNavigation"),
                            false,
                            data.getBoolean("showPIN"));
                }
                break;
            case OPEN_TELEPHONE:
                if (data != null) {
                    Utils.startPhoneIntent(this,
                            data.getString("telephone"));
                }
                break;
            case REGISTER_TO_GCM:
                registerToGcm(this);
                break;
            case FIX_PLAY_SERVICES:
                try {
                    // The result code is the one checkPlayServices stored; the SERVICE_INVALID
                    // default means nothing is sent. When the resolution intent is sent the
                    // activity finishes, and the dialog is dismissed in every case.
                    int resultCode = data.getInt("gps_result_code", ConnectionResult.SERVICE_INVALID);
                    if (resultCode != ConnectionResult.SERVICE_INVALID) {
                        GooglePlayServicesUtil.getErrorPendingIntent(resultCode, this, 0).send();
                        finish();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                fragment.dismiss();
                break;
            case FINISH:
                finish();
                break;
            case DATA_WIPE:
                // After a wipe, a user who is not logged in goes to YourDetails and anyone else to
                // Home. CLEAR_TOP with SINGLE_TOP reuses an existing instance and removes screens
                // above it, and this screen finishes.
                if (getIntent().getBooleanExtra(NOT_LOGGED_IN, false)) {
                    Intent intent = new Intent(this, YourDetails.class);
                    intent.putExtra(DATA_WIPED, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, Home.class);
                    intent.putExtra(DATA_WIPED, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
            case GPS_PERMISSION_REQUIRED:
                // Opens the system details page for this app's own package, where the location
                // permission can be granted.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                break;
        }
    }

    /**
     * Sends the push id only after nomination is granted and only until it has been recorded as
     * sent, so repeated calls do not resend it.
     */
    private void updatePushId() {
        String regId = GCMUtils.getRegistrationId(getApplicationContext());
        if (PreferencesUtils.isNominationGranted(getApplicationContext()) && !PreferencesUtils.isNominationIdSent(getApplicationContext())) {
            new UpdatePushIdTask(getApplicationContext(), false, null, regId).execute();
        }
    }

    /**
     * With no stored registration id, registration runs asynchronously with a progress message and
     * success leads to updatePushId. A known exception shows its message; any other failure offers
     * a yes/no dialog whose positive click reaches registerToGcm again through REGISTER_TO_GCM, so
     * the user can retry repeatedly. Returns the id stored at call time, null when registration
     * was started.
     */
    protected String registerToGcm(final BaseFragmentActivity context) {

        String regId = GCMUtils.getRegistrationId(context);
        if (regId == null) {
            new RegisterGcmTask(this, null,
                    getString(R.string.registering_for_notifications), true, true, new AsyncTaskListenerImpl() {
                @Override
                public void onSuccess(Object result) {
                    updatePushId();
                }

                @Override
                public void onFailure(Exception exception) {
                    if (ExceptionHandler.isKnownException(exception)) {
                        AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name),
                                exception.getMessage(), context.getString(R.string.ok), null, AlertDialogId.CONFIRMATION,
                                null);
                    } else {
                        AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name),
                                getString(R.string.gcm_registration_unsuccesfull), getString(R.string.yes),
                                getString(R.string.no), AlertDialogId.REGISTER_TO_GCM, null);
                    }
                }
            }).execute();
        } else {
            updatePushId();
        }
        return regId;
    }

    @Override
    public void onNegativeClick(AlertDialogFragment fragment, AlertDialogFragment.AlertDialogId id, Bundle data) {

        switch (id) {
            // The negative answer means starting from scratch: EnterPharmacyId opens and this
            // screen finishes. Every other id only dismisses the dialog.
            case ON_EXISTING_USER:
                // The user wants to start from fresh
                startActivity(new Intent(this, EnterPharmacyId.class));
                finish();
                break;
            default:
                fragment.dismiss();
        }
    }

    /**
     * Intentionally empty, so subclasses can override it.
     */
    @Override
    public void onDialogCancel(AlertDialogFragment fragment, AlertDialogId id, Bundle data) {
        // Calling onDialogCancel could be user provided logic if needed
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error picks texts
     * by result code and stores the code for the FIX_PLAY_SERVICES handler; any other error shows
     * a plain confirmation. Both dialogs are marked cancelable.
     */
    protected boolean checkPlayServices() {
        Bundle extras = new Bundle();
        extras.putBoolean(DIALOG_IS_CANCELABLE, true);

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            String title;
            String message;
            String buttonText;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                switch (resultCode) {
                    case ConnectionResult.SERVICE_MISSING:
                        title = getString(R.string.google_play_services_install_title);
                        message = getString(R.string.google_play_services_install_text);
                        buttonText = getString(R.string.google_play_services_install_title);
                        break;
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        title = getString(R.string.google_play_services_update_title);
                        message = getString(R.string.google_play_services_update_text);
                        buttonText = getString(R.string.google_play_services_update_button);
                        break;
                    case ConnectionResult.SERVICE_DISABLED:
                        title = getString(R.string.google_play_services_enable_title);
                        message = getString(R.string.google_play_services_enable_text);
                        buttonText = getString(R.string.google_play_services_enable_title);
                        break;
                    default:
                        title = getString(R.string.google_play_services_problem_title);
                        message = getString(R.string.google_play_services_unknown_issue);
                        buttonText = getString(R.string.ok);

                }
                extras.putInt("gps_result_code", resultCode);
                AlertDialogFragment.showAlertDialog(this, title, message, buttonText, null, AlertDialogId.FIX_PLAY_SERVICES,
                        extras);
            } else {
                title = getString(R.string.google_play_services_problem_title);
                message = getString(R.string.google_play_services_not_supported_description);
                AlertDialogFragment.showAlertDialog(this, title, message, getString(R.string.ok), null, AlertDialogId.CONFIRMATION,
                        extras);
            }
            return false;
        }
        return true;
    }

    /**
     * The PIN is read from the view's tag, not its visible text, so masked entry can be shown
     * while the digits are kept; a missing, non-String or empty tag gives null.
     */
    public String getPin(TextView textView) {
        String pin = (textView.getTag() != null && textView.getTag() instanceof String) ? (String) textView.getTag()
                : null;

        if (TextUtils.isEmpty(pin)) {
            return null;
        } else {
            return pin;
        }
    }

    /**
     * Maps an empty field to null so callers test only for null.
     */
    public String getText(EditText textView) {
        String text = textView.getText().toString();

        if (TextUtils.isEmpty(text)) {
            return null;
        } else {
            return text;
        }
    }

    /**
     * Finishes the current screen so back does not return to it from Home.
     */
    public void goToHomeScreen() {
        startActivity(new Intent(this, Home.class));
        finish();
    }

    /**
     * Checks run in order and the first match wins: no nomination goes to YourDetails as not
     * logged in, then registered to verification, disabled, removed, rejected, else Home. This
     * screen is not finished.
     */
    public void redirectToProperScreen() {
        Intent intent = null;
        if (!PreferencesUtils.isNominationGranted(this)) {
            intent = new Intent(this, YourDetails.class);
            intent.putExtra(BaseFragmentActivity.NOT_LOGGED_IN, true);
            startActivity(intent);
        } else if (PreferencesUtils.isUserRegistered(this)) {
            startActivity(new Intent(this, EnterVerificationCode.class));
        } else if (PreferencesUtils.isUserDisabled(this)) {
            startActivity(new Intent(this, UserDisabled.class));
        } else if (PreferencesUtils.isUserRemoved(this)) {
            intent = new Intent(this, UserRemoved.class);
            intent.putExtra("navigateToHome", true);
            startActivity(intent);
        } else if (PreferencesUtils.isUserRejected(this)) {
            intent = new Intent(this, YourDetails.class);
            intent.putExtra("navigateToHome", true);
            startActivity(intent);
        } else {
            intent = new Intent(this, Home.class);
            startActivity(intent);
        }
    }

    public void executeAcceptTermsTask() {

        // Only failures reach the user; success and cancel are ignored.
        BaseAsyncTask.AsyncTaskListener listener = new BaseAsyncTask.AsyncTaskListener() {

            @Override
            public void onSuccess(Object result) {
                //ignore
            }

            @Override
            public void onFailure(Exception exception) {
                String message = getString(R.string.unable_to_accept_terms_and_conditions);
                // A known exception's message replaces the generic text.
                if (ExceptionHandler.isKnownException(exception)) {
                    message = exception.getMessage();
                }
                AlertDialogFragment.showAlertDialog(BaseFragmentActivity.this,
                        getString(R.string.app_name), message, getString(R.string.ok),
                        null, AlertDialogId.CONFIRMATION, null);
            }

            @Override
            public void onCancel() {
                //ignore
            }
        };

        (new AcceptTermsTask(this, listener)).execute();
    }

    public void showTermsAndConditionsDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated without a parent because the dialog hosts it. onPositiveClick in
        // this class has no TERMS_AND_CONDITIONS case, so the accept button acts only if a
        // subclass handles that id.
        View webViewLayout = inflater.inflate(R.layout.web_view_layout, null);
        TermsAndConditionsDialogUtil.prepareWebView(webViewLayout);
        AlertDialogFragment.showAlertDialogWithCustomView(this, getString(R.string.terms_and_conditions), null,
                getString(R.string.accept), null, AlertDialogId.TERMS_AND_CONDITIONS, null, webViewLayout);
    }

}
