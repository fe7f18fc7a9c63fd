/*
 * Supplies a ViewPager with advert pages, each showing either an image with a loading progress bar
 * or up to two lines of coloured text on a branded background. Neither construction nor removal
 * leaves the list empty: a null or empty list gets a default advert, and so does removing the last
 * advert. Tapping an advert that has a URL sends an analytics event and opens the URL in the web
 * view screen. An image that fails to load removes its own advert, and getItemPosition returns
 * POSITION_NONE so the pager rebuilds its pages and the removal shows.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.models.ws.Advert;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.ImageUtils;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

public class OffersPagerAdapter extends PagerAdapter {
    private final BaseFragmentActivity context;
    private final LayoutInflater inflater;
    private final DisplayImageOptions imageOptions;
    private final Context appContext;

    /**
     * When a list is passed in, the adapter holds and edits it directly, so the default advert and
     * any removals also appear in the caller's list.
     */
    private ArrayList<Advert> adverts;

    public OffersPagerAdapter(BaseFragmentActivity context, ArrayList<Advert> adverts) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.adverts = adverts;
        if (this.adverts == null) {
            this.adverts = new ArrayList<>();
        }
        if (this.adverts.isEmpty()) {
            this.adverts.add(Utils.getDefaultAdvert(context));
        }
        this.context = context;
        // The application context serves the image loader and its options, while the activity is
        // kept for launching the web view screen.
        this.appContext = context.getApplicationContext();
        // Building from a clone of the shared default options gives this adapter its own options
        // object.
        imageOptions = new DisplayImageOptions.Builder().cloneFrom(ImageUtils.getDisplayImageOptions(appContext))
                .build();
    }

    @Override
    public int getCount() {
        return adverts != null ? adverts.size() : 0;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View container, Object object) {
        // A page is identified by its view, because instantiateItem returns the inflated row
        // itself as the page key.
        return container.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View row = inflater.inflate(R.layout.item_advert_view_pager, null);
        final ImageView imageView = ((ImageView) row.findViewById(R.id.img_advert));
        final View advertTextContainer = row.findViewById(R.id.advert_text_container);
        final View advertTextContainerOuter = row.findViewById(R.id.advert_text_container_outer);
        final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress_bar_image_loading);
        final Advert advert = adverts.get(position);
        // Only one of the image and the text block is visible on a page, and the matching setter
        // fills it.
        if (advert.isImage()) {
            advertTextContainerOuter.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            setAdvertImage(imageView, advert, progressBar, position);
        } else {
            imageView.setVisibility(View.GONE);
            advertTextContainerOuter.setVisibility(View.VISIBLE);
            setAdvertText(advertTextContainer, advertTextContainerOuter, row, advert);
        }

        ((ViewPager) container).addView(row, 0);
        // The row added to the pager here is removed again in destroyItem.
        return row;
    }

    /**
     * One listener is shared by every page. It reads the advert from the clicked view's tag, which
     * setAdvertImage and setAdvertText set before attaching the listener.
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Advert advert = (Advert) v.getTag();
            // Adverts without a URL do nothing on click. A null name becomes an empty title, so
            // the event label is " - " followed by the URL.
            if (!TextUtils.isEmpty(advert.getUrl())) {
                String title = advert.getName() != null ? advert.getName() : "";
                GoogleAnalyticsUtils.sendCustomEvent("Promotions", "click", title + " - " + advert.getUrl());
                Utils.startWebViewIntent(OffersPagerAdapter.this.context, title, advert.getUrl(),
                        false, false);
            }
        }
    };

    public void removeItem(int position) {
        // When the advert is already gone, indexOf returns -1; that fails this range check, and
        // nothing changes.
        if (position < adverts.size() && position >= 0) {
            adverts.remove(position);
            // Removing the last advert puts the default in its place, so a single advert that
            // fails leaves a list holding only the default.
            if (adverts.isEmpty()) {
                adverts.add(Utils.getDefaultAdvert(context));
            }
            notifyDataSetChanged();
        }
    }

    private void setAdvertImage(final ImageView imageView, final Advert advert, final ProgressBar progressBar,
                                final int advertPosition) {
        imageView.setTag(advert);
        imageView.setOnClickListener(imageClickListener);
        // The scheme is added before the URL is used; the URL is computed even when a resource
        // image is shown instead.
        String url = Utils.appendSchemeToUrl(advert.getImageUrl());

        // A non-zero resource id takes precedence over the URL: the local image is shown, and none
        // of the loading, failure or progress handling runs.
        if (advert.getImageFromResources() != 0) {
            imageView.setImageResource(advert.getImageFromResources());
            // When a resource image has no image URL, the click listener is removed, so the page
            // ignores taps.
            if (TextUtils.isEmpty(advert.getImageUrl())) {
                imageView.setOnClickListener(null);
            }
        } else {
            ImageUtils.getImageLoader(appContext).displayImage(url, imageView, imageOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The image stays hidden, with the progress bar showing, until loading
                    // completes; only onLoadingComplete makes the image visible.
                    view.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    view.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    // A failed image drops its own advert, found again in the list, since earlier
                    // removals may have moved it. If it was the only advert, the default advert
                    // takes its place.
                    removeItem(adverts.indexOf(advert));

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    view.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load hides both the image and the spinner, but unlike a failure
                    // it keeps the advert.
                    view.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                }
            });
        }
    }

    private void setAdvertText(final View advertTextContainer, final View advertTextContainerOuter, View row,
                               Advert advert) {
        advertTextContainer.setTag(advert);
        advertTextContainer.setOnClickListener(imageClickListener);
        TextView tvLine1 = (TextView) row.findViewById(R.id.txt_advert_line1);
        TextView tvLine2 = (TextView) row.findViewById(R.id.txt_advert_line2);
        // Without an image builder, nothing in the text block is filled and no background is set.
        Advert.AdvertImageBuilder advertImageBuilder = advert.getAdvertImageBuilder();
        if (advertImageBuilder != null) {
            String line1 = advertImageBuilder.getLine1();
            String line2 = advertImageBuilder.getLine2();
            int textColor;
            try {
                // Any exception from parsing the colour string falls back to black.
                textColor = Color.parseColor(advertImageBuilder.getFontColor());
            } catch (Exception e) {
                textColor = Color.BLACK;
            }
            // Each line shows only when it is non-empty, and both lines share one colour; an empty
            // line is set to GONE so it takes no space.
            if (!TextUtils.isEmpty(line1)) {
                tvLine1.setVisibility(View.VISIBLE);
                tvLine1.setText(line1);
                tvLine1.setTextColor(textColor);
            } else {
                tvLine1.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(line2)) {
                tvLine2.setVisibility(View.VISIBLE);
                tvLine2.setText(line2);
                tvLine2.setTextColor(textColor);
            } else {
                tvLine2.setVisibility(View.GONE);
            }
            // The builder's background colour becomes a drawable set on the outer container, which
            // holds both lines.
            Utils.setBackgroundDrawable(advertTextContainerOuter, BrandingUtils.getAdvertBackground(
                    advertTextContainer.getContext(), advertImageBuilder.getBackgroundColor()));

        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is destroyed and recreated on each notifyDataSetChanged, so removals show.
        return POSITION_NONE;
    }

}
