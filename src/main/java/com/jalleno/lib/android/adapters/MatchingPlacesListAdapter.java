/*
 * Shows each MatchingService as a single text row, reusing row views through a ViewHolder.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.MatchingService;

import java.util.List;

public class MatchingPlacesListAdapter extends BaseItemsAdapter<MatchingService> {

    public MatchingPlacesListAdapter(Context context, List<MatchingService> items) {
        super(context, items);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_matching_place, null);
            holder = new ViewHolder();
            holder.txtPlaceName = (TextView) convertView.findViewById(R.id.place_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MatchingService matchingService = getItem(position);
        // For a null element the text is not set, so a recycled row keeps whatever text it already
        // had.
        if (matchingService != null) {
            holder.txtPlaceName.setText(matchingService.getText());
        }
        return convertView;
    }

    /**
     * Holds the row's one text view in the row's tag, so recycled rows skip the lookup.
     */
    private static class ViewHolder {
        private TextView txtPlaceName;
    }

}
