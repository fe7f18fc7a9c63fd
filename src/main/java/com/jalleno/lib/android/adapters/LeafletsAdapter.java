/*
 * Lists leaflets as rows showing the title and its first character, and filters them by a
 * case-insensitive substring match on the title. The constructor keeps the full list in
 * originalItems and also shows it as items. Each filter pass searches originalItems and publishes
 * a new list into items, so narrowing the query never loses entries and a shorter query widens the
 * result again.
 */
package com.jalleno.lib.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.general.Leaflet;
import com.jalleno.lib.android.utils.RxConstants;

import java.util.ArrayList;
import java.util.List;

public class LeafletsAdapter extends BaseItemsAdapter<Leaflet> implements Filterable {

    private final List<Leaflet> originalItems;

    public LeafletsAdapter(Context context, ArrayList<Leaflet> items) {
        super(context);
        originalItems = items;
        // At first both fields refer to the same list; filtering later swaps items for a new list,
        // while originalItems stays as given.
        super.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_item, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.tvLetter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Leaflet leaflet = getItem(position);
        if (leaflet != null && !TextUtils.isEmpty(leaflet.getTitle())) {
            holder.txtName.setText(leaflet.getTitle());
            // The letter view shows the first character of the title, so "Aspirin" gives "A". A
            // null leaflet or an empty title blanks both views, so recycled rows drop their old
            // text.
            holder.tvLetter.setText(leaflet.getTitle().substring(0, 1));
        } else {
            holder.txtName.setText("");
            holder.tvLetter.setText("");
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView txtName;
        private TextView tvLetter;
    }

    private final Filter filter = new Filter() {
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn;

            // A null constraint yields null results, which publishResults ignores, so the current
            // list stays shown. An empty string matches every leaflet that has a title, since
            // every string contains it.
            if (constraint != null) {
                ArrayList<Leaflet> results = new ArrayList<>();
                for (Leaflet item : originalItems) {
                    // Both sides are lowercased with the same locale, so a query of "ASP" matches
                    // "Aspirin".
                    if (item.getTitle() != null && item.getTitle().toLowerCase(RxConstants.LOCALE).contains(constraint.toString()
                            .toLowerCase(RxConstants.LOCALE))) {
                        results.add(item);
                    }
                }

                oReturn = new FilterResults();
                oReturn.values = results;
                oReturn.count = results.size();
            } else {
                oReturn = null;
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // publishResults runs on the UI thread, which is where the list view reads items.
                items = (List<Leaflet>) results.values;
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
