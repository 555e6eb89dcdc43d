/*
 * Adapts a list of ListPopupItem to a popup list, drawing each row as a padded TextView holding
 * the item's label.
 */
package com.quarero.app.common.medialist.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** Rows of the More menu; the row id is the item's action id. */
public class ListPopupAdapter extends BaseAdapter {
    private final List<ListPopupItem> items;

    public ListPopupAdapter(List<ListPopupItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListPopupItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the action id, not the position, so a click listener can act on the id it
        // receives.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row only when it is a TextView; otherwise it builds a new one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        // 12 dp converted to pixels; for example, density 2.0 gives 24 px on each side.
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setText(items.get(position).text);
        return view;
    }
}
