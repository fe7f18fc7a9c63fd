package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;

/**
 * Adapter for the list of pill reminders. Handles the
 * management of the items to be displayed in the list, their data
 * and their display with custom layouts. 
 */
public class RemindersAdapter extends BaseItemsAdapter<Reminder> {
	
    /**
     * Compared with the string from getFormattedStatus(context) to pick the check avatar; any
     * other value selects the off icon.
     */
    private static final String ON = "ON";

    /**
     * Constructor
	 * @param context the context to get the right system services.
     * @param items the list of items data model.
     */
    public RemindersAdapter(Context context, ArrayList<Reminder> items) {
        super(context, items);
    }

    /**
     * Override to return a custom view for each reminder in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated only when no recycled row is given; the holder is stored as the view's tag
            // so later binds skip the findViewById lookups.
            convertView = inflater.inflate(R.layout.item_pills_reminder, null);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txt_reminder_title);
            viewHolder.txtHour = (TextView) convertView.findViewById(R.id.txt_reminder_hour);
            viewHolder.txtDrugs = (TextView) convertView.findViewById(R.id.txt_drugs_to_take);
            viewHolder.checkAvatar = (ImageView) convertView.findViewById(R.id.check_avatar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Reminder reminder = getItem(position);
        if (reminder != null) {
            viewHolder.txtTitle.setText(reminder.getTitle());

            // Visibility is set in both branches because a recycled row keeps the state of the
            // reminder it showed before.
            if (reminder.isOn()) {
                    // The leading comma joins the hour to the title.
                    viewHolder.txtHour.setText(", " + Utils.getStringFromTime(
                            reminder.getHour(), reminder.getMinute()));
                    viewHolder.txtHour.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtHour.setVisibility(View.GONE);
            }

            // Rebuilds the drug list text on every bind, before the next line reads it.
            reminder.setFormattedListOfDrugs(context, "", ", ", false);
            viewHolder.txtDrugs.setText(reminder.getFormattedListOfDrugs());

            if (reminder.getFormattedStatus(context).equals(ON)){
                viewHolder.checkAvatar.setBackgroundResource(R.drawable.ic_pills_reminder_check_avatar_on);
            } else{
                viewHolder.checkAvatar.setBackgroundResource(R.drawable.ic_pills_reminder_check_avatar_off);
            }
        }

        return convertView;
    }

    /**
     * Holds the views of a row so they are looked up only once.
     */
    private static class ViewHolder {
        private TextView txtTitle;
        private TextView txtHour;
        private TextView txtDrugs;
        private ImageView checkAvatar;
        private TextView txtStatus;
    }


}
