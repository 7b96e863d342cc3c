/*
 * Lists documents by file name. Each string in listToShow is treated as a slash-separated path or
 * URL, and its row shows only the last segment, with percent escapes turned into spaces. One
 * document_items row is inflated per call, and the row count follows the list passed to the
 * constructor.
 */
package com.belbetix.mmg.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbetix.mmg.R;

import java.util.ArrayList;

public class DocumentAdapter  extends BaseAdapter {

    private ArrayList<String> listToShow, titleArray;

    private LayoutInflater inflater = null;
    private Context context;

    public DocumentAdapter(Context context, int textViewResourceId, ArrayList<String> list_to_show,ArrayList<String> title) {
        this.context = context;
        this.listToShow = list_to_show;
        this.titleArray = title;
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

        View view = inflater.inflate(R.layout.document_items, null);

        TextView pdfName = (TextView) view.findViewById(R.id.document_item);

        // Split drops trailing empty pieces, so "a/b/" gives ["a","b"] and shows "b". A string
        // with no slash at all is shown whole.
        String[] str = listToShow.get(position).toString().split("/");
        String pName = str[str.length - 1];

        Log.i("Log", "pdf name : " + pName.replace("%20", ""));

        // An encoded space "%20" is shown as a space, so "My%20File.pdf" shows as "My File.pdf";
        // any other "%" becomes a space too. The log line above removes "%20" instead.
        pdfName.setText(pName.replace("%20", " ").replace("%", " "));
        return view;
    }
}
