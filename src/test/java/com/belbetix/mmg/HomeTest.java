/*
 * Checks the job Home screen against the stub backend's jobs. Job A (id 1) has entries of every
 * kind and can be closed, Job B (2) is ongoing, and Job C (3) lacks what closing needs. Home is
 * one ListView of Items; rows whose type is SECTION are headers, and rowOf finds other rows by
 * type and text. Tests click rows and buttons, build the started activity from the captured
 * intent, and then check what it shows. Server nodes, saved files and preferences are compared
 * after each change, and closing a job is covered both when it is refused and when it succeeds.
 */
package com.belbetix.mmg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbetix.mmg.Fragment.HotJob_GenerateFragment;
import com.belbetix.mmg.Utility.Items;
import com.belbetix.mmg.Utility.Utility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job home: details, sections, item screens, location, report download, close job. */
public class HomeTest extends AppHarness {

    /**
     * Reads the TextView with this id on the activity as a plain string.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsJobDetailsAndEverySection() {
        MainActivity main = openJob("1", "Job A");
        ListView list = homeList(main);
        assertEquals("Job title: Job A", text(main, R.id.job_title));
        // Each detail line carries its label. Only the description is trimmed before comparing, so
        // whitespace around it does not count.
        assertEquals("Description: Replace the pump at the works", text(main, R.id.des_txt).trim());
        assertEquals("Location: 12 High Street Leeds", text(main, R.id.location_txt));
        assertEquals("Order no: ORD1001", text(main, R.id.order_txt));
        // The close button shows for Job A; for Job B, below, it is hidden.
        assertEquals(View.VISIBLE, main.close_job.getVisibility());

        // rowOf locates a row by its Items type and a piece of its text, and rowText returns what
        // that row shows, here checked for the quantity label.
        assertTrue(rowText(list, rowOf(list, "job_plant", "Digger")).contains("Qty: 3"));
        assertTrue(rowText(list, rowOf(list, "job_material", "Sand")).contains("Qty: 20"));
        String timesheet = rowText(list, rowOf(list, "timesheet", "John Smith"));
        // A timesheet row shows its date and the in and out times in 12-hour form with AM or PM.
        assertTrue(timesheet, timesheet.contains("01-05-2019") && timesheet.contains("In: 09:30 AM") && timesheet.contains("Out: 05:00 PM"));
        // A timesheet with no clock-out time shows "Out: NA" rather than a time.
        assertTrue(rowText(list, rowOf(list, "timesheet", "Mary Jones")).contains("Out: NA"));
        String hotWork = rowText(list, rowOf(list, "hot_work", "48213"));
        // Hot work rows are found by the number in their text and show start time, end time and
        // status.
        assertTrue(hotWork, hotWork.contains("Start: 02:30 PM") && hotWork.contains("End: 04:00 PM") && hotWork.contains("open"));
        String comment = rowText(list, rowOf(list, "comment", "Pump arrived on site"));
        assertTrue(comment, comment.contains("From: anna"));
        assertTrue(rowOf(list, "job_image", "New pump in place") >= 0);
        String report = rowText(list, rowOf(list, "job_form_submission", "PO4471"));
        assertTrue(report, report.contains("01-05-2019") && report.contains("Description: Pump replaced"));
        // Only SECTION rows are joined, with nothing added between them, so the " | " separators
        // in the expected string come from rowText itself.
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Items) list.getAdapter().getItem(i)).type == Items.SECTION) {
                headers.append(rowText(list, i));
            }
        }
        // Sections are listed in screen order, each followed by its add row, except Reports, which
        // comes first and has no add row.
        assertEquals("Reports | Plants | Add Plant | Materials | Add Material | Timesheets | Add Timesheet | "
                + "Hot Works | Add Hot Work | Comments | Add comment | Images | Upload Image | ", headers.toString());
    }

    @Test
    public void ongoingJobHidesCloseButton() {
        MainActivity main = openJob("2", "Job B");
        homeList(main);
        // Job B is still ongoing, so Home hides the close button.
        assertEquals(View.GONE, main.close_job.getVisibility());
    }

    @Test
    public void rowsOpenTheirItemScreens() {
        // The controller is kept so the activity can later be paused and resumed, which makes Home
        // reload.
        ActivityController<MainActivity> controller = openJobController("1", "Job A");
        MainActivity main = controller.get();
        ListView list = homeList(main);

        // Plant and material rows both open DetailActivity. The header text tells the two kinds
        // apart, and a material without a description shows "N/A".
        shadowOf(list).performItemClick(rowOf(list, "job_plant", "Digger"));
        DetailActivity plant = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("PLANT", ((TextView) plant.findViewById(R.id.header_material)).getText().toString());
        assertEquals("Digger", ((TextView) plant.findViewById(R.id.title_txt)).getText().toString());
        shadowOf(list).performItemClick(rowOf(list, "job_material", "Sand"));
        DetailActivity material = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("MATERIAL", ((TextView) material.findViewById(R.id.header_material)).getText().toString());
        assertEquals("N/A", ((TextView) material.findViewById(R.id.editdesc)).getText().toString());

        // An image row passes the full image URL, built from the host and the server's file path.
        // It opens UploadImageActivity as "Image Detail" with the Done button hidden.
        shadowOf(list).performItemClick(rowOf(list, "job_image", "New pump"));
        Intent imageIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(backend.host() + "/sites/default/files/job_image/77-pump.png", imageIntent.getStringExtra("field_image"));
        UploadImageActivity image = Robolectric.buildActivity(UploadImageActivity.class, imageIntent).setup().get();
        assertEquals("Image Detail", ((TextView) image.findViewById(R.id.center_title)).getText().toString());
        assertEquals("New pump in place", ((TextView) image.findViewById(R.id.destxt)).getText().toString());
        assertEquals(View.GONE, image.findViewById(R.id.done_btn).getVisibility());

        // Hot work 48214 is completed, so a click only toasts. Hot work 48213, clicked later, is
        // still open and opens HotJob_GenerateFragment.
        shadowOf(list).performItemClick(rowOf(list, "hot_work", "48214"));
        assertEquals("This Hot Works completed successfully", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(rowOf(list, "timesheet", "John Smith"));
        Timesheet_DetailActivity timesheet = Robolectric.buildActivity(Timesheet_DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("09:30 AM", ((TextView) timesheet.findViewById(R.id.txt_intime)).getText().toString());
        // Deleting from the timesheet detail removes node 103 on the server and finishes the
        // screen.
        timesheet.findViewById(R.id.deletebtn).performClick();
        waitFor(timesheet::isFinishing);
        assertEquals(null, backend.node(103));
        // Pausing and resuming makes Home fetch again. The wait checks both that John Smith's row
        // is gone and that Mary Jones's row stayed.
        controller.pause().resume();
        ListView reloaded = homeList(main);
        waitFor(() -> rowOf(reloaded, "timesheet", "John Smith") < 0 && rowOf(reloaded, "timesheet", "Mary Jones") >= 0);

        shadowOf(reloaded).performItemClick(rowOf(reloaded, "hot_work", "48213"));
        // Idling the looper commits the fragment transaction before container_body is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof HotJob_GenerateFragment);
    }

    @Test
    public void locationOpensMapForTheAddress() {
        MainActivity main = openJob("1", "Job A");
        homeList(main);
        main.findViewById(R.id.location_txt).performClick();
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // LocationActivity loads HTML data into its WebView rather than a URL. The address follows
        // "q= " with a leading space and is closed by a quote.
        String page = shadowOf((WebView) location.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(page, page.contains("&q= 12 High Street Leeds\""));
    }

    @Test
    public void reportDownloadsAndOpensThroughFileProvider() throws Exception {
        MainActivity main = openJob("1", "Job A");
        ListView list = homeList(main);
        View row = list.getAdapter().getView(rowOf(list, "job_form_submission", "PO4471"), null, list);
        // Clearing earlier intents makes nextStarted see only the one started by the report
        // button.
        shadowOf(main).clearNextStartedActivities();
        row.findViewById(R.id.report_btn).performClick();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The saved name is the server's file name with ".pdf" added again, so 78-daily.pdf
        // becomes 78-daily.pdf.pdf under pdf/ on external storage.
        assertEquals("content://com.belbetix.mmg.provider/pdf/78-daily.pdf.pdf", view.getData().toString());
        File file = new File(Environment.getExternalStorageDirectory(), "pdf/78-daily.pdf.pdf");
        // The saved bytes must equal the stub's bytes for file 78.
        assertArrayEquals(backend.fileBytes(78), Files.readAllBytes(file.toPath()));

        // With activity checks on, starting an intent that no registered activity handles fails.
        // The second click therefore finds no PDF viewer and shows the app's fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row.findViewById(R.id.report_btn).performClick();
        waitFor(() -> "No app supported this format.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closeJobNeedsTimesheetReportAndSignoff() {
        MainActivity empty = openJob("3", "Job C");
        homeList(empty);
        // Job C lacks a timesheet, sign-off date and report, so the button shows a refusal dialog
        // instead of asking for confirmation.
        empty.close_job.performClick();
        assertEquals("You can't close the job without adding the timesheet/signoff date/report.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        MainActivity main = openJob("1", "Job A");
        homeList(main);
        backend.removeNode(107);    // the sign-off goes on the server after Home loaded
        // Home loaded before the removal, so the confirm dialog still appears. After confirming,
        // the close fails with a toast starting "The job needs", and the saved job id stays "1".
        main.close_job.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("The job needs"));
        assertEquals("1", prefs().getString(Utility.JOB_ID, ""));
    }

    @Test
    public void closeJobWithEverythingClosesItAndReturnsToJobList() {
        MainActivity main = openJob("1", "Job A");
        homeList(main);
        shadowOf(main).clearNextStartedActivities();
        // The success path confirms first and then expects, in turn, the toast, the removed JOB_ID
        // preference, the status on node 1, and a new MainActivity.
        main.close_job.performClick();
        assertEquals("Are you sure you want to close this job?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertEquals("Job closed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(Utility.JOB_ID));
        // field_status is an array of objects, each holding a value, and the first value must be
        // "closed".
        assertEquals("closed", backend.node(1).getAsJsonArray("field_status").get(0).getAsJsonObject().get("value").getAsString());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Once the activity is restarted with no job saved, it shows the job list.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Job List", again.getSupportActionBar().getTitle());
    }
}
