/*
 * Lets the user record a plant against a job, reusing the material form layout with its header set
 * to "PLANT". On creation it fetches the plant list into a spinner, where plant_list index 0 is a
 * "Select Plant" placeholder with no id; validation and createJSon both index plant_list by the
 * spinner's selected position. A valid submit posts a new job_plant record with the job id from
 * the arguments, the chosen plant id, the quantity and the description. A successful save returns
 * to HomeFragment for the same job and resets the host MainActivity's drawer, title and job
 * buttons. Both requests keep their progress dialogs in the shared dialog field.
 */
package com.belbetix.mmg.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.belbetix.mmg.Adapter.AddMaterial_Adapter;
import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.Model.Material_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPlant extends Fragment {

    private Button submitBtn;
    private Spinner spinner;
    /**
     * Set only when the list reply is parsed, in spinner order with the placeholder at index 0. It
     * is null before that, which validation avoids by checking the position first.
     */
    private ArrayList<Material_model> plant_list;
    private TextView header_des;
    private TextView headerPlant;
    private RelativeLayout quan_layout;

    EditText desEdittxt;
    EditText edit_quan;
    String jobId;
    private LinearLayout main_layout;
    ArrayList<Material_model> list;
    private Utility utility;
    private Activity mActivity;
    /**
     * Opened from Utility.sharedpreference_value; submitPlant reads the cookie and CSRF token from
     * it when the request is sent.
     */
    SharedPreferences prefs;
    /**
     * Shared by getPlant and submitPlant; each listener dismisses whatever dialog the field holds
     * when it runs.
     */
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the same add_material layout as the material screen; the header text is changed
        // below.
        View view = inflater.inflate(R.layout.add_material, container, false);
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.hom1);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        header_des = view.findViewById(R.id.header_des);
        headerPlant = view.findViewById(R.id.header_material);
        submitBtn = view.findViewById(R.id.submit);
        edit_quan = view.findViewById(R.id.edit_quan);
        desEdittxt = view.findViewById(R.id.editdesc);
        quan_layout = view.findViewById(R.id.quan_layout);
        main_layout = view.findViewById(R.id.main_layout);
        prefs = getActivity().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);

        // A "jobId" argument is required. It becomes field_job in the posted record and is passed
        // on to HomeFragment after a successful save.
        jobId = getArguments().getString("jobId");

        headerPlant.setText("PLANT");
        utility = new Utility();
        mActivity = getActivity();


        // The fetch runs without blocking. Until its reply sets the adapter, the spinner has no
        // selection and every submit is rejected.
        getPlant(getActivity());

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // submitPlant is reached only with an id-bearing selection and a non-empty
                // quantity, both of which createJSon reads again.
                if (validation()) {
                    Utility.hideKeyboard(getActivity());
                    submitPlant();
                }
            }
        });

        // click listener to hide keyboard

        main_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(getActivity());
            }
        });
        return view;
    }

    //method to validate fields
    private boolean validation() {
        int position = spinner.getSelectedItemPosition();

        // Until the list has loaded there is no selection, and no plant is chosen either.
        if (position < 0 || plant_list.get(position).getId() == null) {
            Toast.makeText(getActivity(), "Select Plant", Toast.LENGTH_LONG).show();
            return false;
        } else if (edit_quan.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), "Select quantity", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


    //method to get all plants
    private ArrayList<Material_model> getPlant(final Context context) {
        new Utility();
        // Sends a GET to list/plants and fills plant_list when the reply is parsed. The returned
        // value is plant_list as it was at queue time, before the reply.
        RequestQueue queue = Utility.getRequestQueue(context);
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        String materialUrl = Utility.BASE_URL + "list/" + "plants";
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.GET, materialUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("Responce", "Array: " + response.length());

                        try {
                            // Rebuilt on each reply, with the placeholder first; its null id is
                            // what validation treats as no choice.
                            plant_list = new ArrayList<>();
                            Material_model select_plant_obj = new Material_model();
                            select_plant_obj.setName("Select Plant");
                            plant_list.add(select_plant_obj);
                            for (int i = 0; i < response.length(); i++) {
                                Material_model obj = new Material_model();
                                JSONObject jsonObject = response.getJSONObject(i);
                                // getString turns a numeric nid into a string, so 7 becomes "7". A
                                // missing nid or title throws, so no adapter is set and the
                                // spinner stays empty.
                                obj.setId(jsonObject.getString("nid"));
                                obj.setName(jsonObject.getString("title"));
                                plant_list.add(obj);
                            }
                            if (plant_list != null && plant_list.size() > 0) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // The adapter wraps plant_list itself, so spinner position i is
                                // plant_list index i. Unlike the material screen, no prompt is
                                // set.
                                AddMaterial_Adapter adapter = new AddMaterial_Adapter(context, android.R.layout.simple_spinner_item, plant_list);
                                spinner.setAdapter(adapter);
                            }
                        } catch (Exception e) {
                            // After a parse error the dialog closes and the spinner keeps no
                            // adapter, so validation keeps showing "Select Plant".
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.i("Exception", "Exception from GetJob List" + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed fetch is not retried, and the form cannot be submitted until
                        // the screen is opened again.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.i("Error", "Exception from GetJob List" + error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // This request reads its cookie from the "Login" preferences file and sends no
                // CSRF token. The save request reads both values from prefs.
                SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String sessionId = sp.getString("Cookies", "");

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", sessionId);
                return headers;
            }
        };

        // One attempt with a 100000 ms timeout and no retries.
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue's cache is cleared so a stored list is never served.
        queue.getCache().clear();
        queue.add(jsonArrayReq);
        return plant_list;
    }

    //method for call submitPlant API
    private void submitPlant() {
        // Builds the payload from the current form, shows a progress dialog that cannot be
        // cancelled, and queues a POST to node?_format=json. Both the success and error listeners
        // close that dialog.
        RequestQueue requestQueue = Utility.getRequestQueue(getActivity());
        dialog = ProgressDialog.show(getActivity(), null, "Please wait ...", true);
        JSONObject jsonObject = createJSon();
        Log.i("Log", "Add plant json: " + jsonObject.toString());

        String url = ((Utility.BASE_URL + "node?_format=json"));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "Add plant responce: " + response);
                // The screen may have been left while the reply was on its way.
                if (getActivity() == null) {
                    return;
                }

                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // hiding keyboard
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                try {
                    if (response.has("status")) {
                        JSONArray statusArray = response.getJSONArray("status");
                        // The first "status" element's "value" decides success. If it is absent or
                        // not boolean, the call throws and the catch tells the save failed.
                        Boolean status = statusArray.getJSONObject(0).getBoolean("value");
                        if (status) {
                            Toast.makeText(getActivity(), "Plant save successfully", Toast.LENGTH_SHORT).show();
                            // On success a new HomeFragment carrying the same jobId replaces this
                            // screen in container_body.
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            HomeFragment homeFragment = new HomeFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("jobId", jobId);
                            homeFragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.container_body, homeFragment);
                            // The host views are switched only after the commit: nav_home is
                            // checked, the title becomes "Home", close_job is shown and enabled,
                            // and clear_sign is hidden.
                            fragmentTransaction.commit();
                            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle("Home");
                            ((MainActivity) getActivity()).close_job.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).clear_sign.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).close_job.setEnabled(true);

                        } else {
                            // A false status and a reply without "status" both end in this same
                            // failure toast.
                            Toast.makeText(getActivity(), "Plant not save successfully ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Plant not save successfully ", Toast.LENGTH_SHORT).show();
                    }
                    // Closed after the outcome is handled, so the dialog covers the fragment swap.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Reached on any parse error, such as an empty "status" array; the dialog
                    // closes and the failure toast is shown.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "Plant not save successfully ", Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles network and HTTP errors, timeouts included. The toast needs an attached
                // activity, but the dialog is closed either way.
                Log.i("Log", "Error Responce from APi: " + error.toString());
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url,
                jsonObject,
                responseListener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Read when the request is sent. Missing values become empty header strings.
                String sessionId = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", sessionId);
                headers.put("X-CSRF-Token", csrfToken);
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Combined with the policy above, the save is tried once for up to 100 seconds, and its
        // reply is not cached.
        jsonObjReq.setShouldCache(false);
        requestQueue.add(jsonObjReq);
    }

    //method to create json for plants
    private JSONObject createJSon() {
        // Each field is a one-element array of an object keyed "value" or "target_id". For plant
        // id "7", quantity "2" and description "pump", this yields
        // {"type":[{"target_id":"job_plant"}],"title":[{"value":"Default
        // title"}],"body":[{"value":"pump"}],"field_job":[{"target_id":jobId}],"field_plant":[{"target_id":"7"}],"field_quantity":[{"value":"2"}]}.
        JSONArray type_array = new JSONArray();
        JSONArray title_array = new JSONArray();
        JSONArray body_array = new JSONArray();
        JSONArray job_array = new JSONArray();
        JSONArray plant_array = new JSONArray();
        JSONArray quantity_array = new JSONArray();

        JSONObject type_obj = new JSONObject();
        try {
            // Type marker for a plant record; the material screen posts "job_material" to the same
            // endpoint.
            type_obj.put("target_id", "job_plant");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject title_obj = new JSONObject();
        try {
            // The same constant title is sent for every plant record.
            title_obj.put("value", "Default title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject body_obj = new JSONObject();
        try {
            body_obj.put("value", desEdittxt.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject job_obj = new JSONObject();
        try {
            job_obj.put("target_id", jobId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject plant_obj = new JSONObject();
        try {
            Log.i("Log", "spinner value: " + plant_list.get(spinner.getSelectedItemPosition()).getId());
            // The position was validated in the same click, so it never points at the placeholder
            // at index 0.
            plant_obj.put("target_id", plant_list.get(spinner.getSelectedItemPosition()).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject quantity_obj = new JSONObject();
        try {
            // The quantity goes out as a JSON string exactly as typed.
            quantity_obj.put("value", edit_quan.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        type_array.put(type_obj);
        title_array.put(title_obj);
        body_array.put(body_obj);
        job_array.put(job_obj);
        plant_array.put(plant_obj);
        quantity_array.put(quantity_obj);

        JSONObject job_object = new JSONObject();
        try {
            job_object.put("type", type_array);
            job_object.put("title", title_array);
            job_object.put("body", body_array);
            job_object.put("field_job", job_array);
            job_object.put("field_plant", plant_array);
            job_object.put("field_quantity", quantity_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return job_object;
    }
}
