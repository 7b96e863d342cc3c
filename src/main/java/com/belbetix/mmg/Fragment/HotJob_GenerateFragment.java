/*
 * Closes a hot-work permit: the screen shows the permit's date and start and end times, then
 * collects a signature, a name and a number of hours. The hours come from a dialog opened by
 * tapping the underlined part of the note text. Submit checks these inputs and uploads the
 * signature as JPEG bytes. The file id in the reply is then sent in a JSON PATCH that sets the
 * node's type, closed status, image, name and hours. selectedQuantity is shared by the dialog, the
 * checks and the PATCH body, and the progress dialog stays open across both requests.
 */
package com.belbetix.mmg.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects arguments jobId, nid, field_permit_number, field_datetime_start and field_datetime_end.
 * Both datetime strings are split on "T" in onCreateView, so they must be present and contain a
 * time part after the "T".
 */
public class HotJob_GenerateFragment extends Fragment {

    private TextView PermitCode;
    /**
     * The field shares its type's name; in expressions such as SignaturePad.clear() Java resolves
     * the simple name to this field, not the class.
     */
    public SignaturePad SignaturePad;
    private Button Submit;
    private TextView date;
    private EditText Name;
    private ListView lv;
    private TextView textview;
    LinearLayout main_layout;
    private TextView start_time;
    private TextView end_time;
    /**
     * jobId is only passed back to HomeFragment, nidValue forms the PATCH URL, and fidValue holds
     * the file id returned by the signature upload.
     */
    String jobId, nidValue, fidValue, pidValue;
    /**
     * Opened by submitSignature and dismissed by whichever callback ends the upload-then-PATCH
     * chain.
     */
    ProgressDialog dialog;
    /**
     * Kept as a field so the same span can be reattached when the note text is rebuilt after an
     * hour is picked.
     */
    ClickableSpan myClickableSpan;
    private Spinner dropdown;
    SharedPreferences prefs;
    ImageView imageview;
    private Utility utility;
    String datetime_start, datetime_end;

    /**
     * The choices listed in the hours dialog; the adapter shows each Integer through toString.
     */
    Integer[] int_numbers = {1, 2, 3, 4, 5,
            6, 7, 8, 9, 10,
            11, 12, 13, 14,
            15, 16, 17, 18,
            19, 20, 21, 22,
            23, 24};

    /**
     * Allows digits only but also matches the empty string, so the submit check tests for ""
     * separately.
     */
    String regexStr = "^[0-9]*$";
    /**
     * Stays empty until the user picks an hour, and Submit refuses to go on while it is empty.
     */
    String selectedQuantity = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hot_job__generate, container, false);
        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens rather than being
        // covered by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.hom1);
        PermitCode = (TextView) view.findViewById(R.id.permit_code);
        SignaturePad = (SignaturePad) view.findViewById(R.id.signaturePad);
        Submit = (Button) view.findViewById(R.id.submit);
        Name = (EditText) view.findViewById(R.id.name);
        textview = (TextView) view.findViewById(R.id.notif1);
        main_layout = (LinearLayout) view.findViewById(R.id.main_layout);
        date = (TextView) view.findViewById(R.id.date);
        start_time = (TextView) view.findViewById(R.id.start_time);
        end_time = (TextView) view.findViewById(R.id.end_time);
        utility = new Utility();

        jobId = getArguments().getString("jobId");
        nidValue = getArguments().getString("nid");
        pidValue = getArguments().getString("field_permit_number");
        datetime_start = getArguments().getString("field_datetime_start");
        datetime_end = getArguments().getString("field_datetime_end");

        // Text before the "T" is shown as the date, and text after it goes to convertInto12Hours,
        // so a time part of 14:30:00 shows as 02:30 PM.
        String[] date_time = datetime_start.split("T");
        date.setText(date_time[0]);
        String formattedTimeStart = "<b>Start Time : </b> " + convertInto12Hours(date_time[1]);
        start_time.setText(Html.fromHtml(formattedTimeStart));

        String[] end_date_time = datetime_end.split("T");
        String formattedTimeEnd = "<b>End Time : </b> " + convertInto12Hours(end_date_time[1]);
        end_time.setText(Html.fromHtml(formattedTimeEnd));


        PermitCode.setText(pidValue);

        // Tapping the layout background closes the keyboard.
        main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(getActivity());
            }
        });
        SignaturePad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                // Returning false leaves the event unconsumed, so the pad still receives the touch
                // and draws the stroke.
                return false;
            }
        });

        ((MainActivity) getActivity()).close_job.setVisibility(View.GONE);
        ((MainActivity) getActivity()).clear_sign.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).clear_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's clear_sign control is pointed at this fragment's pad while this
                // screen is shown.
                SignaturePad.clear();
            }
        });

        // The clickable range is found by searching the combined text for the first "_" and the
        // first "hours", so it depends on what these string resources contain at runtime.
        textview.setText(getString(R.string.note_hotwork1) + " " + getString(R.string.int_num) + " " + getString(R.string.last_text));

        int start = textview.getText().toString().indexOf("_");
        int end = textview.getText().toString().indexOf("hours");

        textview.setMovementMethod(LinkMovementMethod.getInstance());
        // Setting the text again with BufferType.SPANNABLE makes getText return a Spannable, which
        // the cast below needs before spans can be added.
        textview.setText(textview.getText().toString(), TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) textview.getText();

// Creating our new clickable object
        myClickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Utility.hideKeyboard(getActivity());
                // Tapping the underlined hours opens the list of 1 to 24.
                showQuantityDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in black and underlined instead of the default link colour.
                ds.setColor(getContext().getResources().getColor(R.color.black));
                ds.setUnderlineText(true);
            }
        };
        // With SPAN_EXCLUSIVE_EXCLUSIVE the range runs from start up to but not including end.
        mySpannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Setting the span to ur TextView
        mySpannable.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        Submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(getActivity());
                // Checks run in order (signature, then name, then hours); the first one that fails
                // shows a toast and nothing is sent.
                if (SignaturePad.isEmpty() == true) {
                    Toast.makeText(getActivity(), "Please input your signature", Toast.LENGTH_SHORT).show();
                } else {
                    if (Name.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "Please enter name", Toast.LENGTH_SHORT).show();
                    } else {
                        if (selectedQuantity.equalsIgnoreCase("") || !selectedQuantity.matches(regexStr)) {
                            Toast.makeText(getActivity(), "Please select hours", Toast.LENGTH_SHORT).show();
                        } else {

                            Bitmap bitmap = SignaturePad.getSignatureBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Quality 100 is the maximum JPEG quality setting; the compressed
                            // bytes become the upload body.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] imageInByte = stream.toByteArray();
                            // Nothing is uploaded if compression produced no bytes.
                            if (imageInByte.length > 0) {
                                submitSignature(getActivity(), imageInByte);
                            }

                        }
                    }

                }

            }
        });

        return view;
    }

    /**
     * Converts a 24-hour "HH:mm:ss" string to "hh:mm aa", for example 09:05:00 to 09:05 AM. If
     * parsing fails the stack trace is printed and "" is returned. parse reads from the start of
     * the string, so extra text after the seconds is ignored.
     */
    private String convertInto12Hours(String time) {
        String output = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date date = sdf.parse(time);
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
            output = dateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    private void showQuantityDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        getLayoutInflater();

        //make ArrayAdapter which find values from array
        final ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.alert_listlayout, int_numbers);

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // which is the row position, so position 7 gives the value 8 because the array starts at
        // 1.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                selectedQuantity = String.valueOf(arrayAdapter.getItem((which)));
                // Rewrites the note with the chosen number between underscores, for example "_8_",
                // so the span range can be found again.
                textview.setText(getString(R.string.note_hotwork1) + " _" + selectedQuantity + "_ " + getString(R.string.last_text));
                // The span bounds are recomputed because the text length changes with the chosen
                // number.
                int start = textview.getText().toString().indexOf("_");
                int end = textview.getText().toString().indexOf("hours");

                textview.setMovementMethod(LinkMovementMethod.getInstance());
                Spannable mySpannable = (Spannable) textview.getText();
                mySpannable.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mySpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 15, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }});
        AlertDialog dialog = builder.create();
        dialog.show();
        // After this the dialog closes only through the cancel button, the back key or a row
        // choice, not a tap outside it.
        dialog.setCanceledOnTouchOutside(false);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextSize(10);
        // Width and height here are in pixels.
        dialog.getWindow().setLayout(420, 600);
    }

    /**
     * First step of the submit chain: posts the JPEG bytes as a file upload. On a reply that
     * contains "fid" it calls submitHotjob and leaves the progress dialog open for that step.
     */
    private void submitSignature(final Context context, final byte[] imageInByte) {

        RequestQueue requestQueue = Utility.getRequestQueue(context);
        dialog = ProgressDialog.show(context, null,
                "Please wait ...", true);
        // The upload URL is BASE_URL followed by the instance's fileurl value.
        String url = Utility.BASE_URL + utility.fileurl;

        //Creating a json request with socket timeout
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, url, null, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("Log", "Image signature responce: " + jsonObject.toString());
                try {
                    // "fid" is an array of objects with a "value"; the loop overwrites fidValue,
                    // so with several entries the last one is used.
                    if (jsonObject.has("fid")) {
                        JSONArray array = jsonObject.getJSONArray("fid");
                        for (int i = 0; i < array.length(); i++) {
                            fidValue = array.getJSONObject(i).getString("value");
                        }
                        Log.i("Log", "valuefid:   " + fidValue);
                        // The dialog is not dismissed here; submitHotjob's callbacks close it.
                        submitHotjob(getActivity(), fidValue);
                    } else {
                        // A reply without "fid" ends the chain: the dialog is closed and a failure
                        // toast is shown.
                        dialog.dismiss();
                        Toast.makeText(context, "HotJob not saved ", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception while reading the reply ends the chain the same way.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(context, "HotJob not saved ", Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "Error Responce from APi: " + error.toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(context, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() {
                // Sends the raw JPEG bytes as the request body in place of JSON.
                return imageInByte;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The session cookie and CSRF token are read from the "Login" preferences and
                // default to "" when absent.
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "Login", Context.MODE_PRIVATE);
                String cookie = prefs.getString("Cookies", "");
                String csrf = prefs.getString("csrfToken", "");

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/octet-stream");
                headers.put("Cookie", cookie);
                headers.put("X-CSRF-TOKEN", csrf);
                // Tells the server to store the body as a file named filename.jpg, together with
                // the octet-stream content type.
                headers.put("Content-Disposition", "file; filename=\"filename.jpg\"");
                return headers;
            }
        };
        // Timeout of 100000 ms with 0 retries, so a slow upload is not sent a second time.
        jor.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jor.setShouldCache(false);
        requestQueue.add(jor);
    }

    /**
     * Second step: PATCHes node nidValue with the body from createUpdateJson. On success it
     * returns to HomeFragment and removes the stored permit keys, and every branch dismisses the
     * progress dialog.
     */
    private void submitHotjob(final Context context, String signImageId) {
        RequestQueue mRequestQueue = Utility.getRequestQueue(getActivity());
        JSONObject updateHotJob = createUpdateJson(signImageId);
        // For example, nid 42 gives BASE_URL + "node/42?_format=json".
        String url = Utility.BASE_URL + "node/" + nidValue + "?_format=json";
        JsonObjectRequest patchRequest = new JsonObjectRequest(Request.Method.PATCH, url, updateHotJob,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject submitHotjob_respnce) {
                        Log.v("patchapi", "submithot" + submitHotjob_respnce);
                        // Closes the soft keyboard before leaving this screen.
                        InputMethodManager inputManager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                                0);
                        try {
                            if (submitHotjob_respnce.has("status")) {
                                JSONArray jsonArray = submitHotjob_respnce.getJSONArray("status");
                                // Success is decided only by the first element's boolean "value".
                                Boolean status = Boolean.valueOf(jsonArray.getJSONObject(0).getBoolean("value"));
                                if (status) {
                                    Toast.makeText(getActivity(), "Hot Works completed",
                                            Toast.LENGTH_SHORT).show();
                                    // Swaps this fragment for a HomeFragment that receives the
                                    // same jobId.
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    HomeFragment fragmentMain = new HomeFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("jobId", jobId);
                                    fragmentMain.setArguments(bundle);
                                    fragmentTransaction.replace(R.id.container_body, fragmentMain);
                                    fragmentTransaction.commit();
                                    ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                                    ((MainActivity) getActivity()).getSupportActionBar().setTitle("Home");
                                    ((MainActivity) getActivity()).close_job.setVisibility(View.VISIBLE);
                                    ((MainActivity) getActivity()).clear_sign.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).close_job.setEnabled(true);
                                    // Hides Submit so the user cannot send again from this view.
                                    Submit.setVisibility(View.INVISIBLE);
                                    // Removes the stored node id and permit number from "Login".
                                    // apply writes them in the background.
                                    SharedPreferences.Editor editor = getContext().getSharedPreferences("Login", Context.MODE_PRIVATE).edit();
                                    editor.remove("nid");
                                    editor.remove("field_permit_number");
                                    editor.apply();

                                } else {
                                    Toast.makeText(getActivity(), "HotJob not saved ", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A reply without "status" counts as a failure.
                                Toast.makeText(getActivity(), "HotJob not saved ", Toast.LENGTH_SHORT).show();
                            }
                            // Runs after success or failure; an exception instead reaches the
                            // catch below, which also closes the dialog.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(getActivity(), "HotJob not saved ", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error ends the chain with the error text in a toast.
                Log.i("Log", "Error Responce from APi: " + error.toString());
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(getActivity(), "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Uses the same "Login" cookie and token as the upload. Header names are
                // case-insensitive in HTTP, so X-CSRF-Token and X-CSRF-TOKEN name the same header.
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "Login", Context.MODE_PRIVATE);
                String cookie = prefs.getString("Cookies", "");
                String csrf = prefs.getString("csrfToken", "");

                HashMap<String, String> headers = new HashMap<String, String>();
                // The JSON body comes from createUpdateJson through the JsonObjectRequest
                // constructor.
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookie);
                headers.put("X-CSRF-Token", csrf);


                return headers;
            }
        };
        // The same 100000 ms timeout with no retry, so the PATCH is not applied twice.
        patchRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        patchRequest.setShouldCache(false);
        mRequestQueue.add(patchRequest);
    }

    /**
     * Builds the PATCH body, where each field is an array holding one object, for example
     * {"type":[{"target_id":"hot_work"}],"field_status":[{"value":"closed"}],"field_image":[{"target_id":"12"}],"field_name":[{"value":"Ann"}],"field_hours_after":[{"value":"8"}]}.
     * The parameter hides the fidValue field. A JSONException only prints its trace, and a key
     * whose put failed is left out.
     */
    private JSONObject createUpdateJson(String fidValue) {
        JSONArray typeArray = new JSONArray(), statusArray = new JSONArray(), imageArray = new JSONArray(),
                nameArray = new JSONArray(), hoursAfterArray = new JSONArray();
        JSONObject typeObject = new JSONObject();
        try {
            typeObject.put("target_id", "hot_work");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        typeArray.put(typeObject);

        JSONObject statusObject = new JSONObject();
        try {
            statusObject.put("value", "closed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        statusArray.put(statusObject);

        JSONObject imageObject = new JSONObject();
        try {
            imageObject.put("target_id", fidValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imageArray.put(imageObject);

        JSONObject nameObject = new JSONObject();
        try {
            // The name is read from the EditText when the body is built, after the check that it
            // is not empty.
            nameObject.put("value", Name.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        nameArray.put(nameObject);

        JSONObject hoursAfterObject = new JSONObject();
        try {
            // The hours go out as a string such as "8", not as a number.
            hoursAfterObject.put("value", selectedQuantity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hoursAfterArray.put(hoursAfterObject);

        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("type", typeArray);
            mainObj.put("field_status", statusArray);
            mainObj.put("field_image", imageArray);
            mainObj.put("field_name", nameArray);
            mainObj.put("field_hours_after", hoursAfterArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObj;
    }
}
