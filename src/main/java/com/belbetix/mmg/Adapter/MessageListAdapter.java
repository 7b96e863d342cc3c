/*
 * Renders the message-thread list. Each row shows a capitalised sender name, or the thread title
 * when no sender name is set, plus the latest message as one line of HTML-decoded text and the
 * time it was created. Times within 24 hours get relative wording from covertTimeToText; older
 * ones get a dated 12-hour format. Each getView call inflates a fresh messagelistviewlayout row,
 * so a field skipped for a message keeps the layout's own text rather than text from an earlier
 * row.
 */
package com.belbetix.mmg.Adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class MessageListAdapter extends BaseAdapter{

    private ArrayList<Message_model> listToShow;

    private LayoutInflater inflater = null;
    private Context context;


    public MessageListAdapter(Context context, ArrayList<Message_model> list_to_show) {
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

        View view = inflater.inflate(R.layout.messagelistviewlayout, null);

        TextView from_name = (TextView) view.findViewById(R.id.from_name);
        TextView last_msg = (TextView) view.findViewById(R.id.last_msg);
        TextView msg_time = (TextView) view.findViewById(R.id.msg_time);

        Message_model messageModel = (Message_model) getItem(position);

        Spanned title_name;

        // The sender name takes precedence over the thread title. An empty one is shown empty.
        if (messageModel.getSender_name()!=null)
        {
            // The HTML-decoded name is what gets capitalised. Math.min caps the split index at the
            // length, so "b" becomes "B" with an empty remainder.
            title_name = Html.fromHtml(messageModel.getSender_name());

            String firstLetter = title_name.toString().substring(0, Math.min(1, title_name.length())).toUpperCase();
            String remainingLetters = title_name.toString().substring(Math.min(1, title_name.length()));
            String capitalizedWord = firstLetter + remainingLetters;

            from_name.setText(capitalizedWord);
        }
        else
        {
            // This path is taken only when getSender_name is null. The title is used as plain text
            // with no HTML decoding.
            String fName = messageModel.getField_thread_title();

            String firstLetter = fName.substring(0, Math.min(1, fName.length())).toUpperCase();
            String remainingLetters = fName.substring(Math.min(1, fName.length()));
            String capitalizedWord = firstLetter + remainingLetters;

            from_name.setText(capitalizedWord);
        }


        // Keeps the preview on one line. A null preview leaves the layout's own text in place.
        last_msg.setSingleLine(true);
        if (messageModel.getMessage__value_export()!=null)
        {
            last_msg.setText(Html.fromHtml(messageModel.getMessage__value_export()));
        }

        // The literal string "null", in any letter case, counts as a missing value here, so no
        // time is set for it.
        if (messageModel.getCreated_export()!=null && !messageModel.getCreated_export().equalsIgnoreCase("") && !messageModel.getCreated_export().equalsIgnoreCase("null")) {
        //        Within the last 24 hours show relative time, otherwise the full date
            DateTime dateTime = new DateTime(messageModel.getCreated_export());
            if(dateTime.isAfter(DateTime.now().minusHours(24))) {

                // Joda's toString writes the default-zone ISO form with milliseconds and an
                // offset. covertTimeToText parses only its leading date-time.
                String fd = new DateTime(messageModel.getCreated_export()).toString();
                msg_time.setText(covertTimeToText(fd));
            } else {

                String mydate = new DateTime(messageModel.getCreated_export()).toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date convertedDate = null;
                try {
                    convertedDate = sdf.parse(mydate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat sdfnewformat = new SimpleDateFormat("dd-MM-yyyy'T'hh:mm aa");
                String finalDateString = sdfnewformat.format(convertedDate);
                // 'T' was inserted only as a split marker. Rejoining with a space gives a form
                // like day-month-year then hour:minute and AM or PM.
                String[] splitString = finalDateString.split("T");
                msg_time.setText(splitString[0] + " " + splitString[1]);

            }
        }
        return view;
    }
    /**
     * Returns a phrase for the age of a timestamp; later checks overwrite earlier ones. For
     * example, 30 s gives "just now", 5 min 20 s gives minute 5 and so "5 minutes ago", and 2 h 40
     * min gives hour 2 and so "2 hours ago". Ages of 24 hours or more, or unparseable input,
     * return null.
     */
    public String covertTimeToText(String dataDate) {

        String convTime = null;

        Date pasTime = null;
        try {
            pasTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dataDate);

            Date nowTime = new Date();

            // Now minus the parsed time in milliseconds. The TimeUnit conversions below truncate
            // toward zero.
            long dateDiff = nowTime.getTime() - pasTime.getTime();

            long second = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(dateDiff);
            long minute = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(dateDiff);
            long hour   = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(dateDiff);

            if (second < 60) {
                convTime = "just now";
            }
            if (minute < 60 && minute != 0) {
                convTime = minute + " minutes ago";
            }
            if (hour < 24 && hour != 0) {
                convTime = hour + " hours ago";
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("ConvTimeE", e.getMessage());
        }
        return convTime;
    }
}
