/*
 * Captures a handwritten signature and records a sign-off for a job through two chained POST
 * requests. onCreate fills a hint spinner from the "timelist" intent extra, reads "jobId", and
 * wires the pad's clear and save buttons. Saving compresses the pad to JPEG bytes and hands them
 * to submitSignature, which uploads the bytes and stores the returned file id in idValue. Its
 * success handler then calls uploadSignature, which posts the JSON that createJSon builds from
 * jobId, the spinner's selection and idValue. One progress dialog, held in the dialog field, stays
 * up across both requests.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belbetix.mmg.Utility.Utility;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.srodrigo.androidhintspinner.HintAdapter;
import me.srodrigo.androidhintspinner.HintSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignOffActivity extends Activity {

    SignaturePad signaturePad;
    private Button save_signature;
    private RelativeLayout header1;
    private Button clear_signature;
    /**
     * Shown by submitSignature and dismissed by whichever later handler ends the flow, so both
     * requests' callbacks share this one reference.
     */
    ProgressDialog dialog;
    SharedPreferences prefs;
    private Utility utility;
    /**
     * Job id from the "jobId" extra; createJSon sends it as field_job's target_id, and it is null
     * when the extra is absent.
     */
    String jobId;
    /**
     * File id returned by the image upload; createJSon reads this field, so it must be set before
     * uploadSignature runs.
     */
    String idValue;
    Spinner spinner;

    /**
     * Replaced in onCreate by the "timelist" extra, which is null when the extra is missing.
     */
    List<String> list = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signoff_layout);
        signaturePad = findViewById(R.id.signaturePad);
        save_signature = findViewById(R.id.savebtn);
        clear_signature = findViewById(R.id.edit_signature_btn);
        header1 = findViewById(R.id.header1);
        spinner = findViewById(R.id.signoff_spinner);
        utility = new Utility();
        prefs = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE);

        list = getIntent().getStringArrayListExtra("timelist");
        jobId=getIntent().getStringExtra("jobId");

        list = getIntent().getStringArrayListExtra("timelist");

        // The hint spinner is set up only when there are entries; "Select SignOff" is shown as a
        // hint rather than as a selectable entry.
        if (list != null && list.size() > 0) {

            // Wrap adapter with HintAdapter
            new HintSpinner<>(
                    spinner,
                    // Default layout
                    new HintAdapter<>(this, "Select SignOff", list),
                    // Custom listener
                    new HintSpinner.Callback<String>() {
                        // Nothing is done on selection; createJSon reads the spinner's current
                        // item when the sign-off is posted.
                        @Override
                        public void onItemSelected(int position, String itemAtPosition) {
                        }
                    }).init();
        }

        // Tapping the header closes the screen without saving anything.
        header1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set up the signature pad.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });
        // Clear the signature.
        clear_signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the drawing is wiped; no request is made.
                signaturePad.clear();
            }
        });
        // Generate the signature image.
        save_signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty pad stops here with a prompt, so no request is sent without a
                // signature.
                if (!signaturePad.isEmpty()) {
                    Bitmap signatureBitmap;
                    signatureBitmap = signaturePad.getSignatureBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100 keeps the most detail; the resulting bytes become the
                    // raw request body.
                    signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // An empty byte array is not uploaded, and no message is shown in that case.
                    if (byteArray.length > 0) {
                        submitSignature(SignOffActivity.this, byteArray);
                    }
                } else {
                    Toast.makeText(SignOffActivity.this, "Please input your signature", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * First step of a two-request flow. The raw image is POSTed to submitSign, and the "fid" in
     * the reply is the file id that uploadSignature then references. The progress dialog shown
     * here is dismissed by uploadSignature's response handler, on an error of either request, or
     * here if this reply has no "fid" or parsing it throws.
     */
    private void submitSignature(final Context context, final byte[] imageInByte) {

        // This local Utility supplies only the submitSign path and shadows the field of the same
        // name.
        final Utility utility = new Utility();

        RequestQueue requestQueue = Utility.getRequestQueue(context);
        // Indeterminate and non-cancelable, so the user waits until a handler dismisses it.
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);

        // Upload the signature image as a raw octet stream.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, Utility.BASE_URL + utility.submitSign, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Log the response.
                Log.i("Log", "Image signature responce: " + response.toString());

                try {
                    // A reply without "fid" ends the flow here, so the second request is never
                    // sent.
                    if (response.has("fid")) {

                        JSONArray fid_array = response.getJSONArray("fid");

                        // Each entry overwrites idValue, so after the loop it holds the last
                        // entry's "value"; an empty array leaves the previous value in place.
                        for (int i = 0; i < fid_array.length(); i++) {
                            JSONObject jSonObject = fid_array.getJSONObject(i);
                            idValue = jSonObject.getString("value");

                        }

                        // The dialog is left showing; uploadSignature's handlers dismiss it.
                        uploadSignature(context, idValue);
                    } else {
                        dialog.dismiss();
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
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
                // The dialog is dismissed here because no second request will follow.
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }) {

            // Replaces the JSON body with the raw image bytes, since the request is built with a
            // null JSONObject.
            @Override
            public byte[] getBody() {
                return imageInByte;
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Session cookie and CSRF token are read from preferences each time the request is
                // sent; a missing value becomes an empty header.
                String cookies = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                HashMap<String, String> headers = new HashMap<String, String>();
                // Octet-stream plus a Content-Disposition with a fixed file name describes the
                // body as a file upload rather than JSON.
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Cookie", cookies);
                headers.put("X-CSRF-TOKEN", csrfToken);
                headers.put("Content-Disposition", "file; filename=\"filename.jpg\"");
                return headers;
            }
        };

        // Disabling the cache keeps Volley from storing the upload's reply.
        jsonObjReq.setShouldCache(false);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Second step: posts the sign-off node and, when the server reports success, clears the pad
     * and closes the activity. Every branch dismisses the dialog opened by submitSignature.
     */
    private void uploadSignature(final Context context, final String idValue) {
        RequestQueue requestQueue = Utility.getRequestQueue(context);
        // createJSon reads the idValue field, which submitSignature set to the same value passed
        // in here.
        JSONObject jSonObject=createJSon();
        // Method 1 is Volley's POST; the JSON object is sent as the body to the node endpoint.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(1, Utility.BASE_URL + "node?_format=json",
                jSonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Log the response.
                Log.i("Log", "uploadSignature responce: " + response.toString());

                try {
                    if (response.has("status")) {

                        JSONArray fid_array = response.getJSONArray("status");

                        // Each entry's boolean is checked on its own: true shows success, clears
                        // and finishes, and false shows an error. Several entries can therefore
                        // produce several toasts.
                        for (int i = 0; i < fid_array.length(); i++) {
                            JSONObject jSonObject = fid_array.getJSONObject(i);
                            boolean value = jSonObject.getBoolean("value");
                            if (value) {
                                Toast.makeText(context, "Successfully signoff", Toast.LENGTH_SHORT).show();
                                signaturePad.clear();
                                finish();
                            } else {
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    // A parse failure is handled in the catch below.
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
                dialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same credentials as the upload; header names are case-insensitive in HTTP, so
                // X-CSRF-Token matches the header sent by the first request.
                String cookies = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookies);
                headers.put("X-CSRF-Token", csrfToken);
                return headers;
            }

        };


        jsonObjReq.setShouldCache(false);
        requestQueue.add(jsonObjReq);
    }

    /**
     * Each field is an array holding one object, for example
     * {"type":[{"target_id":"job_signoffs"}],"title":[{"value":"signature"}],"field_job":[{"target_id":jobId}],...},
     * with field_date taken from the spinner and field_image pointing at the uploaded file id.
     */
    private JSONObject createJSon() {
        JSONArray type = new JSONArray();
        JSONArray title = new JSONArray();
        JSONArray job = new JSONArray();
        JSONArray dateTime = new JSONArray();
        JSONArray image = new JSONArray();

        JSONObject typeObject = new JSONObject();
        try {
            typeObject.put("target_id", "job_signoffs");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject titleObject = new JSONObject();
        try {
            titleObject.put("value", "signature");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jobObject = new JSONObject();
        try {
            jobObject.put("target_id", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject dateTimeObject = new JSONObject();
        try {
            // The selected spinner entry's text is sent as-is as the date value.
            dateTimeObject.put("value", spinner.getSelectedItem().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject imageObject = new JSONObject();
        try {
            imageObject.put("target_id", idValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Each single object is wrapped in its own array before being attached to signJson.
        type.put(typeObject);
        title.put(titleObject);
        job.put(jobObject);
        dateTime.put(dateTimeObject);
        image.put(imageObject);

        JSONObject signJson = new JSONObject();
        try {
            signJson.put("type", type);
            signJson.put("title", title);
            signJson.put("field_job", job);
            signJson.put("field_date", dateTime);
            signJson.put("field_image",image);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return signJson;
    }
}
