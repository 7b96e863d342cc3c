/*
 * Shows Material_model items by name in a spinner_text row, one row per element of the list handed
 * to the constructor. That list is read directly on each call, so the row count and text follow
 * changes to it once the adapter is notified.
 */
package com.belbetix.mmg.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbetix.mmg.Model.Material_model;
import com.belbetix.mmg.R;

import java.util.ArrayList;

public class EmployeeList_Adapter extends BaseAdapter {


    /**
     * The caller's own list, held by reference. Positions passed to getItem and getView index
     * straight into it.
     */
    private ArrayList<Material_model> listToShow;

    private LayoutInflater inflater = null;
    private Context context;

    public EmployeeList_Adapter(Context context, int textViewResourceId, ArrayList<Material_model> list_to_show) {
        this.context = context;
        this.listToShow = list_to_show;
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return listToShow.size();
    }
    @Override
    public Object getItem(int position) {
        return listToShow.get(position);
    }
    @Override
    public long getItemId(int position) {
        return listToShow.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call. Since BaseAdapter's drop-down view defaults to
        // getView, spinner drop-down entries use this same layout.
        View view = inflater.inflate(R.layout.spinner_text, null);

        TextView names = (TextView) view.findViewById(R.id.txt);


        names.setText(listToShow.get(position).getName());
        return view;
    }
}
