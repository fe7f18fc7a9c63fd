/*
 * Renders a mixed list of repeat orders in which each entry is drawn either as a header row
 * showing a date or as an item row showing drug name, quantity, creation date, status and reason.
 * getItemViewType maps each Repeat's RepeatType to one of two view types, getViewTypeCount reports
 * that there are two, and getView then builds or recycles a row of the matching kind through its
 * own holder class. The item layout comes from the caller, so every optional view is null-checked
 * before use. The details icon posts a StatusInfoEvent on the default EventBus instead of handling
 * the tap here.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.events.StatusInfoEvent;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for lists of repeat orders. Handles the
 * management of the items to be displayed in the list, their data and their
 * display with custom layouts.
 */
public class RepeatsAdapter extends BaseItemsAdapter<Repeat> {

    /**
     * The list recycles rows by view type, so these values must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int REPEAT_HEADER = 1;
    private static final int REPEAT_ITEM = 0;

    /**
     * Layout resource inflated for item rows only; header rows always use the fixed history header
     * layout.
     */
    private final int itemLayout;
    /**
     * Read once from a string resource and placed between spaces before the quantity.
     */
    private final String multiplyMark;
    private final ScreenOfOrigin screenOfOrigin;
    /**
     * When true, the arrow is set to GONE on every item row; otherwise it is VISIBLE.
     */
    private final boolean hideArrowRight;

    /**
     * Screens that display a list of repeat items.
     */
    public enum ScreenOfOrigin {REPEAT_ORDERS, NEW_REPEAT_SUMMARY, CONFIRM_REPEAT}

    /**
     * Constructor
     *
     * @param context    the context to get the right system services.
     * @param items      the list of items data model.
     * @param itemLayout the layout for each item.
     */
    public RepeatsAdapter(Context context, ArrayList<Repeat> items, int itemLayout,
                          ScreenOfOrigin screenOfOrigin, boolean hideArrowRight) {
        super(context, items);
        multiplyMark = context.getString(R.string.x);
        this.itemLayout = itemLayout;
        this.screenOfOrigin = screenOfOrigin;
        this.hideArrowRight = hideArrowRight;
    }

    /**
     * Indicates whether the repeat at position is a header or item.
     *
     * @param position is the position of the repeat.
     * @return an integer representing its type (header or item).
     */
    @Override
    public int getItemViewType(int position) {
        // Any repeat type other than HEADER, including ITEM, is drawn as an item row.
        if (RepeatType.HEADER == getItem(position).getRepeatType()) {
            return REPEAT_HEADER;
        } else {
            return REPEAT_ITEM;
        }
    }

    /**
     * Override to return a custom view for each repeat or header in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Because getViewTypeCount returns 2, a recycled convertView arrives from a row of this
        // same type, which keeps the tag casts below consistent with the holder class stored in
        // it.
        int viewType = getItemViewType(position);

        if (viewType == REPEAT_ITEM) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(itemLayout, null);

                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.txtQuantity = (TextView) convertView.findViewById(R.id.txt_quantity);
                viewHolder.txtCreated = (TextView) convertView.findViewById(R.id.txt_created);
                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
                viewHolder.txtReasonLabel = (TextView) convertView.findViewById(R.id.txt_reason_for_ordering_label);
                viewHolder.txtReason = (TextView) convertView.findViewById(R.id.txt_reason_for_ordering);
                viewHolder.imgArrowRight = (ImageView) convertView.findViewById(R.id.img_arrow_right);
                viewHolder.ivDetails = (ImageView) convertView.findViewById(R.id.ivDetails);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Repeat repeat = getItem(position);
            if (repeat != null) {

                // Each looked-up view is null when the caller's layout lacks that id, so absent
                // views are skipped rather than filled.
                if (viewHolder.txtName != null) {
                    viewHolder.txtName.setText(repeat.getDrugName());
                }
                if (viewHolder.txtQuantity != null) {
                    // With a mark of "×" and a quantity of 3, the text becomes " × 3".
                    viewHolder.txtQuantity.setText(" " + multiplyMark + " " + repeat.getQuantity());
                }
                if (viewHolder.txtCreated != null) {
                    long repeatCreatedAt = repeat.getCreated();

                    // A creation time of 0 is treated as missing, so the view is hidden instead of
                    // showing a formatted epoch date.
                    if (repeatCreatedAt != 0) {
                        viewHolder.txtCreated.setVisibility(View.VISIBLE);
                        viewHolder.txtCreated.setText(Utils.getFormattedDate("EEEE, dd MMMM yyyy", new Date(
                                repeatCreatedAt)));
                    } else {
                        viewHolder.txtCreated.setVisibility(View.GONE);
                    }

                }
                if (viewHolder.txtStatus != null) {
                    viewHolder.txtStatus.setText(repeat.getStatusTranslated(context));
                    viewHolder.txtStatus.setTextColor(repeat.getStatusColor(context));
                }

                // Visibility is set in both branches because a recycled row may still show the
                // reason and label from a previous repeat; the label always follows the reason's
                // visibility.
                if (viewHolder.txtReason != null) {
                    if (!TextUtils.isEmpty(repeat.getReason())) {
                        viewHolder.txtReason.setVisibility(View.VISIBLE);
                        viewHolder.txtReason.setText(repeat.getReason());

                        if (viewHolder.txtReasonLabel != null) {
                            viewHolder.txtReasonLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.txtReason.setVisibility(View.GONE);

                        if (viewHolder.txtReasonLabel != null) {
                            viewHolder.txtReasonLabel.setVisibility(View.GONE);
                        }
                    }
                }

                if (viewHolder.ivDetails != null) {
                    // A fresh listener is attached on every bind; the event carries no row data,
                    // so every row posts the same kind of event.
                    viewHolder.ivDetails.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EventBus.getDefault().post(new StatusInfoEvent());
                                }
                            });
                }

                // Set on every bind so a recycled row picks up the adapter-wide setting.
                viewHolder.imgArrowRight.setVisibility(hideArrowRight ? View.GONE : View.VISIBLE);
            }
        }

        // Header rows show only the repeat's creation date; unlike item rows, a zero time is not
        // hidden here.
        if (viewType == REPEAT_HEADER) {
            ViewHolderHeader viewHolderHeader;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_repeat_history_header, null);

                viewHolderHeader = new ViewHolderHeader();
                viewHolderHeader.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                convertView.setTag(viewHolderHeader);
            } else {
                viewHolderHeader = (ViewHolderHeader) convertView.getTag();
            }
            Repeat repeat = getItem(position);
            if (repeat != null) {
                if (viewHolderHeader.txtName != null) {
                    viewHolderHeader.txtName.setText(Utils.getFormattedDate("EEEE, dd MMMM yyyy",
                            new Date(repeat.getCreated())));
                }
            }
        }

        return convertView;
    }

    /**
     * Two view types: repeat items and headers.
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return: REPEAT_ITEM and
        // REPEAT_HEADER.
        return 2;
    }

    /**
     * Holds the views of a row so they are looked up only once.
     */
    private static class ViewHolderHeader {
        private TextView txtName;
    }

    private static class ViewHolder {
        private TextView txtName;
        private TextView txtQuantity;
        private TextView txtCreated;
        private TextView txtStatus;
        private TextView txtReasonLabel;
        private TextView txtReason;
        private ImageView imgArrowRight;
        private ImageView ivDetails;
    }

    /**
     * Reported by each Repeat and read by getItemViewType to choose between a header row and an
     * item row.
     */
    public enum RepeatType{
        ITEM, HEADER
    }


}
