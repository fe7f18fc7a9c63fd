/*
 * Picks a local health services screen from the country saved in the stored user details and hands
 * over to it as soon as this fragment's view is built. England opens LocalServicesFragment, while
 * Wales, Northern Ireland and Scotland each open a WebViewFragment on a fixed directory address.
 * Each matched country first sends an analytics event naming it. A missing or unmatched country
 * leaves only the empty layout on screen.
 */
package com.jalleno.lib.android.fragments.localServices;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.fragments.conditions.WebViewFragment;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;

public class LocalServiceInitFragment extends BaseNavigatorFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty, container, false);

        // Routing runs while the view is still being created, so any replacement is requested
        // before this fragment's view is returned.
        onLocalServicesInit();

        return view;
    }

    private void onLocalServicesInit() {
        // Stays null when no user details are stored; String.equalsIgnoreCase returns false for a
        // null argument, so a null country skips every branch.
        String country = null;

        ResponseUserDetails userDetails = PreferencesUtils.getUserDetails(getContext());
        if (userDetails != null) {
            country = userDetails.getCountry();
        }

        // Countries are compared case-insensitively against the app's string resources, so the
        // stored value must match the resource text, apart from case.
        if (getString(R.string.country_england).equalsIgnoreCase(country)) {
            sendCustomEventHealthServicesClicked(getString(R.string.country_england));
            fragmentNavigation.replaceFragment(LocalServicesFragment.newInstance());
        } else if (getString(R.string.country_wales).equalsIgnoreCase(country)) {
            sendCustomEventHealthServicesClicked(getString(R.string.country_wales));
            fragmentNavigation.replaceFragment(WebViewFragment.newInstance(getContext().getString(R.string.local_health_services), "http://www.wales.nhs.uk/ourservices/directory", false, true));
        } else if (getString(R.string.country_northern_ireland).equalsIgnoreCase(country) || "North Ireland".equalsIgnoreCase(country)) {
            sendCustomEventHealthServicesClicked(getString(R.string.country_northern_ireland));
            fragmentNavigation.replaceFragment(WebViewFragment.newInstance(getContext().getString(R.string.local_health_services), "http://servicefinder.hscni.net/", false, true));
        } else if (getString(R.string.country_scotland).equalsIgnoreCase(country)) {
            sendCustomEventHealthServicesClicked(getString(R.string.country_scotland));
            fragmentNavigation.replaceFragment(WebViewFragment.newInstance(getContext().getString(R.string.local_health_services), "https://www.nhsinform.scot/scotlands-service-directory", false, true));
        }
    }

    /**
     * The label goes after a fixed prefix, so for Wales the event text is "Opened Local Health
     * Services screen - " followed by the Wales resource string.
     */
    private void sendCustomEventHealthServicesClicked(String label) {
        GoogleAnalyticsUtils.sendCustomEvent("Local Health Services", "click", "Opened Local Health Services screen - " + label);
    }

    /**
     * The arguments bundle is empty; this fragment reads no arguments.
     */
    public static LocalServiceInitFragment newInstance() {
        Bundle args = new Bundle();
        LocalServiceInitFragment fragment = new LocalServiceInitFragment();
        fragment.setArguments(args);
        return fragment;
    }


}
