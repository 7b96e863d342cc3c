/*
 * Shows the messages of one thread, passed in as the "model" extra, and keeps them fresh by
 * polling the server while the screen is visible. onResume fetches the list with a Volley GET and
 * schedules a Handler runnable that fetches again every Utility.delay, until onPause removes it.
 * Sending takes two requests: a POST creates the message and stores its returned id in Tid, then a
 * PATCH on the thread sends every loaded message id plus Tid, and the list is fetched again.
 * Tapping a row fetches again and opens that row's attachment: PDFs are downloaded by an AsyncTask
 * and handed to a viewer app, other files open in ShowImageOrPdf. A picked gallery image, camera
 * bitmap or PDF goes to SendImagePdfActivity together with the thread and the loaded list. The
 * dialog field is shared by fetch and send and is dismissed from their response and error
 * callbacks.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.belbetix.mmg.Adapter.MessageDetailListAdapter;
import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.Utility.Utility;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page-change and load-complete callbacks from the PDF viewer listener interfaces are
 * implemented with empty bodies.
 */
public class MessageDetailListActivity extends Activity implements OnPageChangeListener, OnLoadCompleteListener {
    /**
     * Polling task built in onResume and removed in onPause; each run fetches the list and posts
     * itself again.
     */
    Runnable runnable;
    Handler handler;
    /**
     * Stays null until the first fetch, and each response replaces it. Its ids are sent in the
     * PATCH body and the whole list goes to SendImagePdfActivity as the "ChatList" extra.
     */
    ArrayList<Message_model> userMessagelist;
    Message_model model;
    Utility utility;
    SharedPreferences prefs;
    private RelativeLayout header;
    private TextView center_title;
    private ListView messageList;
    private RelativeLayout Toolbar;
    Boolean isPdf = false;
    Boolean isBitmap = false;
    String imagePath = "";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which picker returned.
     */
    Integer GALLERY = 0, CAMERA = 1, FILE=2;
    /**
     * Set from the camera result's "data" extra and forwarded as the "BitmapImage" extra.
     */
    Bitmap bitmap = null;
    int bitmapId;
    private LinearLayout Footer;
    private EditText editdesc;
    private ImageView send, attachment;
    /**
     * Tid holds the id of the message the POST just created; createUpdateJson appends it to the
     * thread's message ids.
     */
    String UserName, userId, Tid, fid, threadId;
    MessageDetailListAdapter messageListAdapter;
    /**
     * Shared by fetch and send. A fetch creates a dialog only while this is null, and send always
     * replaces it with a new shown one, so later callbacks dismiss whichever dialog is current.
     */
    private ProgressDialog dialog;
    private ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_thread);
        // The keyboard stays hidden when the screen opens, even though the message field exists.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        header = (RelativeLayout) findViewById(R.id.header1);
        messageList = (ListView) findViewById(R.id.allmessagelist);
        center_title = (TextView) findViewById(R.id.center_title);
        Toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        Footer = (LinearLayout) findViewById(R.id.footer);
        send = (ImageView) findViewById(R.id.send_chat);
        editdesc   = (EditText)findViewById(R.id.edit_msg);
        attachment = (ImageView)findViewById(R.id.add_attachment);
        Toolbar.setVisibility(View.VISIBLE);
        handler = new Handler();
        // The thread model must be present, because the title, role checks and URLs below read it
        // right away.
        model = (Message_model) getIntent().getSerializableExtra("model");
        utility = new Utility();
        SharedPreferences sharedPreferences = getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
        String role = sharedPreferences.getString("role", "");
        // userRoleArray is a stored JSON array of role strings. When it is empty, the footer keeps
        // whatever visibility the layout gives it.
        String roleArray = sharedPreferences.getString("userRoleArray", "");
        Log.i("Log", "Login user role: " + role + "====" + model.getUserRole() + "====" + model.isGroup());
        if (!roleArray.equalsIgnoreCase("")) {
           try{
                // If the stored roles do not parse, the JSONException is caught and the footer is
                // left unchanged.
                JSONArray jsonArray = new JSONArray(roleArray);
                ArrayList<String> RoleList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    RoleList.add(jsonArray.get(i).toString());
                }
                // The login role on its own is enough: if it is among the stored roles, the footer
                // with the send box is shown without checking the thread's roles.
                if (RoleList.contains(role)) {
                    Footer.setVisibility(View.VISIBLE);
                } else {
                    // The first thread role that is a stored role shows the footer; if none is,
                    // the footer ends INVISIBLE.
                    if(model.getUserRole()==null){
                    }else if(model.getUserRole().size()>0){
                        for(String id: model.getUserRole()){
                            if(RoleList.contains(id)){
                                Footer.setVisibility(View.VISIBLE);
                                break;
                            }else{
                                Footer.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
           }catch (JSONException e){

           }
        }
        // The title uses the sender name and falls back to the thread title when there is no
        // sender.
        if(model.getSender_name()!=null){
            center_title.setText(model.getSender_name());
        }else {
            center_title.setText(model.getField_thread_title());
        }
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(MessageDetailListActivity.this);
                // Only an empty string is rejected, so a message of spaces is still sent.
                if (!editdesc.getText().toString().equalsIgnoreCase("")) {
                    // A fresh dialog is shown before sending so the send and patch callbacks have
                    // one to dismiss.
                    dialog = ProgressDialog.show(MessageDetailListActivity.this, null, "Please wait ...", true);
                    sendMessage(MessageDetailListActivity.this, "");
                } else {
                    Toast.makeText(MessageDetailListActivity.this, "Message can not be blank", Toast.LENGTH_SHORT).show();
                }
            }
        });
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a list exists, a tap fetches the list again and then opens the attachment
                // at the same position in the new list.
                if(userMessagelist !=null){
                    fetchPrivateMessageList(MessageDetailListActivity.this, true,position);
                }else {
                    if(userMessagelist.get(position).getAttached_img_url()==null || userMessagelist.get(position).getAttached_img_url().equalsIgnoreCase("")){

                    }else if(userMessagelist.get(position).getAttached_img_url().contains(".pdf")){
                            String[] segments = (userMessagelist.get(position)).getAttached_img_url().split("/");
                            String pdf_filename = segments [segments.length - 1];
                            createDir(Utility.IMG_BASE_URL+userMessagelist.get(position).getAttached_img_url(), pdf_filename);
                    }else {
                            Intent intent = new Intent(MessageDetailListActivity.this, ShowImageOrPdf.class);
                            intent.putExtra("attachedFileUrl", userMessagelist.get(position).getAttached_img_url());
                            intent.putExtra("header", center_title.getText().toString());
                            intent.putExtra("model", model);
                            startActivity(intent);
                            finish();
                    }
                }

            }

        });
        // Tapping the header closes the screen.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDetailListActivity.this.finish();
            }
        });
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureDialog();
            }
        });
    }
    /*Stop handler when activity not visible*/

    @Override
    public void onPause() {
        // Removing the pending runnable stops polling while the screen is hidden. Without it,
        // fetches would keep running in the background.
        super.onPause();
        if(handler!=null){
            Log.i("Log", "Timer in message pause");
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches at once and then starts the timer. Each resume builds a new runnable, and
        // onPause removes the current one.
        fetchPrivateMessageList(MessageDetailListActivity.this, false,0);
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick cancels the shared dialog, so a progress dialog lasts at most one
                // polling delay.
                if(dialog!=null){
                    dialog.cancel();
                }
                Log.i("Log", "Timer in message run");
                fetchPrivateMessageList(MessageDetailListActivity.this, false,0);
                // poll again after the configured delay
                handler.postDelayed(this, Utility.delay);
            }
        };
        // First scheduled run; after that the runnable posts itself again.
        handler.postDelayed(runnable, Utility.delay);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void loadComplete(int nbPages) {
    }
    private void createDir(String url, String name) {
        // Downloads go to a "pdf" folder at the root of external storage, which is created if it
        // is missing.
        File pdfFolder = new File(Environment.getExternalStorageDirectory() + "/pdf", "");
        if (!pdfFolder.exists()) {
            pdfFolder.mkdirs();
        }
        File myFile = null;
        // The suffix depends on whether the full URL contains ".pdf". For example, the name
        // "report.pdf" gives the file "report.pdf.pdf", and any other name gets ".docx" added.
        if (url.contains(".pdf")) {
            myFile = new File(pdfFolder, name + ".pdf");
        } else {
            myFile = new File(pdfFolder, name + ".docx");
        }
        try {
            // A failure to create the file is only logged; the download still starts, and
            // FileOutputStream creates or truncates the file.
            myFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new DownloadPdf(url, myFile, name).execute();
    }
    private class DownloadPdf extends AsyncTask<String, Void, String> {
        /**
         * This dialog is the task's own and is separate from the activity's dialog field.
         */
        ProgressDialog dialog;
        String fileURL;
        File directory;
        String name;

        public DownloadPdf(String url, File myFile, String fileName) {
            fileURL = url;
            directory = myFile;
            name = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(MessageDetailListActivity.this, null, "Please wait ...", true);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection c = null;
            // try-with-resources closes the file stream on both success and error, and finally
            // disconnects the connection.
            try (FileOutputStream f = new FileOutputStream(directory)) {
                URL u = new URL(fileURL);
                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // Copies the body 1024 bytes at a time until read returns -1 at end of stream.
                while ((len1 = in.read(buffer)) > 0) {
                    f.write(buffer, 0, len1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as no network or an HTTP error, reports "failed" to
                // onPostExecute.
                return "failed";
            } finally {
                if (c != null) c.disconnect();
            }

            return "success";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Results are handled only while the task's dialog is still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (s.equals("failed")) {
                    Toast.makeText(MessageDetailListActivity.this, "Download failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The suffix is worked out again from the URL's last segment so that showPdf opens
                // the file that createDir named. For example, ".../report.pdf" gives "report.pdf",
                // so the file "report.pdf" + ".pdf" is opened.
                String[] segments = (fileURL).split("/");
                String pdf_filename = segments [segments.length - 1];
                if (!pdf_filename.contains(".pdf")) {
                    showPdf(name + ".docx");
                } else {
                    showPdf(name + ".pdf");
                }

            }
        }
    }
    public void showPdf(String fileName) {
        try {
            // The file is looked up in the same external "pdf" folder that createDir writes to.
            File file = new File(Environment.getExternalStorageDirectory() + "/pdf/" + fileName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The MIME type comes from the file's extension, so ".pdf" maps to application/pdf and
            // ".docx" to the Word document type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // getUriForFile throws if the file lies outside the paths configured for the
            // "<package>.provider" authority. That exception, and an ActivityNotFoundException
            // when no app can view the type, both reach the catch below.
            Uri photoURI = FileProvider.getUriForFile(MessageDetailListActivity.this,
                    getApplicationContext().getPackageName() + ".provider",
                    file);

            intent.setDataAndType(photoURI, mimeType);
            // The read grant lets the chosen viewer app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            System.out.println("Exception: " + e.toString());
            Toast.makeText(MessageDetailListActivity.this, "No app supported this format.", Toast.LENGTH_LONG).show();
        }
    }
    private void showPictureDialog(){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Choose Media");
        // List positions map to the switch below: 0 picks a PDF file, 1 picks a gallery image, 2
        // takes a camera photo.
        String[] pictureDialogItems = {"Pdf","Add Image","Camera"};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                ChooseFileFromPhone();
                                break;
                            case 1:
                                choosePhotoFromGallary();
                                break;
                            case 2:
                                takePhotoFromCamera();
                                break;
                            default:
                                break;
                        }
                    }
                });
        pictureDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = pictureDialog.create();
        alertDialog.show();
        // The chooser can be closed only with Cancel or an item, not by tapping outside it.
        alertDialog.setCanceledOnTouchOutside(false);
        // getButton is called after show(), because the dialog's buttons exist only once it has
        // been shown.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(15);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }
    private void ChooseFileFromPhone(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Restricts the file picker to PDF documents.
        intent.setType("application/pdf");
        startActivityForResult(intent, FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker or camera returns without starting anything.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == GALLERY) {
                if (intent != null) {
                    Uri contentURI = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Queries the DATA column for a file path so the image can be decoded. A
                    // missing column gives a null path and a null bitmap.
                    Cursor cursor = getContentResolver().query(contentURI, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imagePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The decoded bitmap is only logged; SendImagePdfActivity receives the content
                    // URI string under "BitmapImageUri".
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                    Log.i("Log", "Bitmap: " + bitmap);
                    cursor.close();
                    Intent imageIntent = new Intent(MessageDetailListActivity.this, SendImagePdfActivity.class);
                    imageIntent.putExtra("BitmapImageUri", contentURI.toString());
                    imageIntent.putExtra("model", model);
                    imageIntent.putExtra("ChatList", userMessagelist);
                    startActivity(imageIntent);
                }
            } else if (requestCode == CAMERA) {
                // The camera returns a small bitmap in the "data" extra, which is passed on as a
                // Parcelable extra.
                bitmap = (Bitmap) intent.getExtras().get("data");
                Intent imageIntent = new Intent(MessageDetailListActivity.this, SendImagePdfActivity.class);
                imageIntent.putExtra("BitmapImage", bitmap);
                imageIntent.putExtra("model", model);
            imageIntent.putExtra("ChatList", userMessagelist);
            startActivity(imageIntent);
        }else if (requestCode == FILE){
                if (intent != null) {
                    Uri contentURI = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Intent imageIntent = new Intent(MessageDetailListActivity.this, SendImagePdfActivity.class);
                    imageIntent.putExtra("imageUri", contentURI.toString());
                    imageIntent.putExtra("model", model);
                    imageIntent.putExtra("ChatList", userMessagelist);
                    startActivity(imageIntent);
                }
            }

    }
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compresses into an in-memory stream at JPEG quality 100.
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage adds the bitmap to the device's image store under the title "Title", and its
        // returned content URI string is parsed into the result.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
    /* Get user message  list according to selected thread*/

    private void fetchPrivateMessageList(final Context context, final boolean listClick, final int position) {
        // Volley delivers responses on the main thread, so the callbacks below can update views
        // directly.
        RequestQueue queue = Utility.getRequestQueue(context);
        // Until the first response the list is empty; later fetches keep the loaded list in place.
        if (userMessagelist == null) userMessagelist = new ArrayList<>();
        // Only the first fetch creates and shows a dialog; later fetches reuse the existing
        // reference and show nothing new.
        if(dialog==null){
            dialog = ProgressDialog.show(context, null, "Please wait ...", true);
            dialog.setCanceledOnTouchOutside(false);
        }
        // The request path is the base URL, "thread/", the thread id from the model and the
        // private-message suffix from Utility.
        String url = Utility.BASE_URL + "thread/" + model.getId() + utility.privatemessage_thread;
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onResponse(JSONArray response) {
                Log.i("Responce", "ResponcePrivateMessage" + response);
                // The list is replaced only once the response is here, so a send in between
                // still PATCHes the full list.
                userMessagelist = new ArrayList<>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonobject = response.getJSONObject(i);
                        Message_model item = new Message_model();
                        // optString returns "" for a missing key, so a message with no attachment
                        // has "" rather than null.
                        item.setId(jsonobject.optString("id"));
                        item.setOwner(jsonobject.optString("field_name"));
                        item.setCreated(jsonobject.optString("created"));
                        item.setMessage__value(jsonobject.optString("message__value"));
                        item.setAttached_img_url(jsonobject.optString("field_attachment"));
                        userMessagelist.add(item);
                        // This runs inside the loop, so after each item is added the adapter is
                        // rebuilt over the list and scrolled to the last row. An empty response
                        // skips the loop and leaves the previous adapter in place.
                        if (userMessagelist.size() > 0) {
                            dialog.dismiss();
                            messageListAdapter = new MessageDetailListAdapter(context, userMessagelist);
                            messageList.setAdapter(messageListAdapter);
                            messageList.setSelection(messageList.getAdapter().getCount() - 1);
                        } else {
                            dialog.dismiss();
                            Toast.makeText(context, "No value for jobs", Toast.LENGTH_SHORT).show();

                        }
                    }
                    // position is the row tapped in the old list and is looked up in the new one.
                    // If the new list is shorter, the IndexOutOfBoundsException is caught below
                    // and only the dialog is dismissed.
                    if(listClick){
                        if(userMessagelist.get(position).getAttached_img_url()==null || userMessagelist.get(position).getAttached_img_url().equalsIgnoreCase("")){
                        }else if(userMessagelist.get(position).getAttached_img_url().contains(".pdf")){
                                String[] segments = (userMessagelist.get(position)).getAttached_img_url().split("/");
                                // The last path segment becomes the file name. For example,
                                // "sites/files/report.pdf" gives "report.pdf", which is downloaded
                                // from IMG_BASE_URL plus that path.
                                String pdf_filename = segments[segments.length - 1];
                                createDir(Utility.IMG_BASE_URL+userMessagelist.get(position).getAttached_img_url(), pdf_filename);
                        }else {
                                Intent intent = new Intent(MessageDetailListActivity.this, ShowImageOrPdf.class);
                                intent.putExtra("attachedFileUrl", userMessagelist.get(position).getAttached_img_url());
                                intent.putExtra("header", center_title.getText().toString());
                                intent.putExtra("model", model);
                                startActivity(intent);
                                // The screen closes after handing the attachment to the viewer.
                                finish();
                        }
                    }
                    // Dismisses the dialog in the listClick case and after an empty response,
                    // where the loop did not dismiss it.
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
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch only logs the error and dismisses the dialog; the list keeps its
                // last contents.
                Log.i("Log", "onErrorResponse: " + error.toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //Get the stored cookies
                SharedPreferences prefs = getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
                // Sends the session cookie saved at login, or an empty value if none was saved.
                String Cookie = prefs.getString("Cookies", "");

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", Cookie);
                return headers;
            }
        };
        queue.add(jsonArrayRequest);
    }
    // Send message
    private void sendMessage(final Context context, String id) {
        Utility utility = new Utility();
        RequestQueue queue = Utility.getRequestQueue(context);
        // The body holds only the text from the message field; the thread link is made afterwards
        // by the PATCH.
        JSONObject jsonBody = createJSon(id);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utility.BASE_URL + utility.send_message, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "SendMessage responce:" + response.toString());
                try {
                    // The response's "id" is an array of {"value": ...} objects, and the loop
                    // keeps the last value. For example, [{"value":"57"}] makes Tid "57". Without
                    // an "id" key no PATCH is sent, and the polling runnable is left to cancel the
                    // dialog.
                    if (response.has("id")) {
                        JSONArray jsonArray = response.getJSONArray("id");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonobject = jsonArray.getJSONObject(j);
                            Tid = jsonobject.getString("value");
                            Log.i("Log", "valueTid:   " + Tid);
                        }
                        sendMessagePatch(context);
                    }
                } catch (Exception e) {
                    // A missing "value" makes getString throw, which ends up here with a toast.
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    if(dialog.isShowing()){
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
                prefs = getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
                String cookie = prefs.getString("Cookies", "");
                // Besides the cookie, this state-changing request sends the stored CSRF token in
                // X-CSRF-Token.
                String xcsrfToken = prefs.getString("csrfToken", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookie);
                headers.put("X-CSRF-Token", xcsrfToken);
                return headers;
            }
        };
        // Volley's retry policy here uses a 20000 ms timeout, one retry and a backoff multiplier
        // of 1.0, so the retry also waits 20 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        // Caching is turned off so every send reaches the server.
        jsonObjectRequest.setShouldCache(false);
        queue.add(jsonObjectRequest);

    }

    // Creating json for  POST
    private JSONObject createJSon(String id) {

        /*Private Message Create*/
        JSONArray subject = new JSONArray();
        JSONArray thread_title = new JSONArray();
        JSONObject subArray = new JSONObject();
        JSONObject threadArray = new JSONObject();
        try {
            threadArray.put("format", "basic_html");
            // The body has the form {"message":[{"format":"basic_html","value":<text>}]}, with the
            // field text used as it is.
            threadArray.put("value", editdesc.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(threadArray);
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("message", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

    // Send message through private message
    private void sendMessagePatch(final Context context) {
        RequestQueue queue = Utility.getRequestQueue(context);
        Utility utility = new Utility();
        JSONObject jsonBody = createUpdateJson();
        // PATCHes the thread with the private_messages id and the JSON format query.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, Utility.BASE_URL + "private_messages/" +model.getId()+ "?_format=json", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("patchapi", "sendmsgpatch" + response);
                try {
                    Toast.makeText(context, "Message send successfully", Toast.LENGTH_SHORT).show();
                    // Clears the input and fetches again, which rebuilds the list and dismisses
                    // the dialog.
                    editdesc.setText("");
                    fetchPrivateMessageList(context, false,0);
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
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Cookie and token are read here from the "Login" preferences file.
                SharedPreferences prefs = getSharedPreferences("Login", Context.MODE_PRIVATE);
                String cookie = prefs.getString("Cookies", "");
                String xcsrfToken = prefs.getString("csrfToken", "");

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookie);
                headers.put("X-CSRF-Token", xcsrfToken);
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        jsonObjectRequest.setShouldCache(false);
        queue.add(jsonObjectRequest);
    }

    private JSONObject createUpdateJson() {
        JSONArray subject = new JSONArray();
        // Loaded messages come first, in list order, and the new message id is added last. For
        // example, ids "10" and "11" with Tid "12" give
        // {"private_messages":[{"target_id":"10"},{"target_id":"11"},{"target_id":"12"}]}. An
        // empty list sends only the Tid entry.
        if (userMessagelist.size() > 0) {
            for (Message_model item : userMessagelist) {
                JSONObject subArray = new JSONObject();
                try {
                    subArray.put("target_id", item.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subject.put(subArray);
            }
        }
        try {
            JSONObject subArray = new JSONObject();
            // Tid is read at the time the body is built, so it must already be set by the POST
            // response before sendMessagePatch is called.
            subArray.put("target_id", Tid);
            subject.put(subArray);
        }catch (JSONException e){

        }
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("private_messages", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }

}
