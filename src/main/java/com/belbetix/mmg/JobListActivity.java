/*
 * Lets a logged-in user load the job list from the server and pick a job, which is saved to
 * preferences before MainActivity opens in a fresh task. Loading runs GetJobList, whose request
 * carries the stored session cookie. A 403 reply starts a recovery chain: hitLoginApi posts the
 * saved credentials and stores a new cookie and tokens, then hitSessionCodeApi fetches a session
 * code and calls GetJobList again. One progress dialog, held in a field, stays up across that
 * chain and is dismissed by whichever step ends it. Every network call goes through a Volley queue
 * and returns before its reply arrives.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.belbetix.mmg.Adapter.JobListAdapter;
import com.belbetix.mmg.Fragment.HomeFragment;
import com.belbetix.mmg.Model.Joblist_model;
import com.belbetix.mmg.Utility.Utility;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobListActivity extends AppCompatActivity {

    private ListView listview;
    public JobListAdapter adapter;
    /**
     * Refreshed from preferences each time the job request builds its headers.
     */
    String userID;
    String userName;
    private Utility utility;
    private Button btn;
    /**
     * Created on the first load and reused after that; it is also passed to the login steps so
     * they can dismiss it.
     */
    private ProgressDialog dialog = null;
    private Activity mActivity;
    /**
     * Set by the login and session-code callbacks, which run after the methods that return it have
     * already returned.
     */
    boolean result = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joblist_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolbarTitle.setText("Job List");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btn = (Button) findViewById(R.id.select_job);
        listview = (ListView) findViewById(R.id.listview);

        utility = new Utility();

        mActivity = this;

        // "Login" preferences hold the login state; an empty userId means no one is logged in, so
        // LoginActivity opens and this screen finishes.
        SharedPreferences pref = getSharedPreferences("Login", MODE_PRIVATE);
        String value = pref.getString("userId", "");


        if (value.equalsIgnoreCase("")) {

            Intent intent = new Intent(JobListActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Registers the device under the push tag "All", but only for a logged-in user.
            final String task = "All";
            UAirship.shared().getPushManager().editTags()
                    .addTag(task).apply();
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // getNetworkInfo returns null when the device has no network of that type, which
                // is why the null checks come before isConnected.
                NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isWiFi = (wifiNetwork != null);

                NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean isMobile = (mobileNetwork != null);

                if (isWiFi || isMobile) {
                    // at least one network type exists; load the jobs if either one is connected
                    boolean isWiFiConnected = isWiFi && wifiNetwork.isConnected();
                    boolean isMobileConnected = isMobile && mobileNetwork.isConnected();
                    if (isWiFiConnected || isMobileConnected) {
                        // A load starts only on a button press, never automatically in onCreate.
                        GetJobList(JobListActivity.this);
                    } else {
                        Toast.makeText(JobListActivity.this, "No Internet Connection", Toast.LENGTH_LONG).show();
                    }


                } else {
                    Toast.makeText(JobListActivity.this, "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The adapter's items are Joblist_model objects, so the tapped row's model
                // supplies the job id and name.
                Joblist_model joblist_model = (Joblist_model) adapterView.getItemAtPosition(position);
                String jobid = joblist_model.getJobid();
                Intent intent = new Intent(JobListActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK clears the current task, so pressing Back in
                // MainActivity does not return to this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SharedPreferences preferences = getSharedPreferences(utility.sharedpreference_value, MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(utility.JOB_ID, jobid);
                edit.putString(utility.JOB_NAME, joblist_model.getJobName());
                intent.putExtra("isHome", "isHome");
                // commit writes synchronously, so the job id and name are stored before
                // MainActivity starts.
                edit.commit();

                startActivity(intent);


                finish();
            }
        });
    }

    /**
     * Adds a HomeFragment carrying the job name and id into container_body and shows the close-job
     * control; context must be a MainActivity or the cast throws ClassCastException.
     */
    private void showHome(String jobName, String jobid, Context context) {
        Fragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("jobName", jobName);
        bundle.putString("jobId", jobid);
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container_body, fragment);
        transaction.commit();
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.close_job.setVisibility(View.VISIBLE);
        mainActivity.close_job.setEnabled(true);
        getSupportActionBar().setTitle("Home");
    }

    /**
     * Queues a GET for list/jobs and returns at once; the returned list is filled only later in
     * onResponse, so a caller sees it empty. Each call shows the progress dialog, creating it the
     * first time.
     */
    public ArrayList<Joblist_model> GetJobList(final Context context) {

        final Utility utility = new Utility();

        RequestQueue requestQueue = Utility.getRequestQueue(context);
        final ArrayList<Joblist_model> jobList = new ArrayList<>();
        if (dialog == null)
            dialog = ProgressDialog.show(this, null, "Please wait ...", true);
        else
            dialog.show();


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Utility.BASE_URL + "list/jobs", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {


                Log.i("Responce", "Array: " + response.length());

                try {
                    // Each array element becomes one model built from its title and nid; optString
                    // gives "" for a missing key instead of throwing.
                    for (int i = 0; i < response.length(); i++) {
                        Joblist_model joblist_model = new Joblist_model();
                        Log.i("Responce", "Array1: " + response.getJSONObject(i));
                        JSONObject job = response.getJSONObject(i);
                        joblist_model.setJobName(job.optString("title"));
                        joblist_model.setJobid(job.optString("nid"));
                        jobList.add(joblist_model);

                    }

                    // The dialog closes in both branches; an empty array only shows a toast and
                    // leaves the list view as it was.
                    if (jobList.size() > 0) {
                        dialog.dismiss();
                        listview.setVisibility(View.VISIBLE);
                        adapter = new JobListAdapter(context, R.layout.spinner_text, jobList);
                        listview.setAdapter(adapter);
                    } else {
                        dialog.dismiss();
                        Toast.makeText(context, "No value for jobs", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.i("Exception", "Exception from GetJob List" + e.toString());
                    if (dialog.isShowing())
                        dialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                NetworkResponse networkResponse = error.networkResponse;
                // Only an HTTP reply with a body is examined; timeouts and connection errors carry
                // no networkResponse and just close the dialog.
                if (networkResponse != null && networkResponse.data != null) {
                    switch (networkResponse.statusCode) {
                        case 403:
                            // session expired: log in again with the stored credentials
                            LoginActivity loginActivity = new LoginActivity();

                            SharedPreferences loginpreference = getSharedPreferences("Login", MODE_PRIVATE);
                            String name = loginpreference.getString("name", "");
                            String pass = loginpreference.getString("pass", "");

                            // The dialog stays open through the re-login so that the retried
                            // GetJobList can reuse it.
                            hitLoginApi(context, name, pass, dialog);

                            break;
                        default:
                            dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
                Log.i("Error", "Exception from GetJob List" + error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences preferences = getSharedPreferences(utility.sharedpreference_value, MODE_PRIVATE);
                userID = preferences.getString(utility.user_id, "");
                userName = preferences.getString(utility.username, "");
                String sessionCode = preferences.getString("sessionCode", "");
                String cookies = preferences.getString("Cookies", "");

                HashMap<String, String> params = new HashMap<String, String>();

                params.put("Content-Type", "application/json");

                params.put("Cookie", cookies);

                return params;
            }
        };

        // Clearing the cache makes the queue fetch the list from the server instead of answering
        // from a stored reply.
        requestQueue.getCache().clear();
        requestQueue.add(jsonArrayRequest);

        return jobList;

    }

    /**
     * Posts the name and password as JSON to the login endpoint. On success it stores the session
     * data in "Login" preferences and moves on to hitSessionCodeApi. parseNetworkResponse and
     * onResponse share the same editor.
     */
    public boolean hitLoginApi(final Context context, String name, String pass, final Dialog dialog) {
        final Utility utility = new Utility();
        final SharedPreferences.Editor editor;

        SharedPreferences preference = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        editor = preference.edit();

        RequestQueue requestQueue = Utility.getRequestQueue(context);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("pass", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utility.BASE_URL + utility.login_url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "Login responce received");

                try {
                    // getString and getJSONObject throw on a missing key, so a reply lacking any
                    // of these fields lands in the catch before any put, storing none of them and
                    // closing the dialog.
                    String logout_token = response.getString("logout_token");

                    String csrf_token = response.getString("csrf_token");
                    JSONObject current_user = response.getJSONObject("current_user");
                    String userId = current_user.getString("uid");

                    String userName = current_user.getString("name");
                    editor.putString("userId", userId);
                    editor.putString("csrfToken", csrf_token);
                    editor.putString("logoutToken", logout_token);
                    editor.putString("userName", userName);
                    // The credentials are saved again so that a later 403 can repeat this login.
                    editor.putString("name", name);
                    editor.putString("pass", pass);
                    editor.commit();

                    boolean check = hitSessionCodeApi(context, dialog);
                    if (check) {
                        result = true;
                    } else {
                        result = false;

                    }

                } catch (Exception e) {
                    result = false;
                    if (dialog.isShowing())
                        dialog.dismiss();

                    Log.i("Log", "Login responce error: " + e.toString());
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                // A failed login ends the chain: the error is shown and the dialog closed, and no
                // retry of the job list follows.
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("log", "error_login" + error.toString());
                if (dialog.isShowing())
                    dialog.dismiss();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String setCookie;
                Log.i("response", response.headers.keySet().toString()); // log the http header names
                // keep only the session cookie's name=value part
                String cookie = response.headers.get("Set-Cookie");
                String cookiesValue[] = cookie.split(";");
                setCookie = cookiesValue[0];

                editor.putString("Cookies", setCookie);
                editor.apply();
                Log.i("cookies", "session cookie stored");
                return super.parseNetworkResponse(response);
            }
        };

        // Not cached, so every login reply comes from the server.
        jsonObjectRequest.setShouldCache(false);

        requestQueue.add(jsonObjectRequest);
        return result;
    }

    /**
     * Fetches the session code as plain text with a GET; on success it stores the code and calls
     * GetJobList again, which retries the load that got the 403.
     */
    private boolean hitSessionCodeApi(final Context context, Dialog dialog) {

        RequestQueue requestQueue = Utility.getRequestQueue(this);
        final String sessionCode_url = Utility.BASE_URL + utility.sessionCode_url;
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SharedPreferences preferences = getSharedPreferences(utility.sharedpreference_value, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The raw response body is stored as the session code without any parsing.
                editor.putString("sessionCode", response);
                editor.commit();
                result = true;
                GetJobList(context);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(JobListActivity.this, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("Log", "Session code error: " + error);
                // Closes the dialog kept open since the 403, ending the chain without a retry.
                dialog.dismiss();

            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, sessionCode_url, listener, errorListener);
        stringRequest.setShouldCache(false);

        requestQueue.add(stringRequest);
        return result;
    }


}
