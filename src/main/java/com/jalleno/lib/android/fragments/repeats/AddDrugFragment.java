/*
 * Lets the user pick a drug from a local drug table by typing at least three characters, add a
 * reason and a quantity, and then either hand the finished Drug back to the target fragment or, in
 * reorder mode, confirm and send it as a Repeat. The request code read from the arguments sets the
 * title, the button text, whether the reason field shows, and which outcome path runs. Field
 * listeners keep the isItemSelected flag and the button's enabled look in step. The click handler
 * scans the adapter's current cursor for an exact name match to fill in the drug's codes. Dialog
 * answers arrive through onEventMainThread, which can retry the database download, send the order,
 * or close the screen.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.adapters.DrugsCursorAdapter;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetDatabaseTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class AddDrugFragment extends BaseNavigatorFragment implements View.OnClickListener {

    /**
     * Request codes pick the mode: 1 and 3 add an item, 2 and 4 edit one, and 5 reorders. Codes 1
     * and 2 come from repeats, 3 and 4 from reminders.
     */
    public static final int ADD_DRUG_FROM_REPEAT_REQUEST_CODE = 1;
    public static final int EDIT_DRUG_FROM_REPEAT_REQUEST_CODE = 2;
    public static final int ADD_DRUG_FROM_REMINDER_REQUEST_CODE = 3;
    public static final int EDIT_DRUG_FROM_REMINDER_REQUEST_CODE = 4;
    public static final int EDIT_DRUG_FROM_REORDER_REQUEST_CODE = 5;
    /**
     * These keys are shared by the arguments, the saved state and the result Intent extra.
     */
    public static final String SELECTED_DRUG = "selectedDrug";
    public static final String SELECTED_REPEAT = "selectedRepeat";
    public static final String SELECTED_REQUEST_CODE = "selectedRequestCode";

    /**
     * Upper bound accepted by getQuantity, so 10000 or more counts as invalid.
     */
    private static final int MAX_DRUGS_AMOUNT = 9999;

    private DrugsCursorAdapter drugsAdapter;

    private AutoCompleteTextView txtDrugName;
    private EditText txtReason;
    private EditText txtDrugQuantity;
    private Button btnPlaceOrder;

    private Drug selectedDrug;
    private Repeat selectedRepeat;

    private int requestCode;
    /**
     * Set by a list pick or by preloaded data, and cleared by any later edit of the name. While
     * false, the button looks disabled.
     */
    private boolean isItemSelected = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_drug, container, false);

        // A missing code gives -1, which matches no mode, so the screen behaves as a plain add.
        requestCode = getArguments().getInt(SELECTED_REQUEST_CODE, -1);

        String screenTitle = getString(R.string.add_drug);

        if (isDrugEdited(requestCode)) {
            screenTitle = getString(R.string.edit_drug);
        } else if (isFromReorder(requestCode)) {
            screenTitle = getString(R.string.re_order_item);
        }

        setScreenTitle(screenTitle);

        btnPlaceOrder = (Button) view.findViewById(R.id.btn_place_order);
        btnPlaceOrder.setOnClickListener(this);

        // Edit and reorder modes start with the preloaded item treated as already chosen.
        if (isDrugEdited(requestCode)) {
            isItemSelected = true;
            btnPlaceOrder.setText(getString(R.string.update));
        } else if (isFromReorder(requestCode)) {
            isItemSelected = true;
            btnPlaceOrder.setText(getString(R.string.re_order_now));
        }

        txtDrugName = (AutoCompleteTextView) view.findViewById(R.id.txt_select_drug);
        txtReason = (EditText) view.findViewById(R.id.txt_reason);
        txtDrugQuantity = (EditText) view.findViewById(R.id.txt_quantity);

        // Suggestions open from three typed characters, which matches the filter's own check in
        // runQuery.
        txtDrugName.setThreshold(3);
        txtDrugName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A pick from the list counts as a valid selection. The keyboard is then hidden so
                // the quantity field is visible.
                isItemSelected = true;

                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                validateAddButtonState();
            }
        });

        // The adapter starts with no cursor. The filter supplies a new cursor for each query, and
        // the fullDrugName column is shown in txt_name.
        drugsAdapter = new DrugsCursorAdapter(
                getContext(),
                R.layout.item_simple_text,
                null,
                new String[]{"fullDrugName"},
                new int[]{R.id.txt_name});

        txtDrugName.setAdapter(drugsAdapter);
        drugsAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                // The trimmed length is checked here, so "ab  " gives no query even though the
                // view's threshold counts its raw length of 4. Returning null leaves no
                // suggestions.
                if (!TextUtils.isEmpty(constraint) && constraint.toString().trim().length() >= 3) {
                    return DrugsTableUtils.getMatchingDrugsCursor(getContext(), constraint.toString());
                }
                return null;
            }
        });

        drugsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

            @Override
            public CharSequence convertToString(Cursor cursor) {
                try {
                    // This is the text written into the field when a suggestion is picked.
                    // Trimming it keeps it equal to the trimmed comparison in onClick. Any read
                    // failure yields null.
                    String itemTitle = cursor.getString(cursor.getColumnIndex("fullDrugName"));
                    return itemTitle != null ? itemTitle.trim() : itemTitle;
                } catch (Exception e) {
                    return null;
                }
            }
        });

        txtDrugQuantity.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Each quantity edit re-checks the button state, because getQuantity decides
                // validity.
                validateAddButtonState();
            }
        });

        // Reminder modes hide the reason field. An empty reason is still copied into the drug on
        // click.
        if (isFromReminder(requestCode)) {
            txtReason.setVisibility(View.GONE);
        }

        // Saved state takes priority over the arguments, so a recreated screen keeps the objects
        // it already had.
        if (savedInstanceState != null) {
            selectedRepeat = (Repeat) savedInstanceState.getSerializable(SELECTED_REPEAT);
            selectedDrug = (Drug) savedInstanceState.getSerializable(SELECTED_DRUG);
        } else {
            selectedRepeat = (Repeat) getArguments().getSerializable(SELECTED_REPEAT);
            selectedDrug = (Drug) getArguments().getSerializable(SELECTED_DRUG);
        }

        // When both a repeat and a drug exist, the drug block below runs second and overwrites
        // these fields.
        if (selectedRepeat != null) {
            isItemSelected = true;
            txtDrugName.setText(selectedRepeat.getDrugName());
            txtReason.setText(selectedRepeat.getReason());
            txtDrugQuantity.setText(Integer.toString(selectedRepeat.getQuantity()));
        }

        if (selectedDrug != null) {
            isItemSelected = true;
            txtDrugName.setText(selectedDrug.getFullName());
            txtReason.setText(selectedDrug.getReasonForOrdering());
            // An amount of zero or less shows "1" instead, so amount 0 fills "1" and amount 3
            // fills "3".
            txtDrugQuantity.setText(selectedDrug.getAmount() > 0 ? "" + selectedDrug.getAmount() : "1");
        }

        downloadNewestDatabaseIfAbsent();

        // This watcher is added after the prefill, so filling the fields above does not clear
        // isItemSelected. From here on, any change to the name marks the item as not chosen until
        // a suggestion is clicked.
        txtDrugName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                isItemSelected = false;
                validateAddButtonState();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The screen name sent depends only on whether the request code is a reminder mode.
        GoogleAnalyticsUtils.sendScreenView(
                isFromReminder(requestCode) ? "Reminder - add item" : "New repeat - add item");

        // Re-checked on start so the button reflects the prefilled fields.
        validateAddButtonState();
    }

    /**
     * The button looks enabled only when an item is chosen, the name is not empty and the quantity
     * is in range. Styling goes through BrandingUtils.
     */
    private void validateAddButtonState() {
        if (isItemSelected && !TextUtils.isEmpty(txtDrugName.getText().toString()) && getQuantity() != -1) {
            BrandingUtils.changeButtonEnableState(btnPlaceOrder, getContext(), true);
        } else {
            BrandingUtils.changeButtonEnableState(btnPlaceOrder, getContext(), false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null objects are stored, so a restore reads null for whichever was absent.
        if (selectedRepeat != null) {
            outState.putSerializable(SELECTED_REPEAT, selectedRepeat);
        }
        if (selectedDrug != null) {
            outState.putSerializable(SELECTED_DRUG, selectedDrug);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs only when preferences report the newest database as absent. On failure it shows a
     * dialog whose positive answer returns as RETRY_DB_DOWNLOAD and calls this method again.
     */
    private void downloadNewestDatabaseIfAbsent() {
        if (!PreferencesUtils.isNewestDrugDatabaseDownloaded(getContext())) {
            new GetDatabaseTask(getContext(), getString(R.string.downloading_drugs_database_please_wait), new AsyncTaskListenerImpl() {

                @Override
                public void onFailure(Exception result) {
                    AlertDialogFragment.showAlertDialog(
                            (BaseFragmentActivity) getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.drugs_database_couldn_t_be_downloaded_please_try_again_),
                            getString(R.string.try_again),
                            getString(R.string.cancel),
                            AlertDialogFragment.AlertDialogId.RETRY_DB_DOWNLOAD,
                            null);
                }
            }).execute();
        }
    }

    /**
     * Only positive clicks act. Negative clicks and ids not listed here are ignored.
     */
    public void onEventMainThread(DialogEvent event) {
        if (event.isPositiveClick()) {
            switch (event.getDialogId()) {
                case RETRY_DB_DOWNLOAD: {
                    downloadNewestDatabaseIfAbsent();
                    break;
                }
                case RESEND_ORDER: {
                    // Copies the edited drug's reason, amount and name into the repeat being
                    // reordered, then sends it as a one-item list.
                    ArrayList<Repeat> repeats = new ArrayList<Repeat>();
                    selectedRepeat.setReason(selectedDrug.getReasonForOrdering());
                    selectedRepeat.setQuantity(selectedDrug.getAmount());
                    selectedRepeat.setDrugName(selectedDrug.getFullName());
                    selectedRepeat.setDrug(selectedDrug);
                    repeats.add(selectedRepeat);

                    Utils.prepareSendRepeatTask(((BaseFragmentActivity) getActivity()), repeats).execute();
                    break;
                }
                // Tells the target fragment RESULT_OK with no data, then leaves the screen.
                case REPEAT_SENT: {
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                    fragmentNavigation.popFragment();
                    break;
                }
                case OPEN_TERMS_AND_CONDITIONS: {
                    ((BaseFragmentActivity) getActivity()).showTermsAndConditionsDialog();
                    break;
                }
                case TERMS_AND_CONDITIONS: {
                    ((BaseFragmentActivity) getActivity()).executeAcceptTermsTask();
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnPlaceOrder) {
            // Repeats the button-state checks except isItemSelected. The exact cursor match below
            // decides the selection instead.
            if (!TextUtils.isEmpty(txtDrugName.getText().toString()) && getQuantity() != -1) {
                boolean isFound = false;

                // Reuses the preloaded Drug when present, so the edits change that same object.
                if (selectedDrug == null) {
                    selectedDrug = new Drug();
                }
                selectedDrug.setFullName(txtDrugName.getText().toString());
                selectedDrug.setReasonForOrdering(txtReason.getText().toString());
                selectedDrug.setAmount(getQuantity());

                // The adapter's cursor holds the last suggestion query, so a name can only match
                // if it was in that result.
                Cursor drugCursor = drugsAdapter.getCursor();
                if (drugCursor != null) {
                    try {
                        if (drugCursor.moveToFirst()) {
                            // Stops at the first row whose trimmed name equals the trimmed field
                            // text. For example, a stored "Drug 10mg " matches field text "Drug
                            // 10mg".
                            do {
                                String drugName = drugCursor.getString(drugCursor.getColumnIndex("fullDrugName"));
                                // If we have a match, fetch the drug code
                                if (!TextUtils.isEmpty(drugName) && drugName.trim().equals(txtDrugName.getText().toString().trim())) {
                                    isFound = true;

                                    selectedDrug.setCode(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("drug_code")));
                                    selectedDrug.setAmp(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("amp")));
                                    selectedDrug.setAmpp(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("ampp")));
                                    selectedDrug.setVmp(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("vmp")));
                                    selectedDrug.setVmpp(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("vmpp")));
                                    selectedDrug.setName(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("drugname")));
                                    selectedDrug.setStrength(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("strenght")));
                                    selectedDrug.setSize(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("size")));
                                    selectedDrug.setForm(Utils.getStringFromCursor(drugCursor, drugCursor.getColumnIndex("drugform")));

                                    break;
                                }
                            } while (drugCursor.moveToNext());
                        }
                    } catch (Exception e) {
                        // A failure mid-scan keeps whatever was already filled in, including
                        // isFound.
                        e.printStackTrace();
                    }
                }

                // Needs both a match and a non-empty drug_code. Otherwise the name is cleared and
                // an error is shown.
                if (isFound && !TextUtils.isEmpty(selectedDrug.getCode())) {
                    // Reorder asks for confirmation first, and a yes is handled as RESEND_ORDER in
                    // onEventMainThread.
                    if (isFromReorder(requestCode)) {
                        AlertDialogFragment.showAlertDialog(
                                (BaseFragmentActivity) getActivity(),
                                getString(R.string.app_name),
                                getString(R.string.do_you_want_reorder_this_repeat_),
                                getString(R.string.yes),
                                getString(R.string.no),
                                AlertDialogFragment.AlertDialogId.RESEND_ORDER,
                                null);
                    } else {
                        // Other modes return the drug to the target fragment under SELECTED_DRUG
                        // and close the screen.
                        Intent intent = new Intent();
                        intent.putExtra(SELECTED_DRUG, selectedDrug);
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                        fragmentNavigation.popFragment();
                    }
                } else {
                    // Clearing the text fires the name watcher, which resets isItemSelected and
                    // disables the button.
                    txtDrugName.setText(null);
                    Utils.setErrorMessage(txtDrugName, getString(R.string.choose_one_drug));
                }
            } else if (TextUtils.isEmpty(txtDrugName.getText().toString())) {
                Utils.setErrorMessage(txtDrugName, getString(R.string.error_required));
            } else if (getQuantity() == -1) {
                Utils.setErrorMessage(txtDrugQuantity, getString(R.string.enter_proper_drugs_amount));
            }
        }
    }

    /**
     * Returns a quantity from 1 to 9999, or -1. For example, "0", "10000", "" and "abc" all give
     * -1, while "12" gives 12.
     */
    private int getQuantity() {
        int quantity = -1;

        try {
            quantity = Integer.parseInt(txtDrugQuantity.getText().toString());
            if (quantity <= 0 || quantity > MAX_DRUGS_AMOUNT) {
                quantity = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return quantity;
    }

    @Override
    public void onDestroy() {
        // Closes the last cursor the filter gave the adapter.
        Utils.closeCursor(drugsAdapter.getCursor());
        super.onDestroy();
    }

    /**
     * Sets the target fragment and the code used for results. The bundle starts empty, and
     * onCreateView reads the request code, repeat and drug from it.
     */
    public static AddDrugFragment newInstance(BaseNavigatorFragment targetFragment, int requestCode) {
        Bundle bundle = new Bundle();
        AddDrugFragment fragment = new AddDrugFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(targetFragment, requestCode);
        return fragment;
    }

    /**
     * Reorder (5) counts as neither edit nor reminder, so it gets its own title and button text.
     */
    private boolean isDrugEdited(int requestCode) {
        return requestCode == AddDrugFragment.EDIT_DRUG_FROM_REPEAT_REQUEST_CODE
                || requestCode == AddDrugFragment.EDIT_DRUG_FROM_REMINDER_REQUEST_CODE;
    }

    private boolean isFromReminder(int requestCode) {
        return requestCode == AddDrugFragment.ADD_DRUG_FROM_REMINDER_REQUEST_CODE
                || requestCode == AddDrugFragment.EDIT_DRUG_FROM_REMINDER_REQUEST_CODE;
    }

    private boolean isFromReorder(int requestCode) {
        return requestCode == AddDrugFragment.EDIT_DRUG_FROM_REORDER_REQUEST_CODE;
    }
}
