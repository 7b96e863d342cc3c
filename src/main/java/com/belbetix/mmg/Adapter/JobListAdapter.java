/*
 * Backs a spinner or list with Joblist_model entries, inflating spinner_text_joblist for each row
 * and showing the entry's job name in its txt view. The list given to the constructor is read
 * directly, so the rows track it after notifyDataSetChanged.
 */
package com.belbetix.mmg.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbetix.mmg.Model.Joblist_model;
import com.belbetix.mmg.R;

import java.util.ArrayList;

public class JobListAdapter extends BaseAdapter {

    private ArrayList<Joblist_model> listToShow;

    private LayoutInflater inflater = null;
    private Context context;

    public JobListAdapter(Context context, int textViewResourceId, ArrayList<Joblist_model> list_to_show) {
        this.context = context;
        this.listToShow = list_to_show;
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return listToShow.size();
    }
    /**
     * The return type is narrowed to Joblist_model, so callers get the job entry without casting
     * from Object.
     */
    @Override
    public Joblist_model getItem(int position) {
        return listToShow.get(position);
    }
    @Override
    public long getItemId(int position) {
        return listToShow.size();
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row. BaseAdapter's default drop-down view comes from this
        // method too.
        View view = inflater.inflate(R.layout.spinner_text_joblist, null);

        TextView names = (TextView) view.findViewById(R.id.txt);

        names.setText(listToShow.get(position).getJobName());
        return view;
    }
}
