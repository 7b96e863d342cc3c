/*
 * Checks that a name and a password were typed, then runs three Volley requests in a chain: the
 * login POST, a session-token GET, and the user-list GET. Each step starts the next only from its
 * success callback. That way, the preference values a step needs, such as the Cookies entry, are
 * committed before the next request reads them. One progress dialog covers the whole chain. It is
 * dismissed by any failing step or by the last success, which opens JobListActivity and finishes
 * this screen.
 */
package com.belbetix.mmg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.belbetix.mmg.Model.UserName_model;
import com.belbetix.mmg.Utility.Utility;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in with user/login, stores the session the other screens read from the "Login"
 * preferences (plus the user's role), fetches the session token and the user list, then opens the
 * job list.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText userNameEdit, passwordEdit;
    /**
     * Shared by all three request steps. It is shown in hitLoginApi and dismissed by each error
     * callback and by getUserList's success.
     */
    private ProgressDialog dialog;
    /**
     * Read only for the endpoint paths login_url, sessionCode_url and USER_LIST.
     */
    private Utility utility;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        utility = new Utility();
        userNameEdit = (EditText) findViewById(R.id.edit_username);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        Button login = (Button) findViewById(R.id.login_btn);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(LoginActivity.this);
                // Only the name is trimmed, so a name of spaces counts as empty while a password's
                // spaces are sent as typed.
                String name = userNameEdit.getText().toString().trim();
                String pass = passwordEdit.getText().toString();
                // Comparing with "" ignoring case is the same as an emptiness check.
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(LoginActivity.this, "Please enter user name", Toast.LENGTH_SHORT).show();
                } else if (pass.equalsIgnoreCase("")) {
                    Toast.makeText(LoginActivity.this, "Please enter password", Toast.LENGTH_SHORT).show();
                } else {
                    hitLoginApi(LoginActivity.this, name, pass);
                }
            }
        });
    }

    private void hitLoginApi(final Context context, final String name, final String pass) {
        // One editor is shared by parseNetworkResponse and onResponse of the login request, so the
        // cookie staged in one is saved by the commit in the other.
        final SharedPreferences.Editor editor = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE).edit();
        RequestQueue requestQueue = Utility.getRequestQueue(context);
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);

        // Builds the body {"name": ..., "pass": ...}. Putting string values cannot throw here, so
        // the catch only prints.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("pass", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, Utility.BASE_URL + utility.login_url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expects current_user with uid and name, plus csrf_token and logout_token.
                    // Any missing key throws, which lands in the catch below before commit, so
                    // nothing from this answer is saved.
                    JSONObject current_user = response.getJSONObject("current_user");
                    editor.putString("userId", current_user.getString("uid"));
                    editor.putString("userName", current_user.getString("name"));
                    // optJSONArray gives null when roles is absent, and getRole then stores "".
                    editor.putString("role", getRole(current_user.optJSONArray("roles")));
                    editor.putString("csrfToken", response.getString("csrf_token"));
                    editor.putString("logoutToken", response.getString("logout_token"));
                    editor.putString("name", name);
                    editor.putString("pass", pass);
                    // commit writes synchronously, so everything, including the cookie staged in
                    // parseNetworkResponse, is on disk before the session-token request starts.
                    editor.commit();
                    // The dialog stays up; the next steps dismiss it.
                    hitSessionCodeApi(context);
                } catch (Exception e) {
                    dialog.dismiss();
                    Toast.makeText(context, "Login failed", Toast.LENGTH_SHORT).show();
                    Log.i("Log", "Login responce error: " + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends both network failures and non-success status codes here.
                dialog.dismiss();
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("log", "error_login" + error.toString());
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
                // keep only the session cookie's name=value part
                String cookie = response.headers.get("Set-Cookie");
                if (cookie != null) {
                    // For example, "SESSa=b; path=/; HttpOnly" becomes "SESSa=b", the form later
                    // sent back in the Cookie header.
                    editor.putString("Cookies", cookie.split(";")[0]);
                }
                return super.parseNetworkResponse(response);
            }
        };
        // Each login must reach the server rather than reuse a stored answer.
        loginRequest.setShouldCache(false);
        requestQueue.add(loginRequest);
    }

    /**
     * Stores api/user/list as the "user_list" that Home, chat and compose read (JobListActivity
     * does not load it), then opens the job list.
     */
    private void getUserList(final Context context) {
        final SharedPreferences prefs = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE);
        // Authenticated by the cookie the login committed. Without it, the server may refuse the
        // list and the error path below runs.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, Utility.BASE_URL + utility.USER_LIST, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {
                // For each user, for example
                // {"uid":[{"value":5}],"field_name":[{"value":"A"}],"roles":[{"target_id":"editor"}]},
                // the loop builds a model with id 5, name "A" and roles ["editor"].
                ArrayList<UserName_model> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject user = array.optJSONObject(i);
                    UserName_model model = new UserName_model();
                    // uid and field_name are arrays of {"value": ...} objects, and only the first
                    // element is read.
                    model.setUserId(user.optJSONArray("uid").optJSONObject(0).optInt("value"));
                    model.setUserName(user.optJSONArray("field_name").optJSONObject(0).optString("value"));
                    JSONArray roles = user.optJSONArray("roles");
                    // The null check lets a user without a roles array through with an empty role
                    // list.
                    for (int r = 0; roles != null && r < roles.length(); r++) {
                        model.getRoles().add(roles.optJSONObject(r).optString("target_id"));
                    }
                    list.add(model);
                }
                // The list is saved as Gson JSON and committed before the next screen opens and
                // reads it.
                prefs.edit().putString(Utility.user_list, new Gson().toJson(list)).commit();
                dialog.dismiss();
                startActivity(new Intent(context, JobListActivity.class));
                // Finishing removes the login screen, so going back from the job list does not
                // return here.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                // "" is sent when no cookie was saved.
                params.put("Cookie", prefs.getString("Cookies", ""));
                return params;
            }
        };
        Utility.getRequestQueue(context).add(request);
    }

    /** The first role other than "authenticated"; "" when the user has no other role. */
    static String getRole(JSONArray roles) {
        if (roles != null) {
            // Scans in order, so ["authenticated","editor"] and ["editor","authenticated"] both
            // give "editor", and ["authenticated"] gives "".
            for (int i = 0; i < roles.length(); i++) {
                String role = roles.optString(i);
                if (!role.equalsIgnoreCase("authenticated")) {
                    return role;
                }
            }
        }
        return "";
    }

    private void hitSessionCodeApi(final Context context) {
        RequestQueue requestQueue = Utility.getRequestQueue(context);
        // The plain-text body is the token, stored as is under "sessionCode".
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Utility.BASE_URL + utility.sessionCode_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Committed before getUserList starts, keeping the chain's rule that each step's
                // value is saved before the next request.
                getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE).edit().putString("sessionCode", response).commit();
                getUserList(context);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("Log", "Session code error: " + error);
            }
        });
        // Caching is off so every login fetches a new token instead of reusing an earlier one.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }
}
