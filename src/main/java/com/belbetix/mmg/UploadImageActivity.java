/*
 * Lets a user pick a gallery image or take a camera photo, type a description and send both to a
 * server in two chained POST requests. When started with type "job_image", it instead shows an
 * existing image and its text read-only. Done turns the held bitmap into JPEG bytes for
 * submitJobImage, which posts the raw bytes and reads midValue from the "fid" array in the reply.
 * uploadJobImage then posts a JSON node built by createJSon that links midValue, jobId and the
 * description. The bitmap, midValue and dialog fields are shared between the picker callbacks and
 * this request chain.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.belbetix.mmg.Utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageActivity extends Activity {
    /**
     * Tapping this header hides the keyboard and closes the activity without uploading.
     */
    RelativeLayout header;
    private ImageView backBtn, AddImage;
    private EditText Description;
    private TextView CenterTitle, destxt, Done;

    /**
     * Set only in onActivityResult; while it is null, Done shows a toast instead of uploading.
     */
    Bitmap bitmap = null;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They equal
     * the dialog item positions, but showPictureDialog switches on the literals 0 and 1, so
     * changing these values alone does not change the dialog.
     */
    Integer
            GALLERY = 0,
            CAMERA = 1;
    private LinearLayout MainLayout, edit_layout;
    SharedPreferences prefs;
    /**
     * One progress dialog spans both requests: submitJobImage opens it and whichever callback ends
     * the chain dismisses it.
     */
    ProgressDialog dialog;
    /**
     * midValue takes the last "value" in the first reply's "fid" array and is later sent as
     * field_image. jobId comes from the intent and is sent as field_job. imagePath is filled only
     * by the gallery branch.
     */
    String midValue, jobId, imagePath = "", PlantType, Field_image, Field_description;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadimage);
        // Keeps the soft keyboard hidden when the screen opens, so it appears only once the
        // description field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // These extras are only used in the read-only "job_image" mode; in upload mode they may be
        // absent and stay null.
        Field_image = getIntent().getStringExtra("field_image");
        Field_description = getIntent().getStringExtra("body");
        PlantType = getIntent().getStringExtra("type");
        header = findViewById(R.id.header1);
        AddImage = findViewById(R.id.add_image_gallery);
        Description = findViewById(R.id.desedit);
        Done = findViewById(R.id.done_btn);
        destxt = findViewById(R.id.destxt);
        edit_layout = findViewById(R.id.edit_layout);
        CenterTitle = findViewById(R.id.center_title);
        MainLayout = findViewById(R.id.main_layout);
        prefs = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE);
        jobId = getIntent().getStringExtra("jobId");
        Log.i("log", "planttype" + PlantType);
        // With no "type" extra, or any value other than "job_image", the screen stays in upload
        // mode.
        if (PlantType != null) {
            if (PlantType.equalsIgnoreCase("job_image")) {
                CenterTitle.setText(R.string.detail_image);
                // Disabling the image view stops taps from opening the picker, and hiding Done and
                // the edit layout leaves no way to start an upload in this mode.
                AddImage.setEnabled(false);
                // Glide loads whatever string came in "field_image" into the image view.
                Glide.with(this).load(Field_image).into(AddImage);
                Done.setVisibility(View.GONE);
                edit_layout.setVisibility(View.GONE);
                destxt.setVisibility(View.VISIBLE);
                destxt.setText(Field_description);
            }
        }

        // Tapping empty background dismisses the keyboard.
        MainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(UploadImageActivity.this);
            }
        });

        //onCLcik of header images
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(UploadImageActivity.this);
                finish();
            }
        });
        AddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureDialog();
            }
        });
        //create done button onclick
        Done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(UploadImageActivity.this);
                // bitmap == null is tested first, so the drawable comparison only runs once a
                // bitmap exists. The second test treats an image view still showing the
                // R.drawable.circle placeholder as having no image.
                if (bitmap == null || AddImage.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.circle).getConstantState())) {
                    Toast.makeText(UploadImageActivity.this, "Please Select or Capture Image", Toast.LENGTH_SHORT).show();
                } else {
                    // Only an exactly empty description is rejected; a description of spaces
                    // passes and is sent as typed.
                    if (!Description.getText().toString().equalsIgnoreCase("")) {


                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Quality 100 gives the largest JPEG; the byte array is the whole body of
                        // the first request.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        // A zero-length result sends nothing, shows no message and leaves no
                        // dialog open.
                        if (byteArray.length > 0) {
                            submitJobImage(UploadImageActivity.this, byteArray);
                        }
                    } else {
                        Toast.makeText(UploadImageActivity.this, "Please Enter Description", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void showPictureDialog() {
        // Item 0 opens the gallery and item 1 the camera; any other index does nothing.
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Select photo from gallery",
                "Capture photo from camera"};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);

        galleryIntent.setType("image/*");

        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {

        // No EXTRA_OUTPUT is set, so the camera app returns only a small thumbnail bitmap in the
        // "data" extra, which the CAMERA branch reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning keeps whatever bitmap was picked before.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // GALLERY is an Integer and is unboxed here to compare with the int request code.
        if (requestCode == GALLERY) {
            //When select image from gallery
            if (data != null) {

                Uri contentURI = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Asks the content provider for the MediaStore DATA column of the picked URI.
                Cursor cursor = getContentResolver().query(contentURI, filePathColumn, null, null, null);
                if (cursor != null) {
                    // The path comes from the first row, and the cursor is closed before the
                    // bitmap is decoded.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // A provider without a file path column leaves imagePath empty.
                    imagePath = columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                    cursor.close();
                    try {
                        // Decodes the full-size image from the URI. On IOException the stack trace
                        // is printed and bitmap keeps its earlier value.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Glide displays the decoded bitmap, which replaces the placeholder that Done
                    // checks for.
                    Glide.with(this).load(bitmap).into(AddImage);
                }

            }
        } else if (requestCode == CAMERA) {
            //when select image from camera
            Bundle extra = data.getExtras();
            // The thumbnail becomes the bitmap that Done compresses and uploads.
            bitmap = (Bitmap) extra.get("data");
            Log.i("Log", "Camera Bitmap: " + bitmap);
            AddImage.setImageBitmap(bitmap);

        }
    }

    /**
     * First step of the upload: posts the JPEG bytes as an octet-stream file, then hands the
     * returned id to uploadJobImage.
     */
    private void submitJobImage(final Context context, final byte[] imageInByte) {
        Utility utility = new Utility();
        RequestQueue MyRequestQueue = Utility.getRequestQueue(context);
        // Indeterminate and not cancelable by outside taps. It is stored in the field so the
        // second request and its callbacks can dismiss it.
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        dialog.setCanceledOnTouchOutside(false);

        // The JSON body argument is null because the getBody override supplies the raw bytes.
        JsonObjectRequest submitImageRequest = new JsonObjectRequest(Request.Method.POST,
                utility.BASE_URL + utility.submitImage,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Log", "Image signature responce: " + response.toString());
                        try {
                            if (response.has("fid")) {
                                JSONArray valueArray = response.getJSONArray("fid");

                                // Every entry overwrites midValue, so only the last one counts;
                                // for example, "fid": [{"value": "12"}] leaves midValue as "12".
                                for (int i = 0; i < valueArray.length(); i++) {
                                    JSONObject jsonValuearrayobj = valueArray.getJSONObject(i);
                                    midValue = jsonValuearrayobj.getString("value");


                                }
                                // The node request is only queued once the file step has answered
                                // with "fid". The dialog then stays up until the node request
                                // answers.
                                if(bitmap!=null) {
                                    uploadJobImage(context, midValue);
                                    return;
                                }
                            } else {
                                // A reply without "fid" ends the chain here: a toast, then the
                                // dismissal below.
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }


                        } catch (Exception e) {
                            // Reached when "fid" is not an array of objects each holding "value",
                            // or when queuing the second request throws; the dialog is closed and
                            // a generic toast is shown.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //cancel the progress indicator
                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Log", "Error Responce from APi: " + error.toString());
                        // The toast shows the Volley error text, and the activity stays open so
                        // the user can press Done again.
                        Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
        ) {

            // Returns the compressed bytes as they are, so the request body is the image file and
            // not JSON.
            public byte[] getBody() {
                byte[] bytes;
                bytes = imageInByte;
                return bytes;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Session cookie and CSRF token are read from prefs each time headers are built;
                // missing entries are sent as empty strings.
                String sessionId = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/octet-stream");
                headerMap.put("Cookie", sessionId);
                headerMap.put("X-CSRF-TOKEN", csrfToken);
                // Names the upload "filename.jpg" for every image.
                headerMap.put("Content-Disposition", "file; filename=\"filename.jpg\"");
                return headerMap;
            }
        };
        // 20000 ms socket timeout with Volley's default retry count and backoff. Caching is off so
        // every attempt is sent to the server.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        submitImageRequest.setRetryPolicy(policy);
        submitImageRequest.setShouldCache(false);
        MyRequestQueue.add(submitImageRequest);

    }

    /**
     * Must run after submitJobImage, because it reuses the dialog that method opened. createJSon
     * reads the midValue field, which holds the same value passed in as mid.
     */
    private void uploadJobImage(final Context context, final String mid) {

        RequestQueue MyRequestQueue = Utility.getRequestQueue(context);
        dialog.setCanceledOnTouchOutside(false);

        // The description is read from the field now, so edits made while the first request ran
        // are included.
        JSONObject object = createJSon();


        JsonObjectRequest jsObjRequest_create = new JsonObjectRequest(Request.Method.POST,
                Utility.BASE_URL + "node?_format=json", object, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is expected to carry a "status" array whose entries hold a boolean
                // "value".
                Log.i("Log", "Upload image responce:" + response.toString());
                try {
                    if (response.has("status")) {
                        JSONArray valueArray = response.getJSONArray("status");
                        // Each status entry gives its own toast; a true value also calls finish.
                        // The dialog is dismissed after the loop either way.
                        for (int i = 0; i < valueArray.length(); i++) {
                            JSONObject jsonValuearrayobj = valueArray.getJSONObject(i);
                            boolean statusMsg = jsonValuearrayobj.getBoolean("value");
                            if (statusMsg) {
                                Toast.makeText(context, "Image upload successfully", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    //cancel the progress indicator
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
                // On failure the activity stays open; pressing Done again repeats both steps and
                // uploads the image again.
                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String sessionId = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                Map<String, String> params = new HashMap<String, String>();
                // The JSON node is sent with the same session cookie and CSRF token as the file
                // step.
                params.put("Content-Type", "application/json");
                params.put("Cookie", sessionId);
                params.put("X-CSRF-Token", csrfToken);
                return params;
            }
        };
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest_create.setRetryPolicy(policy);
        jsObjRequest_create.setShouldCache(false);
        MyRequestQueue.add(jsObjRequest_create);

    }

    /**
     * Wraps each field as an array holding one object, e.g.
     * {"type":[{"target_id":"job_image"}],"title":[{"value":"Default
     * title"}],"field_job":[{"target_id":jobId}],"body":[{"value":text}],"field_image":[{"target_id":midValue}]}.
     */
    private JSONObject createJSon() {
        JSONObject topJson = new JSONObject();

        JSONArray array_type = new JSONArray();
        JSONArray array_name = new JSONArray();
        JSONArray array_job = new JSONArray();
        JSONArray field_des = new JSONArray();
        JSONArray array_image = new JSONArray();


        JSONObject obj_type = new JSONObject();
        try {
            obj_type.put("target_id", "job_image");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject obj_name = new JSONObject();
        try {
            obj_name.put("value", "Default title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject obj_job = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a missing jobId sends an
            // empty object in field_job.
            obj_job.put("target_id", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject obj_des = new JSONObject();
        try {
            obj_des.put("value", Description.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject obj_image = new JSONObject();
        try {
            // midValue is null if the "fid" array was empty; field_image then holds an empty
            // object.
            obj_image.put("target_id", midValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        array_type.put(obj_type);
        array_name.put(obj_name);
        array_job.put(obj_job);
        field_des.put(obj_des);
        array_image.put(obj_image);


        try {
            // These keys hold arrays built above. Each put is only caught for JSONException, which
            // prints the trace and leaves that key out.
            topJson.put("type", array_type);
            topJson.put("title", array_name);
            topJson.put("field_job", array_job);
            topJson.put("body", field_des);
            topJson.put("field_image", array_image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return topJson;
    }
}
