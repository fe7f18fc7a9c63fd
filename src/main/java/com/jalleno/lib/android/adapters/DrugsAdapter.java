/*
 * Binds each Drug to a row showing its full name and its amount prefixed by a multiplication mark
 * string, reusing row views through a ViewHolder. Tapping a row passes the drug's name, amount and
 * position to the adapter-action callback. Tapping the row's delete button passes only the
 * position to the dialog-action callback.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.interfaces.OnPillsReminderAdapterAction;
import com.jalleno.lib.android.interfaces.OnPillsReminderDialogAction;
import com.jalleno.lib.android.models.general.Drug;

import java.util.ArrayList;

public class DrugsAdapter extends BaseItemsAdapter<Drug> {
    private final OnPillsReminderAdapterAction onPillsReminderAdapterAction;
    private final OnPillsReminderDialogAction onPillsReminderDialogAction;
    private final String multiplyMark;

    public DrugsAdapter(Context context, ArrayList<Drug> drugList,
                        OnPillsReminderDialogAction onPillsReminderDialogAction,
                        OnPillsReminderAdapterAction onPillsReminderAdapterAction) {
        super(context, drugList);
        this.onPillsReminderDialogAction = onPillsReminderDialogAction;
        this.onPillsReminderAdapterAction = onPillsReminderAdapterAction;
        // Read from resources once and reused for the amount text of every row.
        multiplyMark = context.getString(R.string.x);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Drug drugItem = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            // Inflated against the parent without attaching, so the row takes the parent's layout
            // params while the list adds the row itself.
            convertView = inflater.inflate(R.layout.item_reminder_drugs, parent, false);

            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.txt_quantity);
            holder.deleteDrug = (ImageButton) convertView.findViewById(R.id.img_delete_drug);

            // Storing the holder on the view lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Listeners are set on every bind so recycled rows act on their current item
        holder.deleteDrug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPillsReminderDialogAction.showDeleteAlertDialog(position);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index of the bound row, the same value the delete callback
                // receives.
                onPillsReminderAdapterAction.showPillsReminderEditModeItem(drugItem.getFullName(), drugItem.getAmount(), position);
            }
        });
        if (drugItem != null) {
            holder.txtName.setText(drugItem.getFullName());
            // The text is the mark, a space and then the amount; for example, a mark M with amount
            // 2 shows "M 2".
            holder.txtAmount.setText(multiplyMark + " " + drugItem.getAmount());
        }
        return convertView;
    }

    /**
     * Cached child views of one row layout, held in that row's tag.
     */
    private static class ViewHolder {
        private TextView txtName;
        private TextView txtAmount;
        private ImageButton deleteDrug;
    }
}
