/*
 * Shows the logged-in user's message threads, fetched from the server with a Volley GET and
 * fetched again on a timer while the fragment is resumed. onCreateView reads the stored user id,
 * shows a blocking progress dialog, and makes a row tap open MessageDetailListActivity with the
 * tapped model. onResume fetches once and then schedules a runnable that posts itself again;
 * onPause removes it. Each response is split into group threads (more than two members) and
 * two-member threads. setSenderName then looks up names and roles in a user list kept in
 * preferences, binds the adapter and saves the displayed list back to preferences as JSON.
 */
package com.belbetix.mmg.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.belbetix.mmg.Adapter.MessageListAdapter;
import com.belbetix.mmg.MessageDetailListActivity;
import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.Model.UserName_model;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;
import com.belbetix.mmg.async.GetUserRoles;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageThreadFragment extends Fragment {
    private ListView allMessagethread;
    private ProgressDialog dialog;
    /**
     * Read once in onCreateView and empty if none was stored; it builds the thread URL and
     * identifies the current user inside a two-member thread.
     */
    String userId;
    SharedPreferences prefs;
    Handler handler;
    /**
     * Must be the same instance that onPause removes, which is why onResume stores it in a field
     * before posting it.
     */
    Runnable runnable;
    Utility utility;
    MessageListAdapter messageListAdapter;
// This fragment shows the user's message threads and his open message threads
@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view=inflater.inflate(R.layout.message_thread,container,false);


    // Keeps the soft keyboard hidden when this screen appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    allMessagethread=(ListView)view.findViewById(R.id.allmessagelist);
    handler = new Handler();
    utility = new Utility();
    prefs = getActivity().getSharedPreferences(Utility.sharedpreference_value,
            Context.MODE_PRIVATE);
    userId = prefs.getString("userId", "");
    // Indeterminate dialog shown before the first fetch; the response paths dismiss it, and the
    // first timer tick cancels it in any case.
    this.dialog = ProgressDialog.show(getActivity(), null, "Please wait ...", true);
    dialog.setCanceledOnTouchOutside(false);
    new GetUserRoles(getActivity()).execute();
    allMessagethread.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row item is the Message_model the adapter holds; passing it through putExtra
            // requires the model to be Serializable or Parcelable.
            Message_model messageModel=(Message_model)parent.getItemAtPosition(position);
            Intent intent=new Intent(getActivity(), MessageDetailListActivity.class);
            intent.putExtra("model",messageModel);
            startActivity(intent);
        }
    });
    return  view;
}

@Override
public void onResume()
{
    super.onResume();
    // Fetches immediately on every resume; a new runnable is built each time, so the one onPause
    // removes is always the latest.
    fetchAllMessageList(getActivity());
    // The Api is polled again after every Utility.delay milliseconds
        runnable = new Runnable()
        {
            public void run()
            {
                if (dialog != null) {
                    // Later ticks call cancel on an already closed dialog, which has no effect.
                    dialog.cancel();
                }
                fetchAllMessageList(getActivity());
                // Re-posting itself keeps the fetch repeating at a fixed interval until the
                // callback is removed.
                handler.postDelayed(this,utility.delay);
            }
        };
        handler.postDelayed(runnable, utility.delay);
}
@Override
public void onPause()
{
    super.onPause();
    if (handler!=null) {
        // Removing the pending runnable ends the chain, because only a run of it posts the next
        // one.
        handler.removeCallbacks(runnable);
    }
}

    /**
     * Builds an authenticated GET for all of the user's threads and parses the JSON array into
     * Message_model items. Non-empty results are handed to setSenderName, which binds the list;
     * empty results and failures only show a toast and close the dialog.
     */
    public void fetchAllMessageList(final Context context)
    {
        RequestQueue queue = Utility.getRequestQueue(context);
        final SharedPreferences prefs =
                getActivity().getSharedPreferences(
                        Utility.sharedpreference_value,
                        Context.MODE_PRIVATE);
        // A fresh list on each call keeps successive polls from piling up entries.
        final ArrayList<Message_model> all_message_thread = new ArrayList<>();

        // The URL is BASE_URL, then "user/", the user id, then the thread suffix; an empty userId
        // leaves "user/" directly followed by the suffix.
        String MessageThreadUrl = utility. BASE_URL+"user/"+userId+utility.message_ALL_thread;
        JsonArrayRequest AllMessageThread = new JsonArrayRequest(Request.Method.GET, MessageThreadUrl, null, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("Responce","NewResponceMessageThread "+response);
                // Process the JSON
                try{
                    // Loop through the array elements
                    for(int i=0; i<response.length(); i++){
                        // getJSONObject and getString throw on a missing key, which abandons the
                        // whole response in the catch below.
                        final JSONObject currentMessageThread = response.getJSONObject(i);
                        // Get the members of the current thread
                        String member = currentMessageThread.getString("members_target_id");
                        final Message_model message_model = new Message_model();
                        // Group chats are filtered from the json array based on the number of members
                            if (member != null && member.split(",").length > 2) {
                                message_model.setId(currentMessageThread.getString("id"));
                                message_model.setUpdated(currentMessageThread.getString("updated"));
                                message_model.setMembers_target_id(currentMessageThread.getString("members_target_id"));
                                message_model.setField_thread_title(currentMessageThread.getString("field_thread_title"));
                                message_model.setGroup(true);
                                if (currentMessageThread.has("view")) {
                                    JSONArray jsonArrayview = currentMessageThread.getJSONArray("view");
                                    // Each pass overwrites the same fields, so only the last
                                    // element of "view" is kept.
                                    for (int k = 0; k < jsonArrayview.length(); k++) {
                                        JSONObject current_view = jsonArrayview.getJSONObject(k);
                                        message_model.setCreated_export(current_view.getString("created_export"));
                                        message_model.setOwner_export(current_view.getString("owner_export"));
                                        message_model.setMessage__value_export(current_view.getString("message__value_export"));
                                        message_model.setId_export(current_view.getString("id_export"));
                                    }
                                }
                                all_message_thread.add(message_model);
                            } else if (member.contains(",")) {
                                // Single chat: members_target_id is set to the other member to get the sender name from it
                                message_model.setId(currentMessageThread.getString("id"));
                                message_model.setUpdated(currentMessageThread.getString("updated"));
                                // Keeps the id that is not the current user: with userId "3",
                                // "3,7" gives target "7". If neither id matches userId the last
                                // one wins; if both match, no target is set.
                                String[] items = member.split(",");
                                for (String item : items) {
                                    if (!item.equalsIgnoreCase(userId)) {
                                        message_model.setMembers_target_id(item);
                                    }
                                }
                                if (currentMessageThread.has("view")) {
                                    JSONArray jsonArrayview = currentMessageThread.getJSONArray("view");
                                    for (int k = 0; k < jsonArrayview.length(); k++) {
                                        JSONObject current_view = jsonArrayview.getJSONObject(k);
                                        // optString returns an empty string for a missing key
                                        // here, whereas the group branch throws.
                                        message_model.setCreated_export(current_view.optString("created_export"));
                                        message_model.setOwner_export(current_view.optString("owner_export"));
                                        message_model.setMessage__value_export(current_view.optString("message__value_export"));
                                        message_model.setId_export(current_view.optString("id_export"));
                                    }
                                }
                                all_message_thread.add(message_model);
                            }

                    }
                    // Threads are resolved and shown only when at least one survived the filter.
                    if(all_message_thread.size()>0)
                    {
                        // Resolve sender name and role from the stored user list
                            setSenderName(all_message_thread,context);

                    }
                    else
                    {
                        // With nothing to show, the list view keeps whatever adapter a previous
                        // poll set.
                        Toast.makeText(context, "No value for jobs", Toast.LENGTH_SHORT).show();
                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }

                    }

                }catch (Exception e){
                    // If an error occurs, this prints the error to the log and tells the user
                    Log.i("Log","Exception: "+e.toString());
                    // Any parse failure, including one thrown inside setSenderName, discards the
                    // whole response and shows the exception text.
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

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
                error.printStackTrace();
                Log.i("Log","onErrorResponse: "+error.toString());
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Session cookie stored under "Cookies"; an empty string is sent when none is
                // stored.
                String cookies = prefs.getString("Cookies", "");

                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                headerMap.put("Cookie", cookies);
                return headerMap;
            }
        };
        int socketTimeout = 100000;
        // 100000 ms timeout with 0 retries and multiplier 1.0: one attempt that waits up to 100
        // seconds.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        AllMessageThread.setRetryPolicy(policy);
        queue.add(AllMessageThread);

    }


    /**
     * This builds the displayed list. Single chats get their sender name and role from the stored
     * user list. Group threads pass through unchanged.
     */
    private ArrayList<Message_model>setSenderName(ArrayList<Message_model> all_message_thread, final Context context)
    {
        // Rows are built into a new list; only this list is bound and stored, not the input.
        final ArrayList<Message_model> list = new ArrayList<>();
        // The user list and the saved thread list both live in the preferences file named "Login".
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user_list", "");
        // user_list is expected to be a JSON array of UserName_model objects.
        List<UserName_model> userName_list = gson.fromJson(json, new TypeToken<List<UserName_model>>() {
        }.getType());
        for (int i = 0; i < all_message_thread.size(); i++) {
            Log.i("log","convertid  "+all_message_thread.get(i).getMembers_target_id().length());
            // Only single-chat targets, which the fetch leaves unflagged, reach parseInt.
            if(!all_message_thread.get(i).isGroup()) {
                // parseInt throws NumberFormatException for a non-numeric or empty target; that
                // exception reaches the caller's catch, which toasts and closes the dialog.
                int convert_id = Integer.parseInt(all_message_thread.get(i).getMembers_target_id());
                Log.i("log", "convertid" + convert_id);
                for (UserName_model model : userName_list) {
                    // Each matching user adds one row, so a thread with no match disappears and a
                    // duplicated user yields duplicate rows.
                    if (model.getUserId() == convert_id) {
                        // Only the fields set below are copied; updated, owner_export, id_export
                        // and the group flag are not carried over.
                        Message_model message_model = new Message_model();
                        message_model.setSender_name(model.getUserName());
                        message_model.setUserRole(model.getRoles());
                        message_model.setCreated_export(all_message_thread.get(i).getCreated_export());
                        message_model.setId(all_message_thread.get(i).getId());
                        message_model.setMembers_target_id(all_message_thread.get(i).getMembers_target_id());
                        message_model.setMessage__value_export(all_message_thread.get(i).getMessage__value_export());
                        message_model.setField_thread_title(all_message_thread.get(i).getField_thread_title());
                        list.add(message_model);
                    }
                }
            }else{
                // Group threads are added as they are, and this code sets no sender name on them.
                list.add(all_message_thread.get(i));
            }
        }
        if(list.size()>0) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A new adapter is bound on every poll, replacing the previous one.
            messageListAdapter=new MessageListAdapter(context,list);
            allMessagethread.setAdapter(messageListAdapter);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Gson thread_gson = new Gson();
            // The displayed list replaces the earlier value under Utility.thread_list; commit
            // writes synchronously on the calling thread.
            String thread_json = thread_gson.toJson(new ArrayList<>(list));
            editor.putString(Utility.thread_list,thread_json);
            editor.commit();
        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        return list;
    }

}
