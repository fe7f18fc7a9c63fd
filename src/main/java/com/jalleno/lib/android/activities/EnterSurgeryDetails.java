/*
 * Collects a surgery's name, up to five address lines, postcode and phone, and saves the result as
 * the selected surgery in preferences before finishing with RESULT_OK. When a Surgery arrives in
 * the SELECTED_SURGERY_DATA_INTENT extra, onCreate prefills the form from it, reveals as many
 * optional address lines as it uses, and locks every field if that surgery came from a search or
 * carries a non-blank code. The same extra turns on the change-surgery menu item, which either
 * opens SelectSurgery with the caller's extras or goes back. On confirm, the required fields are
 * checked one by one, and a locked surgery is saved unchanged rather than rebuilt from the form.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.ws.Surgery;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

/**
 * Activity for entering the surgery details.
 */
public class EnterSurgeryDetails extends BaseFragmentActivity implements OnClickListener, TextWatcher {

    private EditText txtSurgeryName;

    private EditText txtSurgeryAddressLine1;

    private EditText txtSurgeryAddressLine2;

    private EditText txtSurgeryAddressLine3;

    private EditText txtSurgeryAddressLine4;

    private EditText txtSurgeryAddressLine5;

    private EditText txtSurgeryPostcode;

    private EditText txtSurgeryPhone;

    private Button btnConfirm;

    /**
     * Set only in onCreate when a surgery is passed in; onCreateOptionsMenu reads it, which works
     * because the options menu is built after onCreate.
     */
    private boolean isChangeSurgeryAvailable;

    /**
     * Null unless a surgery was passed in; onClick and isFormValid use it to decide whether to
     * reuse it instead of building a new one.
     */
    private Surgery selectedSurgery;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enter_surgary_details);

        setScreenTitle(getString(R.string.title_activity_enter_surgary_details));

        txtSurgeryName = (EditText) findViewById(R.id.txtSurgeryName);
        txtSurgeryAddressLine1 = (EditText) findViewById(R.id.txtSurgeryAddressLine1);
        txtSurgeryAddressLine2 = (EditText) findViewById(R.id.txtSurgeryAddressLine2);
        txtSurgeryAddressLine3 = (EditText) findViewById(R.id.txtSurgeryAddressLine3);
        txtSurgeryAddressLine4 = (EditText) findViewById(R.id.txtSurgeryAddressLine4);
        txtSurgeryAddressLine5 = (EditText) findViewById(R.id.txtSurgeryAddressLine5);
        txtSurgeryPostcode = (EditText) findViewById(R.id.txtSurgeryPostcode);
        txtSurgeryPhone = (EditText) findViewById(R.id.txtSurgeryPhone);

        txtSurgeryName.addTextChangedListener(this);
        txtSurgeryAddressLine1.addTextChangedListener(this);
        txtSurgeryAddressLine2.addTextChangedListener(this);
        txtSurgeryPostcode.addTextChangedListener(this);
        txtSurgeryPhone.addTextChangedListener(this);

        // Force capitals for postcode.
        txtSurgeryPostcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        final int postcodeLength = getResources().getInteger(R.integer.your_details_postcode_length);
        txtSurgeryPostcode.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(postcodeLength),
                new InputFilter.AllCaps()
        });

        btnConfirm = (Button) findViewById(R.id.btnConfirm);

        btnConfirm.setOnClickListener(this);

        // The same extra is read twice, once to test for it and once to cast it to Surgery.
        if (getIntent().getSerializableExtra("SELECTED_SURGERY_DATA_INTENT") != null) {
            isChangeSurgeryAvailable = true;
            selectedSurgery = (Surgery) getIntent().getExtras().getSerializable("SELECTED_SURGERY_DATA_INTENT");

            txtSurgeryName.setText(selectedSurgery.getName());
            txtSurgeryAddressLine1.setText(selectedSurgery.getAddress1());
            txtSurgeryAddressLine2.setText(selectedSurgery.getAddress2());
            txtSurgeryAddressLine3.setText(selectedSurgery.getAddress3());
            txtSurgeryAddressLine4.setText(selectedSurgery.getAddress4());
            txtSurgeryAddressLine5.setText(selectedSurgery.getAddress5());
            txtSurgeryPostcode.setText(selectedSurgery.getPostcode());
            txtSurgeryPhone.setText(selectedSurgery.getPhone());

            if (!TextUtils.isEmpty(selectedSurgery.getAddress5())) {
                txtSurgeryAddressLine2.setNextFocusDownId(R.id.txtSurgeryAddressLine3);
                txtSurgeryAddressLine3.setNextFocusDownId(R.id.txtSurgeryAddressLine4);
                txtSurgeryAddressLine4.setNextFocusDownId(R.id.txtSurgeryAddressLine5);
                txtSurgeryAddressLine5.setVisibility(View.VISIBLE);
                txtSurgeryAddressLine4.setVisibility(View.VISIBLE);
                txtSurgeryAddressLine3.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(selectedSurgery.getAddress4())) {
                txtSurgeryAddressLine2.setNextFocusDownId(R.id.txtSurgeryAddressLine3);
                txtSurgeryAddressLine3.setNextFocusDownId(R.id.txtSurgeryAddressLine4);
                txtSurgeryAddressLine4.setNextFocusDownId(R.id.txtSurgeryPostcode);
                txtSurgeryAddressLine4.setVisibility(View.VISIBLE);
                txtSurgeryAddressLine3.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(selectedSurgery.getAddress3())) {
                txtSurgeryAddressLine2.setNextFocusDownId(R.id.txtSurgeryAddressLine3);
                txtSurgeryAddressLine3.setNextFocusDownId(R.id.txtSurgeryPostcode);
                txtSurgeryAddressLine3.setVisibility(View.VISIBLE);
            }

            // A locked surgery keeps its fields disabled, so onClick saves the passed object
            // rather than whatever is on screen.
            if (isShouldFormBeNotEditable(selectedSurgery)) {
                txtSurgeryName.setEnabled(false);
                txtSurgeryAddressLine1.setEnabled(false);
                txtSurgeryAddressLine2.setEnabled(false);
                txtSurgeryAddressLine3.setEnabled(false);
                txtSurgeryAddressLine4.setEnabled(false);
                txtSurgeryAddressLine5.setEnabled(false);
                txtSurgeryPostcode.setEnabled(false);
                txtSurgeryPhone.setEnabled(false);
            }
        }
    }

    /**
     * True when the surgery came from a search or has a non-blank code; both onCreate and onClick
     * use this same test.
     */
    private boolean isShouldFormBeNotEditable(Surgery surgery) {
        return surgery.getSelectedFromSearch() || hasSurgeryNacsCode(surgery);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manual_surgery, menu);

        final MenuItem changeSurgeryMenuItem = menu.findItem(R.id.menu_change_surgery);

        // Without a passed-in surgery there is nothing to change, so the item is hidden.
        if (!isChangeSurgeryAvailable) {
            changeSurgeryMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_change_surgery) {
            onChangeSurgeryClick();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean hasSurgeryNacsCode(final Surgery surgery) {
        // The code is trimmed first, so a code made only of spaces counts as no code.
        return !TextUtils.isEmpty(surgery.getNacscode().trim());
    }

    /**
     * Clears the marks on the five watched fields; afterTextChanged calls it on every edit, and
     * onClick calls it before validating again.
     */
    private void clearErrors() {
        txtSurgeryName.setError(null);
        txtSurgeryAddressLine1.setError(null);
        txtSurgeryAddressLine2.setError(null);
        txtSurgeryPostcode.setError(null);
        txtSurgeryPhone.setError(null);
    }

    /**
     * Returns true for empty or whitespace-only text, and as a side effect focuses that field and
     * marks it as required. For filled text it clears that field's mark and returns false.
     */
    private boolean isTextFieldEmpty(final EditText field) {
        final String text = field.getText().toString().trim();

        boolean result = true;

        if (TextUtils.isEmpty(text)) {
            field.requestFocus();

            Utils.setErrorMessage(field, getString(R.string.error_required));
        } else {
            field.setError(null);
            result = false;
        }

        return result;
    }

    private boolean isFormValid() {
        // A surgery picked from search skips validation entirely, since its fields are disabled
        // and prefilled.
        if (selectedSurgery != null && selectedSurgery.getSelectedFromSearch()) {
            return true;
        }

        if (isTextFieldEmpty(txtSurgeryName)) {
            return false;
        }
        if (isTextFieldEmpty(txtSurgeryAddressLine1)) {
            return false;
        }
        if (isTextFieldEmpty(txtSurgeryAddressLine2)) {
            return false;
        }
        if (isTextFieldEmpty(txtSurgeryPostcode)) {
            return false;
        }

        return true;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        clearErrors();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btnConfirm) {
            clearErrors();
            if (isFormValid()) {
                Surgery surgery;
                if (selectedSurgery != null && isShouldFormBeNotEditable(selectedSurgery)) {
                    surgery = selectedSurgery;
                    // A surgery locked only because of its code is marked as selected from search,
                    // so later checks of that flag treat it like a searched one.
                    if (!surgery.getSelectedFromSearch() && hasSurgeryNacsCode(surgery)) {
                        surgery.setSelectedFromSearch(true);
                    }
                } else {
                    surgery = new Surgery();
                    // The text is copied as typed, without trimming. rebuildAddress is called only
                    // after all parts are set.
                    surgery.setName(txtSurgeryName.getText().toString());
                    surgery.setAddress1(txtSurgeryAddressLine1.getText().toString());
                    surgery.setAddress2(txtSurgeryAddressLine2.getText().toString());
                    surgery.setAddress3(txtSurgeryAddressLine3.getText().toString());
                    surgery.setAddress4(txtSurgeryAddressLine4.getText().toString());
                    surgery.setAddress5(txtSurgeryAddressLine5.getText().toString());
                    surgery.setPostcode(txtSurgeryPostcode.getText().toString());
                    surgery.setPhone(txtSurgeryPhone.getText().toString());
                    surgery.rebuildAddress();
                }
                PreferencesUtils.saveSelectedSurgery(this, surgery);

                setResult(RESULT_OK);
                finish();
            } else {
                // The alert is shown in addition to the inline error mark placed by
                // isTextFieldEmpty.
                AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name),
                        getString(R.string.enter_surgery_details_confirm_alert), getString(R.string.ok), null,
                        AlertDialogId.CONFIRMATION, null);
            }
        }
    }

    private void onChangeSurgeryClick() {
        // When this screen was opened with ENTER_SURGERY_DETAILS_INTENT set, it hands over to
        // SelectSurgery. It forwards the current surgery, the country code and the not-logged-in
        // flag, then finishes so this screen leaves the back stack. Otherwise it simply goes back.
        if (getIntent().getBooleanExtra("ENTER_SURGERY_DETAILS_INTENT", false)) {
            final Intent selectSurgeryIntent = new Intent(this, SelectSurgery.class);
            if (selectedSurgery != null) {
                selectSurgeryIntent.putExtra("SELECTED_SURGERY_DATA_INTENT", selectedSurgery);
            }

            String countryCode = getIntent().getStringExtra("selected_country_code");

            if (countryCode != null) {
                selectSurgeryIntent.putExtra("selected_country_code", countryCode);
            }

            if (getIntent().getBooleanExtra("notLoggedIn", false)) {
                selectSurgeryIntent.putExtra("notLoggedIn", true);
            }

            startActivity(selectSurgeryIntent);
            finish();
        } else {
            onBackPressed();
        }
    }
}
