/*
 * Static helpers shared by the app's screens. They format times and dates, hide the soft keyboard,
 * show a dialog for picking a message recipient or a media source, turn bitmaps and content URIs
 * into byte arrays, and PATCH a channel id onto the user record through Volley. Shared state lives
 * in static fields: one request queue, the message thread picked in the recipient dialog, and the
 * last byte array read. The media dialog and its helpers need a SendImagePdfActivity context, and
 * that activity's results arrive under the GALLERY, CAMERA and FILE request codes. The recipient
 * dialog reads user, thread and role lists that must already be stored as JSON in the "Login"
 * preferences.
 */
package com.belbetix.mmg.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.belbetix.mmg.ComposeMsgActivity;
import com.belbetix.mmg.MessageDetailListActivity;
import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.Model.UserName_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.SendImagePdfActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {


    /**
     * Holds the result of the latest convertPdfToByte call; it is shared by every caller.
     */
    static byte[] bytes;
    /**
     * Thread chosen in the recipient dialog; it is written by both showUserListDialog and its
     * click listener, and read back in that listener.
     */
    public static Message_model model=null;
    static RequestQueue requestQueue;

    /** One request queue, started once on the application context, serves every request. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The application context is used so the queue does not keep a reference to whichever
        // activity first asked for it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Request codes passed to startActivityForResult by the media helpers below; the receiving
     * activity tells the three pickers apart by these values.
     */
    public static Integer GALLERY = 0, CAMERA = 1, FILE = 2;
    public static Integer delay = 3000;
    public static String pdf_url = "https://backend.example";
    public static String BASE_URL = "https://backend.example/mmg/";

    public static String IMG_BASE_URL="https://backend.example";
    public static String get_user_role="get_messaging_roles.json";

    public static String private_send_message = "file/upload/private_message/private_message/field_attachment?_format=json";
    public static String jobFormUrl = "api/job/forms?job_id=";
    public static String CloseJOb = "api/close/job?job_id=";
    public static String GLOBAL_DOCUMENT_URL = "list/gobaldocuments";
    public static String JOB_ID = "jobid";
    public static String officeAdminRole = "officeadmin";
    public static String siteAdminRole = "siteadmin";
    public static String JOB_NAME ="jobname";
    public static String JOB_CATEGORY ="field_job_category";

    /**
     * Name of the private preferences file read throughout this class; user_list, thread_list and
     * user_id below are keys inside it.
     */
    public static String sharedpreference_value = "Login";
    public static String user_list = "user_list";
    public static String thread_list = "thread_list";
    public static String username = "username";
    public static String user_id = "userId";
    public static String logout_token = "logout_token";
    public static String csrf_token = "logout_token";

    public static String session_code = "session_code";

    /**
     * Unlike the constants above, these endpoint paths are instance fields, so code must create a
     * Utility object to read them.
     */
    public String login_url = "user/login?_format=json";
    public String comment_list = "/comments?_format=json";
    public String sessionCode_url = "rest/session/token";
    public String USER_LIST = "api/user/list?_format=json";
    public String submitSign = "file/upload/node/job_signoffs/field_image?_format=json";
    public String CommentApi = "comment?_format=json";
    public String fileurl = "file/upload/node/hot_work/field_image?_format=json";
    public String submitImage = "file/upload/node/job_image/field_image?_format=json";
    public String message_ALL_thread = "/threads-nested?_format=json";
    public String privatemessage_thread = "/messages?_format=json";
    public String private_thread = "entity/private_message_thread?_format=json";
    public String send_message = "entity/private_message?_format=json";

    /**
     * Turns a minute count into 12-hour clock text: 135 gives hours 2 and minutes 15, "2:15"
     * parses as HH:mm and formats as "02:15 AM"; 870 gives "14:30", which formats as "02:30 PM".
     */
    public static String convertMinutesHours(int minutesIntToString) {
        int hours = minutesIntToString / 60; //since both are ints, you get an int
        int minutes = minutesIntToString % 60;
        System.out.printf("%d:%02d", hours, minutes);
        // Minutes are not zero-padded here, as in "2:5"; the HH:mm parser still reads the single
        // digit as minute 5.
        String timeNotFormatted = String.valueOf(hours) + ":" + String.valueOf(minutes);
        String time = "";

        try {
            SimpleDateFormat sdfs = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Date dt = sdfs.parse(timeNotFormatted);

            // This formatter uses the default locale, so the AM/PM marker follows the device
            // language.
            SimpleDateFormat sdfs1 = new SimpleDateFormat("hh:mm aa");
            time = sdfs1.format(dt);

        } catch (Exception e) {
            System.out.printf("%d:%02d", e.toString());
            // On a parse failure a single space is returned instead of a time.
            time = " ";
        }
        return time;
    }

    /**
     * Reformats a dash-separated date to dd-MM-yyyy. For example, "2020-05-17" becomes
     * "2020/05/17", which the legacy Date(String) parser reads as 17 May 2020, and the method
     * returns "17-05-2020".
     */
    public static String getStringFormatted(String dobString){
        String dobcurrentformat = "dd-MM-yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(dobcurrentformat, Locale.getDefault());
        // The deprecated Date(String) constructor throws IllegalArgumentException when the text
        // cannot be parsed.
        Date myDate = new Date(dobString.replaceAll("-", "/"));
        String timeString = sdf.format(myDate);

        return timeString;
    }

    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // A fresh view gives hideSoftInputFromWindow a view to take a window token from even
            // when nothing is focused.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lists the users the current user may message, sorted, in a dialog sized to 60% by 40% of the
     * screen. Picking a name opens the existing thread with that person if one is stored, or
     * otherwise opens the compose screen with the name, job name and job id as extras.
     */
    public static void showUserListDialog(Context context, String name, String jobId) {

        List<String> user= new ArrayList<>();
        // The shared model is reset before each dialog opens, so a thread picked in an earlier
        // dialog cannot be opened for a different name.
        model = new Message_model();
        final SharedPreferences sharedPreferences = context.getSharedPreferences(sharedpreference_value, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(user_list, "");
        String threadJson = sharedPreferences.getString(thread_list, "");
        String USERID = sharedPreferences.getString(user_id, "");
        String role = sharedPreferences.getString("role", "");
        String rolearray = sharedPreferences.getString("userRoleArray", "");
        Type type = new TypeToken<List<UserName_model>>() {
        }.getType();
        Type threadListType = new TypeToken<List<Message_model>>() {
        }.getType();
        Type roleListType = new TypeToken<List<String>>() {
        }.getType();

        List<UserName_model> userList = gson.fromJson(json, type);
        List<Message_model> threadlist = gson.fromJson(threadJson, threadListType);

        List<String> userRole = gson.fromJson(rolearray, roleListType);

        // If the current user's role is in the stored role list, every user except the current one
        // is offered. Otherwise only users holding at least one role from that list are offered.
        // An empty role list offers nobody.
        if (userRole.size() > 0) {
            if (userRole.contains(role)) {
                for (UserName_model model : userList) {

                    // Ids are compared as strings, so the numeric user id is turned into text
                    // first.
                    if (!USERID.equalsIgnoreCase(String.valueOf(model.getUserId()))) {

                        // Capitalises only the first letter, so "john" is shown as "John"; the
                        // click handler later matches this text against sender names ignoring
                        // case.
                        user.add(model.getUserName().toString().substring(0, 1).toUpperCase() + model.getUserName().toString().substring(1));
                    }
                }
            } else {

                for (UserName_model model : userList) {

                    for (String roles : userRole) {

                        if (model.getRoles().contains(roles)) {

                            user.add(model.getUserName().toString().substring(0, 1).toUpperCase() + model.getUserName().toString().substring(1));
                            // Stops after the first matching role so a user with several allowed
                            // roles appears once.
                            break;
                        }

                    }
                }
            }
        }

        // Names are sorted in String's natural, case-sensitive order.
        Collections.sort(user);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.alert_listlayout, user);
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int position) {
                String strName = String.valueOf(arrayAdapter.getItem(position));

                if (threadlist != null && threadlist.size() > 0) {

                    for (Message_model model : threadlist) {


                        // The loop does not break, so if several threads share the sender name,
                        // the last one in the stored list wins.
                        if (strName.equalsIgnoreCase(model.getSender_name())) {
                            Utility.model = model;
                        }
                    }
                }
                // A matched thread with a sender name opens its message list; otherwise the pick
                // starts a new message.
                if (Utility.model != null && Utility.model.getSender_name()!=null) {
                    Intent i = new Intent(context, MessageDetailListActivity.class);
                    i.putExtra("model", Utility.model);
                    context.startActivity(i);

                } else {
                    Intent go = new Intent(context, ComposeMsgActivity.class);
                    go.putExtra(username, strName);
                    go.putExtra("jobName",name);
                    go.putExtra("jobId",jobId);
                    context.startActivity(go);

                }

            }
        });


        AlertDialog userDialog = builder.create();
        userDialog.show();
        userDialog.setCanceledOnTouchOutside(false);
        userDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(15);
        // On a 1080 by 1920 screen the dialog becomes 648 by 768 pixels; the layout is set after
        // show() so that it takes effect on the created window.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.6);
        int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.4);
        userDialog.getWindow().setLayout(width, height);
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 50 trades image detail for a smaller upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();

        return b;

    }

    public static byte[] convertPdfToByte(Context context, Uri path) {
        File PDF = new File(path.getPath());
        // Clearing the shared field first keeps a failed read from returning the previous call's
        // bytes.
        bytes = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Offers PDF, gallery and camera as the media source; whichever is picked, the result comes
     * back to the calling activity's onActivityResult.
     */
    public static void showPictureDialog(final Context context) {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(context);
        pictureDialog.setTitle("Choose Media");
        String[] pictureDialogItems = {
        "Pdf",
        "Add Image",
        "Camera",

        };

        pictureDialog.setItems(pictureDialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cases follow the order of pictureDialogItems, so reordering that array needs
                // the same change here.
                switch (which) {
                    case 0:

                        ChooseFileFromPhone(context);
                        break;
                    case 1:


                        choosePhotoFromGallary(context);
                        break;

                    case 2:

                        takePhotoFromCamera(context);
                        break;

                }
            }
        });
        pictureDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = pictureDialog.create();

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(15);
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);

    }


    public static void choosePhotoFromGallary(Context context) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        ((SendImagePdfActivity) context).startActivityForResult(galleryIntent, GALLERY);
    }

    private static void takePhotoFromCamera(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ((SendImagePdfActivity) context).startActivityForResult(intent, CAMERA);
    }

    private static void ChooseFileFromPhone(Context context) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        ((SendImagePdfActivity) context).startActivityForResult(intent, FILE);
    }

    /**
     * Saves the bitmap into the device's shared image collection under the title "Title" and
     * returns the content URI string that MediaStore gives back, parsed into a Uri.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Shows the progress dialog, then sends a PATCH to BASE_URL + "user/{id}?_format=json" to
     * store the channel id on that user; for user_id "42" the path is "user/42?_format=json". The
     * dialog is dismissed on both success and error, and an error is also shown as a toast.
     */
    public static void saveChannelId(String channelid, String user_id, final Context context, final ProgressDialog pDialog) {
        RequestQueue requestQueue = getRequestQueue(context);
        pDialog.show();
        JSONObject jsonBody = paramsChannelId(channelid);
        Log.i("Log", "Responce channel id: " + user_id);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, BASE_URL + "user/" + user_id + "?_format=json", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i("Log", "Responce channel id: " + jsonObject.toString());

                        try {
                            pDialog.dismiss();
                        } catch (Exception e) {
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                        }


                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Log", "Error Responce from APi: " + error.toString());
                        Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                        if (pDialog.isShowing())
                            pDialog.dismiss();


                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Session cookie and CSRF token are read from preferences on each send; either one
                // is sent as an empty string if it was never stored.
                SharedPreferences sharedPreferences = context.getSharedPreferences(sharedpreference_value, Context.MODE_PRIVATE);
                String cookie = sharedPreferences.getString("Cookies", "");
                String token = sharedPreferences.getString("csrfToken", "");
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Cookie", cookie);
                params.put("X-CSRF-Token", token);
                return params;
            }
        };

        // A 50-second timeout with one retry and a backoff multiplier of 1, so the retry gets the
        // same timeout again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1));
        requestQueue.add(jsonObjectRequest);

    }


    /**
     * Wraps the id in the list-of-values shape the user field expects: "abc" becomes
     * {"field_channelid":[{"value":"abc"}]}.
     */
    private static JSONObject paramsChannelId(String channelid) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("value", channelid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(jsonObject);
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("field_channelid", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject1;
    }
}
