/*
 * Exercises the job's document and form screens end to end against the stub backend that the
 * harness runs. Each test opens a job, picks a drawer entry, drives list clicks, and then checks
 * the resulting intents, saved files, toasts and server data. Documents are viewed in three steps:
 * a category list, then Document_PdfActivity with titles and paths passed as intent extras, then a
 * downloaded PDF opened through a content URI. Job forms load in a WebView fragment, and a
 * submitted form is checked as a new report row on Home.
 */
package com.belbetix.mmg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbetix.mmg.Fragment.Webview_Fragment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Documents and forms: view documents, job forms, employee forms. */
public class DocumentsTest extends AppHarness {

    /**
     * Polls until the fragment now shown has a list with this id and an adapter set, which is
     * taken as the sign that the list is filled. The view is looked up again on every poll, and
     * the one-element array lets the lambda hand it back out.
     */
    private static ListView shownList(MainActivity main, int id) {
        ListView[] list = new ListView[1];
        waitFor(() -> (list[0] = shownFragment(main).findViewById(id)).getAdapter() != null);
        return list[0];
    }

    @Test
    public void documentTitleOpensItsOwnFile() throws Exception {
        MainActivity main = openJob("1", "Job A");
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_viewdocument, 0);
        ListView categories = shownList(main, R.id.document_list);
        assertEquals("Drawings", categories.getAdapter().getItem(0));
        assertEquals("Safety", categories.getAdapter().getItem(1));

        // Clicking the second category ("Safety") starts the document list with that category's
        // titles in the "title" extra and their paths in "list".
        shadowOf(categories).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(List.of("Risk assessment", "Method statement"), intent.getStringArrayListExtra("title"));
        Document_PdfActivity documents = Robolectric.buildActivity(Document_PdfActivity.class, intent).setup().get();
        ListView titles = documents.findViewById(R.id.documentpdf_list);
        // The screen shows the titles in a different order from the extra: row 0 is "Method
        // statement", which is the second entry of the extra. This is why the expected bytes below
        // come from path index 1.
        View first = titles.getAdapter().getView(0, null, titles);
        assertEquals("Method statement", ((TextView) first.findViewById(R.id.document_item)).getText().toString());

        // Clicking a title saves the PDF as pdf/<title>.pdf on external storage and opens it
        // through the app's provider authority. Only the content URI percent-encodes the space in
        // the name.
        shadowOf(titles).performItemClick(0);
        Intent view = nextStarted(documents);
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.belbetix.mmg.provider/pdf/Method%20statement.pdf", view.getData().toString());
        byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "pdf/Method statement.pdf").toPath());
        // The saved bytes must equal what the server serves at that path. The text check confirms
        // that the file is this job's document and not just any PDF.
        assertArrayEquals(fetch(backend.host() + intent.getStringArrayListExtra("list").get(1)), saved);
        assertTrue(new String(saved, StandardCharsets.ISO_8859_1).contains("Method statement for Job A"));

        backend.stop();     // a download that fails is not opened
        shadowOf(titles).performItemClick(1);
        waitFor(() -> "Download failed".equals(toast()));
        // A null here means the failed download started no viewer.
        assertEquals(null, shadowOf(documents).getNextStartedActivity());
    }

    @Test
    public void jobFormOpensInWebViewAndItsSubmissionBecomesAReport() throws Exception {
        MainActivity main = openJob("1", "Job A");
        homeList(main);     // Home stores the job category that the forms request sends
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_jobforms, 0);
        ListView forms = shownList(main, R.id.jobform_list);
        // Job A has two forms, and row 0 must be titled "Daily report".
        assertEquals(2, forms.getAdapter().getCount());
        View row = forms.getAdapter().getView(0, null, forms);
        assertEquals("Daily report", ((TextView) row.findViewById(R.id.jobform_title)).getText().toString());

        // The click swaps a Webview_Fragment into container_body. Idling the main looper lets that
        // transaction commit before the fragment is looked up.
        shadowOf(forms).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment web = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(web instanceof Webview_Fragment);
        String url = shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // The form URL is the backend host plus the form path, with the job id as a query
        // parameter. The form's title becomes the toolbar title.
        assertEquals(backend.host() + "/mmg/form/daily?jobId=1", url);
        assertEquals("Daily report", main.toolbar.getTitle().toString());

        // What the page's form posts when the crew submits it in the WebView.
        String page = new String(fetch(url), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("name=\"jobId\" value=\"1\""));
        // The test posts the urlencoded form straight to the form path. The '+' in "Trench+dug"
        // decodes to a space, which is why Home later shows "Trench dug".
        HttpURLConnection post = (HttpURLConnection) new URL(backend.host() + "/mmg/form/daily").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write("jobId=1&field_po_number=PO9000&field_description=Trench+dug".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        // The back button removes the web fragment and then hides itself.
        main.web_back.performClick();
        assertTrue(!(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof Webview_Fragment));
        assertEquals(View.GONE, main.web_back.getVisibility());

        // Going back to Home reloads the job's reports, where the submission shows as a
        // job_form_submission row found by its PO number.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0);
        ListView home = homeList(main);
        assertTrue(rowText(home, rowOf(home, "job_form_submission", "PO9000")).contains("Trench dug"));
    }

    @Test
    public void jobWithoutFormsSaysSo() {
        // Job B has no forms, so instead of a list the screen toasts the message awaited below.
        MainActivity main = openJob("2", "Job B");
        homeList(main);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_jobforms, 0);
        waitFor(() -> "No value for form".equals(toast()));
    }

    @Test
    public void employeeFormsOpenTheirPage() {
        MainActivity main = openJob("1", "Job A");
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_empforms, 0);
        View web = shownFragment(main);
        // The employee forms address is a fixed string resource and is not built from the job.
        assertEquals(main.getString(R.string.employee_forms),
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Employee Forms", main.getSupportActionBar().getTitle());
    }
}
