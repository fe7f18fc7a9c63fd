/*
 * Cursor-backed list adapter that maps cursor columns to views through SimpleCursorAdapter and
 * hides the soft keyboard whenever a row is touched.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class DrugsCursorAdapter extends SimpleCursorAdapter {


    public DrugsCursorAdapter(Context context, int layout, Cursor c, String[] from,
                              int[] to) {
        // No flags are passed, so the adapter does not register a content observer on the cursor.
        super(context, layout, c, from, to, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        // A fresh listener is set on every call, so recycled views always carry one.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                // Returning false leaves the touch unconsumed, so the list's normal click and
                // scroll handling still runs.
                return false;
            }});


        return view;
    }
}
