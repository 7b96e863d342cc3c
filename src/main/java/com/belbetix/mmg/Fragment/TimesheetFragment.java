/*
 * Lets a user record an employee's in-time and out-time for one job, and either create a new
 * timesheet entry on the server or close an open one. onCreateView reads jobId from the arguments
 * and sets the date field to today. It then starts GetEmpList, which fills the employee spinner
 * when the response arrives. Picking an employee, or a new date, calls GetEmpTime; if that
 * employee has an entry with no out-time, the node id goes into timesheetId and the submit
 * button's text changes from "Save" to "Update". onClick reads that text to choose between
 * addTimesheet (POST) and updateTimeSheet (PATCH). Times go to the server as minutes since
 * midnight, and every request shares the single dialog field.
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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.belbetix.mmg.Adapter.EmployeeList_Adapter;
import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.Model.Material_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself handles clicks on the date and time fields and the submit button;
 * initialization registers it for each of them.
 */
public class TimesheetFragment extends Fragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener{

    /**
     * These TextViews act as picker fields, and their text is the form's state: onClick and
     * validation read the chosen date and times back from it.
     */
    Spinner empName_spinner;
    TextView indate_spinner,outdate_spinner,date_spinner;
    // date and time
    private Calendar myCalendar;

    private Utility utility;

    ProgressDialog dialog;
    private Button submit_btn;
    LinearLayout main_layout;

    //getting Activity
    private Activity mActivity;

    /**
     * Set only when the spinner selects an entry that has an id; updateLabel uses it to reload the
     * day's entries after the date changes.
     */
    private String emp_id;
    ArrayList<Material_model>list;

    // for time sheet
    TextView editdesc;
    private String outTimeInMinutes;

    /**
     * Node id of the open entry that GetEmpTime found; updateTimeSheet builds its PATCH URL from
     * it, so it is only meaningful after an "Update" state has been reached.
     */
    private String timesheetId;
    private String body;
    private String field_in_time;
    /**
     * Backs the employee spinner: spinner position i is material_list index i, and index 0 is the
     * "Select an Employee" placeholder, which has no id set.
     */
    private ArrayList<Material_model> material_list;
    /**
     * Holds the session "Cookies" and "csrfToken" strings that the save requests send as headers.
     */
    SharedPreferences prefs;

    // for passing json
    private String field_job, field_employee, field_date, field_out_time;
    /**
     * Job node id passed in the fragment arguments under "jobId"; it goes into the timesheet query
     * URL and into the saved body, and it is passed on to HomeFragment after a save.
     */
    private String jobId;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout must provide every id that initialization looks up, or the later listener
        // calls fail on a null view.
        View view = inflater.inflate(R.layout.add_timesheet, container, false);
        this.getActivity().getWindow().setBackgroundDrawableResource(R.drawable.hom1);

        // for api
        utility = new Utility();

        mActivity = getActivity();

        myCalendar = Calendar.getInstance();

        // getting shared preference value
        prefs = getActivity().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);

        // for getting job Id
        jobId = getArguments().getString("jobId");

        // call Init method
        initialization(view);

        // for getting employee List
        material_list=GetEmpList(getActivity());

        // material_list already refers to the list that GetEmpList returned, but that list is only
        // filled when the employee response arrives, so selections index into the same list the
        // adapter shows.
        empName_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // hide soft keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                // The placeholder row has no id, so choosing it does nothing and leaves emp_id and
                // the form as they were.
                if (material_list.get(i).getId() != null) {
                    emp_id = material_list.get(i).getId();
                    // Passes the date field's current yyyy-MM-dd text, so the query covers the
                    // employee's entries for the day on screen.
                    GetEmpTime(getActivity(), material_list.get(i).getId(), date_spinner.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    /**
     * Sends each click to one branch by view id: the date field opens a date picker, the two time
     * fields open the shared clock, and submit validates and then adds or updates.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.spinner_date) {

            // hide soft keyboard
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            // Opens on today's date and reports through mDateSetListener, not through this class's
            // own onDateSet.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), mDateSetListener,
                    Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
        else if (view.getId() == R.id.spinner_intime) {

            // hide soft keyboard
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            showClock(view);
        }
        else if (view.getId() == R.id.spinner_outtime) {

            // hide soft keyboard
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            showClock(view);
        }
        else if (view.getId() == R.id.submit) {

            // Prompt text such as "Select Out-Time" fails to parse, so the matching minutes come
            // out as 0 here.
            int inTimeMinutes = convertIntoMinutes(indate_spinner.getText().toString());
            int OutTimMinute = convertIntoMinutes(outdate_spinner.getText().toString());

            String date = date_spinner.getText().toString();

            if (validation(inTimeMinutes, OutTimMinute)){

                // The button text works as the mode flag. GetEmpTime sets it to "Save" when the
                // employee has no open entry for the day and to "Update" when one exists.
                if(submit_btn.getText().toString().equalsIgnoreCase("Save")){

                    // hide keyboard
                    Utility.hideKeyboard(getActivity());

                    // add time sheet if no in-time available
                    addTimesheet(getActivity(),inTimeMinutes,OutTimMinute,date);
                }
                else if((outdate_spinner.getText().toString().equalsIgnoreCase("Select Out-Time"))|| outdate_spinner.getText().toString().equalsIgnoreCase("")){
                    // An update closes an open entry, so it needs a real out-time; here the field
                    // still shows its prompt, or it is empty.
                    Toast.makeText(getActivity(), "Select Out-time", Toast.LENGTH_LONG).show();
                }
                else{

                    // hide keyboard
                    Utility.hideKeyboard(getActivity());

                    // update timesheet if selected employee in-time already have
                    updateTimeSheet(getActivity(),inTimeMinutes,OutTimMinute,date);

                }
            }
        }

    }

    // setting Validation
    private boolean validation(int intime, int ouTime) {

        // Checks the employee choice, then the in-time, then the order of the two times, and shows
        // a toast for the first check that fails. A negative position means nothing is selected,
        // and a null id means the placeholder row.
        int position = empName_spinner.getSelectedItemPosition();

        if (position < 0 || material_list.get(position).getId() == null) {
            Toast.makeText(getActivity(), "Select an employee", Toast.LENGTH_LONG).show();
            return false;
        }

        // The compare ignores case, so both "Select In-Time" and the "Select In-time" text set
        // after a save count as nothing picked.
        if (indate_spinner.getText().toString().equalsIgnoreCase("Select In-Time")) {
            Toast.makeText(getActivity(),"Select In-time",Toast.LENGTH_LONG).show();
            return false;
        }
        // check wheather OUT-time is not less than In-time
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
        // Both texts are parsed with the same "hh:mm aa" pattern that showClock writes, so "09:30
        // AM" against "08:00 AM" puts the out-time first and is rejected. If either text fails to
        // parse, for example an out-time still showing its prompt, the exception is dropped and
        // validation passes.
        try {
            Date date1 = sdf.parse(indate_spinner.getText().toString());
            Date date2 = sdf.parse(outdate_spinner.getText().toString());
            if(date2.before(date1)) {
                Toast.makeText(getActivity(), "Out time should be greater than In time", Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    // method to convert date format
    private String convertDateFormat(String s){

        // Turns day-month-year text into year-month-day text, and returns an empty string when the
        // input does not match dd-MM-yyyy.
        String newDate = "";

        SimpleDateFormat formatterOld = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat formatterNew = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try {
            date = formatterOld.parse(s);
            newDate = formatterNew.format(date);

        } catch (Exception e) {
            Log.i("Log","DAte format exception: "+e.toString());
        }
        return newDate;
    }

    //method to convert in minutes
    private int convertIntoMinutes(String s) {

        // Turns "hh:mm aa" text into minutes since midnight, for example "02:15 PM" gives 14*60+15
        // = 855 and "12:05 AM" gives 5. Text that does not parse returns 0, and the callers rely
        // on that as their "not picked" value.
        int timeInminutes = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
            Date date = sdf.parse(s);

            SimpleDateFormat f = new SimpleDateFormat();

            // The parsed time goes out through the default SimpleDateFormat pattern and back in,
            // and the hour of day and the minute are then read from the reparsed Date.
            String dt1= f.format(date);

            int min = f.parse(dt1).getMinutes();

            int hours = f.parse(dt1).getHours();

            timeInminutes = hours*60+min;

            Log.i("Log", "min: " + timeInminutes);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInminutes;
    }

    //update date
    private void updateLabel(int year, int month, int day, int dayOfMonth) {

        // DatePicker months start at 0, and so does this Date constructor, whose year counts from
        // 1900; the yyyy-MM-dd output is the form GetEmpTime puts in its query.
        Date startDate = new Date(year - 1900, month, day);
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        String s = sdf.format(startDate);
        date_spinner.setText(s);

        // Refreshes the open-entry state for the new day only once an employee has been chosen.
        if (emp_id != null && !emp_id.equalsIgnoreCase("")){
            GetEmpTime(getActivity(),emp_id,date_spinner.getText().toString());
        }
    }

    // date setListner Action
    DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // Passes the picked year, the zero-based month and the day on to updateLabel.
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    updateLabel(year,monthOfYear,dayOfMonth,view.getDayOfMonth());
                }
            };

    /**
     * The interface requires this method, but the dialog in onClick is given mDateSetListener, so
     * picked dates arrive there.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

    }

    // time picker method
    private void showClock(final View v) {

        // The clock starts at the current time and is shown in 24-hour mode, whatever format the
        // fields display.
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // Only the hour and minute matter; the date part is today's and is thrown away
                // when the time is formatted.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                Date time = calendar.getTime();

                // Stores the time as 12-hour text with an AM/PM marker, for example 14:05 becomes
                // "02:05 PM", the pattern validation and convertIntoMinutes parse back.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                String formatted = sdf.format(time);
                // The view that opened the clock decides which field gets the time, so one dialog
                // serves both the in-time and the out-time.
                if (v.getId() == R.id.spinner_intime) {
                    indate_spinner.setText(formatted);
                } else if (v.getId() == R.id.spinner_outtime) {
                    outdate_spinner.setText(formatted);
                }

            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    // init method
    private void initialization(View view) {

        // Must run before anything touches these views; onCreateView attaches the spinner listener
        // after this call, and the employee response sets the spinner adapter.
        empName_spinner = view.findViewById(R.id.spinner_empname);
        date_spinner = view.findViewById(R.id.spinner_date);
        indate_spinner = view.findViewById(R.id.spinner_intime);
        outdate_spinner = view.findViewById(R.id.spinner_outtime);
        submit_btn = view.findViewById(R.id.submit);
        editdesc = view.findViewById(R.id.editdesc);
        main_layout = view.findViewById(R.id.main_layout);


        // Tapping the background layout dismisses the soft keyboard.
        main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(getActivity());
            }
        });

        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(currentTime);
        // The date field starts as today in yyyy-MM-dd, the form the server query and the saved
        // field_date both use.
        date_spinner.setText(dateString);

        date_spinner.setOnClickListener(this);
        indate_spinner.setOnClickListener(this);
        outdate_spinner.setOnClickListener(this);
        submit_btn.setOnClickListener(this);
    }

    // update Time sheet
    private void updateTimeSheet(final Context context, final int inTimeMinutes, final int ouTimeMinutes, String date) {

        // The fields submitted are in and out minutes, the date text and the open entry's id, and
        // a successful save replaces this fragment with HomeFragment.
        RequestQueue queue = Utility.getRequestQueue(getActivity());

        // showing Progress
        dialog = ProgressDialog.show(getActivity(), null, "Please wait ...", true);

        JSONObject json = createUpdateJson(inTimeMinutes,ouTimeMinutes,date);


        // timesheetId comes from GetEmpTime's open entry, so this targets the entry being closed
        // rather than creating a new one.
        String url = Utility.BASE_URL + "node/" + timesheetId + "?_format=json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, url,
                json,
                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                        try {
                            // Success is read from the first element of the "status" array. Its
                            // "value" must be a boolean, or the catch below tells the save failed.
                            if (response.has("status")) {

                                // for getting bool value
                                JSONArray jsonArray = response.getJSONArray("status");
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                Boolean status = jsonObject.getBoolean("value");
                                if (status){

                                    Toast.makeText(getActivity(),"Timesheet successfully saved", Toast.LENGTH_SHORT).show();

                                    // for loading Home Fragment
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    // Replaces container_body with a new HomeFragment that carries
                                    // the same jobId, then updates MainActivity's menu, toolbar
                                    // title and job buttons to match.
                                    HomeFragment homeFragment=new HomeFragment();
                                    Bundle bundle=new Bundle();
                                    bundle.putString("jobId",jobId);
                                    homeFragment.setArguments(bundle);
                                    transaction.replace(R.id.container_body,homeFragment );
                                    transaction.commit();

                                    // setting navigation and action bar state
                                    ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                                    ((MainActivity) getActivity()).getSupportActionBar().setTitle("Home");

                                    ((MainActivity) getActivity()).close_job.setVisibility(View.VISIBLE);
                                    ((MainActivity) getActivity()).clear_sign.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).close_job.setEnabled(true);
                                }
                                else{
                                    Toast.makeText(getActivity(),"Timesheet not saved ",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(),"Timesheet not saved ",Toast.LENGTH_SHORT).show();
                            }
                            // Dismissed on every response path, success or failure, so the
                            // blocking progress dialog never stays up after a reply.
                            if(dialog.isShowing()){
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            if(dialog.isShowing()){
                                dialog.dismiss();
                            }
                            Toast.makeText(getActivity(),"Timesheet not saved ",Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Log","Error Responce from APi: "+error.toString());
                        // A network or HTTP error also clears the dialog and shows the Volley
                        // error text to the user.
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                        Toast.makeText(getActivity(),"Error Responce from APi: "+error,Toast.LENGTH_SHORT).show();

                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // for Api
                String cookies = prefs.getString("Cookies", "");
                String token = prefs.getString("csrfToken", "");

                // Sends the stored session cookie and CSRF token; if either was never saved, an
                // empty string is sent in its place.
                HashMap<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookies);
                headers.put("X-CSRF-Token", token);

                return headers;
            }

        };

        // A 100000 ms timeout with 0 retries and multiplier 1 means exactly one attempt that waits
        // up to 100 seconds.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                0, 1));
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);
    }

    private void addTimesheet(final Context context, final int inTimeMinutes, final int ouTimeMinutes, String date) {

        // Creates a new timesheet node from the form and follows the same response handling as
        // updateTimeSheet, including the switch to HomeFragment on success.
        RequestQueue queue = Utility.getRequestQueue(getActivity());

        // showing Progress
        dialog = ProgressDialog.show(getActivity(), null, "Please wait ...", true);

        JSONObject json = createJSon(inTimeMinutes,ouTimeMinutes,date);

        // POST goes to the collection URL with no node id, so each call creates a separate entry.
        String url = Utility.BASE_URL + "node?_format=json";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                json,
                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {

                        Log.i("Responce","Responcetime: "+response);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                        try {
                            // The status array's first element is read the same way as in
                            // updateTimeSheet, and a missing or non-boolean value ends in the "not
                            // saved" toast.
                            if (response.has("status")) {

                                // for getting bool value
                                JSONArray jsonArray = response.getJSONArray("status");
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                Boolean status = jsonObject.getBoolean("value");
                                if (status){

                                    Toast.makeText(getActivity(),"Timesheet successfully saved", Toast.LENGTH_SHORT).show();

                                    // for loading Home Fragment
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    HomeFragment homeFragment=new HomeFragment();
                                    Bundle bundle=new Bundle();
                                    bundle.putString("jobId",jobId);
                                    homeFragment.setArguments(bundle);
                                    transaction.replace(R.id.container_body,homeFragment );
                                    transaction.commit();

                                    // setting navigation and action bar state
                                    ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                                    ((MainActivity) getActivity()).getSupportActionBar().setTitle("Home");

                                    ((MainActivity) getActivity()).close_job.setVisibility(View.VISIBLE);
                                    ((MainActivity) getActivity()).clear_sign.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).close_job.setEnabled(true);

                                    // Puts the prompt text back in both time fields, which
                                    // validation and convertIntoMinutes then treat as unpicked.
                                    indate_spinner.setText("Select In-time");
                                    outdate_spinner.setText("Select Out-time");

                                }
                                else{
                                    Toast.makeText(getActivity(),"Timesheet not saved ",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(),"Timesheet not saved ",Toast.LENGTH_SHORT).show();
                            }
                            if(dialog.isShowing()){
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            if(dialog.isShowing()){
                                dialog.dismiss();
                            }
                            Toast.makeText(getActivity(),"Timesheet not saved ",Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Log","Error Responce from APi: "+error.toString());
                        Toast.makeText(getActivity(),"Error Responce from APi: "+error,Toast.LENGTH_SHORT).show();
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // for Api
                String cookies = prefs.getString("Cookies", "");
                String token = prefs.getString("csrfToken", "");

                HashMap<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookies);
                headers.put("X-CSRF-Token", token);

                return headers;
            }

        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                0, 1));
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);
    }

    // for creating JSon
    private JSONObject createJSon(final int inTimeMinutes, final int ouTimeMinutes, String date) {

        // Builds the POST body, in which every field is a one-element array holding an object with
        // "value" or "target_id", for example "field_in_time":[{"value":"540"}] for 09:00 AM.
        // Minutes are sent as strings.
        JSONArray field_data_tag_id = new JSONArray();
        JSONArray field_title = new JSONArray();
        JSONArray field_des = new JSONArray();
        JSONArray field_job = new JSONArray();
        JSONArray field_emp = new JSONArray();
        JSONArray field_timesheet_date = new JSONArray();
        JSONArray field_timesheet_in_time = new JSONArray();
        JSONArray field_timesheet_out_time = new JSONArray();

        JSONObject j_Obj = new JSONObject();
        try {
            j_Obj.put("target_id", "timesheet");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_title = new JSONObject();
        try {
            j_title.put("value", "Default title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_des = new JSONObject();
        try {
            j_des.put("value", editdesc.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_job = new JSONObject();
        try {
            j_job.put("target_id", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_emp = new JSONObject();
        try {
            j_emp.put("target_id", material_list.get(empName_spinner.getSelectedItemPosition()).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_date = new JSONObject();
        try {
            j_date.put("value", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_inTime = new JSONObject();
        try {
            j_inTime.put("value", String.valueOf(inTimeMinutes));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_outTime = new JSONObject();
        try {
            // An out-time of 0 means none was picked, as with a POST made at clock-in, and goes
            // out as an empty string so the entry stays open; the server then returns it with an
            // empty field_out_time, which GetEmpTime looks for.
            if (ouTimeMinutes == 0) {
                j_outTime.put("value", "");
            } else {
                j_outTime.put("value", String.valueOf(ouTimeMinutes));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        field_data_tag_id.put(j_Obj);
        field_title.put(j_title);
        field_des.put(j_des);
        field_job.put(j_job);
        field_emp.put(j_emp);
        field_timesheet_date.put(j_date);
        field_timesheet_in_time.put(j_inTime);
        field_timesheet_out_time.put(j_outTime);

        // Uses the same field names as createUpdateJson, so a created entry and a closed one share
        // one shape.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", field_data_tag_id);
            jsonObject.put("title", field_title);
            jsonObject.put("body", field_des);
            jsonObject.put("field_job", field_job);
            jsonObject.put("field_employee", field_emp);
            jsonObject.put("field_date", field_timesheet_date);
            jsonObject.put("field_in_time", field_timesheet_in_time);
            jsonObject.put("field_out_time", field_timesheet_out_time);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // for update Timesheet JSON creation
    private JSONObject createUpdateJson(final int inTimeMinutes,final int ouTimeMinutes,String date) {

        // Builds the PATCH body with the same fields as createJSon, but the in and out minutes go
        // in as numbers and the job id as an int.
        JSONArray field_timesheet_date = new JSONArray();
        JSONArray field_timesheet_in_time = new JSONArray();
        JSONArray field_timesheet_out_time = new JSONArray();

        JSONArray field_data_tag_id = new JSONArray();
        JSONArray field_title = new JSONArray();
        JSONArray field_emp = new JSONArray();
        JSONArray field_des = new JSONArray();
        JSONArray field_job = new JSONArray();


        JSONObject j_date = new JSONObject();
        try {
            j_date.put("value", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_inTime = new JSONObject();
        try {
            // Numbers are put directly here, so 09:00 AM becomes {"value":540}, not the string
            // form that createJSon uses.
            j_inTime.put("value", inTimeMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_outTime = new JSONObject();
        try {
            j_outTime.put("value", ouTimeMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject j_title = new JSONObject();
        try {
            j_title.put("value", "Default title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_Obj = new JSONObject();
        try {
            j_Obj.put("target_id", "timesheet");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_emp = new JSONObject();
        try {
            j_emp.put("target_id", material_list.get(empName_spinner.getSelectedItemPosition()).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_des = new JSONObject();
        try {
            j_des.put("value", editdesc.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject j_job = new JSONObject();
        try {
            // jobId must hold decimal digits here, since only JSONException is caught around
            // Integer.parseInt.
            j_job.put("target_id", Integer.parseInt(jobId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        field_timesheet_date.put(j_date);
        field_timesheet_in_time.put(j_inTime);
        field_timesheet_out_time.put(j_outTime);

        field_title.put(j_title);
        field_data_tag_id.put(j_Obj);
        field_emp.put(j_emp);
        field_des.put(j_des);
        field_job.put(j_job);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("field_date", field_timesheet_date);
            jsonObject.put("field_in_time", field_timesheet_in_time);
            jsonObject.put("field_out_time", field_timesheet_out_time);

            jsonObject.put("title", field_title);
            jsonObject.put("type", field_data_tag_id);
            jsonObject.put("field_employee", field_emp);
            jsonObject.put("body", field_des);
            jsonObject.put("field_job", field_job);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    //method for getting employee List
    private ArrayList<Material_model> GetEmpList(final Context context) {

        final Utility utility = new Utility();

        // for getting Employee List
        RequestQueue queue = Utility.getRequestQueue(context);

        // Returned at once and filled later by the response callback, so the caller gets a list
        // that starts empty.
        final ArrayList<Material_model> slist = new ArrayList<>();

        // showing Progress
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);

        // Shows the blocking dialog and stores it in the shared dialog field, which is the one
        // that GetEmpTime's callbacks later dismiss.
        JsonArrayRequest jar = new JsonArrayRequest(Request.Method.GET, Utility.BASE_URL + "list/employees?_format=json", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {

                Log.i("Responce", "Array: " + response.length());

                try {

                    // Added before any employees, so it always sits at spinner position 0 with no
                    // id set.
                    Material_model placeholder = new Material_model();
                    placeholder.setName("Select an Employee");
                    slist.add(placeholder);

                    // Each employee object gives its name from "title" and its id from "nid"; a
                    // missing key throws, and the catch below then leaves the list unattached to
                    // the spinner.
                    for (int i = 0; i < response.length(); i++) {

                        Material_model employee = new Material_model();
                        Log.i("Responce", "Array1: " + response.getJSONObject(i));
                        JSONObject jobj = response.getJSONObject(i);
                        employee.setName(jobj.getString("title"));
                        employee.setId(jobj.getString("nid"));
                        slist.add(employee);

                    }
                    if (slist.size() > 0) {
                        // The adapter gets slist itself, so spinner positions line up with
                        // material_list indexes.
                        EmployeeList_Adapter adapter = new EmployeeList_Adapter(context, android.R.layout.simple_spinner_item, slist);
                        empName_spinner.setAdapter(adapter);
                    } else {
                        Toast.makeText(context, "No Employee detail", Toast.LENGTH_SHORT).show();
                    }


                    dialog.dismiss();
                } catch (Exception e) {
                    Log.i("Exception", "Exception from GetJob List" + e.toString());
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.i("Error", "Exception from GetJob List" + error);

            }
        }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // for Api
                    String cookies = getActivity().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE).getString("Cookies", "");

                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Content-Type", "application/json");
                    headers.put("Cookie", cookies);

                    return headers;
                }

            };

        jar.setRetryPolicy(new DefaultRetryPolicy(100000,
                0,1));
        // Clears the queue's whole cache before sending, so the employee list is fetched fresh.
        queue.getCache().clear();
        queue.add(jar);

        return slist;
    }

    // for getting the selected employee's timesheet entries on a date
    private void GetEmpTime(final Context context, String EmpId, String currentDate) {

        final Utility utility = new Utility();

        RequestQueue queue = Utility.getRequestQueue(context);

        final ArrayList<Material_model> slist = new ArrayList<>();

        // Asks for the job's timesheets filtered by employee id and by the yyyy-MM-dd date, so the
        // response holds only that employee's entries for the day shown. This method shows no
        // progress dialog of its own.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                Utility.BASE_URL+"node/"+jobId+"/timesheets?field_employee_target_id=" + EmpId + "&field_date_value="+currentDate,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Log.i("Responce", "Emp time detail: "+response);

                try {
                    // An empty array means nothing is logged for the day, so the form goes to
                    // "Save" mode with a blank description.
                    if (response.length() != 0) {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);

                            if (jsonObject.has("field_out_time")) {
                                // An entry whose field_out_time array is empty is still open. The
                                // first such entry fills the form and ends the loop, so in
                                // [closed, open] the first pass sets "Save" and the second sets
                                // "Update".
                                if (jsonObject.getJSONArray("field_out_time").length() == 0) {

                                    // Keeps the open entry's nid so a later updateTimeSheet
                                    // PATCHes that node.
                                    if (jsonObject.has("nid")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("nid");
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                                        timesheetId = jsonObject1.getString("value");
                                    }

                                    if (jsonObject.has("body")) {
                                        if (jsonObject.getJSONArray("body") != null && jsonObject.getJSONArray("body").length() > 0) {
                                            JSONArray jsonArray = jsonObject.getJSONArray("body");
                                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                                            body = jsonObject1.getString("value");
                                            editdesc.setText(body);

                                        }
                                    }

                                    if (jsonObject.has("field_in_time")) {
                                        Log.i("LOg", "time1: " + jsonObject.has("field_in_time"));
                                        JSONArray jsonArray = jsonObject.getJSONArray("field_in_time");
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                                        field_in_time = jsonObject1.getString("value");

                                        // The stored in-time is minutes since midnight;
                                        // Utility.convertMinutesHours turns it into the text
                                        // placed in the in-time field.
                                        String s = Utility.convertMinutesHours(Integer.parseInt(field_in_time));
                                        indate_spinner.setText(s);

                                        // for putting Out-time null
                                        outdate_spinner.setText("Select Out-time");

                                    }
                                    Toast.makeText(getActivity(), "User " + material_list.get(empName_spinner.getSelectedItemPosition()).getName() + " has In-time entry", Toast.LENGTH_SHORT).show();
                                    // Switches submit to update mode, then returns at once, which
                                    // skips the later entries and the dialog cleanup below.
                                    submit_btn.setText("Update");

                                    return;
                                }
                            }

                            // Runs for each entry that is not open, so after a loop with no open
                            // entry the form ends in "Save" mode with a blank description.
                            editdesc.setText("");
                            submit_btn.setText("Save");
                        }
                    }
                    else {
                        editdesc.setText("");
                        submit_btn.setText("Save");
                    }

                    // The dialog field may belong to an earlier request such as the employee load;
                    // it is dismissed only if still showing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                } catch (Exception e) {
                    Log.i("Exception", "Exception GetJob List" + e.toString());
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.i("Error", "Exception from GetJob List" + error);


            }
        }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // for Api
                    String cookies = getActivity().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE).getString("Cookies", "");

                    // Only the session cookie is sent; this GET, unlike the saves, carries no CSRF
                    // token.
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("Content-Type", "application/json");
                    headers.put("Cookie", cookies);

                    return headers;
                }

            };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                0,1));
        queue.getCache().clear();
        queue.add(jsonArrayRequest);

    }
}
