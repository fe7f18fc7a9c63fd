/*
 * Single-method callback contract whose onBackAction takes no arguments and returns nothing.
 */
package com.jalleno.lib.android.interfaces;

public interface CustomFragmentBackActionListener {

    public void onBackAction();
}
