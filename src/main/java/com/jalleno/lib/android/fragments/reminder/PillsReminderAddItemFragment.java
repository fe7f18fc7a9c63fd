/*
 * A form for entering one drug and its quantity for a pills reminder, in add or edit mode as
 * chosen by the arguments the two factory methods build. The drug field suggests matches from a
 * database cursor once the trimmed text has at least three characters. Picking a suggestion sets
 * isItemSelected, and any later edit clears it. validateButton enables the action button only when
 * that flag is set and both fields are filled. On a valid click the fields become a Drug, which
 * takes codes from the matching cursor row if there is one, is stored in the
 * TemporaryPillsReminderProperties singleton, and the fragment is popped.
 */
package com.jalleno.lib.android.fragments.reminder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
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
import com.jalleno.lib.android.adapters.DrugsCursorAdapter;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.enums.PillsReminderActionDialogModeEnum;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.TemporaryPillsReminderProperties;
import com.jalleno.lib.android.utils.Utils;

public class PillsReminderAddItemFragment extends BaseNavigatorFragment {

    /**
     * The value stored under this key is an enum ordinal, and retrieveDataFromBundle indexes
     * values() with it, so reordering the enum constants would change what stored arguments mean.
     */
    public static final String ACTION_MODE_KEY = "ActionMode";
    public static final String EDITED_DRUG_POSITION = "EditedDrugPosition";

    private static final String EDIT_DRUG_NAME_KEY = "DrugName";
    private static final String EDIT_DRUG_QTY_KEY = "DrugQty";
    /**
     * Default amount fillSelectedDrugData uses when the quantity text is empty.
     */
    private static final int ONE = 1;

    private PillsReminderActionDialogModeEnum actionMode;
    /**
     * Stays -1 in add mode; fillDialogWithDrugInfo replaces it in edit mode, and it is only passed
     * on in that mode.
     */
    private int editedDrugPosition = -1;
    private AutoCompleteTextView drugAutoCompleteTextView;
    private EditText drugQuantityEditText;
    private Button actionButton;
    private DrugsCursorAdapter drugsAdapter;
    private Drug selectedDrug;
    private Reminder reminder;
    /**
     * True only after a suggestion was tapped or when the screen opened in edit mode; the drug
     * text watcher resets it on every change.
     */
    private boolean isItemSelected;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pills_reminder_add_item_layout, container, false);
        setScreenTitle(getString(R.string.pills_reminder_add_item));

        drugQuantityEditText = (EditText) rootView.findViewById(R.id.drug_quantity_edittext);
        drugAutoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.drug_name_edittext);
        // Must run before prepareActionButton and the mode check below, because both read
        // actionMode, which this sets.
        retrieveDataFromBundle();
        prepareActionButton(rootView);
        prepareDrugsList();

        if (actionMode == PillsReminderActionDialogModeEnum.ADD) {
            actionButton.setText(R.string.add_uppercase);
        } else {
            // Set before setListeners attaches the watchers, so the setText calls in
            // fillDialogWithDrugInfo do not fire the drug watcher and clear the flag again.
            isItemSelected = true;
            actionButton.setText(R.string.update_uppercase);
            setScreenTitle(getActivity().getString(R.string.pills_reminder_update_item));
            fillDialogWithDrugInfo();
        }

        setListeners(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watchers only run on edits, so enablement is recomputed here each time the screen
        // resumes, including right after creation.
        validateButton();
    }

    private void prepareActionButton(View rootView) {
        actionButton = (Button) rootView.findViewById(R.id.action_item);
        // The icon is tinted with the branding text color but is attached only in ADD mode, so the
        // update button shows text alone.
        Drawable addIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_add);
        int color = BrandingUtils.getInstance(getContext()).getTextColor();
        Drawable wrappedDrawable = DrawableCompat.wrap(addIcon);
        DrawableCompat.setTint(wrappedDrawable, color);

        if (actionMode == PillsReminderActionDialogModeEnum.ADD) {
            actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrappedDrawable, null);
            actionButton.setPadding(getPaddingInPx(32), 0, getPaddingInPx(16), 0);
        }
    }

    private int getPaddingInPx(int padding) {
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds to nearest: 16 dp at density 1.5 is 24 + 0.5 = 24.5,
        // cast to 24; at density 1.33 it is 21.28 + 0.5 = 21.78, cast to 21.
        return (int) (padding * scale + 0.5f);
    }

    private void prepareDrugsList() {
        drugAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes the keyboard using the window token of the tapped suggestion row.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Marks the current text as a chosen suggestion, which isFormValid requires before
                // the button is enabled.
                isItemSelected = true;
                validateButton();
            }
        });

        // Starts with no cursor; the filter query provider below supplies one per constraint, and
        // the fullDrugName column is shown in each row's txt_name view.
        drugsAdapter = new DrugsCursorAdapter(getActivity(), R.layout.item_simple_text, null,
                new String[]{"fullDrugName"}, new int[]{R.id.txt_name});

        drugAutoCompleteTextView.setAdapter(drugsAdapter);

        drugsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charConstraints) {
                // Fewer than three characters after trimming gives a null cursor, so no
                // suggestions: "  ab " trims to length 2 and returns null, while "asp" runs the
                // query. The untrimmed string is what gets passed to the query.
                if (!TextUtils.isEmpty(charConstraints) && charConstraints.toString().trim().length() >= 3) {
                    return DrugsTableUtils.getMatchingDrugsCursor(getActivity(), charConstraints.toString());
                }
                return null;
            }
        });

        // The string returned here is what the field receives when a suggestion is chosen; it is
        // trimmed, which keeps it equal to the trimmed comparison in fillSelectedDrugData.
        drugsAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                try {
                    String elem = cursor.getString(cursor.getColumnIndex("fullDrugName"));

                    return elem != null ? elem.trim() : elem;
                } catch (Exception ignored) {
                    return null;
                }
            }
        });
    }

    /**
     * Expects arguments from newInstanceForAddMode or newInstanceForEditMode.
     */
    private void retrieveDataFromBundle() {
        Bundle extras = getArguments();

        int mode = extras.getInt(ACTION_MODE_KEY);

        this.reminder = (Reminder) extras.getSerializable(PillsReminderFragment.SELECTED_REMINDER);
        // getInt yields 0 when the key is absent, so missing arguments select the first enum
        // constant.
        this.actionMode = PillsReminderActionDialogModeEnum.values()[mode];
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard only while it is accepting text, using the window of the view that
        // currently has focus.
        if (imm != null && imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads the name, quantity and list position that newInstanceForEditMode stored.
     */
    private void fillDialogWithDrugInfo() {
        Bundle extras = getArguments();

        String name = extras.getString(EDIT_DRUG_NAME_KEY);
        int quantity = extras.getInt(EDIT_DRUG_QTY_KEY);
        int indexOfItem = extras.getInt(EDITED_DRUG_POSITION);

        drugAutoCompleteTextView.setText(name);
        drugQuantityEditText.setText(String.valueOf(quantity));

        this.editedDrugPosition = indexOfItem;
    }

    private void setListeners(View rootView) {
        // Tapping the background outside the fields dismisses the keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drugAutoCompleteTextView.getText().toString().isEmpty()) {
                    drugAutoCompleteTextView.setError(getActivity().getString(R.string.pills_reminder_inserted_wrong_medicine));
                    return;
                }

                // Rejects an empty or negative quantity while zero passes: "" and "-2" set the
                // error, "0" and "3" go on. The button is already gated by isFormValid, but this
                // still guards the click.
                if ((!drugQuantityEditText.getText().toString().isEmpty() && Integer
                        .parseInt(drugQuantityEditText.getText().toString()) < 0)
                        || drugQuantityEditText.getText().toString().isEmpty()) {
                    drugQuantityEditText.setError(getActivity().getString(R.string.pills_reminder_inserted_wrong_quantity));
                    return;
                }

                // Order matters: selectedDrug is built here, and performAddOrUpdateAction reads it
                // straight after.
                fillSelectedDrugData();
                performAddOrUpdateAction();
            }
        });

        drugAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change, typed or caused by a suggestion replacing the text, clears the
                // selected state until a suggestion is picked again.
                isItemSelected = false;
                validateButton();
            }
        });

        drugQuantityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateButton();
            }
        });
    }

    /**
     * Results leave through the singleton, not the target fragment the factories set: ADD appends
     * the drug, EDIT stores the drug with its position for replacement. The pop then returns to
     * the previous screen.
     */
    private void performAddOrUpdateAction() {
        hideSoftKeyboard();

        if (actionMode == PillsReminderActionDialogModeEnum.ADD) {
            TemporaryPillsReminderProperties.getInstance().addDrug(selectedDrug);
        } else {
            TemporaryPillsReminderProperties.getInstance().setEditedDrug(selectedDrug);
            TemporaryPillsReminderProperties.getInstance().setEditedDrugPosition(editedDrugPosition);
        }

        fragmentNavigation.popFragment();
    }

    /**
     * Builds the Drug from the raw field texts, then scans the adapter's current cursor, the
     * results of the last filter query, for the first row whose trimmed fullDrugName equals the
     * trimmed field text, and copies that row's codes and details. With no match or no cursor,
     * only name and amount are set; in edit mode without retyping, the cursor is still null, so
     * the codes stay unset.
     */
    private void fillSelectedDrugData() {
        selectedDrug = new Drug();
        selectedDrug.setFullName(drugAutoCompleteTextView.getText().toString());
        selectedDrug.setAmount(drugQuantityEditText.getText().toString().isEmpty() ? ONE :
                Integer.parseInt(drugQuantityEditText.getText().toString()));

        Cursor cursor = drugsAdapter.getCursor();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String elem = cursor.getString(cursor.getColumnIndex("fullDrugName"));

                        if (!TextUtils.isEmpty(elem) && elem.trim()
                                .equals(drugAutoCompleteTextView.getText().toString().trim())) {
                            selectedDrug.setCode(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("drug_code")));
                            selectedDrug.setAmp(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("amp")));
                            selectedDrug.setAmpp(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("ampp")));
                            selectedDrug.setVmp(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("vmp")));
                            selectedDrug.setVmpp(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("vmpp")));
                            selectedDrug.setName(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("drugname")));
                            selectedDrug.setStrength(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("strenght")));
                            selectedDrug.setSize(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("size")));
                            selectedDrug.setForm(Utils.getStringFromCursor(cursor, cursor.getColumnIndex("drugform")));
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Deminder details Add Item");
    }


    /**
     * Builds a fragment in ADD mode with the reminder; the listener becomes the target fragment
     * with request code 0.
     */
    public static PillsReminderAddItemFragment newInstanceForAddMode(BaseNavigatorFragment listener, Reminder reminder) {
        Bundle args = new Bundle();
        args.putInt(ACTION_MODE_KEY, PillsReminderActionDialogModeEnum.ADD.ordinal());
        args.putSerializable(PillsReminderFragment.SELECTED_REMINDER, reminder);

        PillsReminderAddItemFragment fragment = new PillsReminderAddItemFragment();
        fragment.setTargetFragment(listener, 0);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a fragment in EDIT mode; name and quantity prefill the fields, and drugPosition is
     * handed back with the edited drug.
     */
    public static PillsReminderAddItemFragment newInstanceForEditMode(BaseNavigatorFragment listener, Reminder reminder,
                                                                     String selectedDrugName, int selectedDrugQty, int drugPosition) {
        Bundle args = new Bundle();
        args.putInt(ACTION_MODE_KEY, PillsReminderActionDialogModeEnum.EDIT.ordinal());
        args.putString(EDIT_DRUG_NAME_KEY, selectedDrugName);
        args.putInt(EDIT_DRUG_QTY_KEY, selectedDrugQty);
        args.putInt(EDITED_DRUG_POSITION, drugPosition);
        args.putSerializable(PillsReminderFragment.SELECTED_REMINDER, reminder);

        PillsReminderAddItemFragment fragment = new PillsReminderAddItemFragment();
        fragment.setTargetFragment(listener, 0);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Applies the branding enabled or disabled look and state to the button through BrandingUtils.
     */
    private void validateButton() {
        if (isFormValid()) {
            BrandingUtils.changeButtonEnableState(actionButton, getContext(), true);
        } else {
            BrandingUtils.changeButtonEnableState(actionButton, getContext(), false);
        }
    }

    /**
     * Typing "aspirin" in full and a quantity without tapping the suggestion still returns false,
     * because isItemSelected stays false.
     */
    private boolean isFormValid() {
        return isItemSelected && !TextUtils.isEmpty(drugAutoCompleteTextView.getText().toString()) &&
                !TextUtils.isEmpty(drugQuantityEditText.getText().toString());
    }
}
