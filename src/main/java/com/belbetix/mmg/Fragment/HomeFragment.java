/*
 * Shows one job's details and its items grouped into sections, and lets the user open item
 * screens, start a sign-off and close the job. Each time the fragment resumes it runs a chain of
 * three requests. The job node fills the header text views, then the job's items and then its
 * comments are parsed into one shared list of Joblist_model objects. setSenderName ends the chain:
 * it attaches commenter names, buckets the list by type into titled sections and hands them to the
 * pinned-section list adapter. One progress dialog spans the chain and is dismissed at its end or
 * at the step that fails. The bucketing step also resets MainActivity's close-job handler and the
 * list of timesheet dates that still lack a sign-off, which the sign-off button passes on.
 */
package com.belbetix.mmg.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belbetix.mmg.Adapter.PlantDetailsAdapter;
import com.belbetix.mmg.CommentActivity;
import com.belbetix.mmg.DetailActivity;
import com.belbetix.mmg.LocationActivity;
import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.Model.Joblist_model;
import com.belbetix.mmg.Model.UserName_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.SignOffActivity;
import com.belbetix.mmg.Timesheet_DetailActivity;
import com.belbetix.mmg.UploadImageActivity;
import com.belbetix.mmg.Utility.Items;
import com.belbetix.mmg.Utility.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener{

    private TextView job_title,location_txt,des_txt,order_txt;
    private String job_category;
    boolean jobDetailResult=false,jobplantResult = false;
    private LinearLayout main_layout;
    /**
     * Shared by the load chain and closeJob; closeJob assigns a new dialog to this field, so any
     * later load shows and dismisses that one instead.
     */
    private ProgressDialog dialog;
    private ArrayList<Joblist_model> jobDetailList;
    Utility utility;
    /**
     * jobId is part of every request URL and is passed to each child screen; both values come from
     * the fragment arguments, which onCreateView and onStart each read.
     */
    private String jobId,jobName;
    private PlantDetailsAdapter adapter;

    /**
     * title, location and orderNo hold the last values parsed from the job node; they keep their
     * earlier value when a response lacks the field or its array is empty.
     */
    private String title = "";
    private String location = "";
    private String description = "";
    private String orderNo="";
    private String gamNo="";

    private String empRole;

    private PinnedSectionListView listview;
    private Button btn_signoff;
    private Button btn_addimage;
    private Fragment fragment;

    /**
     * Set only from a non-empty field_status array in the job node and stays null until then; it
     * is compared right after the items request is queued.
     */
    private String job_status;
    private TextView gam_txt;
    SharedPreferences.Editor editor;
    /**
     * Timesheet dates that have no matching sign-off, rebuilt by createPlantHashmap on every load;
     * it is null until the first load reaches that step, and the sign-off button treats null like
     * an empty list.
     */
    private ArrayList<String> timeArraylist;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only builds the view and wires listeners; no data is fetched here, because onResume
        // starts the load, which also refreshes the screen when the user comes back from a child
        // activity.
        View rootview = inflater.inflate(R.layout.home_layout,container,false);

        utility = new Utility();
        dialog = new ProgressDialog(getActivity());

        job_title = (TextView)rootview.findViewById(R.id.job_title);
        location_txt =  (TextView)rootview.findViewById(R.id.location_txt);
        des_txt = (TextView)rootview.findViewById(R.id.des_txt);
        order_txt = (TextView)rootview.findViewById(R.id.order_txt);

        //get requested data
        listview = (PinnedSectionListView)rootview.findViewById(R.id.listview_gpshistory);
        listview.requestFocus();
        btn_signoff = (Button)rootview.findViewById(R.id.btn_signoff);

        //get Shared data
        Bundle data = getArguments();
        // Without arguments, jobId and jobName stay null.
        if(data != null) {
            jobId = data.getString("jobId");
            jobName = data.getString("jobName");
        }


        btn_signoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent  = null;
                // Before a load has reached createPlantHashmap, or when every timesheet date
                // already has a sign-off, the user gets a toast instead of the sign-off screen.
                if(timeArraylist != null && timeArraylist.size() > 0){
                    intent = new Intent(getActivity(), SignOffActivity.class);
                    intent.putStringArrayListExtra("timelist", timeArraylist);
                    intent.putExtra("jobId",jobId);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(getActivity(),"No dates for signoff", Toast.LENGTH_SHORT).show();
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every branch below is inside the model check, so a row without a model does
                // nothing when tapped.
                Items items = (Items) parent.getItemAtPosition(position);
                if(items.model != null){
                    // Plant and material rows share one detail screen and timesheet rows have
                    // their own; all three read their title through the hyphen split described at
                    // openPlantDetailActivity.
                    if(items.model.getPlantType().equalsIgnoreCase("job_plant")){
                        openPlantDetailActivity(items.model);
                    }
                    else if(items.model.getPlantType().equalsIgnoreCase("job_material")){
                        openPlantDetailActivity(items.model);
                    }
                    else if(items.model.getPlantType().equalsIgnoreCase("timesheet")){
                        openTimesheetDetailActivity(items.model);
                    }

                    // These text checks run after the type dispatch above, not instead of it. They
                    // compare against the localized section titles from the string resources, and
                    // both screens receive only the job id.
                    if(items.text != null && items.text.equalsIgnoreCase(getString(R.string.comments))){
                        Intent intent = new Intent(getActivity(), CommentActivity.class);
                        intent.putExtra("jobId",jobId);
                        startActivity(intent);
                    }
                    else if(items.text != null && items.text.equalsIgnoreCase(getString(R.string.image))){
                        Intent intent = new Intent(getActivity(), UploadImageActivity.class);
                        intent.putExtra("jobId",jobId);
                        startActivity(intent);
                    }
                    else if(items.model != null){
                        // A hot-work entry opens the generate form only when its status reads
                        // open, ignoring case; closed only shows a completion toast, and any other
                        // value does nothing.
                        if(items.model.getPlantType().equalsIgnoreCase("hot_work")){

                            if(items.model.getField_status() != null) {
                                if (items.model.getField_status().equalsIgnoreCase("open")) {
                                    fragment = new HotJob_GenerateFragment();
                                    showHotFragment(fragment, items.model);
                                }
                                if (items.model.getField_status().equalsIgnoreCase("closed")) {
                                    Toast.makeText(getActivity(), "This Hot Works completed successfully", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else{
                                Toast.makeText(getActivity(), "Status is missing", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if(items.model.getPlantType().equalsIgnoreCase("job_image")){
                            openUploadImageDetailActivity(items.model);
                        }
                    }
                }
            }
        });

        // Passes the label's full text, including its Location: prefix, rather than the bare
        // location field.
        location_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationActivity.class);
                intent.putExtra("location",location_txt.getText().toString());
                startActivity(intent);
            }
        });

        return rootview;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from any child screen opened here reloads the job and
        // rebuilds the list; onStart has already refreshed jobId by this point.
        super.onResume();
        //fetch all job data
        GetJobDetails(getActivity());
    }

    /**
     * Hands one hot-work item to the given fragment through its arguments and swaps it into
     * container_body. The back-stack entry makes Back return here. It then hides MainActivity's
     * job buttons, disables the close button and retitles the action bar, so the host activity
     * must be a MainActivity.
     */
    private void showHotFragment(Fragment fragment,Joblist_model item){
        //pass job data to detail fragment
        Bundle bundle = new Bundle();
        bundle.putString("jobName", jobName);
        bundle.putString("jobId", jobId);
        bundle.putString("nid", item.getNid());
        bundle.putString("field_permit_number", item.getField_permit_number());
        bundle.putString("field_image", item.getField_image());
        bundle.putString("field_name", item.getField_name());
        bundle.putString("field_hours_after", item.getField_hours_after());
        bundle.putString("field_status", item.getField_status());
        bundle.putString("field_datetime_start", item.getField_datetime_start());
        bundle.putString("field_datetime_end", item.getField_datetime_end());
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        ((MainActivity)getActivity()).close_job.setVisibility(View.GONE);
        ((MainActivity)getActivity()).clear_sign.setVisibility(View.GONE);
        ((MainActivity)getActivity()).close_job.setEnabled(false);

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.menu_hotworks);
    }

    /**
     * Passes only the body, type and image URL; the image section row starts the same activity
     * with just a jobId, so UploadImageActivity is reached with two different sets of extras.
     */
    private void openUploadImageDetailActivity(Joblist_model item) {

        //pass data to detail Activity
        Intent intent = new Intent(getActivity(), UploadImageActivity.class);
        intent.putExtra("body",item.getJobDescription());
        intent.putExtra("type",item.getPlantType());
        intent.putExtra("field_image",item.getField_image());
        startActivity(intent);
    }

    private void openPlantDetailActivity(Joblist_model item) {
        // The displayed title is the second hyphen-separated part of the item title, so
        // "Plant-Digger" gives "Digger" and "A-B-C" gives "B". The title must contain at least one
        // hyphen for index 1 to exist.
        String string[] = item.getPlantTitle().split("-");
        String title = string[1];

        //pass data to detail Activity
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("des",item.getJobDescription());
        intent.putExtra("type",item.getPlantType());
        startActivity(intent);
    }

    private void openTimesheetDetailActivity(Joblist_model item) {
        // Same hyphen rule as openPlantDetailActivity. The id extra carries the uid target_id that
        // fetchJobItemsDetails stored as the job id, and createdDate carries the field_date value,
        // not the created timestamp.
        String string[] = item.getPlantTitle().split("-");
        String title = string[1];

        //pass data to detail Activity
        Intent intent = new Intent(getActivity(), Timesheet_DetailActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("id",item.getJobid());
        intent.putExtra("nid",item.getNid());
        intent.putExtra("des",item.getJobDescription());
        intent.putExtra("createdDate",item.getSignoffdate());
        intent.putExtra("inTime",item.getPlantInTime());
        intent.putExtra("outTime",item.getPlantOutTime());
        intent.putExtra("type",item.getPlantType());
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        //get Shared data
        Bundle data = getArguments();
        // Re-reads the arguments so that jobId is current before onResume starts the load.
        if(data != null) {
            jobId = data.getString("jobId");
            jobName = data.getString("jobName");
        }
    }

    private void GetJobDetails(final Context context){
        // First step of the load chain. The dialog shown here stays up until setSenderName or an
        // error handler dismisses it, and the success path queues the items request.
        RequestQueue queue = Utility.getRequestQueue(context);
        dialog.setMessage("Please wait ...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // With jobId 42, the string appended to BASE_URL is node/42?_format=json.
        String url = utility.BASE_URL + "node/" + jobId + "?_format=json";
        JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Responce","Responcejobdetail: "+response);
                        try{

                            //fetch Title
                            if(response.has("title")){
                                // Each field arrives as an array of value objects and only the
                                // first entry is read; a missing key leaves the label unchanged,
                                // while an empty array shows NA.
                                JSONArray titleArray= response.getJSONArray("title");
                                if(titleArray.length() != 0){
                                    JSONObject object=titleArray.getJSONObject(0);
                                    title  = object.getString("value");
                                    job_title.setText("Job title: "+title);
                                }
                                else{
                                    job_title.setText("Job title: "+"NA");
                                }
                            }

                            // fetch job category
                            if(response.has("field_job_category")){
                                JSONArray job_category_array= response.getJSONArray("field_job_category");
                                if(job_category_array.length() != 0){
                                    JSONObject object=job_category_array.getJSONObject(0);
                                    job_category  = object.optString("target_id");

                                    // store job category
                                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE);
                                    // Saved only when the category array has an entry; commit
                                    // writes synchronously under JOB_CATEGORY in the shared
                                    // preference file that the request headers also read from.
                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    editor.putString(utility.JOB_CATEGORY,job_category);
                                    editor.commit();
                                }
                            }

                            // fetch Body
                            if(response.has("body")){
                                JSONArray body_array= response.getJSONArray("body");
                                if(body_array.length() != 0){
                                    JSONObject object=body_array.getJSONObject(0);
                                    // Html.fromHtml turns the body markup into styled text, but
                                    // joining it to a String with + keeps only its plain
                                    // characters, so no styling reaches the label.
                                    Spanned spanned = Html.fromHtml(object.getString("value"));
                                    des_txt.setText("Description: "+ spanned);
                                }
                                else{
                                    des_txt.setText("Description: "+"NA");
                                }
                            }

                            // fetch Location
                            if(response.has("field_location")){
                                JSONArray locationArray= response.getJSONArray("field_location");
                                if(locationArray.length() != 0){
                                    JSONObject object=locationArray.getJSONObject(0);
                                    location  = object.getString("value");
                                    location_txt.setText("Location: "+location);
                                }
                                else{
                                    location_txt.setText("Location: "+"NA");
                                }
                            }

                            // fetch Order no
                            if(response.has("field_order_number")){
                                JSONArray orderNoArray= response.getJSONArray("field_order_number");
                                if(orderNoArray.length() != 0){
                                    JSONObject object=orderNoArray.getJSONObject(0);
                                    orderNo  = object.getString("value");
                                    order_txt.setText("Order no: "+orderNo);
                                }
                                else{
                                    order_txt.setText("Order no: "+"NA");
                                }
                            }

                            // fetch GAM no
                            if(response.has("field_gam_number")){
                                response.getJSONArray("field_gam_number");
                            }

                            // fetch Job Status
                            if(response.has("field_status")){
                                JSONArray statusArray= response.getJSONArray("field_status");
                                if(statusArray.length() != 0){
                                    JSONObject object=statusArray.getJSONObject(0);
                                    job_status  = object.getString("value");
                                }
                            }

                            // The items request is queued before the status check, so the item and
                            // comment loads go ahead whatever happens on the next line. An ongoing
                            // job hides MainActivity's close button; other statuses leave its
                            // visibility as it was.
                            fetchJobItemsDetails(context);
                            if(job_status.equalsIgnoreCase("ongoing")){
                                ((MainActivity)getActivity()).close_job.setVisibility(View.GONE);
                            }
                        }catch (Exception e){
                            if(dialog.isShowing())
                                dialog.dismiss();
                            Log.i("Log","Excetion: "+e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed job request ends the chain here: items and comments are not fetched, so
                // the list keeps whatever it showed before.
                Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_LONG).show();
                Log.i("Log", "onErrorResponse: " + error.toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request in this class sends the session cookie saved under Cookies;
                // closeJob adds a CSRF token as well.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(utility.sharedpreference_value,Context.MODE_PRIVATE);
                String cookie = sharedPreferences.getString("Cookies","");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie",cookie);
                return headers;
            }
        };
        // A 50 second timeout with one retry. With a backoff multiplier of 1.0, Volley raises the
        // retry's timeout to 100 seconds, so one request can take about 150 seconds in total.
        jsonobj.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        queue.add(jsonobj);
    }

    private void fetchJobItemsDetails(final Context context){
        // A fresh list for each load. Comments are appended to this same list, and CloseJob
        // iterates it.
        jobDetailList = new ArrayList<>();
        RequestQueue queue = Utility.getRequestQueue(context);

        // Returns an array of the job's item nodes.
        String url= utility.BASE_URL + "node/" + jobId + "/items?_format=json";
        JsonArrayRequest objectRequest = new JsonArrayRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("Responce","Responceitem: "+response);
                try {
                    // Each array element becomes one Joblist_model, even when none of the keys
                    // below are present.
                    for (int i=0; i<response.length(); i++) {
                        JSONObject json = response.getJSONObject(i);
                        Joblist_model item = new Joblist_model();

                        // fetch type
                        if (json.has("type")) {
                            // Every field is an array and its setter runs once per element, so the
                            // last element wins; a title array with two values keeps the second.
                            // optString yields an empty string for a missing key instead of
                            // throwing.
                            JSONArray fieldValues = json.getJSONArray("type");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setPlantType(fieldValues.getJSONObject(j).optString("target_id"));

                            }
                        }

                        // fetch Titles
                        if (json.has("title")) {
                            JSONArray fieldValues = json.getJSONArray("title");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setPlantTitle(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch created date
                        if (json.has("created")) {
                            JSONArray fieldValues = json.getJSONArray("created");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setPlantCreatedDate(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch sign off date
                        if (json.has("field_date")) {
                            JSONArray fieldValues = json.getJSONArray("field_date");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setSignoffdate(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch In time
                        if (json.has("field_in_time")) {
                            JSONArray fieldValues = json.getJSONArray("field_in_time");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setPlantInTime(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch Out time
                        if (json.has("field_out_time")) {
                            JSONArray fieldValues = json.getJSONArray("field_out_time");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setPlantOutTime(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch Description
                        if (json.has("body")) {
                            JSONArray fieldValues = json.getJSONArray("body");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setJobDescription(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch id
                        if (json.has("uid")) {
                            // The uid target_id is stored as the item's job id, and
                            // Timesheet_DetailActivity receives it as id.
                            JSONArray fieldValues = json.getJSONArray("uid");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setJobid(fieldValues.getJSONObject(j).optString("target_id"));
                            }
                        }

                        // fetch nid
                        if (json.has("nid")) {
                            JSONArray fieldValues = json.getJSONArray("nid");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setNid(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch quantity
                        if (json.has("field_quantity")) {
                            JSONArray fieldValues = json.getJSONArray("field_quantity");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_quantity(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch Date start
                        if (json.has("field_datetime_start")) {
                            JSONArray fieldValues = json.getJSONArray("field_datetime_start");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_datetime_start(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch Date End
                        if (json.has("field_datetime_end")) {
                            JSONArray fieldValues = json.getJSONArray("field_datetime_end");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_datetime_end(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch permit no
                        if (json.has("field_permit_number")) {
                            JSONArray fieldValues = json.getJSONArray("field_permit_number");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_permit_number(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch status
                        if (json.has("field_status")) {
                            JSONArray fieldValues = json.getJSONArray("field_status");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_status(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch Images
                        if (json.has("field_image")) {
                            // Image and document fields read the url key rather than value.
                            JSONArray fieldValues = json.getJSONArray("field_image");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_image(fieldValues.getJSONObject(j).optString("url"));
                            }
                        }

                        // fetch name
                        if (json.has("field_name")) {
                            JSONArray fieldValues = json.getJSONArray("field_name");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_name(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch hours after
                        if (json.has("field_hours_after")) {
                            JSONArray fieldValues = json.getJSONArray("field_hours_after");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_hours_after(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch date time
                        if (json.has("field_datetime")) {
                            JSONArray fieldValues = json.getJSONArray("field_datetime");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_datetime(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch description
                        if (json.has("field_description")) {
                            JSONArray fieldValues = json.getJSONArray("field_description");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_description(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }

                        // fetch Doc
                        if (json.has("field_document")) {
                            JSONArray fieldValues = json.getJSONArray("field_document");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_document(fieldValues.getJSONObject(j).optString("url"));
                            }
                        }

                        // fetch PO
                        if (json.has("field_po_number")) {
                            JSONArray fieldValues = json.getJSONArray("field_po_number");
                            for (int j = 0; j <fieldValues.length(); j++) {
                                item.setField_po_number(fieldValues.getJSONObject(j).optString("value"));
                            }
                        }
                        jobDetailList.add(item);
                    }

                    // Comments load whether or not the job has items.
                    fetchJobCommentsDetails(context, jobDetailList);

                }catch (Exception e){
                    Log.i("Log", "Exception: " + e.toString());
                    // If parsing fails part-way, the items completed so far are still passed on,
                    // because each item is added only after all of its fields are read; comments
                    // then load and the list shows that partial set.
                    fetchJobCommentsDetails(context, jobDetailList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "onErrorResponse: " + error.toString());
                // On a failed items request the list is still empty, so only comments fill it and
                // the item sections show no entries.
                fetchJobCommentsDetails(context, jobDetailList);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(utility.sharedpreference_value,Context.MODE_PRIVATE);
                String cookie = sharedPreferences.getString("Cookies","");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie",cookie);
                return headers;
            }

        };

        objectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        // Adding request to request queue
        queue.add(objectRequest);
    }

    /**
     * Third step of the chain. Comment entries are appended to the same list the items went into,
     * so a single list feeds every section.
     */
    private void fetchJobCommentsDetails(final Context context, final ArrayList<Joblist_model> plantList){
        RequestQueue queue = Utility.getRequestQueue(context);

        // utility.comment_list supplies everything after the node id in the path.
        String url= utility.BASE_URL + "node/" + jobId + utility.comment_list;
        JsonArrayRequest objectRequest = new JsonArrayRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("Responce","ResponceComment: "+response);
                try {
                    // An empty comment array still calls setSenderName once, and that call is what
                    // dismisses the dialog and shows the sections.
                    if(response.length() > 0){
                        for (int i=0; i<response.length(); i++) {
                            JSONObject json = response.getJSONObject(i);
                            Joblist_model item = new Joblist_model();

                            // fetch type
                            if (json.has("comment_type")) {
                                // The comment_type target_id becomes the entry's type;
                                // createPlantHashmap puts only entries whose type reads comment
                                // into the Comments section.
                                JSONArray fieldValues = json.getJSONArray("comment_type");
                                for (int j = 0; j <fieldValues.length(); j++) {
                                    item.setPlantType(fieldValues.getJSONObject(j).optString("target_id"));
                                }
                            }

                            // fetch date
                            if (json.has("created")) {
                                JSONArray fieldValues = json.getJSONArray("created");
                                for (int j = 0; j <fieldValues.length(); j++) {
                                    item.setPlantCreatedDate(fieldValues.getJSONObject(j).optString("value"));
                                }
                            }

                            // fetch des
                            if (json.has("comment_body")) {
                                JSONArray fieldValues = json.getJSONArray("comment_body");
                                for (int j = 0; j <fieldValues.length(); j++) {
                                    item.setCommentdes(fieldValues.getJSONObject(j).optString("value"));
                                }
                            }

                            // fetch user
                            if (json.has("field_user")) {
                                JSONArray fieldValues = json.getJSONArray("field_user");
                                for (int j = 0; j <fieldValues.length(); j++) {
                                    // optInt gives 0 when target_id is missing or not a number,
                                    // and that 0 is then matched against the cached user ids like
                                    // any other id.
                                    item.setField_user(fieldValues.getJSONObject(j).optInt("target_id"));
                                }
                            }
                            plantList.add(item);

                            // Called after each comment is appended, so the sections and the
                            // adapter are rebuilt once per comment and the last call sees the full
                            // list; three comments mean three rebuilds.
                            setSenderName(plantList, context);
                        }
                    }
                    else{
                        setSenderName(plantList, context);
                    }
                }catch (Exception e){
                    Log.i("Log", "Exception: " + e.toString());
                    // A parse error here dismisses the dialog without building the list.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "onErrorResponse: " + error.toString());
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(utility.sharedpreference_value,Context.MODE_PRIVATE);
                String cookie = sharedPreferences.getString("Cookies","");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie",cookie);
                return headers;
            }
        };

        objectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        // Adding request to request queue
        queue.add(objectRequest);
    }

    /**
     * Shows one toast for each loaded entry whose type is not timesheet, job_signoffs or
     * job_form_submission, and does nothing else. The close button's real check is the handler set
     * in createPlantHashmap. It iterates jobDetailList, so it must run after a load has created
     * that list.
     */
    public void CloseJob(){
        for(Joblist_model item : jobDetailList){
            String type = item.getPlantType();
            if(type.equalsIgnoreCase("timesheet") || type.equalsIgnoreCase("job_signoffs") || type.equalsIgnoreCase("job_form_submission")){

            }
            else{
                Toast.makeText(getActivity(),"You can't close the job without adding the timesheet/signoff date/Report",Toast.LENGTH_LONG).show();
            }
        }
    }

    HashMap<String, ArrayList<Joblist_model>> createdplantHashmap;
    /**
     * Buckets the combined items and comments by type, ignoring case; entries of any type outside
     * the eight listed are left out. Sign-offs get a bucket but no section: only the close-job
     * check and getSignOffDates use them.
     */
    private HashMap<String, ArrayList<Joblist_model>> createPlantHashmap(ArrayList<Joblist_model> plandetailList) {
        ArrayList<Joblist_model> materialArraylist = new ArrayList<>();
        ArrayList<Joblist_model> plantArraylist = new ArrayList<>();
        ArrayList<Joblist_model> timesheetArraylist = new ArrayList<>();
        ArrayList<Joblist_model> hotworkArraylist = new ArrayList<>();
        ArrayList<Joblist_model> commentArraylist = new ArrayList<>();
        ArrayList<Joblist_model> imageArraylist = new ArrayList<>();
        ArrayList<Joblist_model> signoffArraylist = new ArrayList<>();
        ArrayList<Joblist_model> reportArraylist = new ArrayList<>();
        ArrayList<String> headerList = new ArrayList<>();
        HashSet<String> timesheetdateList = new HashSet<>();

        for (Joblist_model item : plandetailList) {
            if (item.getPlantType().equalsIgnoreCase("job_plant")) {
                plantArraylist.add(item);
            } else if (item.getPlantType().equalsIgnoreCase("job_material")) {
                materialArraylist.add(item);
            } else if (item.getPlantType().equalsIgnoreCase("timesheet")) {
                timesheetArraylist.add(item);
            } else if (item.getPlantType().equalsIgnoreCase("hot_work")) {
                hotworkArraylist.add(item);
            } else if (item.getPlantType().equalsIgnoreCase("comment")) {
                commentArraylist.add(item);
            } else if (item.getPlantType().equalsIgnoreCase("job_image")) {
                imageArraylist.add(item);
            }else if (item.getPlantType().equalsIgnoreCase("job_signoffs")) {
                signoffArraylist.add(item);
            }else if (item.getPlantType().equalsIgnoreCase("job_form_submission")) {
                reportArraylist.add(item);
            }
        }

       ((MainActivity)getActivity()).close_job.setClickable(true);

        ((MainActivity)getActivity()).close_job.setOnClickListener(new View.OnClickListener() {
            // The handler works on the buckets from the load that installed it. It asks for
            // confirmation only when there is at least one timesheet, one report and one sign-off;
            // if any is missing, the same refusal dialog appears. Two timesheets and a report with
            // no sign-off reach the inner refusal branch.
            @Override
            public void onClick(View v) {
                if(timesheetArraylist != null && timesheetArraylist.size() > 0 && reportArraylist.size() > 0){
                    if(reportArraylist != null){
                        if(signoffArraylist != null && signoffArraylist.size() > 0){
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("Are you sure you want to close this job?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            closeJob(getActivity());
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                        else{
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("You can't close the job without adding the timesheet/signoff date/report.")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                else{
                    new AlertDialog.Builder(getActivity())
                            .setMessage("You can't close the job without adding the timesheet/signoff date/report.")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });

        // Copies the set into a list for the intent extra; a HashSet has no defined order, so the
        // dates reach SignOffActivity in no particular order.
        timeArraylist = new ArrayList<>(getSignOffDates(timesheetArraylist, signoffArraylist));
        Log.i("Log","Signoff date: "+timeArraylist.size());

        // The section titles come from string resources and also serve as map keys. setSenderName
        // builds the same seven titles in the same order for the adapter, and the two must match
        // for each header to find its entries.
        headerList.add(getString(R.string.report));
        headerList.add(getString(R.string.plants));
        headerList.add(getString(R.string.material));
        headerList.add(getString(R.string.timesheet));
        headerList.add(getString(R.string.menu_hotworks));
        headerList.add(getString(R.string.comments));
        headerList.add(getString(R.string.image));

        // inserting header and job plant data into HashMap
        HashMap<String, ArrayList<Joblist_model>> plantHashMap = new HashMap<>();
        plantHashMap.put(headerList.get(0), reportArraylist);
        plantHashMap.put(headerList.get(1), plantArraylist);
        plantHashMap.put(headerList.get(2), materialArraylist);
        plantHashMap.put(headerList.get(3), timesheetArraylist);
        plantHashMap.put(headerList.get(4), hotworkArraylist);
        plantHashMap.put(headerList.get(5), commentArraylist);
        plantHashMap.put(headerList.get(6), imageArraylist);

        return plantHashMap;
    }

    /**
     * Last step of the load. It names comment authors from the user list cached as JSON under
     * user_list in the Login preferences, rebuilds the sections and the adapter, and dismisses the
     * dialog. It returns the same list it was given.
     */
    private ArrayList<Joblist_model> setSenderName(ArrayList<Joblist_model> jobDetailList, Context context) {
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Getting Gson object
        Gson gson = new Gson();
        // json is the json converted string
        String json = sharedpreferences.getString("user_list", "");
        // Type - a TypeToken of List<UserName_model> - the original type
        Type type = new TypeToken<List<UserName_model>>(){}.getType();
        // List<UserName_model> usernameList - resulting list
        List<UserName_model> usernameList = gson.fromJson(json, type);

        // Each entry's field_user is compared with every cached user id; if ids repeat, the last
        // match sets the name, and an entry whose id matches no user keeps its current name.
        for(Joblist_model item : jobDetailList){
            int convertid = item.getField_user();
            Log.i("log","convertid"+convertid);
            for(UserName_model name_model : usernameList){
                if(name_model.getUserId() == convertid){
                    item.setCommentName(name_model.getUserName());
                }
            }
        }

        // An empty list gives empty sections, so a job with nothing in it still shows its headers.
        if (jobDetailList != null) {
            createdplantHashmap= createPlantHashmap(jobDetailList);
        }

        // A freshly built map has seven keys, or fewer only if two titles share the same text, so
        // this branch runs whenever a map was built. Each call replaces the adapter with a new
        // one.
        if (createdplantHashmap != null && createdplantHashmap.size() > 0) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            ArrayList<String> header = new ArrayList<>();
            header.add(getString(R.string.report));
            header.add(getString(R.string.plants));
            header.add(getString(R.string.material));
            header.add(getString(R.string.timesheet));
            header.add(getString(R.string.menu_hotworks));
            header.add(getString(R.string.comments));
            header.add(getString(R.string.image));
            adapter  = new PlantDetailsAdapter(context,createdplantHashmap, header,jobId);
            listview.setAdapter(adapter);
            listview.requestFocus();

        }
        else{
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        return jobDetailList;
    }

    // timesheet dates that have no matching sign-off date
    private HashSet<String> getSignOffDates(ArrayList<Joblist_model> list1, ArrayList<Joblist_model> list2) {
        // Collects each timesheet date that no sign-off shares, comparing while ignoring case; the
        // set drops repeats. Timesheet dates A, B, A against sign-off date B give {A}, and with no
        // sign-offs every distinct timesheet date is returned.
        HashSet<String> list = new HashSet<String>();
        for (Joblist_model object1 : list1) {
            boolean status = false;
            for (Joblist_model object2 : list2) {
                if (object1.getSignoffdate().equalsIgnoreCase(object2.getSignoffdate())) {
                    status = true;
                }
            }
            if (status == false) {
                list.add(object1.getSignoffdate());
            }
        }
        return list;
    }

    /**
     * Runs only from the Yes button of the confirmation dialog. A success value that reads true
     * clears the stored job id and name, starts MainActivity again and finishes the current
     * activity; any other value only shows the server's message.
     */
    private void closeJob(final Context context) {
        RequestQueue queue = Utility.getRequestQueue(context);
        // init the progress dialog and show it
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        // BASE_URL, the CloseJOb path and the job id are joined with no separator, so the CloseJOb
        // path has to end exactly where the id begins.
        String url = utility.BASE_URL + utility.CloseJOb + jobId;
        JsonObjectRequest jsonobj = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Responce", "closejob: " + response);
                try {
                    // getString throws when success or message is missing, which sends control to
                    // the catch with no toast; a JSON boolean success is read back as the text
                    // true.
                    String set_status = response.getString("success");
                    String message = response.getString("message");

                    if(set_status.equalsIgnoreCase("true")){
                        Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
                        // clear stored job
                        SharedPreferences sharedpreferences = getActivity().getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE);
                        // Reuses the editor field; commit writes synchronously, before the
                        // activity is restarted.
                        editor = sharedpreferences.edit();
                        editor.remove(utility.JOB_ID);
                        editor.remove(utility.JOB_NAME);
                        editor.commit();
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                    else{
                        Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.i("Log", "Exception: " + e.toString());
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "onErrorResponse: " + error.toString());
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE);
                String cookie = sharedPreferences.getString("Cookies", "");
                // This request also sends the token saved under csrfToken, falling back to an
                // empty value when none is saved.
                String token = sharedPreferences.getString("csrfToken", "");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("X-CSRF-Token", token);
                headers.put("Cookie", cookie);
                return headers;
            }
        };
        jsonobj.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        queue.add(jsonobj);
    }

    /**
     * Required by View.OnClickListener; nothing in this class registers the fragment as a click
     * listener, so this method does nothing.
     */
    @Override
    public void onClick(View v) {

    }
}
