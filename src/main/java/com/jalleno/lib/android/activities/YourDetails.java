/*
 * Shows the patient details form and sends it to the server. On a fresh start it keeps the stored
 * details as a comparison baseline, and for a returning user it fetches them from the server. On
 * recreation it refills the form from stored details, then overlays the choices kept in the
 * saved-state bundle. The continue button clears errors, runs the short-circuiting validators and
 * builds a Nomination. Before a grant that Nomination goes through GetNominationTask; after it,
 * SendUserDetailsTask is used, and only when the data changed. Task callbacks write results
 * through PreferencesUtils, refill the views and show dialogs, and onPositiveClick turns those
 * dialogs into the next screen, home or closing.
 */
package com.jalleno.lib.android.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.exceptions.ExistingUserException;
import com.jalleno.lib.android.models.exceptions.NetworkException;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.Nomination;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.models.ws.Surgery;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetNominationTask;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.tasks.SendUserDetailsTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One instance handles every form event: clicks on the birth date, surgery and continue views,
 * text changes in every EditText, the terms checkbox and the country spinner.
 */
public class YourDetails extends BaseFragmentActivity implements OnClickListener, TextWatcher, OnCheckedChangeListener, OnItemSelectedListener {

	/**
	 * Payload key set by getNomination's success dialog; onPositiveClick reads it to decide
	 * whether to start the verification or home screen before leaving.
	 */
	private static final String NONIMATION_JUST_GRANTED 	= "NonimationJustGranted";
	/**
	 * Marks a missing birth date, both as the bundle default and for loadBirthDate; Long.MIN_VALUE
	 * lies far outside any real date, whereas 0 would be 1 January 1970.
	 */
	private static final long NO_BIRTH_DATE = Long.MIN_VALUE;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the country is kept as
	 * the spinner's display text and the surgery as a serializable Surgery.
	 */
	private static final String LAST_USER_DETAILS = "lastUserDetails";
	private static final String SAVED_GENDER = "savedGender";
	private static final String SAVED_VERIFICATION = "savedVerificationMethod";
	private static final String SAVED_BIRTHDATE = "savedBirthday";
	private static final String SAVED_SURGERY = "savedSurgery";
	private static final String SAVED_COUNTRY = "savedCountry";
	/**
	 * Request code used for both surgery screens opened by startSurgeryActivity; onActivityResult
	 * reacts only to this code.
	 */
	private static final int RequestCodeForEnterSurgeryDetails = 123;

	private EditText txtFirstName, txtConfirmEmail, txtLastName, txtAddressLine1, txtAddressLine2, txtPostcode, txtEmail, txtNhsNumber, txtMobile;

	private LinearLayout btnSurgery, btnDateOfBirth, acceptationLayout, layoutVerification;
	private TextView txtDateOfBirth, txtLicenceAccepted, infoNomination, txtStatus, txtSurgeryClicable;

	private ImageView imgArrowRight;
	private Button btnContinue;
	private RadioGroup radioGender, radioVerify;
	private RadioButton btnFemale, btnMale, btnVerifyMail, btnVerifySMS;
	private CheckBox checkAccepted;
	private ScrollView scrollView;
	private Spinner spinnerCountry;
	/**
	 * Captured once, when the activity object is built, and declared before calendarBirthDate so
	 * it is never the later of the two; isBirthDateValid needs the birth date strictly before this
	 * instant.
	 */
	private final GregorianCalendar calendarToday = new GregorianCalendar();
	/**
	 * Holds the chosen birth date and is what sendDetails sends as millis. Until a date is loaded
	 * or picked it holds its creation time, which is why onSaveInstanceState looks at the text
	 * field before saving it.
	 */
	private final GregorianCalendar calendarBirthDate = new GregorianCalendar();
	/**
	 * Current surgery. Its name is resynced from txtSurgeryClicable before saving, sending or
	 * re-showing, because the text view holds what the user sees.
	 */
	private Surgery selectedSugery = new Surgery();
	private final int selectedSpinnerPosInitVal = -1;
	/**
	 * Last spinner position seen. onItemSelected clears the surgery only when a new position
	 * differs from this one and this one is not -1. setUpControls and setCountry set it before
	 * setSelection, so the callback for that same position keeps the surgery.
	 */
	private int selectedSpinnerPos = selectedSpinnerPosInitVal;
	/**
	 * Longest surgery name shown, read from resources; setSurgeryContent cuts longer names to it.
	 */
	private int surgeryNameLength;
	private EditText txtHonorificTitle;
	/**
	 * Details as they stood when the screen first opened, carried across recreation in the bundle;
	 * sendDetails compares the new Nomination with it to skip unchanged updates.
	 */
	private ResponseUserDetails lastUserDetails;

	//--------------------------------------------------------------------
	// Activity callbacks
	//--------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.your_details);
		setScreenTitle(getString(R.string.your_details));

		// Read before setUpControls, because the spinner callback can reach setSurgeryContent;
		// left at 0, any non-empty name would be cut to "".
		surgeryNameLength = getResources().getInteger(R.integer.your_details_surgery_length);
		setUpControls();

		if (savedInstanceState == null) {
			// Not being recreated.
			// Keep the stored details for later comparison; for an existing user query the server.
			lastUserDetails = PreferencesUtils.getUserDetails(this);
			// Returning users have their details fetched; the answer arrives later through
			// getUserDetails' listener, which fills the form.
			if (!PreferencesUtils.isNewUser(this)) {
				getUserDetails(this, PreferencesUtils.getCredentials(this));
			}
			// With the sentinel and true, this call changes neither the birth-date text nor its
			// colour.
			loadBirthDate(NO_BIRTH_DATE, true);

		} else {
			// Restoring from saved state
			loadContentToViews(PreferencesUtils.getUserDetails(this));
			// The stored profile was filled just above; the bundle values below overwrite it with
			// what the user had chosen before recreation.
			setGender(savedInstanceState.getInt(SAVED_GENDER, 0));
			// Dates before 1970 are negative, so only a missing date is skipped.
			long savedBirthDate = savedInstanceState.getLong(SAVED_BIRTHDATE, NO_BIRTH_DATE);
			if (savedBirthDate != NO_BIRTH_DATE) {
				loadBirthDate(savedBirthDate, true);
			}
			// setSurgeryContent ignores null, so when no surgery was saved, the one from the
			// stored profile stays.
			setSurgeryContent((Surgery)savedInstanceState.getSerializable(SAVED_SURGERY));
			String country = savedInstanceState.getString(SAVED_COUNTRY);
			if (!TextUtils.isEmpty(country)) {
				setCountry(country);
			}
			String verificationMethod = savedInstanceState.getString(SAVED_VERIFICATION);
			if (!TextUtils.isEmpty(verificationMethod)) {
				setVerificationMethod(verificationMethod);
			}
			// Taken from the bundle so the comparison baseline stays the one from the first
			// creation, not the possibly newer stored details.
			lastUserDetails = (ResponseUserDetails)savedInstanceState.getSerializable(LAST_USER_DETAILS);
		}
		// The launch intent is checked on every creation, so a screen recreated after sign-out is
		// closed too.
		handleNewIntent(getIntent());
	}

	@Override
	public void handleNewIntent(Intent newIntent) {
		super.handleNewIntent(newIntent);

		// If the data wiped flag is set, the user must have signed out in the meantime. Don't let him continue
		if (getIntent().getBooleanExtra("dataWiped", false)) {
			// When the dataWiped extra is true, the flow restarts at EnterPharmacyId and this
			// screen finishes, so back does not return to it.
			Intent intent = new Intent(this, EnterPharmacyId.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports a screen view each time the screen becomes visible, not only when it is created.
		GoogleAnalyticsUtils.sendScreenView("User details");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(LAST_USER_DETAILS, lastUserDetails);
		outState.putInt(SAVED_GENDER, getGender());
		outState.putString(SAVED_VERIFICATION, getVerificationMethod());
		// Until a birth date is shown, the calendar holds today, which is not saved as one.
		if (txtDateOfBirth.length() > 0) {
			outState.putLong(SAVED_BIRTHDATE, calendarBirthDate.getTimeInMillis());
		}
		// The country is saved as its displayed text; setCountry maps it back to a position by
		// case-insensitive matching.
		outState.putString(SAVED_COUNTRY, spinnerCountry.getItemAtPosition(spinnerCountry.getSelectedItemPosition()).toString());

		// The name is copied from the text view so the saved surgery matches what is displayed.
		selectedSugery.setName(txtSurgeryClicable.getText().toString());
		outState.putSerializable(SAVED_SURGERY, selectedSugery);
		super.onSaveInstanceState(outState);
	}

	private void setUpControls()
	{
		btnDateOfBirth = (LinearLayout)findViewById(R.id.layout_date_of_birth);
		btnDateOfBirth.setOnClickListener(this);
		btnSurgery = (LinearLayout)findViewById(R.id.layout_surgery);
		btnSurgery.setOnClickListener(this);

		txtHonorificTitle = (EditText)findViewById(R.id.txtHonorificTitle);
		txtHonorificTitle.addTextChangedListener(this);
		txtFirstName = (EditText)findViewById(R.id.txtFirstName);
		txtFirstName.addTextChangedListener(this);
		txtLastName = (EditText)findViewById(R.id.txtLastName);
		txtLastName.addTextChangedListener(this);
		txtAddressLine1 = (EditText)findViewById(R.id.txtAddressLine1);
		txtAddressLine1.addTextChangedListener(this);
		txtAddressLine2 = (EditText)findViewById(R.id.txtAddressLine2);
		txtAddressLine2.addTextChangedListener(this);
		spinnerCountry = (Spinner)findViewById(R.id.spinCountry);
		// Country entries come from R.array.country_array. Their positions drive the health-number
		// hint in onItemSelected, and their text is what gets sent and saved.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.country_array, R.layout.item_your_details_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(adapter);
		spinnerCountry.setOnItemSelectedListener(this);

		// Recorded before setSelection, so the first onItemSelected for position 0 sees no change
		// and does not clear the surgery.
		selectedSpinnerPos = 0;
		spinnerCountry.setSelection(selectedSpinnerPos);
		txtSurgeryClicable = (TextView) findViewById(R.id.txtSurgeryTextView);
		txtPostcode = (EditText)findViewById(R.id.txtPostcode);
		txtPostcode.addTextChangedListener(this);
		// The keyboard suggests capitals and AllCaps converts typed or pasted letters.
		// LengthFilter cuts input at the resource length: with a limit of 8, a ninth character is
		// dropped.
		txtPostcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		int postcodeLength = getResources().getInteger(R.integer.your_details_postcode_length);
		txtPostcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(postcodeLength), new InputFilter.AllCaps()});
		txtPostcode.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtNhsNumber = (EditText)findViewById(R.id.txtNhsNumber);
		txtNhsNumber.addTextChangedListener(this);
		txtNhsNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtMobile = (EditText)findViewById(R.id.txtMobile);
		txtMobile.addTextChangedListener(this);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		txtEmail.addTextChangedListener(this);
		txtConfirmEmail = (EditText)findViewById(R.id.txtConfirmEmail);
		txtConfirmEmail.addTextChangedListener(this);
		txtConfirmEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
		txtDateOfBirth = (TextView)findViewById(R.id.txtDateOfBirth);
		txtLicenceAccepted = (TextView) findViewById(R.id.txt_licence_accepted);
		imgArrowRight = (ImageView)findViewById(R.id.img_arrow_right);
		radioGender = (RadioGroup)findViewById(R.id.radioGender);
		btnFemale = (RadioButton)findViewById(R.id.btnFemale);
		btnMale = (RadioButton)findViewById(R.id.btnMale);
		radioVerify = (RadioGroup)findViewById(R.id.radioVerify);
		btnVerifyMail = (RadioButton)findViewById(R.id.btnVerifyMail);
		btnVerifySMS = (RadioButton)findViewById(R.id.btnVerifySms);
		infoNomination = (TextView) findViewById(R.id.txtInfoNomination);
		checkAccepted = (CheckBox)findViewById(R.id.checkAccepted);
		checkAccepted.setOnCheckedChangeListener(this);

		BrandingData branding = PreferencesUtils.getBranding(this);
		if (branding != null) {
			// LinkMovementMethod is what lets the ClickableSpan inside the licence text receive
			// taps.
			txtLicenceAccepted.setMovementMethod(LinkMovementMethod.getInstance());
			txtLicenceAccepted.setFocusable(true);
			// For a pharmacy id starting with "NUM", the acceptance text names the branch;
			// otherwise it names the pharmacy. getNominationStatus makes the same choice itself
			// for new users.
			if (PreferencesUtils.getPharmacyId(this).startsWith("NUM")){
				infoNomination.setText(getNominationStatus( branding.getBranchName(), branding.getPharmacyName()));
				txtLicenceAccepted.setText(getAcceptNominationText(this, branding.getBranchName()));
			} else {
				infoNomination.setText(getNominationStatus( branding.getBranchName(), branding.getPharmacyName()));
				txtLicenceAccepted.setText(getAcceptNominationText(this, branding.getPharmacyName()));
			}
		}
		btnContinue = (Button)findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		acceptationLayout = (LinearLayout)findViewById(R.id.acceptationLayout);
		layoutVerification = (LinearLayout)findViewById(R.id.layoutVerification);
		txtStatus = (TextView)findViewById(R.id.txtStatus);

		// Once a nomination is granted, the email is locked and neither terms nor verification are
		// asked again; isFormValid also skips the licence check in this state.
		if(PreferencesUtils.isNominationGranted(this)) {
			disableEditText(txtEmail);
			txtConfirmEmail.setVisibility(View.GONE);
			btnContinue.setText(getString(R.string.update));
			acceptationLayout.setVisibility(View.GONE);
			layoutVerification.setVisibility(View.GONE);
		}
		// Runs after the granted block, so a user who is still new gets the send label even if the
		// update label was set above; returning users also see their status line.
		if (!PreferencesUtils.isNewUser(this)) {
			txtStatus.setVisibility(View.VISIBLE);
		} else {
			btnContinue.setText(getString(R.string.send));
		}
	}

	/**
	 * New users get the nomination prompt, naming the branch or the pharmacy by the NUM prefix
	 * rule; returning users get the status placeholder filled with their lower-cased status and
	 * the branch name.
	 */
	private String getNominationStatus(String branchName, String pharmacyName) {
		String userStatus = PreferencesUtils.getUserStatus(this).toLowerCase();
		if(PreferencesUtils.isNewUser(this)) {
			if (PreferencesUtils.getPharmacyId(this).startsWith("NUM")){
				return String.format(RxConstants.LOCALE, getString(R.string.info_nomination), branchName);

			} else {
				return String.format(RxConstants.LOCALE, getString(R.string.info_nomination), pharmacyName);

			}
		} else {
			return String.format(RxConstants.LOCALE, getString(R.string.status_placeholder), userStatus, branchName);
		}
	}

	/**
	 * Passes the displayed name back through setSurgeryContent so the length limit applies; after
	 * clearSurgeryContent the text is empty and the name becomes "".
	 */
	private void showProperSurgeryOption(){
		selectedSugery.setName(txtSurgeryClicable.getText().toString());
		setSurgeryContent(selectedSugery);
	}

	/**
	 * Adopts the given object itself as selectedSugery and trims its name in place. With a limit
	 * of 30, a 42-character name keeps its first 30 characters. Null leaves both the current
	 * surgery and the text untouched.
	 */
	private void setSurgeryContent(Surgery surgery) {
		if (surgery != null) {
			selectedSugery = surgery;
			if(selectedSugery.getName().length() > surgeryNameLength){
				selectedSugery.setName(surgery.getName().substring(0, surgeryNameLength));
			}
			txtSurgeryClicable.setText(surgery.getName());
		}
	}

	/**
	 * Swaps in a fresh Surgery and blanks the text, so isSurgeryValid fails until one is chosen
	 * and startSurgeryActivity opens SelectSurgery next.
	 */
	private void clearSurgeryContent() {
		selectedSugery = new Surgery();
		txtSurgeryClicable.setText(null);
	}

	/**
	 * Builds three spans and joins them. The first is plain text with a trailing space. The second
	 * is underlined and clickable, opening the terms page in a web view. The third is formatted
	 * with the organisation name. The context is final so the anonymous span can use it.
	 */
	private CharSequence getAcceptNominationText(final BaseFragmentActivity context, String organisationName) {
		Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
		Spannable first = spannableFactory.newSpannable(getString(R.string.accept_nomination_first_part) + " ");
		Spannable second = spannableFactory.newSpannable(getString(R.string.accept_nomination_second_part));
		Spannable third = spannableFactory.newSpannable(String.format(RxConstants.LOCALE, getString(R.string.accept_nomination_third_part), organisationName));

		second.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Utils.startWebViewIntent(context, getString(R.string.terms_and_conditions), RxConstants.getTermsAndConditionUrl(), false, false);
			}
		}, 0, second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		second.setSpan(new UnderlineSpan(), 0, second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return TextUtils.concat(first, second, third);
	}

	@Override
	public void onPositiveClick(AlertDialogFragment dialog, AlertDialogId dialogId, Bundle payload) {
		switch (dialogId) {
			case OPEN_TERMS_AND_CONDITIONS:
				// Show the terms and conditions
				showTermsAndConditionsDialog();
				break;
			case TERMS_AND_CONDITIONS:
				// The terms were accepted
				executeAcceptTermsTask();
				break;
			case DETAILS_SUBMITTED:
				// Right after the nomination is granted, go to the verification screen if the user is registered, otherwise to the home screen.
				if (payload!=null && payload.getBoolean(NONIMATION_JUST_GRANTED)) {
					if (PreferencesUtils.isUserRegistered(this)){
						Intent registerSuccessful = new Intent(this, EnterVerificationCode.class);
						startActivity(registerSuccessful);
					} else {
						Intent home = new Intent(this, Home.class);
						startActivity(home);
					}
				}
				// After any details dialog, the screen goes home when launched with navigateToHome
				// and otherwise closes; this also runs after the verification or home screen was
				// started above.
				if (getIntent().getBooleanExtra("navigateToHome", false)) {
					goToHomeScreen();
				} else {
					finish();
				}
				break;
			default:
				// Dialog ids not handled here fall to the base class.
				super.onPositiveClick(dialog, dialogId, payload);
				break;
		}
	}

	private void setGender(int gender) {
		// 1 checks male and any other value female, the reverse of getGender, where 0 is female.
		(gender == RxConstants.MAN ? btnMale : btnFemale).setChecked(true);
	}

	/**
	 * Only "mail", ignoring case, selects email; "sms" and any other value select SMS.
	 */
	private void setVerificationMethod(String verificationMethod) {
		if (verificationMethod.equalsIgnoreCase("mail")) {
			btnVerifyMail.setChecked(true);
		} else {
			btnVerifySMS.setChecked(true);
		}
	}

	/**
	 * The sentinel leaves both the calendar and the text unchanged. A real value sets both and
	 * shows the date as dd/MM/yyyy, so 0 shows 01/01/1970 in a UTC zone. When the second argument
	 * is false, the text is drawn in the hint colours.
	 */
	private void loadBirthDate(long birthDateMills, boolean isPharmacyIdNotBlank) {
		if (birthDateMills != NO_BIRTH_DATE) {
			calendarBirthDate.setTimeInMillis(birthDateMills);
			txtDateOfBirth.setText(Utils.getFormattedDate("dd/MM/yyyy", calendarBirthDate.getTime()));
		}
		if(!isPharmacyIdNotBlank){
			txtDateOfBirth.setTextColor(txtDateOfBirth.getHintTextColors());
		}
	}

	private void setCountry(String country) {
		// "North Ireland" from stored or server data is swapped for the resource name before
		// matching.
		if("North Ireland".equalsIgnoreCase(country)){
			country = getString(R.string.country_northern_ireland);
		}
		String[] countries = getResources().getStringArray(R.array.country_array);
		// With no match, pos stays -1 and is also stored in selectedSpinnerPos, so the next
		// country change does not clear the surgery.
		int pos = -1;
		for (int i = 0; i < countries.length; i++) {
			if (country.equalsIgnoreCase(countries[i])) {
				pos = i;
				break;
			}
		}
		// Recorded before setSelection: if the match is at position 2, the callback for position 2
		// equals selectedSpinnerPos and keeps the surgery just loaded.
		selectedSpinnerPos = pos;
		spinnerCountry.setSelection(pos);
	}

	/**
	 * Fills the form from server or stored details, then locks fields; null does nothing. Each
	 * setText also fires afterTextChanged, which clears all errors.
	 */
	private void loadContentToViews(ResponseUserDetails details) {
		if (details != null) {
			txtHonorificTitle.setText(details.getTitle());
			txtFirstName.setText(details.getFirstName());
			txtLastName.setText(details.getLastName());
			txtAddressLine1.setText(details.getAddress1());
			txtAddressLine2.setText(details.getAddress2());
			txtPostcode.setText(details.getPostcode());
			txtStatus.setText(String.format(getString(R.string.status_placeholder), details.getStatusOfUser().toLowerCase(RxConstants.LOCALE), details.getPharmacyName()));
			txtNhsNumber.setText(details.getNhsNumber());
			txtMobile.setText(details.getMobileNumber());
			txtEmail.setText(PreferencesUtils.getEmail(this));
			// The email is copied into the hidden confirmation field so that isConfirmEmailValid,
			// which isFormValid always runs, passes for returning users.
			txtConfirmEmail.setText(txtEmail.getText().toString());
			txtDateOfBirth.setText(Utils.getFormattedDate("dd/MM/yyyy", new Date(details.getBirthDate())));
			setGender(details.getGender());
			// The surgery is also written to preferences, which is where onActivityResult reads it
			// back from.
			PreferencesUtils.saveSelectedSurgery(this, details.getSurgery());
			setSurgeryContent(details.getSurgery());
			// setCountry runs after setSurgeryContent and records the new position first, so the
			// spinner callback does not clear the surgery just shown.
			setCountry(details.getCountry());
			setVerificationMethod(details.getVerifyBy());
			calendarBirthDate.setTimeInMillis(details.getBirthDate());
			// Verification choice is hidden only when an email is already stored on the device.
			if (!TextUtils.isEmpty(PreferencesUtils.getEmail(this))) {
				layoutVerification.setVisibility(View.GONE);
			}
			disableEditText(txtEmail);
			txtConfirmEmail.setVisibility(View.GONE);

			// Unless the status is REJECTED, in any case, the identity fields are locked. The
			// title stays editable while empty so a missing one can still be added.
			if (!"REJECTED".equalsIgnoreCase(details.getStatusOfUser())) {
				if (!TextUtils.isEmpty(txtHonorificTitle.getText()) ) {
					disableEditText(txtHonorificTitle);
				}
				disableEditText(txtFirstName);
				disableEditText(txtLastName);
				disableEditText(txtDateOfBirth);
				imgArrowRight.setVisibility(View.GONE);
				txtDateOfBirth.setTextColor(Color.GRAY);
				btnDateOfBirth.setEnabled(false);
				btnMale.setEnabled(false);
				btnFemale.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The date layout opens the picker only while enabled; loadContentToViews disables it for
		// users who are not rejected.
		if (v==btnDateOfBirth && btnDateOfBirth.isEnabled()) {
			showBirthdayDatePicker();
		} else if (v==btnContinue) {
			sendDetails();
		} else if(v==btnSurgery){
			startSurgeryActivity();
		}
	}

	private void showBirthdayDatePicker() {
		// The picker opens at the current birth date, or at today when none is set, because
		// calendarBirthDate starts at its creation time.
		int year = calendarBirthDate.get(Calendar.YEAR);
		int monthOfYear = calendarBirthDate.get(Calendar.MONTH);
		int dayOfMonth = calendarBirthDate.get(Calendar.DAY_OF_MONTH);

		// Show the date picker dialog
		DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only year, month and day change; the time of day kept from creation matters
				// later in isBirthDateValid.
				calendarBirthDate.set(Calendar.YEAR, year);
				calendarBirthDate.set(Calendar.MONTH, monthOfYear);
				calendarBirthDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				loadBirthDate(calendarBirthDate.getTimeInMillis(), true);
			}
		}, year, monthOfYear, dayOfMonth);
		ensureSelectYearViewIsShownFirst(datePicker);
		datePicker.show();
		// The dialog's buttons exist only after show(), so the positive button is coloured
		// afterwards.
		datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.active_button_color));
	}

	/**
	 * Sometimes the date picker dialog sets the select year view to show on second click method.
	 * This is not user friendly, so we ensure that on select year view is shown first
	 */
	@SuppressLint("NewApi")
	private void ensureSelectYearViewIsShownFirst(DatePickerDialog datePicker) {
		int idYear = -1;
		// API 20 to 22 and API 23+ use different system ids for the year view; below 20, idYear
		// stays -1 and nothing is clicked.
		if (Build.VERSION.SDK_INT > 19 && Build.VERSION.SDK_INT < 23) {
			idYear = Resources.getSystem().getIdentifier("date_picker_year", "id", "android");
		} else if (Build.VERSION.SDK_INT >= 23) {
			idYear = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android");
		}

		if (idYear != -1) {
			// Clicks the first touchable view in the picker whose id matches, which opens the year
			// list; if none matches, nothing happens.
			List<View> viewList = datePicker.getDatePicker().getTouchables();
			for (int i = 0; i < viewList.size(); i++) {
				if (idYear == viewList.get(i).getId()) {
					viewList.get(i).performClick();
					break;
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The surgery is read from preferences, not from the result intent, and the result code is
		// not checked, so the last stored surgery is shown; null keeps the current one.
		if (requestCode == RequestCodeForEnterSurgeryDetails)
			setSurgeryContent(PreferencesUtils.getSelectedSurgery(this));
	}

	private boolean isFormValid() {
		// The && chain short-circuits, so checking stops at the first invalid field, which alone
		// gets focus and an error. Reordering changes which field the user is sent to. The licence
		// is required only before a nomination is granted.
		return (	isTextFieldNonEmpty(txtFirstName)
					&& isTextFieldNonEmpty(txtLastName)
					&& isTextFieldNonEmpty(txtAddressLine1)
					&& isTextFieldNonEmpty(txtAddressLine2)
					&& isPostCodeValid(txtPostcode)
					&& isBirthDateValid(txtDateOfBirth)
					&& isNhsValid(txtNhsNumber)
					&& isMobileNumberValid(txtMobile)
					&& isEmailValid(txtEmail)
					&& isSurgeryValid()
					&& isConfirmEmailValid()
					&& (PreferencesUtils.isNominationGranted(this) || isLicenceAccepted(txtLicenceAccepted)));
	}

	private boolean isMobileNumberValid(EditText editText) {
		// Mobile is only required to be non-blank; there is no format check.
		return  isTextFieldNonEmpty(editText) ? true :false;
	}

	//--------------------------------------------------------------------
	// Helper methods
	//--------------------------------------------------------------------

	private void sendDetails() {
		// Errors are cleared first because validation stops at the first failure; otherwise errors
		// from an earlier attempt would stay on fields after it.
		clearErrors();

		// Is the form valid? If so, post the nomination
		if (isFormValid()) {
			// First and last names are sent twice, as first/last name and as forename/surname. The
			// birth date goes as calendar millis and the country as the displayed text.
			Nomination nomination = new Nomination();
			nomination.setFirstName(txtFirstName.getText().toString());
			nomination.setForename(txtFirstName.getText().toString());
			nomination.setLastName(txtLastName.getText().toString());
			nomination.setSurname(txtLastName.getText().toString());
			nomination.setTitle(txtHonorificTitle.getText().toString());
			nomination.setAddressLines1(txtAddressLine1.getText().toString());
			nomination.setAddressLines2(txtAddressLine2.getText().toString());
			nomination.setPostcode(txtPostcode.getText().toString());
			nomination.setNhsNumber(txtNhsNumber.getText().toString());
			nomination.setBirthDate(calendarBirthDate.getTimeInMillis());
			nomination.setMobileNumber(txtMobile.getText().toString());
			nomination.setEmailAddress(txtEmail.getText().toString());
			nomination.setGender(getGender());
			nomination.setVerifyBy(getVerificationMethod());
			nomination.setCountry(spinnerCountry.getItemAtPosition(spinnerCountry.getSelectedItemPosition()).toString());
			nomination.setPin(PreferencesUtils.getPin(this));
			nomination.setPharmacyId(PreferencesUtils.getPharmacyId(this));
			// Synced from the text view so the sent surgery carries the name the user sees.
			selectedSugery.setName(txtSurgeryClicable.getText().toString());
			nomination.setSurgery(selectedSugery);

			// Before a grant, every valid submit is sent. After it, a submit is sent only when
			// isEqual finds the new data different from lastUserDetails.
			boolean detailsChanged = !PreferencesUtils.isNominationGranted(this) || !nomination.isEqual(lastUserDetails);
			if (detailsChanged) {
				// If the user details have been modified, send the data back to the server
				if (!PreferencesUtils.isNominationGranted(this)) {
					if (PreferencesUtils.isNewUser(YourDetails.this)) {
						nomination.setMode("new");
					} else {
						nomination.setMode("old");
					}
					getNomination(this, nomination);
				} else {
					updateUserDetails(this, nomination);
				}
			} else {
				// The details haven't been modified. Ask the user to modify them before submitting.
				AlertDialogFragment.showAlertDialog(
						this,
						getString(R.string.app_name),
						getString(R.string.you_have_to_make_some_changes_before_submiting),
						getString(R.string.ok),
						null,
						AlertDialogId.CONFIRMATION,
						null);
			}
		}
	}

	private void getNomination(final BaseFragmentActivity context, Nomination nomination) {
		AsyncTaskListenerImpl asyncTaskListener = new AsyncTaskListenerImpl() {

			@Override
			public void onSuccess(Object data) {

				// A null result shows nothing. Otherwise, in order, the user stops being new, the
				// typed email and returned details are stored, the nomination is marked granted
				// and the status saved, all before the dialog whose click moves on.
				if (data != null) {
					ResponseUserDetails details = (ResponseUserDetails) data;
					PreferencesUtils.setNewUser(context, false);
					PreferencesUtils.saveEmail(context, txtEmail.getText().toString());
					PreferencesUtils.saveUserDetails(context, details);
					PreferencesUtils.setNominationGranted(context);
					PreferencesUtils.saveUserStatus(context, details.getStatusOfUser());

					// Approved users are told their details were updated; others that they were
					// submitted.
					String messageToShow = PreferencesUtils.isUserApproved(context) ? getString(R.string.details_updated) : getString(R.string.details_submitted);
					Bundle payload = new Bundle();
					payload.putBoolean(NONIMATION_JUST_GRANTED, true);

					AlertDialogFragment.showAlertDialog(
							context,
							getString(R.string.app_name),
							messageToShow,
							getString(R.string.ok),
							null,
							AlertDialogId.DETAILS_SUBMITTED,
							payload);
				}
			}

			@Override
			public void onFailure(Exception e) {
				String messageToShow = getString(R.string.details_not_sent);
				// An existing email matters only before a grant: the exclusive dialog is shown and
				// the stored email and details are wiped. After a grant, this failure shows
				// nothing.
				if (e instanceof ExistingUserException) {
					if (!PreferencesUtils.isNominationGranted(context)) {
						AlertDialogFragment.showExclusiveAlertDialog(
								context,
								getString(R.string.app_name),
								getString(R.string.user_with_this_email_already_exists),
								getString(R.string.ok),
								null,
								AlertDialogId.ON_EXISTING_USER,
								null,
								"AlertDialogHoloFragmentTag");
						PreferencesUtils.saveEmail(context, null);
						PreferencesUtils.saveUserDetails(context, null);
					}
				} else {
					// Known exceptions show their own message; any other shows the generic
					// "details not sent" text.
					if (ExceptionHandler.isKnownException(e)) {
						messageToShow = e.getMessage();
					}
					AlertDialogFragment.showAlertDialog(
							context,
							getString(R.string.app_name),
							messageToShow,
							getString(R.string.ok),
							null,
							AlertDialogId.CONFIRMATION,
							null);
				}
			}
		};

		GetNominationTask task = new GetNominationTask(
				context,
				null,
				getString(R.string.sending_details_please_wait),
				true,
				true,
				asyncTaskListener,
				nomination);
		task.execute();
	}

	private void updateUserDetails(final BaseFragmentActivity context, Nomination nomination) {
		AsyncTaskListenerImpl asyncTaskListener = new AsyncTaskListenerImpl() {
			@Override
			public void onSuccess(Object data) {
				// A null result shows nothing. Otherwise the dialog carries no payload, so its
				// click only goes home or finishes, and loadContentToViews refills and relocks the
				// form with the server's answer.
				if (data != null) {
					ResponseUserDetails details = (ResponseUserDetails)data;
					PreferencesUtils.saveUserDetails(context, details);
					PreferencesUtils.saveUserStatus(context, details.getStatusOfUser());
					AlertDialogFragment.showAlertDialog(
							context,
							getString(R.string.app_name),
							getString(R.string.details_updated),
							getString(R.string.ok),
							null,
							AlertDialogId.DETAILS_SUBMITTED,
							null);
					loadContentToViews(details);
				}
			}

			@Override
			public void onFailure(Exception e) {
				String messageToShow = getString(R.string.details_not_sent);
				if (ExceptionHandler.isKnownException(e)) {
					messageToShow = e.getMessage();
				}
				// Terms failures use OPEN_TERMS_AND_CONDITIONS, whose positive click calls
				// showTermsAndConditionsDialog; other failures get a plain confirmation.
				if (e instanceof TermsAndConditionsException) {
					AlertDialogFragment.showAlertDialog(
							context,
							null,
							messageToShow,
							getString(R.string.ok),
							null,
							AlertDialogId.OPEN_TERMS_AND_CONDITIONS,
							null);
				} else {
					AlertDialogFragment.showAlertDialog(
							YourDetails.this,
							getString(R.string.app_name),
							messageToShow,
							getString(R.string.ok),
							null,
							AlertDialogId.CONFIRMATION,
							null);
				}
			}
		};

		SendUserDetailsTask task = new SendUserDetailsTask(
				context,
				null,
				getString(R.string.sending_details_please_wait),
				true,
				true,
				asyncTaskListener,
				nomination);
		task.execute();
	}

	private void getUserDetails(final BaseFragmentActivity context, Credentials credentials) {
		GetUserDetailsTask task = GetUserDetailsTask.getUserDetails(context, false, credentials, new AsyncTaskListenerImpl() {
			@Override
			public void onSuccess(Object data) {
				// loadContentToViews ignores null, so an empty answer leaves the form unchanged.
				ResponseUserDetails details = (ResponseUserDetails) data;
				loadContentToViews(details);
			}

			@Override
			public void onFailure(Exception e) {
				String messageToShow = getString(R.string.couldn_t_check_account_details_account);
				if (ExceptionHandler.isKnownException(e)) {
					messageToShow = e.getMessage();
				}
				// Network failures stay silent unless the stored status is rejected; other
				// failures show the known or generic message.
				if (e instanceof NetworkException) {
					if (PreferencesUtils.isUserRejected(context)) {
						AlertDialogFragment.showExclusiveAlertDialog(
								context,
								context.getString(R.string.app_name),
								getString(R.string.your_account_has_been_rejected),
								context.getString(R.string.ok),
								null,
								AlertDialogId.CONFIRMATION,
								null,
								"AlertDialogHoloFragmentTag");
					}
				} else {
					AlertDialogFragment.showAlertDialog(
							context,
							getString(R.string.app_name),
							messageToShow,
							getString(R.string.ok),
							null,
							AlertDialogId.CONFIRMATION,
							null);
				}
				// After any failure, the form falls back to the details stored on the device.
				loadContentToViews(PreferencesUtils.getUserDetails(context));
			}
		});
		task.execute();
	}
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Positions 0 to 3 set the health-number hint (0 and 1 nhs_number, 2 chi_number, 3
		// hcn_number) and drop the surgery when the country really changed. Moving from 0 to 2
		// clears it; reselecting 0, or a first pick after -1, keeps it. Other positions are only
		// recorded.
		switch (position) {
		case 0:
			txtNhsNumber.setHint(R.string.nhs_number);
			if((selectedSpinnerPos != selectedSpinnerPosInitVal) && (selectedSpinnerPos != position)){
				clearSurgeryContent();
			}
			showProperSurgeryOption();
			break;
		case 1:
			txtNhsNumber.setHint(R.string.nhs_number);
			if((selectedSpinnerPos != selectedSpinnerPosInitVal) && (selectedSpinnerPos != position)){
				clearSurgeryContent();
			}
			showProperSurgeryOption();
			break;
		case 2:
			txtNhsNumber.setHint(R.string.chi_number);
			if((selectedSpinnerPos != selectedSpinnerPosInitVal) && (selectedSpinnerPos != position)){
				clearSurgeryContent();
			}
			showProperSurgeryOption();
			break;
		case 3:
			txtNhsNumber.setHint(R.string.hcn_number);
			if((selectedSpinnerPos != selectedSpinnerPosInitVal) && (selectedSpinnerPos != position)){
				clearSurgeryContent();
			}
			showProperSurgeryOption();
			break;
		default:
			break;
		}
		// Recorded for every position, so the next call compares against it.
		selectedSpinnerPos = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Converts the radio button choice into a Nomination-compliant sex
	 */
	private int getGender() {
		// Anything other than the female button, including no choice at all, gives MAN.
		return radioGender.getCheckedRadioButtonId() == btnFemale.getId() ? RxConstants.WOMAN : RxConstants.MAN;
	}

	/**
	 * Converts the radio button choice into a Nomination-compliant string
	 */
	private String getVerificationMethod() {
		// With no button checked, the result is "sms"; setVerificationMethod maps the string back
		// to a button.
		return radioVerify.getCheckedRadioButtonId() == btnVerifyMail.getId() ? "mail" : "sms";
	}

	//--------------------------------------------------------------------
	// TextWatcher interface callbacks

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Also fires for setText from code, so filling the form clears any errors shown.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// A change to a text field causes all errors to be cleared
		clearErrors();
	}

	//--------------------------------------------------------------------
	// OnCheckedChangeListener callback

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking or unticking the box removes the licence error shown on the text beside it.
		if (buttonView == checkAccepted) {
			txtLicenceAccepted.setError(null);
		}
	}

	//--------------------------------------------------------------------
	// Validation methods

	// Validates an EditText to show an error if the field is empty
	private boolean isTextFieldNonEmpty(EditText editText) {
		// The text is trimmed, so "   " counts as empty. EditText arguments pick this overload by
		// their static type.
		if (TextUtils.isEmpty(editText.getText().toString().trim())) {
			editText.requestFocus();
			Utils.setErrorMessage(editText, getString(R.string.error_required));
			return false;
		} else {
			editText.setError(null);
			return true;
		}
	}

	// Validates a TextView to show an error if the field is empty
	private boolean isTextFieldNonEmpty(TextView textView) {
		// No trim here; this overload serves the birth-date and surgery text views, whose text is
		// set by code.
		if (TextUtils.isEmpty(textView.getText())) {
			textView.requestFocus();
			Utils.setErrorMessage(textView, getString(R.string.error_required));
			return false;
		} else {
			textView.setError(null);
			return true;
		}
	}

	private boolean isPostCodeValid(EditText editText) {
		// Is the field empty?
		if (isTextFieldNonEmpty(editText)) {
			// Non-empty input must also pass the Utils postcode format check, or the format error
			// is shown.
			if (Utils.validatePostcode(txtPostcode.getText().toString())) {
				editText.setError(null);
				return true;
			} else {
				editText.requestFocus();
				Utils.setErrorMessage(txtPostcode, getString(R.string.error_wrong_format));
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isNhsValid(EditText editText) {
		// No separate required check: an empty number passes or fails as Utils.validateNhsNumber
		// decides.
		if (Utils.validateNhsNumber(editText.getText().toString())) {
			editText.setError(null);
			return true;
		} else {
			editText.requestFocus();
			Utils.setErrorMessage(editText, getString(R.string.error_invalid_nhs));
			return false;
		}
	}

	private boolean isEmailValid(EditText editText) {
		if (isTextFieldNonEmpty(editText)) {
			// Also used for the confirmation field, so both addresses must be non-empty and well
			// formed.
			if (Utils.validateEmail(editText.getText().toString())) {
				editText.setError(null);
				return true;
			} else {
				editText.requestFocus();
				editText.setError(getString(R.string.error_wrong_format));
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isConfirmEmailValid() {
		// Check the email first
		if (isEmailValid(txtConfirmEmail)) {
			if (txtConfirmEmail.getText().toString().equalsIgnoreCase(txtEmail.getText().toString())) {
				return true;
			} else {
				txtConfirmEmail.requestFocus();
				txtConfirmEmail.setError(getString(R.string.email_addresses_do_not_match));
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isBirthDateValid(TextView textView) {
		if (isTextFieldNonEmpty(textView)) {
			// Strictly before: a date picked as today keeps the time of day from when the screen
			// opened, which is not before calendarToday, so it is rejected.
			if (calendarBirthDate.before(calendarToday)) {
				textView.setError(null);
				return true;
			} else {
				textView.requestFocus();
				Utils.setErrorMessage(textView, getString(R.string.wrong_date_of_birth));
				return false;
			}
		} else {
			return false;
		}
		
	}
	private boolean isSurgeryValid() {
		// Only presence is checked: any non-empty displayed surgery name passes.
		if (isTextFieldNonEmpty(txtSurgeryClicable)) {
			txtSurgeryClicable.setError(null);
			return true;
		} else {
			txtSurgeryClicable.requestFocus();
			Utils.setErrorMessage(txtSurgeryClicable, getString(R.string.error_required));
			return false;
		}
	}
	
	private boolean isLicenceAccepted(TextView textView) {
		// The error goes on the licence text because the checkbox itself shows none;
		// onCheckedChanged removes it.
		if (checkAccepted.isChecked()) {
			textView.setError(null);
			return true;
		} else {
			textView.requestFocus();
			Utils.setErrorMessage(textView, getString(R.string.accept_license), true);
			return false;
		}
	}

	private void clearErrors() {
		// Resets the error on each listed field; called before validation and after every text
		// change.
		txtFirstName.setError(null);
		txtLastName.setError(null);
		txtAddressLine1.setError(null);
		txtAddressLine2.setError(null);
		txtPostcode.setError(null);
		txtNhsNumber.setError(null);
		txtMobile.setError(null);
		txtEmail.setError(null);
		txtConfirmEmail.setError(null);
		txtDateOfBirth.setError(null);
		txtLicenceAccepted.setError(null);
	}

	private void startSurgeryActivity() {
		Intent intent;
		String selectedCountry = spinnerCountry.getItemAtPosition(spinnerCountry.getSelectedItemPosition()).toString(); 
		// A null, empty or blank name opens SelectSurgery; otherwise EnterSurgeryDetails gets the
		// current surgery. Both screens receive notLoggedIn and the country text, and their return
		// is handled by onActivityResult through the shared request code.
		if (TextUtils.isEmpty(selectedSugery.getName()) || selectedSugery.getName().trim().length() == 0) {
			intent = new Intent(this, SelectSurgery.class);
			if (getIntent().getBooleanExtra("notLoggedIn", false)) {
				intent.putExtra("notLoggedIn", true);
			}
			if(!TextUtils.isEmpty(selectedCountry)){ intent.putExtra("selected_country_code", selectedCountry); }
			
		} else {
			intent = new Intent(this, EnterSurgeryDetails.class);
			if (getIntent().getBooleanExtra("notLoggedIn", false)) {
				intent.putExtra("notLoggedIn", true);
			}
			intent.putExtra("SELECTED_SURGERY_DATA_INTENT", selectedSugery);
			intent.putExtra("ENTER_SURGERY_DETAILS_INTENT", true);
			if(!TextUtils.isEmpty(selectedCountry)){ intent.putExtra("selected_country_code", selectedCountry); }
		}
		startActivityForResult(intent, RequestCodeForEnterSurgeryDetails);
	}

	private void disableEditText(EditText editText) {
		// The input type is set to TYPE_NULL as well as disabling, so no soft keyboard opens for
		// the field.
		editText.setEnabled(false);
		editText.setInputType(InputType.TYPE_NULL);
	}

	private void disableEditText(TextView textView) {
		textView.setEnabled(false);
		textView.setInputType(InputType.TYPE_NULL);
	}

	@Override
	public void onBackPressed() {
		// Rejected users send the app to the background instead of leaving this screen; everyone
		// else closes it.
		if (PreferencesUtils.isUserRejected(this)) {
			Utils.goToBackground(this);
		} else {
			finish();
		}
	}
}
