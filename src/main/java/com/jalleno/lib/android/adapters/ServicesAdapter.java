package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.general.ServiceMarker;

import in.nlopez.clustering.Clusterable;

import java.util.List;

/**
 * Adapter for the list of services. Handles the
 * management of the items to be displayed in the list, their data
 * and their display with custom layouts.
 */
public class ServicesAdapter extends BaseItemsAdapter<Clusterable> {

    /**
     * Constructor
     *
     * @param context the context to get the right system services.
     * @param items   the list of items data model.
     */
    public ServicesAdapter(Context context, List<Clusterable> items) {
        super(context, items);
    }

    /**
     * Starts with no items.
     */
    public ServicesAdapter(Context context) {
        super(context);
    }

    /**
     * Override to return a custom view for each service in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated only when no recycled row is given; the holder is kept as the view's tag.
            convertView = inflater.inflate(R.layout.item_service, null);

            viewHolder = new ViewHolder();
            viewHolder.txtPlaceName = (TextView) convertView.findViewById(R.id.place_text);
            viewHolder.txtPostCode = (TextView) convertView.findViewById(R.id.post_code_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every Clusterable in this adapter must be a ServiceMarker, or this cast throws on bind.
        ServiceMarker service = (ServiceMarker) getItem(position);
        if (service != null) {
            // The marker's title and snippet fill the place-name and post-code fields.
            viewHolder.txtPlaceName.setText(service.getTitle());
            viewHolder.txtPostCode.setText(service.getSnippet());
        }

        return convertView;
    }

    /**
     * Holds the views of a row so they are looked up only once.
     */
    private static class ViewHolder {
        private TextView txtPlaceName;
        private TextView txtPostCode;
    }

}
