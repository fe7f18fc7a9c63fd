/*
 * Shows a splash screen that displays either a loading state or a branded splash image.
 * onCreateView binds the views, applies any branding already saved in preferences, then starts a
 * pharmacy information fetch through Utils. When a BrandingFetchedEvent asks for an update, the
 * saved branding is read again and applied. With branding present, the name and loading texts are
 * hidden and the splash image is loaded from its URL; a bundled icon is used if loading fails or
 * is cancelled.
 */
package com.jalleno.lib.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.models.events.BrandingFetchedEvent;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.ImageUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class SplashFragment extends BaseFragment {

    private ImageView imgSplash;
    private TextView txtLoading;
    private TextView txtPharmacyName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        imgSplash = (ImageView) view.findViewById(R.id.img_splash);

        txtPharmacyName = (TextView) view.findViewById(R.id.txt_pharmacy_name);
        txtLoading = (TextView) view.findViewById(R.id.txt_loading_details);

        // Applying saved branding before the fetch lets the splash image appear without waiting
        // for it; without saved branding the default name and loading texts stay visible.
        setViews();

        // No listener is passed, so new branding reaches this fragment only through
        // onEventMainThread.
        Utils.getPharmacyInformations((BaseFragmentActivity) getActivity(), false, null);

        return view;
    }

    public void onEventMainThread(BrandingFetchedEvent event) {
        // Events whose updateViews() returns false are ignored and leave the current splash as it
        // is.
        if (event.updateViews()) {
            setViews();
        }
    }

    private void setViews() {
        BrandingData branding = PreferencesUtils.getBranding(getActivity());
        if (branding != null) {
            txtPharmacyName.setVisibility(View.GONE);
            txtLoading.setVisibility(View.GONE);

            setSplashImage(branding);
        }
    }

    private void setSplashImage(BrandingData branding) {
        // Without an appearance or a splash URL nothing is loaded, and the ImageView keeps what
        // the layout gave it.
        if (branding != null && branding.getAppearance() != null && branding.getAppearance().getSplashUrl() != null
                ) {
            String splashImageUrl = branding.getAppearance().getSplashUrl();

            if (splashImageUrl != null) {
                // The application context from App is used for the loader and its options, not the
                // activity.
                Context ctx = App.getInstance();

                com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageUtils.getImageLoader(ctx);
                splashImageUrl = Utils.appendSchemeToUrl(splashImageUrl);

                // cloneFrom copies the shared default options into a new builder, so the result
                // starts from those defaults.
                DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cloneFrom(ImageUtils.getDisplayImageOptions(ctx)).build();

                imageLoader.displayImage(splashImageUrl,imgSplash,displayImageOptions,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            // On failure, and likewise on cancellation below, the bundled splash
                            // icon is set; a successful load needs no handling here because
                            // displayImage sets the bitmap on the view itself.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ((ImageView)view).setImageResource(R.drawable.icon_splash);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                ((ImageView)view).setImageResource(R.drawable.icon_splash);
                            }
                        });
            }
        }
    }
}
