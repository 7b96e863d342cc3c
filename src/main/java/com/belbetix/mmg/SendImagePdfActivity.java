/*
 * Lets the user preview one picked attachment (a PDF in PDFView or an image in an ImageView), type
 * a message, and send both as a private message. onCreate chooses the first preview from the
 * intent extras, and onActivityResult replaces it when the user picks another file. isPdf,
 * selectedUri and bitmap carry that choice to the send button. Sending chains three Volley
 * requests: the raw bytes are POSTed to private_send_message, each returned fid goes to
 * sendMessage, which creates a message, and its returned id (Tid) is PATCHed onto the conversation
 * in model by sendMessagePatch. The progress dialog shown on send is dismissed by whichever step
 * fails or by the final success, which also closes the activity.
 */
package com.belbetix.mmg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.Utility.Utility;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the PDF load and error listener; of the three callbacks only onError does
 * anything.
 */
public class SendImagePdfActivity extends AppCompatActivity implements OnPageChangeListener,OnLoadCompleteListener,OnErrorListener {

    private PDFView pdfView;
    /**
     * ViewSelectImage shows image previews; send and attachment are buttons wired in onCreate.
     */
    private ImageView ViewSelectImage, send, attachment;
    /**
     * Image to upload, set from the intent extras, a gallery pick or a camera result; it is
     * compressed by Utility.compressBitmap only when the image path is taken on send.
     */
    private Bitmap bitmap;
    /**
     * URI of the PDF to upload, set from the "imageUri" extra or a FILE result; it is read only
     * while isPdf is true.
     */
    private Uri selectedUri;
    /**
     * isPdf selects the PDF path on send and is true only after a PDF was put in the preview;
     * isBitmap is set to true everywhere it is written.
     */
    private boolean isPdf=false, isBitmap = true;
    /**
     * Progress dialog created on each send and dismissed by the callbacks of the upload,
     * sendMessage and sendMessagePatch requests; it stays null until the first send.
     */
    private Dialog dialog;
    /**
     * Assigned inside the sendMessage request headers.
     */
    private SharedPreferences prefs;
    private EditText editdesc;
    RelativeLayout header;
    LinearLayout footer;
    /**
     * Conversation whose id forms the PATCH URL in sendMessagePatch.
     */
    Message_model model;
    /**
     * Messages already in the conversation; createUpdateJson resends their ids together with the
     * new one.
     */
    ArrayList<Message_model> userMessagelist;
    /**
     * Id of the message created by sendMessage; it is read later by createUpdateJson.
     */
    private String Tid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image_pdf);
        header = (RelativeLayout) findViewById(R.id.header1);
        ViewSelectImage = (ImageView) findViewById(R.id.selectimage);
        pdfView = (PDFView)findViewById(R.id.pdfView);
        send =(ImageView)findViewById(R.id.send_chat);
        editdesc =(EditText)findViewById(R.id.edit_msg);
        attachment =(ImageView)findViewById(R.id.add_attachment);
        footer = (LinearLayout)findViewById(R.id.footer);

        model=(Message_model)getIntent().getSerializableExtra("model");
        userMessagelist=(ArrayList<Message_model>)getIntent().getSerializableExtra("ChatList");

        footer.setVisibility(View.VISIBLE);

        // Extras are checked in this order: a PDF URI under "imageUri", then an image URI under
        // "BitmapImageUri", else a Bitmap parcel under "BitmapImage". The first one present
        // decides the preview.
        if(getIntent().getExtras().getString("imageUri")!=null) {
            String imageurl = getIntent().getExtras().getString("imageUri");
            selectedUri = Uri.parse(imageurl);
            pdfView.setVisibility(View.VISIBLE);
            isPdf=true;
            ViewSelectImage.setVisibility(View.GONE);
            // Loads the PDF with this activity as the load and error listener, so a file that
            // fails to load ends in onError.
            pdfView.fromUri(selectedUri).enableSwipe(true).swipeHorizontal(false).enableAnnotationRendering(true).onLoad(this)
                    .onError(SendImagePdfActivity.this).load();
        }else if(getIntent().getExtras().getString("BitmapImageUri")!=null) {
            ViewSelectImage.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            String imageurl = getIntent().getExtras().getString("BitmapImageUri");
            Uri uri = Uri.parse(imageurl);
            try {
                // The bitmap is decoded for upload while Glide loads the same URI for display. If
                // decoding throws, the exception is swallowed and bitmap stays null, so send shows
                // "Please select file".
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);isBitmap=true;
            } catch (Exception e) {

            }
            Glide.with(this).load(uri).into(ViewSelectImage);
        }else {
            ViewSelectImage.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);
            // If this extra is absent, bitmap is null and send falls through to "Please select
            // file".
            bitmap=(Bitmap) getIntent().getParcelableExtra("BitmapImage");
            isBitmap=true;
            Glide.with(this).load(bitmap).into(ViewSelectImage);
        }

        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's results come back to onActivityResult under the Utility.GALLERY,
                // CAMERA or FILE request codes.
                Utility.showPictureDialog(SendImagePdfActivity.this);
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(SendImagePdfActivity.this);
                // The header acts as a back button and closes the screen without sending.
                finish();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(SendImagePdfActivity.this);

                // The check compares against the empty string exactly, so text made only of spaces
                // counts as a message.
                if(!editdesc.getText().toString().equalsIgnoreCase("")) {
                    // isPdf says whether the preview shows a PDF, so the file shown is the one
                    // sent. isBitmap starts true, so the image path depends only on bitmap.
                    if (isPdf && selectedUri != null) {
                        dialog = ProgressDialog.show(SendImagePdfActivity.this, null, "Please wait ...", true);
                        // The whole PDF is read into one byte array, which becomes the request
                        // body as it is.
                        byte[] pdfInbyte = Utility.convertPdfToByte(SendImagePdfActivity.this, selectedUri);
                        uploadpdf(SendImagePdfActivity.this, pdfInbyte);
                    } else if (isBitmap && bitmap != null) {
                        dialog = ProgressDialog.show(SendImagePdfActivity.this, null, "Please wait ...", true);
                        byte[] imagebyte = Utility.compressBitmap(bitmap);
                        uploadFile(SendImagePdfActivity.this, imagebyte);
                    } else {
                        Toast.makeText(SendImagePdfActivity.this, "Please select file", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(SendImagePdfActivity.this,"Message can not be blank",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Each branch switches the visible preview and updates the fields that the send button reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning here keeps the current preview and selection.
        if (resultCode == RESULT_CANCELED) {
            return;
        } else if (requestCode == Utility.GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                // With isPdf false, send uses bitmap; selectedUri keeps its earlier value, but it
                // is not read on this path.
                isPdf = false;
                pdfView.setVisibility(View.GONE);
                ViewSelectImage.setVisibility(View.VISIBLE);
                Glide.with(this).load(contentURI).into(ViewSelectImage);

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The bitmap for upload is replaced only when the provider returns a cursor;
                // otherwise the preview shows the new image and bitmap keeps its previous value.
                Cursor cursor = getContentResolver().query(contentURI, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    cursor.getColumnIndex(filePathColumn[0]);
                    cursor.close();

                    try {
                        // On IOException, bitmap keeps its previous value.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentURI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (requestCode == Utility.CAMERA) {
            // Takes the Bitmap carried under the result's "data" extra and uses it directly as the
            // upload source.
            bitmap = (Bitmap) data.getExtras().get("data");
            isPdf = false;
            pdfView.setVisibility(View.GONE);
            ViewSelectImage.setVisibility(View.VISIBLE);
            Uri uri = Utility.getImageUri(this, bitmap);

            String[] filePathColumn = {MediaStore.Images.Media._ID};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.close();
            }

            Glide.with(this).load(bitmap).into(ViewSelectImage);

        } else if (requestCode == Utility.FILE) {
            if (data != null) {
                Uri fileUri = data.getData();
                // The new file becomes the upload source; bitmap is left as it was but is not read
                // while isPdf is true.
                selectedUri = fileUri;
                isPdf = true;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                pdfView.setVisibility(View.VISIBLE);
                ViewSelectImage.setVisibility(View.GONE);
                // Unlike the load in onCreate, this one adds a scroll handle.
                pdfView.fromUri(fileUri).enableSwipe(true).swipeHorizontal(false).enableAnnotationRendering(true).onLoad(this)
                        .scrollHandle(new DefaultScrollHandle(this))
                        .load();
            }
        }
    }

    /**
     * Required by OnLoadCompleteListener; nothing happens when the PDF finishes loading.
     */
    @Override
    public void loadComplete(int nbPages) {

    }

    /**
     * Required by OnPageChangeListener; page changes are ignored.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    /**
     * Shows the load error and hides the footer that holds the message box.
     */
    @Override
    public void onError(Throwable t) {
        Toast.makeText(SendImagePdfActivity.this,"Currupted file : "+t.toString(),Toast.LENGTH_LONG).show();
        footer.setVisibility(View.GONE);
    }

    /**
     * POSTs the image bytes as the whole body, typed octet-stream and named filename.jpg, then
     * calls sendMessage with each fid value in the JSON reply. Failures show a toast and dismiss
     * the dialog.
     */
    private void uploadFile(final Context context, final byte[] imageInByte) {
        Utility utility = new Utility();
        RequestQueue requestQueue = Utility.getRequestQueue(context);

        // The JSON body is null because getBody below supplies the raw bytes instead.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utility.BASE_URL + Utility.private_send_message, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "Image signature responce: " + response.toString());
                String fid;
                try {
                    // The expected reply has the shape {"fid":[{"value":"7"}]}, which leads to one
                    // sendMessage(context, "7"). Two entries would create and patch two messages.
                    if (response.has("fid")) {
                        JSONArray fidArray = response.getJSONArray("fid");
                        for (int i = 0; i < fidArray.length(); i++) {
                            JSONObject jsonObject = fidArray.getJSONObject(i);
                            fid = jsonObject.getString("value");
                            sendMessage(context, fid);
                        }
                    } else {
                        // dialog was created by the send click before this request, so it is set
                        // here.
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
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
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                return imageInByte;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
                String value = sharedPreferences.getString("Cookies", "");
                String csrfToken = sharedPreferences.getString("csrfToken", "");
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Cookie", value);
                headers.put("X-CSRF-TOKEN", csrfToken);
                // The file name in Content-Disposition gives the server the stored name and
                // extension of the upload.
                headers.put("Content-Disposition", "file; filename=\"filename.jpg\"");

                return headers;
            }
        };
        // Caching is off, so each send reaches the server.
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Same flow as uploadFile; only the Content-Disposition file name differs (filename.pdf).
     */
    private void uploadpdf(final Context context, final byte[] imageInByte) {
        Utility utility = new Utility();
        RequestQueue requestQueue = Utility.getRequestQueue(context);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utility.BASE_URL + Utility.private_send_message, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "Image signature responce: " + response.toString());
                String fid;
                try {
                    if (response.has("fid")) {
                        JSONArray fidArray = response.getJSONArray("fid");

                        for (int i = 0; i < fidArray.length(); i++) {
                            JSONObject jsonObject = fidArray.getJSONObject(i);
                            fid = jsonObject.getString("value");
                            sendMessage(context, fid);
                        }
                    } else {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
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
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                return imageInByte;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
                String value = sharedPreferences.getString("Cookies", "");
                String csrfToken = sharedPreferences.getString("csrfToken", "");

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Cookie", value);
                headers.put("X-CSRF-TOKEN", csrfToken);
                // The .pdf name marks the upload as a PDF for the server.
                headers.put("Content-Disposition", "file; filename=\"filename.pdf\"");


                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Creates the message from the typed text and the uploaded file id, stores the id from the
     * reply in Tid, then calls sendMessagePatch to attach it to the conversation.
     */
    private void sendMessage(final Context context, String id) {
        Utility utility = new Utility();
        RequestQueue requestQueue = Utility.getRequestQueue(context);
        JSONObject jsonObject = createJSon(id);
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utility.BASE_URL + utility.send_message, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "SendMessage responce:" + response.toString());
                try {
                    if (response.has("id")) {
                        JSONArray fidArray = response.getJSONArray("id");

                        // Each pass overwrites Tid, so the last id wins: for
                        // [{"value":"11"},{"value":"12"}], Tid becomes "12".
                        for (int i = 0; i < fidArray.length(); i++) {
                            JSONObject jsonObject = fidArray.getJSONObject(i);
                            Tid = jsonObject.getString("value");
                            Log.i("Log", "valueTid:   "+Tid);
                        }
                        // Called once after the loop, even when the array is empty; then Tid keeps
                        // its earlier value, which is null on the first send.
                        sendMessagePatch(context);
                    } else {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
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
                // Reads the preferences file named by Utility.sharedpreference_value instead of
                // the literal "Login" the other requests use.
                prefs = getSharedPreferences(Utility.sharedpreference_value, MODE_PRIVATE);
                String value = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", value);
                // Spelled X-CSRF-Token here and X-CSRF-TOKEN in the uploads; HTTP header names are
                // case-insensitive.
                headers.put("X-CSRF-Token", csrfToken);
                return headers;
            }

        };
        // Allows 20000 ms per attempt, with Volley's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds the create body; for the text "hi" and id "7" the result is
     * {"message":[{"format":"basic_html","value":"hi"}],"field_attachment":[{"target_id":"7"}]}.
     */
    private JSONObject createJSon(String id) {
        JSONArray jsonArray = new JSONArray();
        JSONArray jsonArray1 = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject.put("format", "basic_html");
            // The text is read when the upload reply arrives, not when send was tapped.
            jsonObject.put("value", editdesc.getText().toString());
            jsonObject1.put("target_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(jsonObject);
        jsonArray1.put(jsonObject1);
        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("message", jsonArray);
            jsonObject2.put("field_attachment", jsonArray1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject2;
    }

    /**
     * PATCHes private_messages/<model id>?_format=json with the full list of message ids. On
     * success it toasts, dismisses the dialog and closes the activity.
     */
    private void sendMessagePatch(final Context context) {
        RequestQueue requestQueue = Utility.getRequestQueue(context);
        Utility utility = new Utility();
        JSONObject jsonObject = createUpdateJson();
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, Utility.BASE_URL +
                "private_messages/" + model.getId() + "?_format=json", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("patchapi","sendmsgpatch"+response);
                try {
                    Toast.makeText(context, "Message send successfully", Toast.LENGTH_SHORT).show();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The activity closes only after this last request succeeds, so a failure at
                    // any earlier step leaves the user on this screen.
                    finish();

                } catch (Exception e) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "Error Responce from APi: " + error.toString());
                Toast.makeText(SendImagePdfActivity.this,error.toString(),Toast.LENGTH_LONG).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
                String value = sharedPreferences.getString("Cookies", "");
                String csrfToken = sharedPreferences.getString("csrfToken", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", value);
                headers.put("X-CSRF-Token", csrfToken);
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Lists the existing message ids in order and then Tid: for ids 3 and 5 and Tid "12", it gives
     * {"private_messages":[{"target_id":3},{"target_id":5},{"target_id":"12"}]}.
     */
    private JSONObject createUpdateJson() {
        JSONArray jsonArray = new JSONArray();

        // With an empty list the loop is skipped and only the new id is sent.
        if(userMessagelist.size()>0){

            for(Message_model m:userMessagelist){
                JSONObject jsonObject1 = new JSONObject();
                try {
                    jsonObject1.put("target_id", m.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject1);
            }
        }
        try {
            JSONObject jsonObject2 = new JSONObject();
            // If Tid is null, JSONObject.put removes the key, so an empty object is appended
            // instead.
            jsonObject2.put("target_id", Tid);
            jsonArray.put(jsonObject2);
        } catch (JSONException e) {
        }
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("private_messages", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObject;
    }
}
