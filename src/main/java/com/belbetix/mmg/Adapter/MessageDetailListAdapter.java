/*
 * Renders each Message_model of a conversation as a row. A row holds the owner's name with its
 * first letter capitalised, the HTML message body as plain text, an optional attachment shown
 * either as a PDF icon or an image loaded by Glide, and a timestamp. Timestamps under 24 hours old
 * go through covertTimeToText for a relative phrase; older ones are formatted as day-month-year on
 * a 12-hour clock. Attachment image URLs are built by putting Utility's IMG_BASE_URL in front of
 * the stored path.
 */
package com.belbetix.mmg.Adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Marks the class as needing API level 26 or higher, so lint expects callers to check the device
 * version before using it.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class MessageDetailListAdapter extends BaseAdapter{

    private ArrayList<Message_model> listToShow;

    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Used here for its IMG_BASE_URL prefix on attachment paths.
     */
    private Utility utility;

    public MessageDetailListAdapter(Context context, ArrayList<Message_model> list_to_show) {
        this.context = context;
        this.listToShow = list_to_show;
        this.utility = new Utility();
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
        ImageView attached_img = (ImageView) view.findViewById(R.id.attached_img);
        ImageView pdf_img = (ImageView) view.findViewById(R.id.pdf_img);


        Message_model messageModel = (Message_model) getItem(position);

        String fName = messageModel.getOwner();

        // Only the first character is upper-cased, so "owner" shows as "Owner". An empty owner
        // hides the name view instead of showing a blank.
        if (!fName.equalsIgnoreCase(""))
        {

            String firstLetter = fName.toString().substring(0, 1).toUpperCase();
            String remainingLetters = fName.toString().substring(1);
            String capitalizedWord = firstLetter + remainingLetters;

            from_name.setText(capitalizedWord);

        }
        else
        {
            from_name.setVisibility(View.GONE);
        }


        Spanned title_name;

        // fromHtml strips markup and decodes entities, so "<p>Hi &amp; bye</p>" becomes "Hi &
        // bye". The trim removes surrounding whitespace and line breaks left by block tags.
        title_name = Html.fromHtml(messageModel.getMessage__value());
        Log.i("Log", "Title : " + title_name.toString());
        last_msg.setText(title_name.toString().trim());


        if (messageModel.getAttached_img_url() != null  && !messageModel.getAttached_img_url().equalsIgnoreCase(""))
        {
            Log.i("Log", "Image url : " + utility.IMG_BASE_URL + messageModel.getAttached_img_url());

            // Any URL containing ".pdf" anywhere, not only at its end, gets the PDF icon instead
            // of an image load.
            if (messageModel.getAttached_img_url().contains(".pdf"))
            {
                attached_img.setVisibility(View.GONE);
                pdf_img.setVisibility(View.VISIBLE);
            }
            else
            {
                attached_img.setVisibility(View.VISIBLE);
                pdf_img.setVisibility(View.GONE);
                Glide.with(context)
                        .load(utility.IMG_BASE_URL + messageModel.getAttached_img_url())
                        .into(attached_img);
            }
        }
        else
        {
            // Only the image view is hidden on this path; pdf_img keeps whatever visibility the
            // layout gives it.
            attached_img.setVisibility(View.GONE);
        }


//        Within the last 24 hours show relative time, otherwise the full date
        DateTime dateTime = new DateTime(messageModel.getCreated());
        if(dateTime.isAfter(DateTime.now().minusHours(24))) {

            // Joda's toString gives an ISO-8601 string in the default zone with milliseconds and
            // an offset. The parser in covertTimeToText reads only the leading date-time and
            // ignores the rest.
            String fd = new DateTime(messageModel.getCreated()).toString();
            msg_time.setText(covertTimeToText(fd));
        } else {

            String mydate = new DateTime(messageModel.getCreated()).toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date convertedDate = null;
            try {
                convertedDate = sdf.parse(mydate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The quoted 'T' acts as a marker. Splitting on it and rejoining with a space gives
            // day-month-year followed by hour:minute and an AM/PM marker on a 12-hour clock.
            SimpleDateFormat sdfnewformat = new SimpleDateFormat("dd-MM-yyyy'T'hh:mm aa");
            String finalDateString = sdfnewformat.format(convertedDate);
            String[] splitString = finalDateString.split("T");
            msg_time.setText(splitString[0] + " " + splitString[1]);

        }
        return view;
    }
    /**
     * Turns an ISO-style timestamp into a phrase based on its age. The checks run in order and
     * later ones overwrite earlier ones: 45 s gives "just now", 150 s gives minute 2 and so "2
     * minutes ago", and 3 h 10 min gives hour 3 and so "3 hours ago". An age of 24 hours or more,
     * or a string that fails to parse, returns null.
     */
    public String covertTimeToText(String dataDate) {

        String convTime = null;

        Date pasTime = null;
        try {
            pasTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dataDate);

            Date nowTime = new Date();

            // This is the age in milliseconds. Each unit conversion below truncates, so 119 s
            // counts as 1 minute.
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
