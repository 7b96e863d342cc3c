/*
 * Shows job forms from the list handed in as a ListView, one jobform_item row per form with the
 * form's title as its text. The count and the items are read from that list each time they are
 * asked for.
 */
package com.belbetix.mmg.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbetix.mmg.Model.ViewDocument_model;
import com.belbetix.mmg.R;

import java.util.ArrayList;

/**
 * List adapter over the job forms of api/job/forms. Each row shows the form's title; getItem
 * returns the model, which ViewDocument reads for the form's field_url.
 */
public class JobFormAdapter extends BaseAdapter {

    private ArrayList<ViewDocument_model> listToShow;

    private LayoutInflater inflater = null;

    public JobFormAdapter(Context context, ArrayList<ViewDocument_model> list_to_show) {
        // Only the reference is kept, so later changes to the caller's list show up after
        // notifyDataSetChanged.
        this.listToShow = list_to_show;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listToShow.size();
    }

    @Override
    public ViewDocument_model getItem(int position) {
        return listToShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row's place in the list rather than the form.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated with no parent on every call, so convertView is never reused.
        View view = inflater.inflate(R.layout.jobform_item, null);
        TextView title = (TextView) view.findViewById(R.id.jobform_title);
        title.setText(listToShow.get(position).getTitle());
        return view;
    }
}
