/*
 * Hosts the app's main screen, a drawer and toolbar around one fragment container. onCreate sends
 * users with no stored user id to LoginActivity. Otherwise it registers the push channel on a
 * fresh launch, loads the home or job-list fragment, and picks the drawer menu from whether a job
 * is stored. Drawer picks swap fragments through showFragment and set which toolbar action views
 * are visible. The job id and name are read from shared preferences once and passed into each
 * fragment. Changing job clears them and restarts the activity, and logout clears every preference
 * once the server confirms.
 */
package com.belbetix.mmg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belbetix.mmg.Fragment.HomeFragment;
import com.belbetix.mmg.Fragment.HotJobsFragment;
import com.belbetix.mmg.Fragment.JobListFragment;
import com.belbetix.mmg.Fragment.MessageThreadFragment;
import com.belbetix.mmg.Fragment.ViewDocument;
import com.belbetix.mmg.Fragment.Webview_Fragment;
import com.belbetix.mmg.Utility.Utility;
import com.google.firebase.FirebaseApp;
import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    String isHome;
    /**
     * Toolbar action views; each drawer selection sets which of them are visible.
     */
    public TextView clear_sign;
    public TextView txtlist;
    public TextView web_back;
    public TextView close_job, compose_msg;
    public Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    public NavigationView navigationView;
    /**
     * Latest fragment built by a drawer selection; replaced on every pick.
     */
    private Fragment fragment;
    /**
     * Read from the "userId" and "role" preference keys in onCreate; an empty userID means no one
     * is logged in.
     */
    String userID, Emprole;
    private Utility utility;
    ProgressDialog dialog;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Read once in onCreate and not refreshed, so a newly stored job only takes effect when the
     * activity is recreated, as the change-job item does.
     */
    String jobId, jobName;
    String selectedQuantity = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs on every creation, before the login check, so notifications are enabled even when
        // the user is then sent to login.
        FirebaseApp.initializeApp(this);
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        close_job = (TextView) toolbar.findViewById(R.id.txt_closejob);
        clear_sign = (TextView) toolbar.findViewById(R.id.txt_clearsign);
        compose_msg = (TextView) toolbar.findViewById(R.id.compose_msg);
        txtlist = (TextView) toolbar.findViewById(R.id.txtList);
        web_back = (TextView) toolbar.findViewById(R.id.web_back);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Stays hidden until the chat drawer item makes it visible.
        compose_msg.setVisibility(View.GONE);

        compose_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the job loaded in onCreate, not a fresh read of preferences.
                Utility.showUserListDialog(MainActivity.this, jobName, jobId);
            }
        });

        close_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close-job button closes nothing here; it only shows this notice, and its one
                // button just dismisses it.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("You can't close the job without adding the timesheet/signoff date/report.")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });

        // Only warns, and startup continues either way. The toast shows when neither network is
        // connected, or when either network type returns no info. For example, a device with no
        // mobile radio gets the toast through the else branch even while on Wi-Fi.
        ConnectivityManager cdd = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cdd.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cdd.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifiNetwork != null) && (mobileNetwork != null)) {
            boolean isWifiConnected = wifiNetwork.isConnected();
            boolean isMobileConnected = mobileNetwork.isConnected();
            if (!isWifiConnected && !isMobileConnected) {
                Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(MainActivity.this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        // The same preference file holds the job, user, role, logout token and cookies used across
        // this class.
        prefs = getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
        jobId = prefs.getString(Utility.JOB_ID, "");
        jobName = prefs.getString(Utility.JOB_NAME, "");

        // Must come before any getSupportActionBar call, which would otherwise return null and
        // fail below.
        setSupportActionBar(toolbar);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyboard(MainActivity.this);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The menu icon acts as the home button, which onOptionsItemSelected turns into opening
        // the drawer.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Runtime requests exist only from API 23; older versions grant the permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            }
        }

        utility = new Utility();
        SharedPreferences pref_userId = getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
        editor = getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE).edit();
        userID = pref_userId.getString("userId", "");
        Emprole = pref_userId.getString("role", "");
        Log.i("Log", "role " + Emprole);

        // Without a stored user, LoginActivity opens and the rest of this method is skipped.
        if (userID.equalsIgnoreCase("")) {
            Intent i = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
            return;
        } else {
            // The "allstaff" tag is applied on every logged-in creation.
            UAirship.shared().getPushManager().editTags().addTag("allstaff").apply();
            String homee = getIntent().getStringExtra("isHome");

            // The extra is absent on a plain launch and on the change-job restart, which puts no
            // extras on its intent. In both cases the push channel id is saved for the user. This
            // activity never dismisses the dialog itself; it is handed to saveChannelId.
            if (homee == null) {
                String value = UAirship.shared().getPushManager().getChannelId();
                dialog = ProgressDialog.show(MainActivity.this, null, "Please wait ...", true);
                Utility.saveChannelId(value, userID, MainActivity.this, dialog);
            }
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        String homeValue = getIntent().getStringExtra("isHome");
        // A non-empty "isHome" with a stored job adds HomeFragment. A non-empty "isHome" with no
        // job only shows a toast and adds no fragment. A missing or empty "isHome" always adds the
        // job list.
        if (homeValue != null && !homeValue.equalsIgnoreCase("")) {
            if (jobId != null && !jobId.equalsIgnoreCase("")) {
                showHome(jobName, jobId);
            } else {
                Toast.makeText(MainActivity.this, "Job id not exits", Toast.LENGTH_LONG).show();
            }
        } else {
            showSelectJob(jobName, jobId);
        }

        Log.i("Log", "Emprole: " + Emprole);
        // With a stored job the drawer gets drawer_menu4 whatever the role; without one it gets
        // drawer_menu3. The menu is cleared first because inflateMenu adds to the items already
        // present.
        if (jobId != null && !jobId.equalsIgnoreCase("")) {
            if (jobId != null && !jobId.equalsIgnoreCase("")) {
                navigationView.getMenu().clear();
                if (Emprole.equalsIgnoreCase(utility.officeAdminRole)) {
                    navigationView.inflateMenu(R.menu.drawer_menu4);
                } else if (!Emprole.equalsIgnoreCase(utility.siteAdminRole)) {
                    navigationView.inflateMenu(R.menu.drawer_menu4);
                } else {
                    navigationView.inflateMenu(R.menu.drawer_menu4);
                }
            }
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer_menu3);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Items are matched by their shown title against string resources,
                        // ignoring case. A title that matches none of them only closes the drawer.
                        item.setChecked(true);
                        Utility.hideKeyboard(MainActivity.this);
                        String titleOption = item.getTitle().toString();
                        if (titleOption.equalsIgnoreCase(getString(R.string.menu_home))) {
                            fragment = new HomeFragment();
                            // showFragment hides and disables close_job, so the two calls after it
                            // are what leave it visible for Home.
                            showFragment(fragment, titleOption);
                            close_job.setEnabled(true);
                            close_job.setVisibility(View.VISIBLE);
                            clear_sign.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);

                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_viewdocument))) {
                            fragment = new ViewDocument();
                            showFragment(fragment, titleOption);
                            clear_sign.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);
                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_hotworks))) {
                            close_job.setVisibility(View.GONE);
                            clear_sign.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                            fragment = new HotJobsFragment();
                            showFragment(fragment, titleOption);
                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_chat))) {
                            close_job.setVisibility(View.GONE);
                            clear_sign.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.VISIBLE);
                            fragment = new MessageThreadFragment();
                            showFragment(fragment, titleOption);
                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_selectjob))) {
                            close_job.setVisibility(View.GONE);
                            clear_sign.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                            fragment = new JobListFragment();
                            showFragment(fragment, titleOption);
                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_jobforms))) {
                            // Job forms opens the same ViewDocument fragment as the view-document
                            // item; only the "menu" argument and the title differ.
                            fragment = new ViewDocument();
                            showFragment(fragment, titleOption);
                            clear_sign.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);
                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_empforms))) {
                            // Bypasses showFragment, so the arguments carry only the form URL and
                            // menu title, no job. close_job is hidden here but its enabled state
                            // is left as it was.
                            fragment = new Webview_Fragment();
                            Bundle args = new Bundle();
                            args.putString("url", MainActivity.this.getString(R.string.employee_forms));
                            args.putString("menu", titleOption);
                            fragment.setArguments(args);

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.container_body, fragment);
                            fragmentTransaction.commit();

                            getSupportActionBar().setTitle(titleOption);
                            close_job.setVisibility(View.GONE);
                            clear_sign.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_changejob))) {
                            close_job.setVisibility(View.GONE);
                            clear_sign.setVisibility(View.GONE);
                            web_back.setVisibility(View.GONE);
                            compose_msg.setVisibility(View.GONE);
                            // Removes only the job keys, keeping the user logged in. commit writes
                            // synchronously, so the restarted activity reads preferences without a
                            // job.
                            SharedPreferences.Editor editor = MainActivity.this.editor;
                            editor.remove(utility.JOB_NAME);
                            editor.remove(utility.JOB_ID);
                            editor.remove(utility.JOB_CATEGORY);
                            editor.commit();
                            fragment = new JobListFragment();
                            showFragment(fragment, "Select Job");
                            // Restarts in a cleared task with no extras. The new instance shows
                            // the job list with drawer_menu3 and saves the channel id again.
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (titleOption.equalsIgnoreCase(getString(R.string.menu_logout))) {
                            logout();
                        }
                        // Runs for every item, including logout while its request is still
                        // pending; returning true keeps the item shown as checked.
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        return true;
                    }
                });
    }

    /*    permission for android 6.*/
    protected boolean checkPermission() {
        // True only when external storage write access is granted.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    protected void requestPermission() {
        // Once the user has denied before, no request dialog appears again; only a toast points to
        // App Settings.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 100 is the one onRequestPermissionsResult checks.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 100) {
            // An empty result array, as when the request is cancelled, counts as a denial; a grant
            // needs no further action.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                Log.e("value", "Permission Denied, You cannot use local drive .");
            }
        }
    }

    /**
     * Posts the stored logout token to the server's logout endpoint, with the saved session
     * cookie.
     */
    private void logout() {
        RequestQueue queue = Utility.getRequestQueue(MainActivity.this);
        SharedPreferences pref = MainActivity.this.getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
        String logoutToken = pref.getString("logoutToken", "");

        dialog = ProgressDialog.show(MainActivity.this, null, "Please wait ...", true);
        // The token goes in the query string; an empty stored token still sends the request.
        String checkSessionUrl = Utility.BASE_URL + "user/logout?_format=json&token=" + logoutToken;
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                // Only an empty body counts as logged out: every preference is cleared and login
                // opens. Any other body just dismisses the dialog and leaves the user logged in.
                if (response.equalsIgnoreCase("")) {
                    MainActivity.this.getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .apply();
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                    Toast.makeText(MainActivity.this, "Logout successfully", Toast.LENGTH_SHORT).show();
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the preferences stay, so the user remains logged in.
                dialog.dismiss();
                Toast.makeText(MainActivity.this, "Error Responce from APi: " + error, Toast.LENGTH_SHORT).show();
                Log.i("Log", "Session code error: " + error);
            }
        };
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, checkSessionUrl, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String cookie = pref.getString("Cookies", "");
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Cookie", cookie);
                return params;
            }
        };
        // With caching off, the response always comes from the network.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Builds HomeFragment with the given job and shows close_job enabled.
     */
    private void showHome(String jobName, String jobId) {
        Fragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("jobName", jobName);
        args.putString("jobId", jobId);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add rather than replace; it is only called from onCreate, when the container is still
        // empty.
        fragmentTransaction.add(R.id.container_body, fragment);
        fragmentTransaction.commit();
        close_job.setVisibility(View.VISIBLE);
        close_job.setEnabled(true);
        getSupportActionBar().setTitle("Home");
    }

    /**
     * Adds a JobListFragment with no arguments and hides close_job.
     */
    private void showSelectJob(String jobName, String jobId) {
        Fragment fragment = new JobListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container_body, fragment);
        fragmentTransaction.commit();
        close_job.setVisibility(View.GONE);
        getSupportActionBar().setTitle("Job List");
    }

    /**
     * Shared by drawer selections; each fragment gets the job read in onCreate plus the menu
     * title.
     */
    public void showFragment(Fragment fragment, String menu) {
        Bundle args = new Bundle();
        args.putString("jobName", jobName);
        args.putString("jobId", jobId);
        args.putString("menu", menu);
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace keeps one fragment in the container, and nothing goes on the back stack.
        fragmentTransaction.replace(R.id.container_body, fragment);
        fragmentTransaction.commit();
        close_job.setVisibility(View.GONE);
        // Callers that want close_job must show and enable it again after this call.
        close_job.setEnabled(false);

        // The chat item shows the recent-messages title instead of its menu title.
        if (menu.equalsIgnoreCase(getString(R.string.menu_chat))) {
            getSupportActionBar().setTitle(getString(R.string.recent_msg));
        } else {
            getSupportActionBar().setTitle(menu);
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage("Do you want to exit application?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The menu icon set as home indicator opens the drawer.
            case android.R.id.home:
                Utility.hideKeyboard(MainActivity.this);
                // User clicked the icon
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
