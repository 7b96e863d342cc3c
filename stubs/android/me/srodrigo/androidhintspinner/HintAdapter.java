/*
 * Stand-in for the hint-spinner library that no registry serves. The adapter puts the hint before
 * the items, so a spinner shows the hint until an item is picked.
 */
package me.srodrigo.androidhintspinner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HintAdapter<T> extends BaseAdapter {

    static final int HINT_POSITION = 0;

    private final String hint;
    private final List<T> items;
    private final LayoutInflater inflater;

    public HintAdapter(Context context, String hint, List<T> items) {
        this.hint = hint;
        this.items = new ArrayList<>(items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size() + 1;
    }

    /** The hint text at the hint position, else the item. */
    @Override
    public Object getItem(int position) {
        return position == HINT_POSITION ? hint : items.get(position - 1);
    }

    T getData(int position) {
        return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_item, position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_dropdown_item, position, parent);
    }

    private View bind(int layout, int position, ViewGroup parent) {
        TextView text = (TextView) inflater.inflate(layout, parent, false);
        text.setText(String.valueOf(getItem(position)));
        if (position == HINT_POSITION) {
            text.setTextColor(Color.GRAY);
        }
        return text;
    }
}
