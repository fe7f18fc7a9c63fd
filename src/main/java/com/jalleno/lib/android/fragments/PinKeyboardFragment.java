/*
 * Provides an on-screen numeric keypad for entering a 4-digit PIN in place of the system keyboard.
 * onCreateView inflates the layout and sets the title from the arguments. It also wires each digit
 * button with its number stored as a tag. onClick appends digits to the masked field and sends
 * enter, cancel and clear-digit taps to their handlers. confirmPin checks the entry and, like
 * cancel, reports to the hosting activity through PickNumberListener, while onStart narrows the
 * keypad on wide screens.
 */
package com.jalleno.lib.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

public class PinKeyboardFragment extends Fragment implements View.OnClickListener {

    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int THREE = 3;
    private static final int FOUR = 4;
    private static final int FIVE = 5;
    private static final int SIX = 6;
    private static final int SEVEN = 7;
    private static final int EIGHT = 8;
    private static final int NINE = 9;

    /**
     * Argument key for a custom title; when the key is absent or holds null, the default 4-digit
     * prompt is shown.
     */
    public static final String KEYBOARD_TITLE = "keyboardTitle";

    private EditText txtPin;

    private View btnZero;
    private View btnOne;
    private View btnTwo;
    private View btnThree;
    private View btnFour;
    private View btnFive;
    private View btnSix;
    private View btnSeven;
    private View btnEight;
    private View btnNine;
    private View btnCancel;
    private View btnEnter;
    private View btnClearDigit;

    private TextView txtTitle;
    private TextView txtPinHint;

    /**
     * Width cap in dp; screens wider than this in dp get the keypad narrowed to exactly this
     * width.
     */
    private static final float DESIRED_WIDTH = 450;//desired width in dp
    /**
     * At 160 dpi one dp equals one pixel, so dividing densityDpi by this gives the pixels-per-dp
     * factor used to convert the screen width to dp.
     */
    private static final float MEDIUM_DENSITY = 160;//baseline (mdpi) density

    /**
     * Set only when the attaching activity implements PickNumberListener; while null, confirmed
     * PINs and cancel taps go nowhere.
     */
    private PickNumberListener pickNumberListener;

    public PinKeyboardFragment() {
    }

    /**
     * Use instance method to create PinKeyboardFragment.
     *
     * @param intentExtras - in param to pass intent extras from activity
     */
    public static PinKeyboardFragment getInstance(Bundle intentExtras) {
        PinKeyboardFragment fragment = new PinKeyboardFragment();
        // Stored as arguments so the title extra is available again when the system recreates the
        // fragment.
        fragment.setArguments(intentExtras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewKeyboard = inflater.inflate(R.layout.keyboard, container, false);

        txtTitle = (TextView) viewKeyboard.findViewById(R.id.keyboard_title);

        txtPin = (EditText) viewKeyboard.findViewById(R.id.txt_pin);

        //set focus to pin input
        txtPin.requestFocus();
        txtPinHint = (TextView) viewKeyboard.findViewById(R.id.txt_pin_hint);


        // The title is applied here because txtTitle exists only from this point, and
        // setDialogTitle does nothing while txtTitle is null.
        if (getArguments() != null && getArguments().getString(KEYBOARD_TITLE) != null) {
            setDialogTitle(getArguments().getString(KEYBOARD_TITLE));
        } else {
            setDialogTitle(getString(R.string.please_enter_your_4_digit_pin));
        }

        setKeyboardViews(viewKeyboard);


        //add text watcher
        txtPin.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change to the PIN text, whether from a digit, a deletion or
                // clearPin, passing null as the message for the input field.
                Utils.setErrorMessage(txtPin, null);
            }
        });

        return viewKeyboard;
    }

    @Override
    public void onStart() {
        // Sizing runs before super.onStart, which is fine because the view already exists after
        // onCreateView.
        setKeyboardDimensions();
        super.onStart();
    }

    private void setKeyboardDimensions() {
        if (getView() == null) {
            return;
        }
        final RelativeLayout mainLayout = (RelativeLayout) getView().findViewById(R.id.keyboard_main_layout);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DESIRED_WIDTH, metrics);
        // Converts the screen width to dp. Example: 1080 px at 480 dpi gives 1080 / (480 / 160) =
        // 360 dp, which is under 450, so the layout is untouched. By contrast, 2560 px at 320 dpi
        // gives 1280 dp, so the layout is set to 450 dp, which is 900 px, and centered.
        int currentWidth = (int) (metrics.widthPixels / (metrics.densityDpi / MEDIUM_DENSITY));
        if (currentWidth > DESIRED_WIDTH) {
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();

            // A layout without params keeps its original width.
            if (params != null) {
                params.width = desiredWidth;
                mainLayout.setLayoutParams(params);
                mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * Lets the host reset the entry; does nothing before onCreateView, while txtPin is still null.
     */
    public void clearPin() {
        if (txtPin != null) {
            txtPin.setText("");
        }
    }

    public void setDialogTitle(String keyboardTitle) {
        if (txtTitle != null) {
            txtTitle.setText(keyboardTitle);
        }
    }

    public String getDialogTitle() {
        // Returns null until the view has been created.
        return txtTitle != null ? txtTitle.getText().toString() : null;
    }

    private void hideKeyboard() {
        if (txtPin != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPin.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PickNumberListener) {
            pickNumberListener = (PickNumberListener) activity;
        }
    }

    private void setKeyboardViews(View viewKeyboard) {
        txtPin = (EditText) viewKeyboard.findViewById(R.id.txt_pin);
        // The password variation masks the digits shown in the field.
        txtPin.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        //disable given keyboard

        txtPin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocus();
                hideKeyboard();
                // Returning true consumes the touch, so the EditText's own handling, which would
                // open the soft keyboard, never runs; input then only comes from the keypad
                // buttons.
                return true;
            }
        });

        btnOne = viewKeyboard.findViewById(R.id.btn_one);
        btnOne.setOnClickListener(this);
        // The tag holds the digit that onClick appends, so each button's ID and tag must stay
        // paired.
        btnOne.setTag(ONE);

        btnTwo = viewKeyboard.findViewById(R.id.btn_two);
        btnTwo.setOnClickListener(this);
        btnTwo.setTag(TWO);

        btnThree = viewKeyboard.findViewById(R.id.btn_three);
        btnThree.setOnClickListener(this);
        btnThree.setTag(THREE);

        btnFour = viewKeyboard.findViewById(R.id.btn_four);
        btnFour.setOnClickListener(this);
        btnFour.setTag(FOUR);

        btnFive = viewKeyboard.findViewById(R.id.btn_five);
        btnFive.setOnClickListener(this);
        btnFive.setTag(FIVE);

        btnSix = viewKeyboard.findViewById(R.id.btn_six);
        btnSix.setOnClickListener(this);
        btnSix.setTag(SIX);

        btnSeven = viewKeyboard.findViewById(R.id.btn_seven);
        btnSeven.setOnClickListener(this);
        btnSeven.setTag(SEVEN);

        btnEight = viewKeyboard.findViewById(R.id.btn_eight);
        btnEight.setOnClickListener(this);
        btnEight.setTag(EIGHT);

        btnNine = viewKeyboard.findViewById(R.id.btn_nine);
        btnNine.setOnClickListener(this);
        btnNine.setTag(NINE);

        btnZero = viewKeyboard.findViewById(R.id.btn_zero);
        btnZero.setOnClickListener(this);
        btnZero.setTag(ZERO);

        // Cancel, enter and clear-digit carry no tag; onClick tells them apart by view ID only.
        btnCancel = viewKeyboard.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        btnEnter = viewKeyboard.findViewById(R.id.btn_enter);

        btnEnter.setOnClickListener(this);

        btnClearDigit = viewKeyboard.findViewById(R.id.btn_clear_digit);
        btnClearDigit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Digit taps append the button's tag, so btn_seven appends "7". Nothing limits the length
        // while typing; the length is checked only when enter is pressed.
        if (id == R.id.btn_zero
                || id == R.id.btn_one
                || id == R.id.btn_two
                || id == R.id.btn_three
                || id == R.id.btn_four
                || id == R.id.btn_five
                || id == R.id.btn_six
                || id == R.id.btn_seven
                || id == R.id.btn_eight
                || id == R.id.btn_nine) {
            txtPin.append(view.getTag().toString());

        } else if (id == R.id.btn_cancel) {
            cancellPressed();

        } else if (id == R.id.btn_enter) {
            confirmPin();
        } else if (id == R.id.btn_clear_digit) {
            clearLastDigit();
        }

    }

    private void cancellPressed() {
        if (pickNumberListener != null) {
            pickNumberListener.onCancelPressed();
        }
    }


    private void clearLastDigit() {
        String pin = txtPin.getText().toString();
        // On an empty PIN nothing happens; otherwise exactly one trailing character is removed.
        if (pin.length() > 0) {
            txtPin.setText(pin.substring(0, (pin.length() - 1)));
            // Puts the cursor after the remaining text so that the next appended digit lands at
            // the end.
            txtPin.setSelection(txtPin.getText().length());
        }
    }

    private void showErrorMessage() {
        Utils.setErrorMessage(txtPinHint, getString(R.string.pin_must_consist_of_4_digits), true);
    }

    private void confirmPin() {
        String pinFromInput = txtPin.getText().toString();

        // Any length other than exactly 4, including empty input, shows the same error as a
        // non-digit.
        if (pinFromInput.length() != 4) {
            showErrorMessage();
            return;
        }

        int num1, num2, num3, num4;
        try {
            // Each character is parsed on its own, so any non-digit throws and falls into the
            // catch. For example, "0427" parses to 0, 4, 2 and 7, and its leading zero survives
            // because each digit is kept separately.
            num1 = Integer.valueOf("" + pinFromInput.charAt(0));
            num2 = Integer.valueOf("" + pinFromInput.charAt(1));
            num3 = Integer.valueOf("" + pinFromInput.charAt(2));
            num4 = Integer.valueOf("" + pinFromInput.charAt(3));
        } catch (Exception e) {
            showErrorMessage();
            return;
        }

        if (pickNumberListener != null) {
            // Rebuilds the PIN from the four parsed digits under RxConstants.LOCALE; with no
            // listener attached, the PIN is silently dropped.
            pickNumberListener.onPinSelected(String.format(RxConstants.LOCALE, "%s%s%s%s", num1, num2, num3, num4));
        }
    }

    /**
     * This interface handles pin action for parent activity
     */
    public interface PickNumberListener {
        void onPinSelected(String pin);

        void onCancelPressed();
    }

}
