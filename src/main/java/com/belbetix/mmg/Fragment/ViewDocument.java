/*
 * Shows either a job's documents grouped by category or the job's forms, depending on the "menu"
 * argument. onCreateView reads jobId, jobName and menu from the arguments and the job category
 * from preferences. It then compares menu against two string resources to choose getDucumentList
 * or JobFormList. The document path fills the first list with sorted category names; tapping one
 * collects that category's titles and document values and starts Document_PdfActivity. The form
 * path fills the second list; tapping a form adds Webview_Fragment to container_body on the back
 * stack, with jobId appended to the form URL. Both requests show a progress dialog and send the
 * stored session cookie.
 */
package com.belbetix.mmg.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.belbetix.mmg.Adapter.DocumentAdapter;
import com.belbetix.mmg.Adapter.JobFormAdapter;
import com.belbetix.mmg.Document_PdfActivity;
import com.belbetix.mmg.Model.ViewDocument_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewDocument extends Fragment
{
    private ListView listview,jobform_list;
    private String jobId,jobName,menu_title;
    private ProgressDialog dialog;
    private Utility utility;
    /**
     * Scratch object the parsing loop reassigns for each document; the category click loop
     * declares its own variable of the same name.
     */
    ViewDocument_model model=new ViewDocument_model();
    /**
     * Set by each successful document response and read by the category click listener; null until
     * then. JobFormList uses a local list of the same name instead.
     */
    private ArrayList<ViewDocument_model> document_list;
    private SharedPreferences prefs;
    String job_category;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_list, container, false);
        listview = (ListView)view.findViewById(R.id.document_list);
        jobform_list=(ListView)view.findViewById(R.id.jobform_list);
        prefs = getActivity().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
        // Sent as the job_category query parameter of the forms request; empty if nothing was
        // stored.
        job_category =prefs.getString(Utility.JOB_CATEGORY,"");
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            jobId = bundle.getString("jobId");
            jobName = bundle.getString("jobName");
            menu_title = bundle.getString("menu");
        }
        // The comparison ignores case; a menu value matching neither string loads nothing and
        // leaves both lists empty.
        if (menu_title.equalsIgnoreCase(getString(R.string.menu_viewdocument))){
            // The background is set on the hosting activity's window, not on this fragment's view.
            getActivity().getWindow().setBackgroundDrawableResource(R.drawable.hom1);
            getDucumentList(getActivity());
        }else if (menu_title.equalsIgnoreCase(getString(R.string.menu_jobforms))){
            getActivity().getWindow().setBackgroundDrawableResource(R.color.white);
            JobFormList(getActivity());
        }

        jobform_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewDocument_model viewDocument_model=(ViewDocument_model)parent.getItemAtPosition(position);
                Webview_Fragment fragment=new Webview_Fragment();
                Bundle bundle=new Bundle();
                // A field_url "F" with jobId "12" becomes "F?jobId=12"; the parameter is appended
                // with "?" whatever the URL already holds.
                bundle.putString("url",viewDocument_model.getField_url()+"?jobId="+jobId);
                bundle.putString("title",viewDocument_model.getTitle());

                bundle.putString("menu",menu_title);
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add rather than replace leaves this fragment's view under the web view, and the
                // back stack entry lets Back return to the list.
                fragmentTransaction.add(R.id.container_body, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's item text is taken as the category name for filtering.
                String category_name = parent.getItemAtPosition(position).toString();
                if(document_list!=null && document_list.size()>0) {
                    ArrayList<String> sort_title = new ArrayList<>();
                    ArrayList<String> sort_document = new ArrayList<>();
                    for (ViewDocument_model model : document_list) {
                        // The category match ignores case; titles and documents are appended
                        // together, so each index in the two lists refers to the same document.
                        if (model.getDocumentCategory().equalsIgnoreCase(category_name)) {
                            sort_title.add(model.getTitle());
                            sort_document.add(model.getDocumentDocumnet());
                        }
                    }
                    Intent intent= new Intent(getActivity(),Document_PdfActivity.class);
                    intent.putStringArrayListExtra("title",sort_title);
                    intent.putExtra("field_category",category_name);
                    // An ArrayList<String> passed to putExtra travels as a Serializable extra,
                    // unlike the titles sent with putStringArrayListExtra.
                    intent.putExtra("list",sort_document);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    /**
     * GETs the documents of jobId, keeps every entry in document_list for later filtering, and
     * binds the sorted distinct categories to the first list.
     */
    private void getDucumentList(Context context) {

        Utility utility = new Utility();

        RequestQueue queue = Utility.getRequestQueue(context);
        // Unlike JobFormList, this dialog is always created and is not set to ignore outside
        // touches.
        dialog = ProgressDialog.show(context, null, "Please wait ...", true);
        JsonArrayRequest jr = new JsonArrayRequest(Request.Method.GET, utility.BASE_URL+"list/documents/"+jobId, null,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response)
                    {
                        Log.i("Responce document","job_id_Array: "+response);
                        // An empty array only closes the dialog and leaves the list without an
                        // adapter.
                        if(response.length() >0)
                        {
                            try
                            {
                                // Replaced on every response, so category taps filter only the
                                // latest documents.
                                document_list=new ArrayList<>();
                                // Process the JSON
                                HashSet<String> hashSet =new HashSet<>();
                                HashSet<String> hashSetTitle =new HashSet<>();
                                TreeSet<String> treeSet= new TreeSet<>();
                                for(int i=0; i<response.length(); i++)
                                {
                                    // Get current json object
                                       model=new ViewDocument_model();
                                        JSONObject document = response.getJSONObject(i);
                                        model.setDocumentId(document.getString("nid"));
                                        model.setDocumentCategory(document.getString("field_category"));
                                        model.setDocumentDocumnet(document.getString("field_document"));
                                        model.setTitle(document.getString("title"));
                                        document_list.add(model);
                                        hashSet.add(model.getDocumentCategory());
                                        // The tree set receives every category seen so far and
                                        // sorts them: categories "b", "a", "b" give category_list
                                        // ["a", "b"].
                                        treeSet.addAll(hashSet);
                                        hashSetTitle.add(model.getTitle());
                                }

                                // Each parsed document adds a title, so this holds whenever the
                                // loop finishes over a non-empty array.
                                if(hashSetTitle.size()>0)
                                {
                                    ArrayList<String> category_list  = new ArrayList<>(treeSet);
                                    // Titles come from a HashSet: duplicates are dropped, the
                                    // order is not defined, and positions do not line up with
                                    // category_list.
                                    ArrayList<String > list_title=new ArrayList<>(hashSetTitle);
                                    DocumentAdapter documentAdapter = new DocumentAdapter(context, android.R.layout.simple_spinner_item, category_list,list_title);
                                    listview.setAdapter(documentAdapter);
                                    if(dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // If an error occurs, this prints the error to the log
                                if(dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                Log.i("Exception","Exception from GetJob List"+e.toString());
                            }
                        }else{

                            if(dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                Log.i("Error","Exception from GetJob List"+error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Reads the cookie from the "Login" preferences file, whereas the forms request
                // reads it from Utility.sharedpreference_value.
                SharedPreferences sharedPreferences_login=getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
                String cookies = sharedPreferences_login.getString("Cookies", "");
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("Cookie", cookies);
                return headerMap;
            }
        };
        // Emptying the queue's cache before adding the request keeps this GET from being answered
        // by a stored response, and drops cached entries for other requests too.
        queue.getCache().clear();
       queue.add(jr);
    }

    /**
     * GETs the forms for jobId and job_category and shows them in the second list, hiding the
     * document list.
     */
    private void JobFormList(Context context) {
        Utility utility =new Utility();
        RequestQueue queue = Utility.getRequestQueue(context);
        // This local list shadows the field, so category taps never see form entries.
        final ArrayList<ViewDocument_model> document_list = new ArrayList<>();
        // The dialog is created only while the field is still null; on this path nothing earlier
        // in the view's setup creates one.
        if(dialog==null) {
            this.dialog = ProgressDialog.show(context, null, "Please wait ...", true);
            dialog.setCanceledOnTouchOutside(false);
        }

        JsonArrayRequest m_data = new
                JsonArrayRequest(Request.Method.GET, utility.BASE_URL+Utility.jobFormUrl+jobId+"&job_category="+job_category, null,
                new Response.Listener<JSONArray>() {
                    // RequiresApi is a lint annotation only; it adds no runtime version check.
                    @RequiresApi(api = Build.VERSION_CODES.O)
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("Responce","jobform response"+utility.BASE_URL+Utility.jobFormUrl+jobId+"&job_category="+job_category);
                        // Process the JSON
                        try {
                            // Loop through the array elements
                            for (int i = 0; i < response.length(); i++) {
                                // Get current json object
                                JSONObject document = response.getJSONObject(i);
                                ViewDocument_model viewDocument_model=new ViewDocument_model();
                                // optString yields an empty string for a missing title or
                                // field_url, so such a row still appears and opens "?jobId=" plus
                                // the id.
                                viewDocument_model.setTitle(document.optString("title"));
                                viewDocument_model.setField_url(document.optString("field_url"));
                                document_list.add(viewDocument_model);
                            }
                            if (document_list.size()>0) {
                                // Only this branch switches which of the two lists is visible.
                                listview.setVisibility(View.GONE);
                                jobform_list.setVisibility(View.VISIBLE);
                                JobFormAdapter jobFormAdapter  = new JobFormAdapter(context, document_list);
                                jobform_list.setAdapter(jobFormAdapter);
                                // Both branches dismiss without checking isShowing, unlike the
                                // catch and error paths.
                                dialog.dismiss();
                            }else {
                                dialog.dismiss();
                                Toast.makeText(context, "No value for form", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            // If an error occurs, this prints the error to the log
                            Log.i("Log", "Exception: " + e.toString());

                            if(dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "onErrorResponse: " + error.toString());
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This local variable shadows the prefs field but reads the same preferences file.
                SharedPreferences    prefs = getActivity().getSharedPreferences(Utility.sharedpreference_value,
                        Context.MODE_PRIVATE);
                String cookies = prefs.getString("Cookies", "");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", cookies);
                return headers;
            }

        };
        // 30000 ms timeout, 1 retry and multiplier 1.0: up to two attempts of 30 seconds each.
        m_data.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        queue.add(m_data);

    }
}
