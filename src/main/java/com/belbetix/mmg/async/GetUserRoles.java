/*
 * Fetches the user's role list from the server and caches it as a JSON string under
 * "userRoleArray" in the "Login" shared preferences. doInBackground only builds a GET request
 * carrying the stored session cookie and adds it to the shared Volley queue, so the task ends
 * before any reply arrives. The later onResponse callback writes the array through the editor
 * opened in the constructor. Failures are only logged, so any earlier cached value stays in place.
 */
package com.belbetix.mmg.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.belbetix.mmg.Utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class GetUserRoles extends AsyncTask<Void,Void,Void> {
    Context context;
    Utility utility;
    SharedPreferences.Editor editor;
    public GetUserRoles(Context context){
        this.context=context;
        utility=new Utility();
        // Opened once here and reused by the response callback, so the roles land in the "Login"
        // preferences file.
        editor=context.getSharedPreferences("Login",Context.MODE_PRIVATE).edit();
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        RequestQueue requestQueue = Utility.getRequestQueue(context);
        String Url = utility.BASE_URL + utility.get_user_role;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Url,
                null,
                new Response.Listener<JSONArray>() {
                    @RequiresApi(api = Build.VERSION_CODES.O)
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("Responce", "ResponcePrivateMessage" + response);

                        try {
                            editor.putString("userRoleArray",response.toString());
                            // commit writes synchronously, so the value is stored before the
                            // callback returns.
                            editor.commit();
                        } catch (Exception e) {
                            Log.i("Log", "Exception: " + e.toString());
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Log", "onErrorResponse: " + error.toString());
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when sending, so the cookie is read at send time; with
                // none stored, an empty Cookie header is sent.
                SharedPreferences sharedPreferences = context.getSharedPreferences(utility.sharedpreference_value, Context.MODE_PRIVATE);
                String cookies = sharedPreferences.getString("Cookies", "");

                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                header.put("Cookie", cookies);
                return header;
            }
        };
        // Volley grows the timeout by timeout times the multiplier per retry: the first attempt
        // waits 50000 ms, and the single retry waits 100000 ms.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
        requestQueue.add(jsonArrayRequest);

        // Returns right after queuing, so reaching onPostExecute does not mean the roles are
        // stored yet.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.i("Log", "onPostExecute: ");
    }
}
