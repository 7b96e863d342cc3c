/*
 * Lets the user write a comment on a job and posts it to the server. onCreate reads the job id,
 * the comment type and an earlier comment body from the launching intent. In "comment" mode it
 * shows the first line of that body as a quote. The done button passes non-empty text to
 * uploadComment, which sends the JSON from createJSon with session cookie and CSRF headers. It
 * then shows a result toast and closes the screen on success, and the progress dialog is shared
 * between uploadComment and the callbacks that dismiss it.
 */
package com.belbetix.mmg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belbetix.mmg.Utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {

    /**
     * Holds the user's own text, which becomes the first part of the posted comment body.
     */
    private EditText commentEdit;
    RelativeLayout header;
    private TextView done;
    private TextView quotes_txt;
    RelativeLayout quoteseditlayout;
    LinearLayout main_layout;
    /**
     * Shows the quoted line; its displayed text, after HTML conversion, is appended to the posted
     * body after "Quotes: ".
     */
    private TextView quotesEdit;
    String commentDesc;
    String screenType;
    /**
     * Id of the job the comment is attached to; sent as entity_id's target_id.
     */
    String jobId;
    SharedPreferences prefs;
    /**
     * Created in uploadComment and dismissed by its response, error and exception paths.
     */
    ProgressDialog dialog;
    /**
     * Logged-in user's id from the "Login" preferences, sent in field_user; empty when nothing is
     * stored.
     */
    String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // Keeps the soft keyboard closed when the screen opens, even though commentEdit can take
        // focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Utility.hideKeyboard(this);
        SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
        userID = sharedPreferences.getString("userId", "");
        commentDesc = getIntent().getStringExtra("comment_body");
        screenType = getIntent().getStringExtra("comment_type");
        jobId = getIntent().getStringExtra("jobId");
        header = (RelativeLayout) findViewById(R.id.header1);
        commentEdit = (EditText) findViewById(R.id.commentedit);
        quotesEdit = (TextView) findViewById(R.id.quotesedit);
        done = (TextView) findViewById(R.id.done_btn);
        quotes_txt = (TextView) findViewById(R.id.quotes_txt);
        main_layout = (LinearLayout) findViewById(R.id.main_layout);
        quoteseditlayout = (RelativeLayout) findViewById(R.id.quoteseditlayout);

        // Tapping the background only dismisses the keyboard.
        main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(CommentActivity.this);
            }
        });
        // The header acts as a back control: it closes the screen and nothing is sent.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(CommentActivity.this);
                finish();
            }
        });

        // The quote area is shown only for the "comment" type; for any other or missing type,
        // quotesEdit is not filled here and the layouts keep their layout-file visibility.
        if (screenType != null && screenType.equalsIgnoreCase("comment")) {
            // Only the first line is quoted: a body of "Line A\nLine B" gives arr[0] = "Line A".
            String arr[] = commentDesc.split("\n");
            quotes_txt.setVisibility(View.VISIBLE);
            quoteseditlayout.setVisibility(View.VISIBLE);
            // Html.fromHtml turns the &ldquo; and &rdquo; entities into curly quote marks. Any
            // markup inside arr[0] is rendered as HTML too.
            quotesEdit.setText(Html.fromHtml("&ldquo;" + arr[0] + "&rdquo;"));
        }

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(CommentActivity.this);
                String text = commentEdit.getText().toString();
                // Only a zero-length entry is blocked; text made only of spaces still goes to
                // uploadComment.
                if (!text.equalsIgnoreCase("")) {
                    uploadComment(CommentActivity.this);
                } else {
                    Toast.makeText(CommentActivity.this, "Please Enter Comment", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void uploadComment(final Context context) {
        // Indeterminate dialog; touches outside it don't close it, so the user waits for one of
        // the callbacks.
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        dialog.setCanceledOnTouchOutside(false);

        Utility data = new Utility();
        RequestQueue queue = Utility.getRequestQueue(context);
        // The body is built before the request is queued, so it captures the text as it was at the
        // tap.
        JSONObject object = createJSon();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Utility.BASE_URL +
                data.CommentApi, object, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject responce) {
                Log.i("Log", "Comment responce:" + responce.toString());
                try {
                   // Expects "status" as an array of objects with a boolean "value", handled
                   // element by element: true shows a success toast and calls finish(), false
                   // shows an error toast. A reply without "status" also gets the error toast.
                   if(responce.has("status")) {
                       JSONArray jsonArrayTarget = responce.getJSONArray("status");
                       for (int i = 0; i < jsonArrayTarget.length(); i++) {
                           JSONObject statusval = jsonArrayTarget.getJSONObject(i);
                           Boolean value = statusval.getBoolean("value");
                           if (value == true) {
                               Toast.makeText(context, "Comment added successfully", Toast.LENGTH_SHORT).show();
                               finish();
                           } else {
                               Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                           }
                       }
                   } else {
                       Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                   }
                   // Reached after either branch; finish() does not return early, so the dialog is
                   // still dismissed on success.
                   if (dialog.isShowing()) {
                       dialog.dismiss();
                   }
                } catch (Exception e) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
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
                // Headers are read from preferences each time Volley asks for them; missing values
                // become empty header strings.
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

        // Each attempt waits up to 30 s; with Volley's default retry count and backoff multiplier,
        // a timed-out POST is sent once more.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);

    }

    /**
     * Builds the request body, where every field is a one-element array holding an object keyed
     * "target_id" or "value". Example: text "Looks good" with quote “Line A” gives comment_body
     * [{"value":"Looks good\n\nQuotes: “Line A”"}], entity_id [{"target_id":jobId}] and field_user
     * [{"target_id":userID,"target_type":"user"}].
     */
    private JSONObject createJSon() {
        JSONArray commentTypeArray = new JSONArray();
        JSONArray entityIdArray = new JSONArray();
        JSONArray subjectArray = new JSONArray();
        JSONArray entityTypeArray = new JSONArray();
        JSONArray fieldNameArray = new JSONArray();
        JSONArray commentBodyArray = new JSONArray();
        JSONArray fieldUserArray = new JSONArray();

        JSONObject commentType = new JSONObject();
        try {
            commentType.put("target_id", "comment");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject entityId = new JSONObject();
        try {
            entityId.put("target_id", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject subject = new JSONObject();
        try {
            subject.put("value", "sub1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject entityType = new JSONObject();
        try {
            entityType.put("value", "node");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject fieldName = new JSONObject();
        try {
            fieldName.put("value", "comment");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject commentBody = new JSONObject();
        try {
            // quotesEdit's displayed text is used, so the curly quote marks added by Html.fromHtml
            // become part of the posted body.
            commentBody.put("value", commentEdit.getText().toString() + "\n" + "\n" + "Quotes: " + quotesEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject fieldUser = new JSONObject();
        try {
            fieldUser.put("target_id", userID);
            fieldUser.put("target_type", "user");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commentTypeArray.put(commentType);
        entityIdArray.put(entityId);
        subjectArray.put(subject);
        entityTypeArray.put(entityType);
        fieldNameArray.put(fieldName);
        commentBodyArray.put(commentBody);
        fieldUserArray.put(fieldUser);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("comment_type", commentTypeArray);
            jsonObject.put("entity_id", entityIdArray);
            jsonObject.put("subject", subjectArray);
            jsonObject.put("entity_type", entityTypeArray);
            jsonObject.put("field_name", fieldNameArray);
            jsonObject.put("comment_body", commentBodyArray);
            jsonObject.put("field_user", fieldUserArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
