/*
 * Base fragment that is subscribed to the default event bus only while resumed, registering on
 * resume and unregistering on pause. Registering as sticky delivers the latest sticky events of
 * handled types right away, and the empty NoSubscriberEvent handler gives every subclass at least
 * one onEvent method, so registering never finds a class without handlers.
 */
package com.jalleno.lib.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalleno.lib.android.utils.Utils;

import de.greenrobot.event.NoSubscriberEvent;

/**********************************************************************************************
 * <p/>
 * Base Fragment class. Use for custom screens / fragments
 * <p/>
 **********************************************************************************************/
public class BaseFragment extends Fragment {


    //*---------------------------------------------------------------------------------------------
    //| Fragment LIFE CYCLE METHODS
    //*---------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.getDefaultEventBus().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairing this with the registration in onResume keeps the fragment from being registered
        // twice when it resumes again.
        Utils.getDefaultEventBus().unregister(this);
    }

    //*---------------------------------------------------------------------------------------------
    //| LISTENERS
    //*---------------------------------------------------------------------------------------------
    public void onEvent(NoSubscriberEvent event) {
        // do nothing
    }

}
