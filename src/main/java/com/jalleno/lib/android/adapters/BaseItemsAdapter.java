/*
 * Base list adapter that keeps its rows in a List, maps each position to the element at that index
 * and uses the position itself as the row id. Subclasses supply getView and share the inflater and
 * context. The removal helpers accept a single position, a list of positions or a checked-state
 * SparseBooleanArray, and they call notifyDataSetChanged so the list view redraws.
 */
package com.jalleno.lib.android.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.jalleno.lib.android.models.general.CheckableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseItemsAdapter<T> extends BaseAdapter {
    protected final LayoutInflater inflater;
    protected Context context;
    protected List<T> items;

    public BaseItemsAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // A null list is replaced with an empty one, so getCount and getItem need no null checks.
        if (this.items == null) {
            this.items = Collections.emptyList();
        }
    }

    public BaseItemsAdapter(Context context) {
        this(context, null);
    }

    public void removeItem(int position) {
        if (position < items.size() && position >= 0) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void removeItems(ArrayList<Integer> positions) {
        if (positions != null) {
            int itemPosition;
            for (Integer position : positions) {
                itemPosition = position.intValue();
                // Removals run one after another and each one shifts the later indices down, so
                // the positions must come in descending order to hit the intended rows, as
                // removeSelectedElements arranges. Entries that are out of range are skipped.
                if (itemPosition < items.size() && itemPosition >= 0) {
                    items.remove(itemPosition);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only keys whose value is true are counted, because the array can also hold false entries for
     * positions that were unchecked.
     */
    public int getCheckedElementsCount(SparseBooleanArray sparseArray) {
        int count = 0;
        for (int i = 0; i < sparseArray.size(); i++) {
            if (sparseArray.valueAt(i)) {
                count++;
            }
        }
        return count;
    }

    public void removeSelectedElements(SparseBooleanArray sparseArray) {
        ArrayList<Integer> elements = new ArrayList<>();
        for (int i = 0; i < sparseArray.size(); i++) {
            if (sparseArray.valueAt(i)) {
                elements.add(sparseArray.keyAt(i));
            }
        }
        // Descending order keeps earlier removals from shifting positions that are still to be
        // removed; for example, checked {1, 3} removes 3 first and then 1.
        Collections.sort(elements, Collections.reverseOrder());
        removeItems(elements);
    }

    public void uncheckAllElements() {
        for (int i = 0; i < getCount(); i++) {
            // Every item has to implement CheckableItem, because this cast runs for each position.
            CheckableItem item = (CheckableItem) getItem(i);
            if (item != null) {
                item.setChecked(false);
            }
        }
        notifyDataSetChanged();
    }
    
    

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id equals the position, so ids shift when items are removed.
        return position;
    }

}
