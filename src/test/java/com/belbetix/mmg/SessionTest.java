/*
 * Drives the app's screens under Robolectric against the backend that AppHarness provides,
 * checking stored preferences, started intents, dialogs, toasts and the backend's session count
 * after each step. Most tests reach a logged-in state through logIn or openJob, then build the
 * next activity from the intent the previous one started, so each screen gets the extras it would
 * get on a device. Results of clicks that go to the backend arrive after the click returns, so
 * those tests poll with waitFor instead of asserting at once.
 */
package com.belbetix.mmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.belbetix.mmg.Utility.Utility;
import com.urbanairship.UAirship;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Log in, pick a job, push registration, change job, log out. */
public class SessionTest extends AppHarness {

    /** A device with no mobile radio, connected over Wi-Fi. */
    private static void wifiOnly() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mapping the mobile type to null leaves no mobile network info, so the only network the
        // app can find is the connected Wi-Fi one set below.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void loginStoresSessionAndOpensJobList() {
        // Preferences are checked right after logIn returns, so the login has already stored the
        // session, the CSRF token and the user list.
        logIn("jdoe", "secret");
        // jdoe has user id 5 on the backend, the same id the push test uses to look up the
        // registered channel.
        assertEquals("5", prefs().getString("userId", ""));
        assertEquals("siteadmin", prefs().getString("role", ""));
        assertTrue(prefs().getString("Cookies", "").startsWith("SESS"));
        assertFalse(prefs().getString("csrfToken", "").isEmpty());
        assertTrue(prefs().getString(Utility.user_list, "").contains("anna"));
        // One login makes exactly one backend session; the logout test expects this count to fall
        // to 0.
        assertEquals(1, backend.sessionCount());
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("jdoe");
        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.login_btn).performClick();
        // The error toast appears only after the backend replies, so the test waits for it instead
        // of reading it right after the click.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error Responce from APi"));
        // A failed login leaves preferences empty, starts no activity and opens no backend
        // session.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(0, backend.sessionCount());
    }

    @Test
    public void pickJobFromJobListActivityOpensHome() {
        Intent toList = logIn("jdoe", "secret");
        JobListActivity list = Robolectric.buildActivity(JobListActivity.class, toList).setup().get();
        // Connectivity is set after setup but before the click that loads the jobs.
        wifiOnly();
        list.findViewById(R.id.select_job).performClick();
        ListView jobs = list.findViewById(R.id.listview);
        waitFor(() -> jobs.getAdapter() != null);
        // The backend serves three jobs, and the first row's text is "Job A".
        assertEquals(3, jobs.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, which lets the test
        // read the row's text without a layout pass.
        TextView row = (TextView) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.txt);
        assertEquals("Job A", row.getText().toString());

        // Picking row 0 stores job id "1" and starts MainActivity with the "isHome" extra, which
        // opens it on Home rather than on the job list.
        shadowOf(jobs).performItemClick(0);
        assertEquals("1", prefs().getString(Utility.JOB_ID, ""));
        Intent toMain = shadowOf(list).getNextStartedActivity();
        assertEquals("isHome", toMain.getStringExtra("isHome"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals("Home", main.getSupportActionBar().getTitle());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_home) != null);
    }

    @Test
    public void expiredSessionOnJobListLogsInAgainWithStoredCredentials() {
        Intent toList = logIn("jdoe", "secret");
        // Overwriting the cookie makes the backend reject the job-list request, which forces the
        // activity to log in again.
        prefs().edit().putString("Cookies", "SESSexpired=0").commit();
        JobListActivity list = Robolectric.buildActivity(JobListActivity.class, toList).setup().get();
        list.findViewById(R.id.select_job).performClick();
        ListView jobs = list.findViewById(R.id.listview);
        waitFor(() -> jobs.getAdapter() != null);
        assertEquals(3, jobs.getAdapter().getCount());
        // Two sessions and a new cookie show that the job list logged in a second time with the
        // stored user name and password, then loaded the three jobs.
        assertFalse(prefs().getString("Cookies", "").equals("SESSexpired=0"));
        assertEquals(2, backend.sessionCount());
    }

    @Test
    public void aJobListThatFailsToLoadReleasesTheScreen() {
        Intent toList = logIn("jdoe", "secret");
        // This MainActivity gets no intent and no job, so it loads the user list; waiting for that
        // list means its requests finish before the backend stops.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().contains(Utility.user_list));
        // With the backend stopped, every later job-list request fails.
        backend.stop();
        JobListActivity list = Robolectric.buildActivity(JobListActivity.class, toList).setup().get();
        list.findViewById(R.id.select_job).performClick();
        // The progress dialog is showing right after the click and must close on failure, or it
        // would keep blocking the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.select_job).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the failure the list has no adapter, so no stale jobs are shown.
        assertEquals(null, ((ListView) main.findViewById(R.id.listview)).getAdapter());
    }

    @Test
    public void mainWithoutJobRegistersPushAndPicksJobFromFragment() {
        logIn("jdoe", "secret");
        // Removing the user list makes MainActivity fetch it again, and the wait below depends on
        // that fetch.
        prefs().edit().remove(Utility.user_list).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Job List", main.getSupportActionBar().getTitle());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_selectjob) != null);
        // Push registration sends this install's channel id to the backend for user 5.
        waitFor(() -> backend.channelIdOf(5) != null && prefs().contains(Utility.user_list));
        assertEquals(UAirship.shared().getPushManager().getChannelId(), backend.channelIdOf(5));
        assertTrue(UAirship.shared().getPushManager().getTags().contains("allstaff"));
        assertTrue(prefs().getString(Utility.user_list, "").contains("bilal"));

        wifiOnly();
        main.findViewById(R.id.select_job).performClick();
        ListView jobs = main.findViewById(R.id.listview);
        waitFor(() -> jobs.getAdapter() != null);
        // Row 1 is "Job B"; picking it stores the job's name and restarts MainActivity on Home.
        shadowOf(jobs).performItemClick(1);
        assertEquals("Job B", prefs().getString(Utility.JOB_NAME, ""));
        Intent toMain = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("isHome", toMain.getStringExtra("isHome"));
    }

    @Test
    public void changeJobClearsJobAndRestartsOnJobList() {
        MainActivity main = openJob("1", "Job A");
        // Changing job removes both the job id and the job name, then restarts MainActivity
        // without "isHome", so it opens on the job list.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_changejob, 0);
        assertFalse(prefs().contains(Utility.JOB_ID));
        assertFalse(prefs().contains(Utility.JOB_NAME));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(null, restart.getStringExtra("isHome"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(again.navigationView.getMenu().findItem(R.id.nav_selectjob) != null);
    }

    @Test
    public void logoutEndsSessionClearsPrefsAndOpensLogin() {
        MainActivity main = openJob("1", "Job A");
        // Clears the intents started while opening the job, so the later check sees only the one
        // started by logout.
        shadowOf(main).clearNextStartedActivities();
        String token = prefs().getString("logoutToken", "");
        // A stale token makes the first logout fail: the error toast shows, the dialog closes and
        // the session stays open.
        prefs().edit().putString("logoutToken", "stale").commit();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(() -> toast() != null && toast().startsWith("Error Responce from APi"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, backend.sessionCount());

        // With the real token restored, the second logout ends the session, clears every
        // preference, starts LoginActivity and finishes MainActivity.
        prefs().edit().putString("logoutToken", token).commit();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(() -> prefs().getAll().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, backend.sessionCount());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeExitAndHomeOpensDrawer() {
        MainActivity main = openJob("1", "Job A");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Allows at most 40 frames of 50 ms, which is 2 s of looper time, for the drawer to finish
        // sliding open.
        for (int frame = 0; frame < 40 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();   // the slide runs frame by frame; nothing draws here
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, back asks to exit, and only the positive button finishes the
        // activity.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit application?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
