/*
 * Lets a signed-in user fetch the job list from the server and pick a job, which is saved to
 * preferences before MainActivity starts. On creation it sends a user-list request whose parsed
 * users are stored as JSON, and it sends the user to LoginActivity when no userId is saved. The
 * select button checks connectivity, then GetJobList loads jobs into the ListView. A 403 reply
 * triggers hitLoginApi with the saved name and pass, which stores a new cookie and tokens;
 * hitSessionCodeApi then stores a session code and calls GetJobList again. All requests are
 * asynchronous Volley calls that share one progress dialog field, and each callback path dismisses
 * it when it ends.
 */
package com.belbetix.mmg.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.belbetix.mmg.Adapter.JobListAdapter;
import com.belbetix.mmg.LoginActivity;
import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.Model.Joblist_model;
import com.belbetix.mmg.Model.UserName_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;
import com.google.gson.Gson;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobListFragment  extends Fragment {
    private Button btn;
    private Utility utility;
    public JobListAdapter adapter;
    private ListView listview;
    /**
     * Created once and then reused by later show calls. onCreateView, GetJobList and the login
     * chain all show or dismiss this same instance.
     */
    private ProgressDialog dialog = null;
    /**
     * userID and userName are overwritten from preferences each time the job-list request builds
     * its headers.
     */
    String userName, userID, sessionCode;
    CookieManager myCookieManager;

    private TextView header;
    SharedPreferences prefs;
    String username, password, cooky;

    /**
     * Set from inside network callbacks. hitLoginApi and hitSessionCodeApi copy it before their
     * requests finish, so they return the value left by an earlier call.
     */
    boolean result = false;
    private Activity mActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.joblist_layout, container, false);
        btn = view.findViewById(R.id.select_job);
        listview = view.findViewById(R.id.listview);
        utility = new Utility();

        mActivity = getActivity();

        // The dialog is shown before getUserList is called, because the user-list callbacks
        // dismiss it when the response or an error arrives.
        if (dialog == null) {
            dialog = ProgressDialog.show(getActivity(), null,
                    "Please wait ...", true);
        } else {
            dialog.show();
        }
        // set user roles
        getUserList(getActivity(), dialog);

        prefs = getActivity()
                .getSharedPreferences("Login", Context.MODE_PRIVATE);
        String val = prefs.getString("userId", "");

        // An empty or missing userId in the "Login" preferences counts as signed out. The host
        // activity is finished so that back navigation cannot return here.
        if (val.equalsIgnoreCase("")) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();

        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The check has two stages. First a Wi-Fi or mobile NetworkInfo must exist, then
                // one of them must report isConnected. For example, a Wi-Fi info that exists but
                // is not connected, with no mobile info, ends as not connected and shows the
                // toast.
                ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean connected = nInfo != null || mInfo != null;

                if (connected) {
                    android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean isWifiConn = wifi != null && wifi.isConnected();
                    android.net.NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    boolean isMobileConn = mobile != null && mobile.isConnected();
                    connected = isWifiConn || isMobileConn;
                }
                if (connected) {
                    GetJobList(getActivity());
                } else {
                    Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();

                }

            }
        });


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's item is the Joblist_model that GetJobList placed in the adapter.
                Joblist_model jobModel = (Joblist_model) parent.getItemAtPosition(position);
                SharedPreferences.Editor editor = prefs.edit();
                // The job id and name are written here to the "Login" preferences and again below
                // to the utility.sharedpreference_value preferences, so code reading either file
                // finds the chosen job.
                editor.putString(utility.JOB_ID, jobModel.getJobid());
                editor.putString(utility.JOB_NAME, jobModel.getJobName());
                editor.commit();
                Intent in = new Intent(getActivity(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the current activity stack, so
                // MainActivity becomes the only activity and back does not return to this list.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                getActivity().getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE)
                        .edit().putString(utility.JOB_ID, jobModel.getJobid()).putString(utility.JOB_NAME, jobModel.getJobName()).commit();

                in.putExtra("isHome", "isHome");

                startActivity(in);

            }
        });


        return view;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving the fragment when a
        // request has not yet called back.
        if (dialog != null)
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

    }

    /**
     * Adds a HomeFragment on top of container_body, with the name under "jobName" and rollNo under
     * "jobId". It then casts context to MainActivity, so context must be a MainActivity, and
     * enables its close_job view.
     */
    private void showHome(String name, String rollNo, Context context) {
        Fragment fragment = new HomeFragment();
        Bundle arg = new Bundle();
        arg.putString("jobName", name);
        arg.putString("jobId", rollNo);
        fragment.setArguments(arg);
        FragmentManager fragmentManageHome = getFragmentManager();
        FragmentTransaction fragmentTransactionHome = fragmentManageHome
                .beginTransaction();
        fragmentTransactionHome.add(R.id.container_body, fragment);
        fragmentTransactionHome.commit();

        MainActivity ma = (MainActivity) context;
        ma.close_job.setVisibility(View.VISIBLE);
        ma.close_job.setEnabled(true);
        ma.getSupportActionBar().setTitle("Home");
    }

    /**
     * Sends a GET to the user-list URL with the saved cookie. The set is returned at once and is
     * only filled later on the main thread when the response arrives, so at return time it is
     * empty.
     */
    public HashSet<UserName_model> getUserList(Context mContext, ProgressDialog dialog) {

        SharedPreferences prefs = mContext
                .getSharedPreferences("Login", Context.MODE_PRIVATE);

        RequestQueue queue = Utility.getRequestQueue(mContext);

        HashSet<UserName_model> usermodel_set = new HashSet<>();

        String url = Utility.BASE_URL + utility.USER_LIST;

        Response.Listener<JSONArray> responceListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {

                Log.i("Responce", "ResponceuserList: " + array);


                try {

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObj = array.getJSONObject(i);
                        UserName_model usermodel = new UserName_model();

                        // "uid" and "field_name" are arrays, and the loops overwrite the value
                        // each time, so the last entry wins. optInt gives 0 and optString gives ""
                        // when "value" is absent.
                        if (jsonObj.has("uid")) {
                            JSONArray jsonIDArr = jsonObj.getJSONArray("uid");
                            for (int pp = 0; pp < jsonIDArr.length(); pp++) {
                                JSONObject jsonIDObj = jsonIDArr.getJSONObject(pp);
                                usermodel.setUserId(jsonIDObj.optInt("value"));
                            }
                        }

                        if (jsonObj.has("field_name")) {
                            JSONArray jsonNameArr = jsonObj.getJSONArray("field_name");
                            for (int jj = 0; jj < jsonNameArr.length(); jj++) {
                                JSONObject jsonNameObj = jsonNameArr.getJSONObject(jj);
                                usermodel.setUserName(jsonNameObj.optString("value"));
                            }
                        }


                        // Unlike id and name, roles keeps every target_id in array order. A user
                        // without a "roles" key never has setRoles called.
                        if (jsonObj.has("roles")) {
                            JSONArray jsonRoleArr = jsonObj.getJSONArray("roles");
                            ArrayList<String> roleSet = new ArrayList<>();
                            for (int bb = 0; bb < jsonRoleArr.length(); bb++) {
                                JSONObject jsonRoleObj = jsonRoleArr.getJSONObject(bb);
                                roleSet.add(jsonRoleObj.optString("target_id"));
                            }
                            usermodel.setRoles(roleSet);
                        }
                        usermodel_set.add(usermodel);
                    }
                    // Only reached when every element parses. If any getJSONObject or getJSONArray
                    // call throws, the catch below closes the dialog and nothing is stored.
                    sortUserList(usermodel_set, getActivity());
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Log.i("Log", "Excetion: " + e.toString());
                }
            }
        };


        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "onErrorResponse: " + error.toString());
                Toast.makeText(mContext, "Something went wrong", Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        };

        // The Cookie header comes from the "Cookies" value in the "Login" preferences, which
        // hitLoginApi writes. It is read when Volley builds the request, not when this method
        // runs.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responceListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String value = prefs.getString("Cookies", "");

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", value);
                return headers;
            }
        };
        // The timeout is 50000 ms with one retry.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonArrayRequest);
        return usermodel_set;

    }


    /**
     * Despite its name, this method keeps the set's iteration order. It serializes the users with
     * Gson and saves the JSON string in the "Login" preferences under utility.user_list.
     */
    private void sortUserList(HashSet<UserName_model> usermodel_set, Context mContext) {

        ArrayList<UserName_model> list = new ArrayList<>(usermodel_set);
        ArrayList<UserName_model> uList = new ArrayList<UserName_model>();
        SharedPreferences prefs = mContext.getSharedPreferences("Login", Context.MODE_PRIVATE);
        String role = prefs.getString("role", "");

        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();

        String json = gson.toJson(list);

        editor.putString(utility.user_list, json);

        editor.commit();


    }


    /**
     * Loads "list/jobs" into the ListView. The returned list is filled asynchronously and is still
     * empty when this method returns.
     */
    public ArrayList<Joblist_model> GetJobList(Context mContext) {

        Utility util = new Utility();

        RequestQueue queue = Utility.getRequestQueue(mContext);
        ArrayList<Joblist_model> list = new ArrayList<>();
        if (dialog == null) {
            dialog = ProgressDialog.show(getActivity(), null,
                    "Please wait ...", true);
        } else {

            dialog.show();
        }

        String url = Utility.BASE_URL + "list/jobs";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        Log.i("Responce", "Array: " + array.length());
                        try {

                            for (int i = 0; i < array.length(); i++) {
                                Joblist_model joblist = new Joblist_model();
                                Log.i("Responce", "Array1: " + array.getJSONObject(i));
                                JSONObject jobsName = array.getJSONObject(i);
                                // getString throws when "title" or "nid" is missing. The catch
                                // then closes the dialog and leaves the ListView as it was.
                                joblist.setJobName(jobsName.getString("title"));
                                joblist.setJobid(jobsName.getString("nid"));
                                list.add(joblist);
                            }

                            // An empty array shows a toast instead of replacing the adapter, so
                            // any earlier list stays on screen.
                            if (list.size() > 0) {
                                dialog.dismiss();
                                listview.setVisibility(View.VISIBLE);

                                adapter = new JobListAdapter(mContext, R.layout.spinner_text, list);
                                listview.setAdapter(adapter);

                            } else {
                                dialog.dismiss();
                                Toast.makeText(mContext, "No value for jobs", Toast.LENGTH_SHORT).show();
                            }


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
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // A 403 is handled only when the error carries a response body. The saved name
                    // and pass are sent to hitLoginApi, which on success ends in another
                    // GetJobList call. A second 403 starts the same sequence again.
                    switch (response.statusCode) {
                        case 403:
                            new LoginActivity();
                            SharedPreferences prefs = getActivity()
                                    .getSharedPreferences("Login", Context.MODE_PRIVATE);
                            String name = prefs.getString("name", "");
                            String pass = prefs.getString("pass", "");
                            hitLoginApi(mContext, name, pass, dialog);
                            break;
                        // Any other status, or an error without a response, only closes the
                        // dialog.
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

                // Headers here come from the utility.sharedpreference_value preferences, while
                // getUserList reads the cookie from the "Login" preferences.
                SharedPreferences preferences = getActivity().getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE);
                userID = preferences.getString(utility.user_id, "");
                userName = preferences.getString(utility.username, "");
                preferences.getString("sessionCode", "");

                String value = preferences.getString("Cookies", "");

                Map<String, String> mHeaders = new HashMap<String, String>();
                mHeaders.put("Content-Type", "application/json");
                mHeaders.put("Cookie", value);

                return mHeaders;
            }
        };
        // The timeout is 100000 ms with no retries. The queue cache is cleared first so that a
        // cached job list is not served in place of a fresh one.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.getCache().clear();
        queue.add(jsonArrayRequest);
        return list;
    }


    /**
     * Posts {"name", "pass"} as JSON to the login URL. On success it stores the tokens, the user
     * id and name, and the credentials, then requests a session code. The boolean it returns is
     * read before the request is sent.
     */
    public boolean hitLoginApi(Context mContext, String username, String password, Dialog dialog) {

        Utility util = new Utility();
        SharedPreferences prefs = mContext.getSharedPreferences(
                "Login", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        RequestQueue sr = Utility.getRequestQueue(mContext);

        JSONObject request = new JSONObject();
        try {

            request.put("name", username);
            request.put("pass", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Utility.BASE_URL + util.login_url, request,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Log", "Login responce: " + response);
                        try {


                            // Each getString or getJSONObject throws when its key is absent. In
                            // that case nothing is committed, result becomes false and the dialog
                            // closes.
                            String logoutToken = response.getString("logout_token");
                            String csrfToken = response.getString("csrf_token");

                            JSONObject jsObj = response.getJSONObject("current_user");

                             String userId = jsObj.getString("uid");
                             String reUserName = jsObj.getString("name");

                            editor.putString("userId", userId);
                            editor.putString("csrfToken", csrfToken);
                            editor.putString("logoutToken", logoutToken);
                            editor.putString("userName", reUserName);
                            // The submitted credentials are saved as "name" and "pass" so that a
                            // later 403 in GetJobList can log in again without the user.
                            editor.putString("name", username);
                            editor.putString("pass", password);

                            editor.commit();

                            boolean res = hitSessionCodeApi(mContext, dialog);

                            if (res) {
                                result = true;

                            } else {
                                result= false;
                            }

                        } catch (Exception e) {
                            result = false;
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.i("Log", "Login responce error: " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext,
                        "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("log", "error_login" + error.toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                return headers;
            }

            // Runs on a Volley worker before onResponse and expects a Set-Cookie header. Only the
            // part before the first ';' is saved. For example, "a=b; path=/" is stored as "a=b"
            // and sent back later in the Cookie header.
            @Override
            protected Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {

                String cookie = response.headers.get("Set-Cookie").split(";")[0];
                editor.putString("Cookies", cookie);
                editor.apply();
                return super.parseNetworkResponse(response);
            }
        };

        // The value is captured before sr.add, so this call's own login can never change what is
        // returned.
        boolean returnValue = result;
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Caching is turned off so that each login reaches the server and yields a fresh
        // Set-Cookie.
        jsonObjReq.setShouldCache(false);
        sr.add(jsonObjReq);

        return returnValue;

    }

    /**
     * Fetches a plain-text session code. Success stores it as "sessionCode", sets result and
     * reloads the job list, while an error shows a toast and closes the dialog.
     */
    private boolean hitSessionCodeApi(Context mContext, Dialog dialog) {

        RequestQueue queue = Utility.getRequestQueue(getActivity());
        String url = Utility.BASE_URL + utility.sessionCode_url;
        // Request a string response from the provided URL.


        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // getActivity is used instead of mContext, so this callback needs the fragment to
                // still be attached when the response arrives.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE).edit();

                editor.putString("sessionCode", response);

                editor.commit();
                result = true;

                GetJobList(mContext);

            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("Log", "Session code error: " + error);
                dialog.dismiss();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, success, error);
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
        // The value is read right after the request is queued, before the callback can set result.
        boolean returnValue = result;

        return returnValue;
    }





}
