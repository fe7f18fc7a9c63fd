package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.Surgery;

import java.util.List;

/**
 * Adapter for the list of surgeries. Handles the
 * management of the items to be displayed in the list, their data
 * and their display with custom layouts. 
 */
public class SurgeryAdapter extends BaseItemsAdapter<Surgery> {

    /**
     * Constructor
	 * @param context the context to get the right system services.
     * @param items the list of items data model.
     */
    public SurgeryAdapter(Context context, List<Surgery> items) {
        super(context, items);
    }

    /**
     * Override to return a custom view for each surgery in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated only when no recycled row is given; the holder is kept as the view's tag
            // for reuse.
            convertView = inflater.inflate(R.layout.item_surger, null);

            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_surgery_name);
            viewHolder.txtAddress = (TextView) convertView.findViewById(R.id.txt_surgery_address);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Surgery surgery = getItem(position);
        if (surgery != null) {

            // A null or empty name falls back to the not_available string, so the title is never
            // blank.
            if (!TextUtils.isEmpty(surgery.getName())) {
                viewHolder.txtName.setText(surgery.getName());
            } else {
                viewHolder.txtName.setText(R.string.not_available);
            }

            // The address is hidden when it is null or empty. The other branch must set VISIBLE
            // again because a recycled row may have been hidden.
            if (!TextUtils.isEmpty(surgery.getAddress())) {
                viewHolder.txtAddress.setText(surgery.getAddress());
                viewHolder.txtAddress.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtAddress.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Holds the views of a row so they are looked up only once.
     */
    private static class ViewHolder {
        private TextView txtName;
        private TextView txtAddress;
    }

}
