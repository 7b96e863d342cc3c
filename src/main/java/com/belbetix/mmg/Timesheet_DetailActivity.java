/*
 * Shows one timesheet entry passed in through intent extras and lets the user delete it on the
 * server. onCreate copies the extras into fields and fills the text views, turning the in and out
 * minute counts into clock text with convertMinutesHours and showing "N/A" for a missing
 * description or time. The delete button calls deleteTimesheetDetail, which sends a DELETE for the
 * node named by the "nid" extra, keeps a progress dialog up until the reply, and closes the screen
 * on success. Other helpers convert dates between day-first and year-first text and clock text
 * back into minutes.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belbetix.mmg.Utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Timesheet_DetailActivity extends Activity {

    private TextView title_txt;
    private TextView date_txt;
    private TextView intime_txt;
    private TextView outtime_txt;
    private TextView editdesc_txt;
    private RelativeLayout header1;
    private Button deleteBtn;
    private Utility utility;
    private ProgressDialog dialog;


    private String title;
    private String createdDate;
    private String inTime;
    private String outTime;
    private String des;
    private String type;
    private String id;
    /**
     * Node id from the "nid" extra; it forms the path of the DELETE URL.
     */
    private String nid;
    private String date;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_timesheet_layout);
        utility = new Utility();

        header1 = findViewById(R.id.header1);
        title_txt = findViewById(R.id.txt_empname);
        date_txt = findViewById(R.id.date_txt);
        intime_txt = findViewById(R.id.txt_intime);
        outtime_txt = findViewById(R.id.txt_outtime);
        editdesc_txt = findViewById(R.id.editdesc);
        deleteBtn = findViewById(R.id.deletebtn);


        // getStringExtra returns null for any missing extra, which the checks below treat like an
        // empty value.
        title = getIntent().getStringExtra("title");
        date = getIntent().getStringExtra("createdDate");
        inTime = getIntent().getStringExtra("inTime");
        outTime = getIntent().getStringExtra("outTime");
        des = getIntent().getStringExtra("des");
        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        nid = getIntent().getStringExtra("nid");
        Log.i("Log", "id in timesheet: " + id);

        title_txt.setText(title);

        if (des != null && !des.equalsIgnoreCase("")) {

            editdesc_txt.setText(des);
        } else {
            editdesc_txt.setText("N/A");
        }
        // Turns a year-first date into day-first text; a value that fails to parse gives "",
        // because convertDateFormat catches the error.
        String convertedDate=convertDateFormat(date);
        date_txt.setText(date);
        if (inTime != null && !inTime.equalsIgnoreCase("")) {
            // inTime must be a decimal count of minutes since midnight; Integer.parseInt throws on
            // any other text and aborts onCreate.
            String in_time = convertMinutesHours((Integer.parseInt(inTime)));
            intime_txt.setText(in_time);
        } else {
            intime_txt.setText("N/A");
        }
        if (outTime != null && !outTime.equalsIgnoreCase("")) {
            String out_time = convertMinutesHours((Integer.parseInt(outTime)));
            outtime_txt.setText(out_time);
        } else {
            outtime_txt.setText("N/A");
        }

        header1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the times back from the displayed text; a view showing "N/A" fails to
                // parse and yields 0.
                int intTime = convertIntoMinutes(intime_txt.getText().toString());
                int outTime = convertIntoMinutes(outtime_txt.getText().toString());

                String date=convertDateFormatYearFirst(date_txt.getText().toString());
                deleteTimesheetDetail(Timesheet_DetailActivity.this,convertedDate);
            }
        });


    }

    /**
     * Parses "dd-MM-yyyy" and rewrites it as "yyyy-MM-dd"; any parse failure is logged and "" is
     * returned.
     */
    private String convertDateFormatYearFirst(String toString) {

        SimpleDateFormat inFormat = new SimpleDateFormat("dd-MM-yyyy");

        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formatted = "";
        try {
            formatted = outFormat.format(inFormat.parse(toString));
        } catch (Exception e) {
            Log.i("Log", "DAte format exception: " + e.toString());
        }

        return formatted;
    }

    /**
     * Parses the leading hh:mm of the text and returns hour * 60 + minute; for example "09:30 AM"
     * gives 9 * 60 + 30 = 570. Unparseable text such as "N/A" is logged and returns 0.
     */
    private int convertIntoMinutes(String toString) {

        int min = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
        SimpleDateFormat timeFormatISO8601 = new SimpleDateFormat();
        try {
            Date date = sdf.parse(toString);

            // The value is formatted and re-parsed with the default pattern before its local hour
            // and minute are read through the deprecated Date getters.
            Date date1 = timeFormatISO8601.parse(timeFormatISO8601.format(date));
            int minutes = date1.getMinutes();
            int hour = date1.getHours();
            min = (hour * 60) + minutes;

            Log.i("Log", "min: " + min);

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return min;
    }

    /**
     * Reverse of convertDateFormatYearFirst: "yyyy-MM-dd" in, "dd-MM-yyyy" out, or "" when parsing
     * fails.
     */
    private String convertDateFormat(String toString) {

        SimpleDateFormat outFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formatted = "";
        try {
            formatted = outFormat.format(inFormat.parse(toString));
        } catch (Exception e) {
            Log.i("Log", "DAte format exception: " + e.toString());
        }

        return formatted;
    }

    /**
     * Splits a minute count into hours and minutes and formats the result as 12-hour text. For 570
     * this builds "9:30" and shows "09:30 AM". For 810 it builds "13:30", which lenient hh parsing
     * reads as 1 PM, giving "01:30 PM". A failure prints the error and returns "".
     */
    private String convertMinutesHours(int min) {
        int hours = min / 60;

        int minutes = min % 60;

        System.out.printf("%d:%02d", hours, min);

        String time = hours + ":" + minutes;

        String outputTime = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm", Locale.ENGLISH);
            Date date = sdf.parse(time);
            SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm aa");
            outputTime = displayFormat.format(date);
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        return outputTime;
    }

    private String convertMintesIntoHour(int min) {

        String formattedDateString = "00:00";


        String hourPart = "";
        String minutePart = "";
        int hour = min / 60 + Integer.parseInt(formattedDateString.substring(0, 1));
        int minutes = min % 60 + Integer.parseInt(formattedDateString.substring(3, 4));


        if (hour < 10) {
            hourPart = "0" + String.valueOf(hour);
        } else if (minutes < 9) {
            minutePart = String.valueOf(hour) + "0";
        }

        return hourPart + ":" + minutePart;
    }

    /**
     * Sends a DELETE for the current nid with the session cookie and CSRF token, then dismisses
     * the dialog from either callback.
     */
    private void deleteTimesheetDetail(final Context context, String date) {
        RequestQueue queue = Utility.getRequestQueue(context);
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        Log.i("Responce", "nid: " + nid);
        String url = Utility.BASE_URL + "node/" + nid + "?_format=json";

// Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
// Log the response.
                        Log.i("Responce", "deleteTimesheetDetail: " + response.toString());
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Any successful reply counts as a deletion; the body is only logged.
                        Toast.makeText(Timesheet_DetailActivity.this, "Successfully deleted ", Toast.LENGTH_SHORT).show();

                        finish();
                    }
                }, new Response.ErrorListener() {
            // On failure the dialog closes and the error is logged, but the screen stays open and
            // no message is shown.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.i("Error", "Exception from GetJob List" + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Credentials come from the "Login" preferences file, read each time the request
                // is sent; missing values become empty strings.
                SharedPreferences prefs = getSharedPreferences(
                        "Login", MODE_PRIVATE);
                String cookies = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookies);
                headers.put("X-CSRF-TOKEN", csrfToken);
                return headers;
            }
        };
        // Empties the queue's cache before the request is added.
        queue.getCache().clear();
// Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
