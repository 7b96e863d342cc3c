package com.belbetix.mmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbetix.mmg.Utility.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in, pick a job, push registration, change job, log out. */
public class SessionTest extends AppHarness {

    @Test
    public void loginStoresSessionAndOpensJobList() {
        logIn("jdoe", "secret");
        assertEquals("5", prefs().getString("userId", ""));
        assertEquals("siteadmin", prefs().getString("role", ""));
        assertTrue(prefs().getString("Cookies", "").startsWith("SESS"));
        assertFalse(prefs().getString("csrfToken", "").isEmpty());
        assertTrue(prefs().getString(Utility.user_list, "").contains("anna"));
        assertEquals(1, backend.sessionCount());
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("jdoe");
        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Responce from APi"));
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(0, backend.sessionCount());
    }

    @Test
    public void pickJobFromJobListActivityOpensHome() {
        Intent toList = logIn("jdoe", "secret");
        JobListActivity list = Robolectric.buildActivity(JobListActivity.class, toList).setup().get();
        list.findViewById(R.id.select_job).performClick();
        ListView jobs = list.findViewById(R.id.listview);
        waitFor(() -> jobs.getAdapter() != null);
        assertEquals(3, jobs.getAdapter().getCount());
        TextView row = (TextView) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.txt);
        assertEquals("Job A", row.getText().toString());

        shadowOf(jobs).performItemClick(0);
        assertEquals("1", prefs().getString(Utility.JOB_ID, ""));
        Intent toMain = shadowOf(list).getNextStartedActivity();
        assertEquals("isHome", toMain.getStringExtra("isHome"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertEquals("Home", main.getSupportActionBar().getTitle());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_home) != null);
    }
}
