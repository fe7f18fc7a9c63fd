/*
 * Runs a sign-in screen with two tabs, new user and existing user, chosen by a radio group whose
 * choice is also saved as the new-user preference. PINs are never typed here: tapping or focusing
 * a PIN field opens CollectSinglePin for a result, and the returned PIN is kept in the field's tag
 * while the field shows bullets. Text watchers and PIN results enable the Continue button only
 * when the visible tab's fields are filled. Continue puts the SHA-256 of the PIN into Credentials;
 * new users go straight to the pharmacy information download, while existing users are first
 * checked with GetUserDetailsTask, which may ask them to confirm a pharmacy change. Subclasses can
 * swap the layout, expand the pharmacy ID and look up pharmacy details through the protected
 * hooks.
 */
package com.jalleno.lib.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.activities.CollectSinglePin;
import com.jalleno.lib.android.activities.ResetPinEnterEmail;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.models.events.EnterPharmacyIdDownloadInfoEvent;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

/**
 * One instance is the click, focus and tab listener for all of its views, and onClick and
 * onFocusChange tell those views apart by comparing the view reference.
 */
public class BaseFragmentEnterPharmacyId extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {

    /**
     * Intent extra carrying the PIN already in the new-user PIN field; it is sent to
     * CollectSinglePin only while the new-user preference is set.
     */
    public static final String PIN_FOR_CONFIRM = "pinForConfirm";

    /**
     * Intent extra flag that is true when CollectSinglePin opens for the confirmation PIN;
     * onActivityResult reads the same key back from the returned intent to pick the field that
     * gets the PIN.
     */
    public static final String CONFIRM_PIN_NEW_USER = "confirmPinNewUser";
    /**
     * Key for the Credentials stored in the pharmacy-change dialog's data bundle, read back in
     * onEventMainThread.
     */
    private static final String USER_CREDENTIALS = "userCredentials";

    /**
     * Saved-state keys for the raw PINs held in the PIN fields' tags; there is no key for the
     * confirmation PIN.
     */
    private static final String PIN_NEW_USER = "pinNewUser";
    private static final String PIN_EXISTING_USER = "pinExistingUser";

    /**
     * The single request code for every PIN screen; the field that receives the result is chosen
     * from the new-user preference and the returned confirm flag, not from this code.
     */
    private static final int GET_PIN_REQUEST_CODE = 0;

    protected EditText txtNewUserPharmacyPrefix;
    protected EditText txtExistingPharmacyPrefix;
    protected EditText txtEmail;
    protected EditText txtPinNewUser;
    protected EditText txtConfirmPinNewUser;
    protected EditText txtPharmacyIdNewUser;
    protected EditText txtPinExistingUser;
    protected EditText txtPharmacyIdExistingUser;

    protected View layoutExistingUser;
    protected View layoutNewUser;
    protected RadioGroup radioUser;
    protected View loginUserHighLights;
    protected View newUserHighlights;
    protected TextView txtPharmacyDetails;
    protected TextView txtPharmacyAddress;
    protected TextView txtPharmacyName;
    protected View viewPharmacyDetails;

    protected Button btnGoToTermsEU;
    protected Button btnGoToTermsNU;

    protected Button btnResetPin;

    protected Button btnContinue;
    protected Button btnContinueNU;
    /**
     * Set only by showNewUserTab and showExistingUserTab; it is false until a tab is shown, so
     * until then the Continue check uses the existing-user fields.
     */
    protected boolean newUserTabVisible;

    /**
     * Both are read from integer resources in onCreateView; the max also caps typing through a
     * LengthFilter, and a pharmacy ID starts a details lookup only at exactly one of these two
     * lengths.
     */
    protected int pharmacyIdLengthMax;
    protected int pharmacyIdLengthMostCommon;

    /**
     * Each edit of the new-user pharmacy ID resets the details area to its prompt text and hides
     * the detail view, so details for an earlier ID never stay on screen.
     */
    private final TextWatcher txtPharmacyIdNewUserWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            clearErrors();
            txtPharmacyDetails.setVisibility(View.VISIBLE);
            txtPharmacyDetails.setText(getString(R.string.enter_pharmacy_id_to_see_details));
            viewPharmacyDetails.setVisibility(View.GONE);
            // Example: with a most common length of 6 and a max of 8, the lookup fires when the
            // sixth and the eighth characters are entered but not the seventh; the ID passes
            // through getFullPharmacyId first.
            if (isPharmacyIdInProperLength(s))
                getPharmacyDetailsTask(getFullPharmacyId(s.toString()));
            activateContinueButtonIfNecessary();
        }
    };

    /**
     * Hook that turns the typed pharmacy ID into the ID sent to the server; here it returns the
     * input as is, and loginNewUser, loginExistingUser and the details lookup all pass through it.
     */
    protected String getFullPharmacyId(final String s) {
        return s;
    }

    /**
     * Email edits only switch the Continue button; the address format is checked later by
     * getEmailIfValid.
     */
    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            activateContinueButtonIfNecessary();
        }
    };

    /**
     * Keeps Continue in step with the existing-user pharmacy ID; unlike the new-user ID, it starts
     * no details lookup.
     */
    private final TextWatcher txtPharmacyIdExistingUserWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            activateContinueButtonIfNecessary();
            // remove the errors from the fields
            clearErrors();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The layout comes from the overridable getRootView, so every view ID looked up below must
        // exist in any layout a subclass returns.
        final View rootView = getRootView(inflater, container);

        layoutExistingUser = rootView.findViewById(R.id.layout_existing_user);
        layoutNewUser = rootView.findViewById(R.id.layout_new_user);
        newUserHighlights = rootView.findViewById(R.id.new_user_highlights);
        loginUserHighLights = rootView.findViewById(R.id.login_highlights);

        txtPinNewUser = rootView.findViewById(R.id.txt_pin_new_user);
        // PIN fields take clicks and focus instead of typing; both open the PIN screen, and the
        // result later fills the tag and the bullets.
        txtPinNewUser.setOnClickListener(this);
        txtPinNewUser.setOnFocusChangeListener(this);

        txtConfirmPinNewUser = rootView.findViewById(R.id.txt_confirm_pin_new_user);
        // The confirmation field gets only a click listener, no focus listener.
        txtConfirmPinNewUser.setOnClickListener(this);

        txtPinExistingUser = rootView.findViewById(R.id.txt_pin_existing_user);
        txtPinExistingUser.setOnClickListener(this);
        txtPinExistingUser.setOnFocusChangeListener(this);

        txtEmail = rootView.findViewById(R.id.txt_pharmacy_email);
        txtEmail.addTextChangedListener(emailWatcher);

        viewPharmacyDetails = rootView.findViewById(R.id.view_pharmacy_details);
        txtPharmacyDetails = rootView.findViewById(R.id.txt_pharmacy_details);
        txtPharmacyName = rootView.findViewById(R.id.txt_pharmacy_name);
        txtPharmacyAddress = rootView.findViewById(R.id.txt_address);

        // The lengths are read before the filters below, which use the max.
        pharmacyIdLengthMostCommon = getResources().getInteger(R.integer.enter_pharmacy_id_pharmacy_id_length_most_common);
        pharmacyIdLengthMax = getResources().getInteger(R.integer.enter_pharmacy_id_pharmacy_id_length_max);

        txtPharmacyIdNewUser = rootView.findViewById(R.id.txt_pharmacy_id_new_user);
        txtPharmacyIdExistingUser = rootView.findViewById(R.id.txt_pharmacy_id_existing_user);
        txtExistingPharmacyPrefix = rootView.findViewById(R.id.txtExistingPharmacyPrefix);
        // Prefix labels start hidden and are not shown again anywhere in this class.
        txtExistingPharmacyPrefix.setVisibility(View.GONE);
        txtNewUserPharmacyPrefix = rootView.findViewById(R.id.txtNewUserPharmacyPrefix);
        txtNewUserPharmacyPrefix.setVisibility(View.GONE);
        txtPharmacyIdNewUser.addTextChangedListener(txtPharmacyIdNewUserWatcher);
        // AllCaps turns any entered letters into capitals, and LengthFilter refuses input beyond
        // pharmacyIdLengthMax characters.
        txtPharmacyIdNewUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        txtPharmacyIdNewUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pharmacyIdLengthMax), new InputFilter.AllCaps()});
        txtPharmacyIdExistingUser.addTextChangedListener(txtPharmacyIdExistingUserWatcher);
        txtPharmacyIdExistingUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        txtPharmacyIdExistingUser.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pharmacyIdLengthMax), new InputFilter.AllCaps()});

        btnGoToTermsNU = rootView.findViewById(R.id.btn_terms_nu);
        btnGoToTermsNU.setOnClickListener(this);

        btnContinue = rootView.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        btnGoToTermsEU = rootView.findViewById(R.id.btn_terms_eu);
        btnGoToTermsEU.setOnClickListener(this);

        btnResetPin = rootView.findViewById(R.id.btn_reset_pin);
        btnResetPin.setOnClickListener(this);

        radioUser = rootView.findViewById(R.id.radio_user);
        // The listener is attached before the first check call, so checking a tab runs
        // onCheckedChanged and sets up the layout, the preference and the label colours.
        radioUser.setOnCheckedChangeListener(this);

        // A fresh screen always starts on the new-user tab; on recreation, the tab comes from the
        // stored new-user preference instead.
        if (savedInstanceState == null)
            radioUser.check(R.id.btn_new_user);
        else if (savedInstanceState != null) {
            // evaluating the state of the tabs
            boolean isNewUserSelected = PreferencesUtils.isNewUser(getActivity());
            if (isNewUserSelected) {
                radioUser.check(R.id.btn_new_user);
            } else
                radioUser.check(R.id.btn_existing_user);
            // restoring the PIN fields
            if (savedInstanceState.getString(PIN_NEW_USER) != null) {
                txtPinNewUser.setTag(savedInstanceState.getString(PIN_NEW_USER));
                txtPinNewUser.setText(getString(R.string.bullets));
            }
            if (savedInstanceState.getString(PIN_EXISTING_USER) != null) {
                txtPinExistingUser.setTag(savedInstanceState.getString(PIN_EXISTING_USER));
                txtPinExistingUser.setText(getString(R.string.bullets));
            }
        }
        // Runs once more so the button matches the restored PINs as well as the selected tab.
        activateContinueButtonIfNecessary();
        return rootView;
    }

    /**
     * Subclass hook for the layout; the view it returns is not attached to the container.
     */
    protected View getRootView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.fragment_enter_pharmacy_id, container, false);
    }

    /**
     * Enables Continue when every field of the visible tab is non-empty: PIN, confirmation PIN and
     * pharmacy ID for new users, and PIN, email and pharmacy ID for existing users. The two PINs
     * are not compared here and the email format is not checked; loginUser and getEmailIfValid do
     * that.
     */
    protected void activateContinueButtonIfNecessary() {
        if (newUserTabVisible) { // if tab for New user is selected
            final String pinNewUser = ((BaseFragmentActivity) getActivity()).getPin(txtPinNewUser);
            final String confirmPinNewUser = ((BaseFragmentActivity) getActivity()).getPin(txtConfirmPinNewUser);
            final String pharmacyIdNewUser = txtPharmacyIdNewUser.getText().toString();
            if (TextUtils.isEmpty(pinNewUser) || TextUtils.isEmpty(confirmPinNewUser) || TextUtils.isEmpty(pharmacyIdNewUser)) {
                BrandingUtils.changeButtonEnableState(btnContinue, getContext(), false);
            } else
                BrandingUtils.changeButtonEnableState(btnContinue, getContext(), true);
        } else { // if tab for Existing user is selected
            final String pinExistingUser = ((BaseFragmentActivity) getActivity()).getPin(txtPinExistingUser);
            final String emailExistingUser = txtEmail.getText().toString();
            final String pharmacyIdExistingUser = txtPharmacyIdExistingUser.getText().toString();
            if (TextUtils.isEmpty(pinExistingUser) || TextUtils.isEmpty(emailExistingUser) || TextUtils.isEmpty(pharmacyIdExistingUser))
                BrandingUtils.changeButtonEnableState(btnContinue, getContext(), false);
            else
                BrandingUtils.changeButtonEnableState(btnContinue, getContext(), true);
        }
    }

    /**
     * Empties the tags and the shown bullets of all three PIN fields. PIN fields have no text
     * watchers, so this does not update the Continue button by itself.
     */
    private void clearPin() {
        txtPinNewUser.setTag(null);
        txtPinNewUser.setText("");

        txtConfirmPinNewUser.setTag(null);
        txtConfirmPinNewUser.setText("");

        txtPinExistingUser.setTag(null);
        txtPinExistingUser.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null is tested first because unboxing a null Boolean in the second check would throw;
        // PINs are cleared when the flag is null or true and kept only when it is false.
        if (App.getInstance().wasInBackground() == null) {
            clearPin();
        } else if (App.getInstance().wasInBackground()) {
            clearPin();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only String tags are saved, and the confirmation PIN is not among them, so after
        // recreation it must be entered again.
        if (txtPinNewUser.getTag() != null)
            if (txtPinNewUser.getTag() instanceof String) {
                outState.putString(PIN_NEW_USER, (String) txtPinNewUser.getTag());
            }
        if (txtPinExistingUser.getTag() != null)
            if (txtPinExistingUser.getTag() instanceof String) {
                outState.putString(PIN_EXISTING_USER, (String) txtPinExistingUser.getTag());
            }
        super.onSaveInstanceState(outState);
    }

    /**
     * True only at exactly pharmacyIdLengthMax or pharmacyIdLengthMostCommon characters; any other
     * length starts no lookup.
     */
    private boolean isPharmacyIdInProperLength(final CharSequence s) {
        return s.length() == pharmacyIdLengthMax || s.length() == pharmacyIdLengthMostCommon;

    }

    /**
     * Only null counts as missing here, and the checks stop at the first missing value, so at most
     * one field shows an error; the ID is checked before the PIN.
     */
    private boolean isNewUserFormValid(final String pharmacyPin, final String pharmacyId) {
        if (pharmacyId == null) {
            Utils.setErrorMessage(txtPharmacyIdNewUser, getString(R.string.please_provide_pharmacy_id));
            return false;
        }
        if (pharmacyPin == null) {
            Utils.setErrorMessage(txtPinNewUser, getString(R.string.please_provide_pin), true);
            return false;
        }

        return true;
    }

    /**
     * Same order rule as the new-user check, with the email last; getEmailIfValid passes null for
     * both an empty and a malformed address, so both show the valid-email message.
     */
    private boolean isExistingUserFormValid(final String pharmacyPin, final String pharmacyId, final String email) {
        if (pharmacyId == null) {
            Utils.setErrorMessage(txtPharmacyIdExistingUser, getString(R.string.please_provide_pharmacy_id));
            return false;
        }
        if (pharmacyPin == null) {
            Utils.setErrorMessage(txtPinExistingUser, getString(R.string.please_provide_pin), true);
            return false;
        }
        if (email == null) {
            Utils.setErrorMessage(txtEmail, getString(R.string.please_provide_valid_email_address), true);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference; a click on any other view does nothing.
        if (v == btnGoToTermsNU || v == btnGoToTermsEU)
            showTermsScreen();
        else if (v == btnContinue) {
            loginUser();
        } else if (v == txtPinExistingUser) {
            showEnterPinScreen(false);
        } else if (v == txtPinNewUser) {
            // Same intent as showEnterPinScreen(false) except for the keyboard description string.
            Intent intent = new Intent(getActivity(), CollectSinglePin.class);
            intent.putExtra(CONFIRM_PIN_NEW_USER, false);
            if (PreferencesUtils.isNewUser(getActivity())) {
                intent.putExtra(PIN_FOR_CONFIRM, ((BaseFragmentActivity) getActivity()).getPin(txtPinNewUser));
            }
            intent.putExtra("screenTitle", this.getContext().getString(R.string.enter_pin));
            intent.putExtra("keyboardDescription", this.getContext().getString(R.string.enter_pin_you_will_use_to_login));
            startActivityForResult(intent, GET_PIN_REQUEST_CODE);
        } else if (v == txtConfirmPinNewUser) {
            showEnterPinScreen(true);
        } else if (v == btnResetPin) {
            goToResetPinEnterEmail();
        }
    }

    private void goToResetPinEnterEmail() {
        final Intent intent = new Intent(getActivity(), ResetPinEnterEmail.class);
        // The email extra is null when the field is empty or the address is invalid.
        intent.putExtra("email_key", getEmailIfValid());
        getActivity().startActivity(intent);
    }

    private void showTermsScreen() {
        Utils.startWebViewIntent((BaseFragmentActivity) getActivity(), getString(R.string.terms_and_conditions), RxConstants.getTermsAndConditionUrl(), true, false, false);
    }

    /**
     * The first PIN goes along whenever the new-user preference is set, so the screen receives it
     * both for first entry and for confirmation.
     */
    private void showEnterPinScreen(boolean isConfirmPinScreen) {
        Intent intent = new Intent(getActivity(), CollectSinglePin.class);
        intent.putExtra(CONFIRM_PIN_NEW_USER, isConfirmPinScreen);
        if (PreferencesUtils.isNewUser(getActivity())) {
            intent.putExtra(PIN_FOR_CONFIRM, ((BaseFragmentActivity) getActivity()).getPin(txtPinNewUser));
        }
        intent.putExtra("screenTitle", this.getContext().getString(R.string.enter_pin));
        intent.putExtra("keyboardDescription", isConfirmPinScreen ? this.getContext().getString(R.string.enter_pin_you_use_to_login_confirmation) : this.getContext().getString(R.string.enter_pin_you_use_to_login));
        startActivityForResult(intent, GET_PIN_REQUEST_CODE);
    }

    /**
     * Errors are cleared first so that only the new validation result shows.
     */
    private void loginUser() {
        clearErrors();
        if (PreferencesUtils.isNewUser(getActivity())) {
            String enteredPin = ((BaseFragmentActivity) getActivity()).getPin(txtPinNewUser);
            String reEnteredPin = ((BaseFragmentActivity) getActivity()).getPin(txtConfirmPinNewUser);
            // Only matching, non-empty PINs go on; a non-empty mismatch shows an alert, and an
            // empty first PIN does nothing at all.
            if (!TextUtils.isEmpty(enteredPin) && enteredPin.equals(reEnteredPin)) {
                // The pharmacy ID comes from whichever tab is visible; onCheckedChanged keeps the
                // preference and newUserTabVisible in step.
                loginNewUser(enteredPin, ((BaseFragmentActivity) getActivity()).getText(newUserTabVisible ? txtPharmacyIdNewUser : txtPharmacyIdExistingUser));
            } else if (!TextUtils.isEmpty(enteredPin) && !enteredPin.equals(reEnteredPin)) {
                AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.incorrect_confirmed_pin), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
            }
        } else {
            // The email is passed as null when empty or malformed, which makes
            // isExistingUserFormValid reject it.
            loginExistingUser(((BaseFragmentActivity) getActivity()).getPin(txtPinExistingUser), ((BaseFragmentActivity) getActivity()).getText(txtPharmacyIdExistingUser), getEmailIfValid());
        }
    }

    /**
     * The new user has entered and confirmed the PIN; downloads the pharmacy information.
     */
    private void loginNewUser(final String pin, final String pharmacyId) {
        if (isNewUserFormValid(pin, pharmacyId)) {
            final String fullPharmacyId = getFullPharmacyId(pharmacyId);
            // Only the SHA-256 of the PIN goes into Credentials, and new users carry no email.
            final Credentials cred = new Credentials(fullPharmacyId, Utils.getSHA256FromString(pin), null);
            Utils.getPharmacyInformations((BaseFragmentActivity) getActivity(), true, cred);
        }
    }

    /**
     * Checks the existing user's account details and downloads the pharmacy information.
     * If the account belongs to another pharmacy, the user is asked to confirm the change first.
     */
    private void loginExistingUser(final String pin, final String pharmacyId, final String email) {
        if (isExistingUserFormValid(pin, pharmacyId, email)) {
            final String fullPharmacyId = getFullPharmacyId(pharmacyId);
            final Credentials cred = new Credentials(fullPharmacyId, Utils.getSHA256FromString(pin), email);
            // The details request runs asynchronously, and its listener chooses between the
            // removed-account alert, the pharmacy-change question and a direct download.
            GetUserDetailsTask.getUserDetails(getActivity(), false, cred, new AsyncTaskListenerImpl() {

                @Override
                public void onSuccess(Object result) {
                    ResponseUserDetails responseUserDetails = (ResponseUserDetails) result;

                    // Stays null when there is no response or its pharmacy ID is empty, which
                    // skips the pharmacy-change question.
                    String pharmacyIdServer = null;

                    if (responseUserDetails != null && !TextUtils.isEmpty(responseUserDetails.getPharmacyId())) {
                        pharmacyIdServer = responseUserDetails.getPharmacyId();
                    }

                    // The removed-account check comes before the pharmacy comparison, and it reads
                    // the preferences rather than the response.
                    if (PreferencesUtils.isUserRemoved(getActivity())) {
                        AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), getString(R.string.your_account_has_been_removed_please_contact_your_pharmacy), getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
                    } else if (pharmacyIdServer != null && !pharmacyIdServer.equalsIgnoreCase(fullPharmacyId)) {
                        // the account belongs to another pharmacy; ask before downloading its information
                        Bundle dataBundle = new Bundle();
                        // onEventMainThread reads these credentials back from the event's bundle
                        // under the same key.
                        dataBundle.putSerializable(USER_CREDENTIALS, cred);

                        // Example: with a server ID of PH01 and an entered ID of PH02, the message
                        // names PH01; the comparison ignores case, so ph01 against PH01 asks
                        // nothing.
                        String message = String.format(getString(R.string.you_are_changing_pharmacy), pharmacyIdServer);
                        AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(),
                                getString(R.string.app_name), message, getString(R.string.yes),
                                getString(R.string.no),
                                AlertDialogFragment.AlertDialogId.DOWNLOAD_PHARMACY_INFO, dataBundle);
                    } else {
                        Utils.getPharmacyInformations((BaseFragmentActivity) getActivity(), true, cred);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Shows a generic message unless ExceptionHandler recognises the exception, in
                    // which case the exception's own message is shown.
                    String errorMsg = getString(R.string.couldn_t_check_account_details_account);

                    if (ExceptionHandler.isKnownException(e)) {
                        errorMsg = e.getMessage();
                    }

                    AlertDialogFragment.showAlertDialog((BaseFragmentActivity) getActivity(), getString(R.string.app_name), errorMsg, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
                }
            }).execute();
        }
    }

    /**
     * Removes the error markers from all five validated fields, whichever tab is showing.
     */
    private void clearErrors() {
        txtPharmacyIdExistingUser.setError(null);
        txtPharmacyIdNewUser.setError(null);
        txtPinNewUser.setError(null);
        txtPinExistingUser.setError(null);
        txtEmail.setError(null);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The confirm flag is read from the returned intent, not remembered from the launch.
        boolean confirmPinNewUser = false;
        if (data != null) {
            confirmPinNewUser = data.getBooleanExtra(CONFIRM_PIN_NEW_USER, false);
        }
        // All four conditions must hold; a cancelled screen or a result without pinNormal leaves
        // every field untouched.
        if (requestCode == GET_PIN_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("pinNormal") != null) {
            // A confirmation result for a new user goes to the confirmation field, any other
            // new-user result goes to the first PIN field, and all other results go to the
            // existing-user PIN field.
            if (PreferencesUtils.isNewUser(getActivity()) && confirmPinNewUser) {
                txtConfirmPinNewUser.setTag(data.getStringExtra("pinNormal"));
                txtConfirmPinNewUser.setText(getString(R.string.bullets));
            } else if (PreferencesUtils.isNewUser(getActivity())) {
                txtPinNewUser.setTag(data.getStringExtra("pinNormal"));
                txtPinNewUser.setText(getString(R.string.bullets));
            } else {
                txtPinExistingUser.setTag(data.getStringExtra("pinNormal"));
                txtPinExistingUser.setText(getString(R.string.bullets));
            }
            // Continue is refreshed here because PIN fields have no text watchers.
            activateContinueButtonIfNecessary();
            clearErrors();
        }
    }

    /*
     Returns either a valid email address, or null in case of a invalid/empty email
     */
    private String getEmailIfValid() {
        // Null for an empty field or one Utils.validateEmail rejects; otherwise the text itself.
        final String email = txtEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        return Utils.validateEmail(email) ? email : null;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        // Each tab change shows its layout, stores the choice as the new-user preference and
        // colours the labels, then clears errors and all PINs, so PINs never carry over between
        // tabs.
        if (radioGroup == radioUser) {
            if (checkedId == R.id.btn_new_user) {
                showNewUserTab();
                PreferencesUtils.setNewUser(getActivity(), true);
                switchTabsLabelsColors(false);
            } else if (checkedId == R.id.btn_existing_user) {
                showExistingUserTab();
                PreferencesUtils.setNewUser(getActivity(), false);
                switchTabsLabelsColors(true);
            }
            clearErrors();
            clearPin();
        }
    }

    /**
     * The selected tab's label turns white and the other label gets the inactive colour.
     */
    private void switchTabsLabelsColors(boolean isExistingUserSelected) {
        RadioButton rdbExistingUserTab = radioUser.findViewById(R.id.btn_existing_user);
        rdbExistingUserTab.setTextColor(ContextCompat.getColor(getContext(), isExistingUserSelected ? R.color.white : R.color.welcome_page_inactive_tab_label_color));
        RadioButton rdbNewUserTab = radioUser.findViewById(R.id.btn_new_user);
        rdbNewUserTab.setTextColor(ContextCompat.getColor(getContext(), isExistingUserSelected ? R.color.welcome_page_inactive_tab_label_color : R.color.white));
    }

    /**
     * Hidden layouts are GONE but hidden highlight bars are only INVISIBLE, so the bars keep their
     * space.
     */
    private void showNewUserTab() {
        layoutExistingUser.setVisibility(View.GONE);
        newUserHighlights.setVisibility(View.VISIBLE);
        loginUserHighLights.setVisibility(View.INVISIBLE);
        layoutNewUser.setVisibility(View.VISIBLE);
        newUserTabVisible = true;
        activateContinueButtonIfNecessary();
    }

    private void showExistingUserTab() {
        layoutNewUser.setVisibility(View.GONE);
        newUserHighlights.setVisibility(View.INVISIBLE);
        loginUserHighLights.setVisibility(View.VISIBLE);
        layoutExistingUser.setVisibility(View.VISIBLE);
        newUserTabVisible = false;
        activateContinueButtonIfNecessary();
    }

    /**
     * Reads the Credentials stored under USER_CREDENTIALS in the event's data bundle and downloads
     * the pharmacy information with them.
     */
    public void onEventMainThread(final EnterPharmacyIdDownloadInfoEvent event) {
        final Credentials credentials = (Credentials) event.getDataBundle().getSerializable(USER_CREDENTIALS);
        Utils.getPharmacyInformations((BaseFragmentActivity) getActivity(), true, credentials);
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        // Either PIN field opens the screen in first-entry mode when it gains focus; the result is
        // still routed by the new-user preference.
        if ((view == txtPinExistingUser || view == txtPinNewUser) && isFocused) {
            showEnterPinScreen(false);
        }
    }

    /**
     * Hook for looking up the pharmacy behind a full-length ID; it does nothing here, so the
     * details area keeps its prompt text unless a subclass fills it.
     */
    protected void getPharmacyDetailsTask(final String fullPharmacyId) {
    }

}
