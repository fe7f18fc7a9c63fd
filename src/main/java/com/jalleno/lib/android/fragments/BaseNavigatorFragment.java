/*
 * Provides a fragment base that keeps the host context as a navigation callback when that context
 * implements FragmentNavigation. It also restyles the host activity's root view with branding each
 * time the fragment starts. Subclasses use fragmentNavigation to push, replace, pop or clear
 * fragments, and setScreenTitle to change the title. The casts in onStart and setScreenTitle
 * expect the host to be a BaseFragmentActivity.
 */
package com.jalleno.lib.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.Utils;

/**
 * Base RX fragment that handles fragment navigation
 */
public class BaseNavigatorFragment extends BaseFragment {

    protected String TAG = getClass().getSimpleName();

    /**
     * Stays null when the attaching context does not implement FragmentNavigation, so subclasses
     * must null-check it before navigating.
     */
    protected FragmentNavigation fragmentNavigation;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigation) {
            fragmentNavigation = (FragmentNavigation) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // init branding
        final View view = Utils.getRootViewForActivity((BaseFragmentActivity) getActivity());
        // The null check means styling is skipped, not failed, when getInstance yields no
        // instance.
        final BrandingUtils brandingUtils = BrandingUtils.getInstance(getContext());
        if(brandingUtils != null) {
            brandingUtils.applyStyleRecursively(view);
        }
    }


    /*
    * Set screen title
    * */
    protected void setScreenTitle(String title) {
        // getActivity() returns null once the fragment is detached, so the title only changes
        // while the fragment is attached.
        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        if (baseFragmentActivity != null) {
            baseFragmentActivity.setScreenTitle(title);
        }
    }

    /**
     * Interface which should handle fragments navigation for activity.
     */
    public interface FragmentNavigation {
        void pushFragment(BaseFragment fragmentToPush);

        void replaceFragment(BaseFragment fragmentToPush);

        void clearStack();

        void popFragment();
    }


}
