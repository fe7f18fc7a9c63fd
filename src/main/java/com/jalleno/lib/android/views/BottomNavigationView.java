/*
 * Shows a bar of five icon buttons inflated from a layout, tints the selected icon with the
 * branding primary colour and the rest with a fixed inactive colour, and reports taps to a
 * listener. The nested SelectedNavigationItem enum ties each item to its view id, which
 * getViewById resolves back to one of the five ImageView fields. A tap goes from onClick to
 * setSelectedItem, which retints all five icons, and then to the listener as an index from 0 to 4.
 * setSelectedById takes the same indices to move the highlight from code without notifying the
 * listener.
 */
package com.jalleno.lib.android.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.BrandingUtils;

public class BottomNavigationView extends LinearLayout implements View.OnClickListener {

    private ImageView navigationViewPharmacyDetails;
    private ImageView navigationViewOrderRepeats;
    private ImageView navigationViewPillsReminders;
    private ImageView navigationViewConditionLeaflets;
    private ImageView navigationViewLocalHealthService;

    private Context context;
    /**
     * Read once in init and held as a plain int, so later changes to the branding colour do not
     * reach icons tinted afterwards.
     */
    private int brandingColor;

    /**
     * Optional; while it is null, taps still retint the icons but nothing is notified.
     */
    private BottomNavigationView.BottomNavigationClickListener bottomNavigationClickListener;

    private SelectedNavigationItem currentItem = SelectedNavigationItem.PHARMACY_DETAILS;

    public BottomNavigationView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomNavigationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomNavigationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor funnels here and attrs is not read. The layout is inflated into this view
     * itself, and each of the five ids must exist in it as an ImageView, because the casts and
     * setOnClickListener calls depend on them.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        final View rootView = inflate(getContext(), R.layout.view_bottom_navigation, this);

        navigationViewPharmacyDetails = (ImageView) rootView.findViewById(R.id.view_navigation_pharmacy_details);
        navigationViewOrderRepeats = (ImageView) rootView.findViewById(R.id.view_navigation_order_repeats);
        navigationViewPillsReminders = (ImageView) rootView.findViewById(R.id.view_navigation_pills_reminder);
        navigationViewConditionLeaflets = (ImageView) rootView.findViewById(R.id.view_navigation_condition_leaflets);
        navigationViewLocalHealthService = (ImageView) rootView.findViewById(R.id.view_navigation_local_health_services);

        navigationViewPharmacyDetails.setOnClickListener(this);
        navigationViewOrderRepeats.setOnClickListener(this);
        navigationViewPillsReminders.setOnClickListener(this);
        navigationViewConditionLeaflets.setOnClickListener(this);
        navigationViewLocalHealthService.setOnClickListener(this);

        brandingColor = BrandingUtils.getInstance(getContext()).getPrimaryColor();
    }


    /**
     * Visits every enum value so that exactly one icon is tinted as selected and the other four as
     * inactive; passing null matches no value and leaves all five inactive.
     */
    public void setSelectedItem(SelectedNavigationItem selectedNavigationItem) {
        for (SelectedNavigationItem temporaryNavigationItem : SelectedNavigationItem.values()) {
            setIconResource(selectedNavigationItem, temporaryNavigationItem);
        }
    }

    private void setIconResource(SelectedNavigationItem selectedNavigationItem, SelectedNavigationItem temporaryNavigationItem) {
        ImageView view = getViewById(temporaryNavigationItem.getViewId());
        if (selectedNavigationItem == temporaryNavigationItem) {
            Drawable drawable = view.getDrawable();
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // views that load the same drawable resource.
            drawable.mutate();
            drawable.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP);
            view.setImageDrawable(drawable);
        } else {
            Drawable drawable = view.getDrawable();
            drawable.mutate();
            drawable.clearColorFilter();
            // The inactive colour is looked up from resources on every call rather than cached
            // like brandingColor.
            drawable.setColorFilter(getContext().getResources().getColor(R.color.navigation_drawer_not_active), PorterDuff.Mode.SRC_ATOP);
            view.setImageDrawable(drawable);

        }
    }

    /**
     * Maps a layout id back to its field; an id matching none of the five falls back to the
     * pharmacy details icon.
     */
    private ImageView getViewById(int viewId) {
        if (viewId == R.id.view_navigation_pharmacy_details) {
            return navigationViewPharmacyDetails;
        } else if (viewId == R.id.view_navigation_order_repeats) {
            return navigationViewOrderRepeats;
        } else if (viewId == R.id.view_navigation_pills_reminder) {
            return navigationViewPillsReminders;
        } else if (viewId == R.id.view_navigation_condition_leaflets) {
            return navigationViewConditionLeaflets;
        } else if (viewId == R.id.view_navigation_local_health_services) {
            return navigationViewLocalHealthService;
        }
        return navigationViewPharmacyDetails;
    }

    /**
     * Each constant pairs the id of its icon view with a selected and a not selected drawable id;
     * declaration order matches the 0 to 4 indices used by onClick and setSelectedById.
     */
    public enum SelectedNavigationItem {
        PHARMACY_DETAILS(
                R.id.view_navigation_pharmacy_details,
                R.drawable.ic_pharmacy_details,
                R.drawable.ic_pharmacy_details_off
        ),
        ORDER_REPEATS(
                R.id.view_navigation_order_repeats,
                R.drawable.ic_order_repeat,
                R.drawable.ic_order_repeats_off
        ),
        PILLS_REMINDER(
                R.id.view_navigation_pills_reminder,
                R.drawable.ic_pills_reminder,
                R.drawable.ic_pills_reminder_off
        ), CONDITION_LEAFLETS(
        R.id.view_navigation_condition_leaflets,
        R.drawable.ic_condition_leaflets,
        R.drawable.ic_condition_leaflets_off), LOCAL_HEALTH(
        R.id.view_navigation_local_health_services,
        R.drawable.ic_local_health_services,
        R.drawable.ic_local_health_services_off);
        private int viewId;
        private int selectedResource;
        private int notSelectedResource;

        SelectedNavigationItem(int viewId, int selectedResource, int notSelectedResource) {
            this.viewId = viewId;
            this.selectedResource = selectedResource;
            this.notSelectedResource = notSelectedResource;
        }

        public int getViewId() {
            return viewId;
        }

        public int getSelectedResource() {
            return selectedResource;
        }

        public int getNotSelectedResource() {
            return notSelectedResource;
        }

    }

    @Override
    public void onClick(View view) {
        // The index follows the enum order, so a tap on the pills reminder icon selects
        // PILLS_REMINDER and reports 2.
        SelectedNavigationItem selectedNavigationItem = null;
        int currentItemId = 0;
        if (view.getId() == R.id.view_navigation_pharmacy_details) {
            selectedNavigationItem = SelectedNavigationItem.PHARMACY_DETAILS;
            currentItemId = 0;
        } else if (view.getId() == R.id.view_navigation_order_repeats) {
            selectedNavigationItem = SelectedNavigationItem.ORDER_REPEATS;
            currentItemId = 1;
        } else if (view.getId() == R.id.view_navigation_pills_reminder) {
            selectedNavigationItem = SelectedNavigationItem.PILLS_REMINDER;
            currentItemId = 2;
        } else if (view.getId() == R.id.view_navigation_condition_leaflets) {
            selectedNavigationItem = SelectedNavigationItem.CONDITION_LEAFLETS;
            currentItemId = 3;
        } else if (view.getId() == R.id.view_navigation_local_health_services) {
            selectedNavigationItem = SelectedNavigationItem.LOCAL_HEALTH;
            currentItemId = 4;
        }

        // An unrecognised view leaves the highlight unchanged but still reports index 0 to the
        // listener.
        if (selectedNavigationItem != null) {
            setSelectedItem(selectedNavigationItem);
        }
        if (bottomNavigationClickListener != null) {
            bottomNavigationClickListener.onBottomNavigationClick(currentItemId);
        }
    }

    public void setBottomNavigationClickListener(BottomNavigationView.BottomNavigationClickListener bottomNavigationClickListener) {
        this.bottomNavigationClickListener = bottomNavigationClickListener;
    }

    /**
     * Uses the same 0 to 4 numbering that onClick reports; any other value changes nothing, and
     * the listener is never called from here.
     */
    public void setSelectedById(int selectedNavigationItemId) {
        switch (selectedNavigationItemId){
            case 0:
                setSelectedItem( SelectedNavigationItem.PHARMACY_DETAILS);
                break;
            case 1:
                setSelectedItem( SelectedNavigationItem.ORDER_REPEATS);
                break;
            case 2:
                setSelectedItem( SelectedNavigationItem.PILLS_REMINDER);
                break;
            case 3:
                setSelectedItem( SelectedNavigationItem.CONDITION_LEAFLETS);
                break;
            case 4:
                setSelectedItem( SelectedNavigationItem.LOCAL_HEALTH);
                break;
        }
    }

    /**
     * Receives the index of the tapped item, from 0 for pharmacy details to 4 for local health.
     */
    public interface BottomNavigationClickListener {
        void onBottomNavigationClick(int clickedItemId);
    }

}
