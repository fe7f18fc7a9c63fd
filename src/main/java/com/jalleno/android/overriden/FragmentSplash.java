/*
 * Shows the splash screen, loading a splash image from the URL in the saved branding and falling
 * back to a bundled drawable if loading fails or is cancelled. When the view is created, the image
 * is set from the branding already stored, and a pharmacy-information fetch is started. When a
 * BrandingFetchedEvent arrives on the main thread with updateViews set, the image is reloaded from
 * the newly saved branding.
 */
package com.jalleno.android.overriden;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.valriria.medsxpress.android.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.fragments.BaseFragment;
import com.jalleno.lib.android.models.events.BrandingFetchedEvent;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.ImageUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class FragmentSplash extends BaseFragment
{
	private ImageView imgSplash;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.fragment_splash_rowlands, container, false );
		imgSplash = (ImageView) view.findViewById( R.id.img_splash );

		// Runs before the fetch, so any branding cached from an earlier run is shown at once.
		setSplashImage();
		// No listener is passed. This fragment learns about new branding only through
		// onEventMainThread.
		Utils.getPharmacyInformations( (BaseFragmentActivity) getActivity(), false, null );

		return view;
	}

	//--------------------
	//   EVENT HANDLING
	//--------------------

	public void onEventMainThread( BrandingFetchedEvent event )
	{
		// Events without updateViews are ignored, so the current image is kept.
		if( event.updateViews() )
			setSplashImage();
	}

	//---------------------
	//    HELPER METHODS
	//---------------------

	private void setSplashImage()
	{
		BrandingData branding = PreferencesUtils.getBranding( getActivity() );
		// With no branding, no appearance or no splash URL, nothing is loaded and imgSplash keeps
		// the image from the layout.
		if( branding != null && branding.getAppearance() != null && branding.getAppearance().getSplashUrl() != null )
		{
			String url = branding.getAppearance().getSplashUrl();
			if( url != null )
			{
				App app = App.getInstance();
				// The stored URL may lack a scheme, so one is added before the loader receives it.
				String urlWithScheme = Utils.appendSchemeToUrl( url );
				// The shared default options are copied into a new instance rather than used
				// directly; the builder currently adds nothing to them.
				DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
						.cloneFrom( ImageUtils.getDisplayImageOptions( app ) )
						.build();
				ImageLoader imageLoader = ImageUtils.getImageLoader( app );
				imageLoader.displayImage( urlWithScheme, imgSplash, imageOptions, new ImageLoadingListener()
				{
					@Override
					public void onLoadingStarted( String imageUri, View view ) {}

					@Override
					public void onLoadingFailed( String imageUri, View view, FailReason failReason )
					{
						// Failure and cancellation both end on icon_splash, so the screen is never
						// left blank.
						ImageView imageView = (ImageView) view;
						imageView.setImageResource( R.drawable.icon_splash );
					}
					@Override
					public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {}

					@Override
					public void onLoadingCancelled( String imageUri, View view )
					{
						ImageView imageView = (ImageView) view;
						imageView.setImageResource( R.drawable.icon_splash );
					}
				} );
			}
		}
	}
}
