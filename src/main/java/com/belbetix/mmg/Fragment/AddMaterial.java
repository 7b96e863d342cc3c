/*
 * Lets the user attach a material to a job. On creation it fetches the material list from the
 * server into a spinner; on submit it checks the form and posts a new record linking the chosen
 * material, the typed quantity and the description to the job id from the arguments. The list
 * reply fills material_list, whose first entry is a placeholder with no id, and both validation
 * and createJSon index that list by the spinner's selected position. Both requests keep their
 * progress dialog in the shared dialog field and dismiss it from their listeners. A successful
 * save swaps in HomeFragment for the same job and resets the host MainActivity's drawer, title and
 * job buttons.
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

public class AddMaterial extends Fragment {

    private Button submitBtn;
    private Spinner spinner;
    /**
     * Filled only by the list listener in getMaterial, in spinner order: index 0 is the
     * placeholder with a null id, and index i+1 holds the i-th server entry. It stays null until a
     * reply is parsed, so readers must first make sure the spinner has a selection.
     */
    private ArrayList<Material_model> material_list;
    private TextView header_des;
    private TextView headerPlant;

    EditText desEdittxt;
    EditText edit_quan;
    LinearLayout main_layout;
    ArrayList<Material_model> list;
    private Utility utility;
    private Activity mActivity;
    String jobId;
    /**
     * Opened from Utility.sharedpreference_value in onCreateView; the save request reads the
     * session cookie and CSRF token from it when it sends.
     */
    SharedPreferences prefs;
    /**
     * Both getMaterial and submitMaterial store their progress dialog here, and each listener
     * reads the field at the moment it runs.
     */
    ProgressDialog dialog;

    public AddMaterial() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_material, container, false);
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.hom1);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        header_des = view.findViewById(R.id.header_des);
        headerPlant = view.findViewById(R.id.header_material);
        submitBtn = view.findViewById(R.id.submit);
        desEdittxt = view.findViewById(R.id.editdesc);
        edit_quan = view.findViewById(R.id.edit_quan);
        prefs = getActivity().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
        main_layout = view.findViewById(R.id.main_layout);

        // The caller must supply a "jobId" argument. It goes into the saved record as the job
        // reference and is handed on to HomeFragment after a successful save.
        jobId = getArguments().getString("jobId");

        utility = new Utility();
        mActivity = getActivity();

        // Starts the fetch without waiting for it. Until the reply arrives and the adapter is set,
        // the spinner is empty and validation rejects every submit.
        getMaterial(getActivity());

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a valid form reaches submitMaterial, whose JSON builder relies on a real
                // selection that has an id.
                if (validation()) {
                    Utility.hideKeyboard(getActivity());
                    submitMaterial();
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

    // method for validation
    private boolean validation() {
        // Position 0 is the "Select Material" placeholder, which is never given an id, so a null
        // id means nothing has been picked yet. Until the list has loaded there is no selection.
        int position = spinner.getSelectedItemPosition();

        if (position < 0 || material_list.get(position).getId() == null) {
            Toast.makeText(getActivity(), "Select Material", Toast.LENGTH_LONG).show();
            return false;
        } else if (edit_quan.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity(), "Select quantity", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    //method for call submitMaterial API
    private void submitMaterial() {
        // Builds the payload from the current form, shows a progress dialog that cannot be
        // cancelled, and queues a POST to node?_format=json. The reply reaches responseListener or
        // errorListener, and both of them close the dialog.
        RequestQueue requestQueue = Utility.getRequestQueue(getActivity());
        dialog = ProgressDialog.show(getActivity(), null, "Please wait ...", true);
        JSONObject jsonObject = createJSon();
        Log.i("Log", "Add material json: " + jsonObject.toString());

        String url = ((Utility.BASE_URL + "node?_format=json"));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("Log", "Add material responce: " + response);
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
                        Boolean status = statusArray.getJSONObject(0).getBoolean("value");
                        // A missing or non-boolean "value" throws, and the catch tells the save
                        // failed. A successful reply looks like {"status":[{"value":true}]}.
                        if (status) {
                            Toast.makeText(getActivity(), "Material save successfully", Toast.LENGTH_SHORT).show();
                            // On success the add screen is replaced in container_body by a new
                            // HomeFragment that receives the same jobId.
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            HomeFragment homeFragment = new HomeFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("jobId", jobId);
                            homeFragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.container_body, homeFragment);
                            // After the commit, the host is switched to its Home state: nav_home
                            // is checked, the title becomes "Home", close_job is shown and
                            // enabled, and clear_sign is hidden.
                            fragmentTransaction.commit();
                            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle("Home");
                            ((MainActivity) getActivity()).close_job.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).clear_sign.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).close_job.setEnabled(true);
                        } else {
                            // A "status" value of false gives the same failure toast as a reply
                            // with no "status" at all. In both cases the dialog is closed just
                            // below.
                            Toast.makeText(getActivity(), "Material not save successfully ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Material not save successfully ", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes only after the outcome is handled, so it stays up while
                    // the fragment is swapped.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any parse error lands here, for example an empty "status" array or a
                    // non-boolean value. The dialog closes and the failure toast is shown.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "Material not save successfully ", Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for network and HTTP errors, including the timeout set below. The toast is
                // skipped once the fragment has no activity, but the dialog is still closed.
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
                // Read when the request is sent, not when the form opened. A missing entry is sent
                // as an empty header value.
                String sessionId = prefs.getString("Cookies", "");
                String csrfToken = prefs.getString("csrfToken", "");

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", sessionId);
                headers.put("X-CSRF-Token", csrfToken);
                return headers;
            }
        };

        // for retry policy
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With the policy above (a 100000 ms timeout and 0 retries), a save is tried once and
        // gives up after 100 seconds without a reply. Its result is never taken from the cache.
        jsonObjReq.setShouldCache(false);
        requestQueue.add(jsonObjReq);
    }

    //method to create json for material
    private JSONObject createJSon() {
        // Every field is a one-element array holding an object keyed "value" or "target_id". For
        // material id "42", quantity "3" and description "box", the result is
        // {"type":[{"target_id":"job_material"}],"title":[{"value":"Default
        // title"}],"body":[{"value":"box"}],"field_job":[{"target_id":jobId}],"field_material":[{"target_id":"42"}],"field_quantity":[{"value":"3"}]}.
        JSONArray type_array = new JSONArray();
        JSONArray title_array = new JSONArray();
        JSONArray body_array = new JSONArray();
        JSONArray job_array = new JSONArray();
        JSONArray material_array = new JSONArray();
        JSONArray quantity_array = new JSONArray();

        JSONObject type_obj = new JSONObject();
        try {
            // Fixed type marker for this record. AddPlant posts to the same endpoint with
            // "job_plant".
            type_obj.put("target_id", "job_material");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject title_obj = new JSONObject();
        try {
            // Every record gets the same constant title; only body, job, material and quantity
            // vary.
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

        JSONObject material_obj = new JSONObject();
        try {
            Log.i("Log", "spinner value: " + material_list.get(spinner.getSelectedItemPosition()).getId());
            // validation checked this position in the same click, so it points at an entry with an
            // id, never at the placeholder at index 0.
            material_obj.put("target_id", material_list.get(spinner.getSelectedItemPosition()).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject quantity_obj = new JSONObject();
        try {
            // The quantity is stored as raw text, a JSON string, not a parsed number.
            quantity_obj.put("value", edit_quan.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        type_array.put(type_obj);
        title_array.put(title_obj);
        body_array.put(body_obj);
        job_array.put(job_obj);
        material_array.put(material_obj);
        quantity_array.put(quantity_obj);

        JSONObject job_object = new JSONObject();
        try {
            job_object.put("type", type_array);
            job_object.put("title", title_array);
            job_object.put("body", body_array);
            job_object.put("field_job", job_array);
            job_object.put("field_material", material_array);
            job_object.put("field_quantity", quantity_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return job_object;
    }

    //method to get all materials
    private ArrayList<Material_model> getMaterial(final Context context) {
        new Utility();
        // Queues a GET to list/materials and fills material_list later, in the listener. The value
        // returned is the field as it stood when the request was queued, not the fetched list.
        RequestQueue queue = Utility.getRequestQueue(context);
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        String materialUrl = Utility.BASE_URL + "list/" + "materials";
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(Request.Method.GET, materialUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("Responce", "Array: " + response.length());
                        try {
                            // The list is rebuilt on every reply. It starts with the placeholder,
                            // whose id stays null so that validation treats it as no choice.
                            material_list = new ArrayList<>();
                            Material_model select_material_obj = new Material_model();
                            select_material_obj.setName("Select Material");
                            material_list.add(select_material_obj);
                            for (int i = 0; i < response.length(); i++) {
                                Material_model obj = new Material_model();
                                JSONObject jsonObject = response.getJSONObject(i);
                                // getString turns a numeric nid into text, so 42 becomes "42",
                                // which is later sent as target_id. A missing nid or title throws
                                // and skips to the catch, leaving the spinner without an adapter.
                                obj.setId(jsonObject.getString("nid"));
                                obj.setName(jsonObject.getString("title"));
                                material_list.add(obj);
                            }
                            if (material_list != null && material_list.size() > 0) {
                                // The adapter wraps this same list, so spinner position i is
                                // material_list index i.
                                AddMaterial_Adapter adapter = new AddMaterial_Adapter(context, android.R.layout.simple_spinner_item, material_list);
                                spinner.setPrompt("Select Material");
                                spinner.setAdapter(adapter);

                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            // After a parse failure no adapter is set. The spinner then has no
                            // selection and validation keeps asking the user to select a material.
                            Log.i("Exception", "Exception from GetJob List" + e.toString());
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed fetch is not retried. material_list stays as it was and the
                        // spinner stays empty, so submits keep being rejected.
                        Log.i("Error", "Exception from GetJob List" + error);

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // The list request takes its cookie from the "Login" preferences file and sends no
                // CSRF token, unlike the save request, which reads prefs.
                SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String sessionId = sp.getString("Cookies", "");

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", sessionId);
                return headers;
            }
        };

        // A single attempt with a 100000 ms timeout and no retries.
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue's cache is cleared before adding, so the list always comes from the network.
        queue.getCache().clear();
        queue.add(jsonArrayReq);
        return material_list;
    }
}
