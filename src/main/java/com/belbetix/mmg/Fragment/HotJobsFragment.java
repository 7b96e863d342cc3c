/*
 * Shows a form for creating a hot-work permit and submits it to the server. The user picks a date
 * (defaulting to today) and start and end times, then ticks a terms checkbox that reveals the
 * generate button. On generate, the times are checked, a random five-digit permit number is drawn,
 * and a JSON node is POSTed with the session cookie and CSRF token stored in the "Login"
 * preferences. The text of the date and time labels is the state shared between the pickers, the
 * validation and the request builder. When the server reports success, the returned nid and permit
 * number are saved and the fragment is replaced by HotJob_GenerateFragment carrying them.
 */
package com.belbetix.mmg.Fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for every form control, and onClick tells them apart by view
 * id.
 */
public class HotJobsFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private Activity mActivity;
    private TextView datespinner, startTime, endTime;
    private Calendar myCalendar;
    private Utility utility;
    RelativeLayout main_layout;
    DatePickerDialog.OnDateSetListener mDateSetListener;
    private JustifiedTextView Term_conText;
    private CheckBox checkbox;
    private Button Btn_generate;
    SharedPreferences prefs;
    ProgressDialog dialog;
    int date, month, year;
    String pidValue;
    /**
     * nidValue is filled in by the response listener in Generate. jobId comes from the fragment
     * arguments and is sent as the field_job target.
     */
    String nidValue, jobId;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_hot_jobs, container, false);

        // The date dialog reports to this listener, not to the fragment's own onDateSet, so date
        // changes arrive through updateLabel.
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                updateLabel(year, monthOfYear, dayOfMonth, view.getDayOfMonth());
            }
        };
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.hom1);


        Term_conText = (JustifiedTextView) rootview.findViewById(R.id.termcon_text);
        checkbox = (CheckBox) rootview.findViewById(R.id.termcond_checkbox);
        Btn_generate = (Button) rootview.findViewById(R.id.generate);
        datespinner = (TextView) rootview.findViewById(R.id.spinner_date);
        startTime = (TextView) rootview.findViewById(R.id.spinner_starttime);
        endTime = (TextView) rootview.findViewById(R.id.spinner_endtime);
        main_layout = (RelativeLayout) rootview.findViewById(R.id.main_layout);

        // The fragment must be created with an arguments bundle holding "jobId". Without
        // arguments, args is null and the next line throws.
        Bundle args = getArguments();
        jobId = args.getString("jobId");

        utility = new Utility();
        mActivity = getActivity();
        myCalendar = Calendar.getInstance();

        main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(getActivity());
            }
        });

        Term_conText.setText(R.string.term_con);

        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);


        // The label starts at today's date in yyyy-MM-dd, which is the date part later joined with
        // each time and sent to the server.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        String datetime = dateformat.format(currentTime);

        datespinner.setText(datetime);

        datespinner.setOnClickListener(this);
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        checkbox.setOnClickListener(this);
        Btn_generate.setOnClickListener(this);


        return rootview;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.spinner_date) {

            // Each time it opens, the dialog starts at today's date, not at the date currently
            // shown in the label.
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateSetListener,
                    Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            dpd.show();


        } else if (view.getId() == R.id.spinner_starttime) {

            // Both time labels share showClock. The clicked view decides which label receives the
            // picked time.
            showClock(view);

        } else if (view.getId() == R.id.spinner_endtime) {

            showClock(view);
        } else if (view.getId() == R.id.termcond_checkbox) {

            // The generate button is shown only while the terms box is ticked, so agreement gates
            // submission.
            if (checkbox.isChecked()) {
                Btn_generate.setVisibility(View.VISIBLE);

            } else {
                Btn_generate.setVisibility(View.INVISIBLE);

            }

        } else if (view.getId() == R.id.generate) {

            // Labels in "hh:mm aa" form become "HH:mm:ss", for example "02:30 PM" becomes
            // "14:30:00". A label that does not parse gives an empty string.
            String start_time = convertInto24Hours(startTime.getText().toString());
            String end_time = convertInto24Hours(endTime.getText().toString());

            String date = datespinner.getText().toString();
            boolean isTime = validation(start_time, end_time);

            Random random = new Random();
            // nextInt(90000) returns 0 to 89999, so adding 10000 always gives a five-digit permit
            // number from 10000 to 99999.
            int permitNumber = random.nextInt(90000) + 10000;

            // The request is sent only if validation passes and the box is still ticked. Otherwise
            // the button is hidden again and the user is prompted to agree.
            if (isTime) {
                if (checkbox.isChecked()) {

                    Generate(permitNumber, date, start_time, end_time);
                } else {
                    Btn_generate.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "Please agree with condition", Toast.LENGTH_SHORT).show();
                }

            }

        }


    }

    private void updateLabel(int year, int monthOfYear, int dayOfMonth, int dayOfMonth1) {

        // This Date constructor counts years from 1900 and months from zero, which matches the
        // zero-based month the picker delivers.
        Date newdate = new Date(year - 1900, monthOfYear, dayOfMonth);

        String datefinal = new SimpleDateFormat("yyyy-MM-dd").format(newdate);

        datespinner.setText(datefinal);
    }

    /**
     * Reads the visible labels directly. It returns false, with a toast, while a label still shows
     * its prompt text or when the end time is earlier than the start. If either label fails to
     * parse, the exception is swallowed and the method falls through to return true.
     */
    private boolean validation(String start_time, String end_time) {
        if (startTime.getText().toString().equalsIgnoreCase("Select Start-Time")) {
            Toast.makeText(getActivity(), "Select Start-time", Toast.LENGTH_LONG).show();
            return false;
        } else if (endTime.getText().toString().equalsIgnoreCase("Select End-Time")) {
            Toast.makeText(getActivity(), "Select End-time", Toast.LENGTH_LONG).show();
            return false;
        } else {
            try {

                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                Date Start_time = sdf.parse(startTime.getText().toString());
                Date end_timeh = sdf.parse(endTime.getText().toString());

                // Both labels parse onto the same day, so only the time of day is compared.
                // Because before is strict, equal times pass, while a start of 11:00 PM with an
                // end of 01:00 AM is rejected.
                if (end_timeh.before(Start_time)) {
                    Toast.makeText(getActivity(), "End time should be greater than Start time", Toast.LENGTH_LONG).show();
                    return false;
                } else {

                    return true;
                }
            } catch (Exception e) {
            }

        }

        return true;
    }

    /**
     * Parses a 12-hour label and reformats it with the 24-hour "HH:mm:ss" pattern used in the
     * request body. On a ParseException the empty initial value is returned.
     */
    private String convertInto24Hours(String dateString) {

        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm aa");
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss");

        String textDate = "";

        try {
            Date date = displayFormat.parse(dateString);
            textDate = parseFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return textDate;
    }

    private void showClock(View view) {
        int hour;
        int minut;

        // The picker opens at the current hour and minute.
        final Calendar mcurrentTime = Calendar.getInstance();
        hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        minut = mcurrentTime.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {


                // Only the hour and minute of the picked time matter. The current date in the
                // calendar is dropped when formatted with "hh:mm aa", giving labels such as "09:05
                // PM".
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, selectedHour);
                cal.set(Calendar.MINUTE, selectedMinute);
                Date pickedTime = cal.getTime();

                SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm aa");
                String formattedTime = parseFormat.format(pickedTime);

                // The view captured from the click decides which label is updated once the dialog
                // returns.
                if (view.getId() == R.id.spinner_starttime) {
                    startTime.setText(formattedTime);

                } else if (view.getId() == R.id.spinner_endtime) {
                    endTime.setText(formattedTime);

                }

            }
        }, hour, minut, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();

    }

    private void Generate(Integer permitNumber, String date, String start_time, String end_time) {
        // Builds the permit JSON and POSTs it. The progress dialog is stored in a field so that
        // the success and error listeners can dismiss it whichever way the request ends.
        RequestQueue queue = Utility.getRequestQueue(getActivity()); // this = context

        dialog = ProgressDialog.show(getActivity(), null, "Please wait ...", true);

        JSONObject jsonObject1 = createJSon(permitNumber, date, start_time, end_time);
        Log.i("Log", "Generate json: " + jsonObject1.toString());

        // The request is sent to BASE_URL followed by "node?_format=json", and the response is
        // read as JSON.
        String url = Utility.BASE_URL + "node?_format=json";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "Generate responce: " + response);

                try {
                    // A successful response must carry an "nid" array and a "status" array whose
                    // first entry has a true "value". Every other outcome shows the same failure
                    // toast.
                    if (response.has("nid")) {
                        JSONArray nidArray = response.getJSONArray("nid");

                        // Each element overwrites nidValue, so if the array has several entries
                        // the last one is used.
                        for (int i = 0; i < nidArray.length(); i++) {


                            JSONObject nidObject = nidArray.getJSONObject(i);


                            nidValue = nidObject.getString("value");
                            Log.i("Log", "value:   " + nidValue);
                        }

                        if (response.has("status")) {
                            JSONArray field_status = response.getJSONArray("status");
                            JSONObject statusObject = field_status.getJSONObject(0);
                            Boolean status = statusObject.getBoolean("value");


                            if (status) {
                                Toast.makeText(getActivity(), "Hot Works created successfully", Toast.LENGTH_SHORT).show();

                                HotJob_GenerateFragment hotJobCreate = new HotJob_GenerateFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("nid", nidValue);
                                bundle.putString("field_permit_number", String.valueOf(permitNumber));
                                bundle.putString("jobId", jobId);
                                // These start and end strings are built the same way as in
                                // createJSon, so the next fragment receives exactly the values
                                // that were sent.
                                bundle.putString("field_datetime_start", date + "T" + start_time);
                                bundle.putString("field_datetime_end", date + "T" + end_time);
                                hotJobCreate.setArguments(bundle);

                                FragmentManager fragmentManager = getFragmentManager();
                                // The new fragment replaces this one in container_body and is
                                // added to the back stack, so pressing back returns to this form.
                                fragmentManager.beginTransaction().replace(R.id.container_body,
                                        hotJobCreate).addToBackStack(null).commit();

                                // The nid and permit number are also saved in the "Login"
                                // preferences, using commit, which writes synchronously.
                                SharedPreferences loginPrefs = getContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
                                SharedPreferences.Editor loginprefsEditor = loginPrefs.edit();
                                loginprefsEditor.putString("nid", nidValue);
                                loginprefsEditor.putString("field_permit_number", String.valueOf(permitNumber));
                                loginprefsEditor.commit();

                            } else {
                                Toast.makeText(getActivity(), "Hot Works can not created successfully ", Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            Toast.makeText(getActivity(), "Hot Works can not created successfully ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Hot Works can not created successfully ", Toast.LENGTH_SHORT).show();
                    }
                    if (dialog.isShowing())
                        dialog.dismiss();

                } catch (Exception e) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Hot Works can not created successfully ", Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error statuses arrive here. The dialog is closed and
                // the error text is shown to the user.
                Log.i("Log", "Error Responce from APi: " + error.toString());
                if (dialog.isShowing())
                    dialog.dismiss();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();

            }
        };

        JsonObjectRequest mCustomHttpRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject1,
                responseListener, responseErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers are read from preferences when Volley asks for them, so the request
                // carries the cookie and CSRF token stored at login. If a value is missing, an
                // empty string is sent.
                SharedPreferences loginPrefs = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String cookies = loginPrefs.getString("Cookies", "");
                String csrfToken = loginPrefs.getString("csrfToken", "");

                HashMap<String, String> mHeaders = new HashMap<String, String>();
                mHeaders.put("Content-Type", "application/json");
                mHeaders.put("Cookie", cookies);
                mHeaders.put("X-CSRF-Token", csrfToken);

                return mHeaders;
            }
        };
        // A 100000 ms timeout with zero retries sends the POST at most once, so a slow server does
        // not lead to the same permit being created twice.
        mCustomHttpRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The response is not cached, so every submission goes to the server.
        mCustomHttpRequest.setShouldCache(false);
        queue.add(mCustomHttpRequest);
    }

    /**
     * Builds a body in which every field is an array holding one object, for example
     * {"type":[{"target_id":"hot_work"}],"field_permit_number":[{"value":12345}]}. The start and
     * end values have the form yyyy-MM-ddTHH:mm:ss. Each put has its own try, so a failure only
     * prints a stack trace and that entry is left empty.
     */
    private JSONObject createJSon(Integer permitNumber, String date, String start_time, String end_time) {
        JSONArray arrayType = new JSONArray();
        JSONArray arrayTitle = new JSONArray();
        JSONArray jsonArrayJob = new JSONArray();
        JSONArray jsonArrayPerNumber = new JSONArray();
        JSONArray jsonArrayStart = new JSONArray();
        JSONArray jsonArrayEnd = new JSONArray();


        JSONObject jsonObjectType = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectJob = new JSONObject();
        JSONObject jsonObjectPer = new JSONObject();
        JSONObject jsonObjectStart = new JSONObject();
        JSONObject jsonObjectEnd = new JSONObject();


        try {
            // The node type is fixed to "hot_work", and the title is the fixed string "Default
            // title".
            jsonObjectType.put("target_id", "hot_work");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("value", "Default title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObjectJob.put("target_id", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObjectPer.put("value", permitNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObjectStart.put("value", date + "T" + start_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObjectEnd.put("value", date + "T" + end_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each single-entry object is wrapped in its own array before being attached under its
        // field name on the outer object.
        arrayType.put(jsonObjectType);
        arrayTitle.put(jsonObject);
        jsonArrayJob.put(jsonObjectJob);
        jsonArrayPerNumber.put(jsonObjectPer);
        jsonArrayStart.put(jsonObjectStart);
        jsonArrayEnd.put(jsonObjectEnd);

        JSONObject data = new JSONObject();
        try {
            data.put("type", arrayType);
            data.put("title", arrayTitle);
            data.put("field_job", jsonArrayJob);
            data.put("field_permit_number", jsonArrayPerNumber);
            data.put("field_datetime_start", jsonArrayStart);
            data.put("field_datetime_end", jsonArrayEnd);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

    }
}
