/*
 * Binds a list of Category items to rows of the text_item layout. Recycled row views are reused,
 * and a holder kept in each view's tag means the two text views are looked up only once per row
 * view.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.general.Category;

import java.util.List;

/**
 * Condition categories, one text row each: the category name with its letter as the badge.
 */
public class CategoriesAdapter extends BaseItemsAdapter<Category> {

    public CategoriesAdapter(Context context, List<Category> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to hand back; on reuse,
        // the holder stored as its tag is fetched instead.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_item, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.tvLetter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Category category = getItem(position);
        if (category != null) {
            holder.txtName.setText(category.getName());
            holder.tvLetter.setText(category.getLetter());
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView txtName;
        private TextView tvLetter;
    }
}
