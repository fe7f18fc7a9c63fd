/*
 * Autocomplete text field that changes how Back behaves while its suggestion popup is showing. The
 * first Back press asks the input method manager to hide the soft keyboard and, if that succeeds,
 * consumes the key so the suggestions stay open. A second press finds the keyboard already hidden,
 * gets false back and passes the key to the superclass.
 */
package com.jalleno.lib.android.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && this.isPopupShowing()) {

            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Back with the suggestion popup open: consume the key if it hides the soft keyboard
            if (manager != null) {
                if (findFocus() != null
                        && findFocus().getWindowToken() != null) {
                    boolean imeHidden = manager.hideSoftInputFromWindow(
                            findFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    if (imeHidden) {
                        return true;
                    }
                }
            }

        }

        // Every other key, and Back when no popup is showing or nothing was hidden, takes the
        // default path.
        return super.onKeyPreIme(keyCode, event);

    }

}
