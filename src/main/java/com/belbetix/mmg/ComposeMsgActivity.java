/*
 * Sends a new private message to another user in three chained requests. onCreate finds the
 * recipient's numeric id by matching the "username" extra against the user list cached as JSON in
 * the "Login" preferences. The send button opens a progress dialog and calls createThread, which
 * posts both members; the id in its reply goes to threadId and triggers sendMessage. The id in
 * sendMessage's reply goes to Tid and triggers sendMessagePatch, which links message Tid to thread
 * threadId and closes the screen. Each step needs the field set by the step before it, and the
 * shared dialog is dismissed on errors and at the end.
 */
package com.belbetix.mmg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belbetix.mmg.Model.UserName_model;
import com.belbetix.mmg.Utility.Utility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComposeMsgActivity extends AppCompatActivity {
    /**
     * Message text, read in the click handler to check for emptiness and again by createJSon in
     * the second step.
     */
    private EditText editText;
    RelativeLayout header;
    private Button sendBtn;
    /**
     * Created in the send click handler before createThread, so every callback in the chain finds
     * it set.
     */
    private ProgressDialog dialog;
    private String userName;
    private TextView userNameTxt;
    private String jobName;
    private String jobId;
    SharedPreferences prefs;
    /**
     * Recipient id; stays 0 when no cached user matches, and is then sent as "0".
     */
    private int userId;
    private String loginUserId;
    /**
     * Message id from sendMessage's reply, read by createUpdateJson.
     */
    private String Tid;
    /**
     * Thread id from createThread's reply, used in the PATCH URL.
     */
    private String threadId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_msg);
        editText = findViewById(R.id.editdesc);
        sendBtn = findViewById(R.id.submit);
        userNameTxt = findViewById(R.id.user_name);
        header = findViewById(R.id.header1);
        userName = getIntent().getStringExtra("username");
        jobName = getIntent().getStringExtra("jobName");
        jobId = getIntent().getStringExtra("jobId");
        userNameTxt.setText(userName);
        List<UserName_model> userNameModelsList = new ArrayList<>();
        prefs = getSharedPreferences("Login", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("user_list", "");
        Type type = new TypeToken<List<UserName_model>>() {
        }.getType();
        userNameModelsList = gson.fromJson(json, type);
        // The extra is trimmed and compared ignoring case, and if several users match, the last
        // one wins. Example: a stored name "Site Lead" matches the extra "site lead ".
        for (UserName_model user : userNameModelsList) {
            if (user.getUserName().equalsIgnoreCase(userName.trim())) {
                userId = user.getUserId();
            }
        }
        // The sender's id is kept as the string stored at login.
        loginUserId = prefs.getString("userId", "");
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(ComposeMsgActivity.this);
                // Only an empty field is refused; the dialog is shown before the first request so
                // the callbacks of all three steps can dismiss it.
                if (!editText.getText().toString().equalsIgnoreCase("")) {
                    dialog = ProgressDialog.show(ComposeMsgActivity.this, null,
                            "Please wait ...", true);
                    createThread(ComposeMsgActivity.this);
                } else {
                    Toast.makeText(ComposeMsgActivity.this, "Message can not be blank", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The header closes the screen without sending.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(ComposeMsgActivity.this);
                finish();
            }
        });


    }

    /**
     * First step: POSTs the members built by createThreadJson to the private_thread endpoint. The
     * reply must carry an "id" array of objects with a "value"; the last element's value becomes
     * threadId before sendMessage is called. Only a reply that has "id" moves the chain on.
     */
    private void createThread(final Context context) {
        Utility data = new Utility();
        RequestQueue queue = Utility.getRequestQueue(context);
        JSONObject object = createThreadJson(String.valueOf(userId), loginUserId);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Utility.BASE_URL +
                data.private_thread, object, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responce) {
                Log.i("Log", "SendMessage responce:" + responce.toString());
                try {
                    if (responce.has("id")) {
                        JSONArray jsonArray1 = responce.getJSONArray("id");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject jsonObject = jsonArray1.getJSONObject(i);
                            threadId = jsonObject.getString("value");
                            Log.i("Log", "valueTid:   " + Tid);
                        }
                        sendMessage(context);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "Error Responce from APi: " + error.toString());
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Cookie and CSRF token come from Utility.sharedpreference_value on each request;
                // absent values are sent as empty strings.
                prefs = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE);
                String Cookies = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Cookie", Cookies);
                params.put("X-CSRF-Token", csrfToken);
                return params;
            }

        };

        // One attempt of up to 20 s; a retry after a slow reply would create the thread twice.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);

    }

    /**
     * Members are listed recipient first, then sender, both as strings. Example: userId 42 and
     * loginUserId "7" give {"members":[{"target_id":"42"},{"target_id":"7"}]}.
     */
    private JSONObject createThreadJson(String toUid, String loginUserId) {
        JSONArray userTypeArray = new JSONArray();
        JSONObject userType = new JSONObject();
        JSONObject id = new JSONObject();
        try {
            userType.put("target_id", toUid);
            id.put("target_id", loginUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        userTypeArray.put(userType);
        userTypeArray.put(id);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("members", userTypeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Second step: posts the typed message, not yet tied to a thread, to send_message. As in
     * createThread, the last "value" in the reply's "id" array is kept, here in Tid, and
     * sendMessagePatch follows only when "id" is present.
     */
    private void sendMessage(final Context context) {
        Utility data = new Utility();
        RequestQueue queue = Utility.getRequestQueue(context);
        JSONObject object = createJSon();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Utility.BASE_URL +
                data.send_message, object, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responce) {
                Log.i("Log", "SendMessage responce:" + responce.toString());
                try {
                    if (responce.has("id")) {
                        JSONArray jsonArray1 = responce.getJSONArray("id");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject jsonObject = jsonArray1.getJSONObject(i);
                            Tid = jsonObject.getString("value");
                            Log.i("Log", "valueTid:   " + Tid);
                        }
                        sendMessagePatch(context);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "Error Responce from APi: " + error.toString());
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                prefs = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE);
                String Cookies = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Cookie", Cookies);
                params.put("X-CSRF-Token", csrfToken);
                return params;
            }

        };

        // This request uses Volley's default retry count, so a timed-out POST is sent again.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);

    }

    /**
     * Wraps the current field text as {"message":[{"format":"basic_html","value":text}]}; the text
     * goes out as typed, so any HTML in it reaches the server as written.
     */
    private JSONObject createJSon() {
        JSONArray messageArray = new JSONArray();
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("format", "basic_html");
            messageObj.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        messageArray.put(messageObj);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", messageArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // Attaches the created message to the created thread
    private void sendMessagePatch(Context context) {
        RequestQueue queue = Utility.getRequestQueue(context);
        Utility data = new Utility();
        // The thread id goes into the path, so the PATCH targets the thread made in the first
        // step.
        String url = Utility.BASE_URL + "private_messages/" + threadId + "?_format=json";
        // The body names Tid, the message made by sendMessage.
        JSONObject object = createUpdateJson();
        Log.v("patchapi","thread id"+threadId);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.PATCH, url, object, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responce) {
                Log.v("patchapi", "sendmsgpatch" + responce);
                // The dialog is closed before finish() so it does not outlive the activity.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A success toast is shown for any reply that reaches this listener; its content
                // is not checked.
                try{
                    Toast.makeText(context, "Message send successfully", Toast.LENGTH_SHORT).show();
                    finish();
                }catch (Exception e){

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "Error Responce from APi: " + error.toString());
                Toast.makeText(ComposeMsgActivity.this, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This request reads the cookie and CSRF token from the "Login" preferences, where
                // the two earlier requests read Utility.sharedpreference_value.
                SharedPreferences sharedPreferences=getSharedPreferences("Login",MODE_PRIVATE);
                String Cookies = sharedPreferences.getString("Cookies", "");
                String csrfToken = sharedPreferences.getString("csrfToken", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Cookie", Cookies);
                params.put("X-CSRF-Token", csrfToken);
                return params;
            }
        };

        // Waits up to 20 s per attempt, with Volley's default retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);
    }
    /**
     * Adds frag into R.id.container_body with jobName and jobId as arguments, shows and enables
     * close_job on the given context, and sets the action bar title to tag. context must be a
     * MainActivity because it is cast to one, and the container must be in this activity's layout
     * for the add to succeed.
     */
    public void showFragment(Fragment frag, String tag, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("jobName", jobName);
        bundle.putString("jobId", jobId);
        frag.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container_body, frag);
        fragmentTransaction.commit();
        MainActivity m = (MainActivity) context;
        m.close_job.setVisibility(View.VISIBLE);
        m.close_job.setEnabled(true);
        getSupportActionBar().setTitle(tag);
    }

    /**
     * Produces {"private_messages":[{"target_id":Tid}]}, so it must run after sendMessage has set
     * Tid. Example: Tid "15" gives {"private_messages":[{"target_id":"15"}]}.
     */
    private JSONObject createUpdateJson() {

        JSONArray userTypeArray = new JSONArray();

        JSONObject userType;
        try {
            userType = new JSONObject();
            userType.put("target_id", Tid);

            userTypeArray.put(userType);

        } catch (JSONException e) {

        }

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("private_messages", userTypeArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

}
