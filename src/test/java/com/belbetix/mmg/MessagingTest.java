/*
 * Drives the chat screens against the stub backend: the thread list opened from the drawer, a
 * thread's messages and reply box, composing to a user, and sending or opening image and PDF
 * attachments. Helpers open Chat and wait for both the list adapter and the saved userRoleArray
 * preference. They then click a row and build MessageDetailListActivity from the captured intent.
 * Results are checked in the views and on the server, through backend.messagesOf and through
 * thread/{id}/messages fetched with the session cookie kept in preferences. Each thread id comes
 * from the Message_model in the thread's intent.
 */
package com.belbetix.mmg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belbetix.mmg.Model.Message_model;
import com.belbetix.mmg.Utility.Utility;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubBackend;

/** Messaging: thread list, conversation and reply, new message to a user, attachments. */
public class MessagingTest extends AppHarness {

    /** Opens Chat from the drawer and waits for the thread list. */
    private static ListView openChat(MainActivity main) {
        // The extra wait for userRoleArray in preferences makes sure the roles are saved before
        // anything that depends on them is checked.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_chat, 0);
        // The one-element array lets the polling lambda hand the found list back out.
        ListView[] list = new ListView[1];
        waitFor(() -> (list[0] = shownFragment(main).findViewById(R.id.allmessagelist)).getAdapter() != null
                && prefs().contains("userRoleArray"));
        return list[0];
    }

    /**
     * Returns the first row whose shown text contains the given text, or -1 when no row does.
     */
    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the thread at that row of the chat list. */
    private static MessageDetailListActivity openThread(MainActivity main, ListView threads, String name) {
        return threadController(main, threads, name).get();
    }

    /**
     * Returns the controller so callers can pause and resume the thread. It waits until the
     * message list has an adapter, and setup() has already run create, start and resume.
     */
    private static ActivityController<MessageDetailListActivity> threadController(MainActivity main, ListView threads, String name) {
        shadowOf(threads).performItemClick(rowWith(threads, name));
        ActivityController<MessageDetailListActivity> thread = Robolectric.buildActivity(MessageDetailListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ListView messages = thread.get().findViewById(R.id.allmessagelist);
        waitFor(() -> messages.getAdapter() != null);
        return thread;
    }

    @Test
    public void chatListsOneToOneAndGroupThreads() {
        MainActivity main = openJob("1", "Job A");
        ListView threads = openChat(main);
        assertEquals("Recent Messages", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.compose_msg.getVisibility());
        // The user's roles are stored as a JSON array string.
        assertEquals("[\"officeadmin\",\"siteadmin\"]", prefs().getString("userRoleArray", ""));
        // There are two threads: a one-to-one thread with Anna and the "Crew" group. Each row
        // shows the last message and a relative time such as "just now".
        assertEquals(2, threads.getAdapter().getCount());
        String oneToOne = rowText(threads, rowWith(threads, "Anna"));
        assertTrue(oneToOne, oneToOne.contains("Yes, at the works") && oneToOne.contains("just now"));
        assertTrue(rowText(threads, rowWith(threads, "Crew")).contains("Gate is open"));
    }

    @Test
    public void replyIsCreatedAndAddedToTheThread() {
        MainActivity main = openJob("1", "Job A");
        MessageDetailListActivity thread = openThread(main, openChat(main), "Anna");
        ListView messages = thread.findViewById(R.id.allmessagelist);
        // Anna's thread holds four messages, oldest first. The two middle ones carry attachments,
        // and for this user the reply footer is shown.
        assertEquals(4, messages.getAdapter().getCount());
        assertTrue(rowText(messages, 0).contains("Are you on site?"));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.footer).getVisibility());

        // Sending with an empty box sends nothing and only toasts.
        thread.findViewById(R.id.send_chat).performClick();
        assertEquals("Message can not be blank", toast());
        // The thread id is read first so that the server's copy can be queried after sending.
        int id = Integer.parseInt(((Message_model) thread.getIntent().getSerializableExtra("model")).getId());
        ((EditText) thread.findViewById(R.id.edit_msg)).setText("On my way");
        thread.findViewById(R.id.send_chat).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 5);
        // The reply is stored exactly as typed, while the earlier messages are wrapped in <p>, and
        // it shows as the fifth row.
        assertEquals(List.of("<p>Are you on site?</p>", "<p>Gate photo</p>", "<p>Gate drawing</p>",
                "<p>Yes, at the works</p>", "On my way"), backend.messagesOf(id));
        assertTrue(rowText(messages, 4).contains("On my way"));
    }

    @Test
    public void footerFollowsTheRoles() {
        logIn("bkhan", "secret3");
        // No job is opened here; MainActivity is built straight after logging in as bkhan.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView threads = openChat(main);
        MessageDetailListActivity group = openThread(main, threads, "Crew");
        // For this user the Crew group thread hides the reply footer.
        assertEquals(View.GONE, group.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void aPartnerWithNoNameIsListedAndAnyOfTheirRolesOpensTheFooter() {
        MainActivity main = openJob("1", "Job A");
        String users = prefs().getString(Utility.user_list, "");
        // The own role becomes "crew". The stored user list is rewritten so the "anna" value is
        // empty and the ["officeadmin"] role array also holds "crew".
        prefs().edit().putString("role", "crew").putString(Utility.user_list, users
                .replace("\"anna\"", "\"\"").replace("[\"officeadmin\"]", "[\"officeadmin\",\"crew\"]")).commit();
        ListView threads = openChat(main);
        // With that name empty the thread is still listed, so it is found by its last message. The
        // shared "crew" role is enough to show the footer.
        assertEquals(2, threads.getAdapter().getCount());
        MessageDetailListActivity thread = openThread(main, threads, "Yes, at the works");
        assertEquals(View.VISIBLE, thread.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void pollingReusesOneConnectionQueue() {
        MainActivity main = openJob("1", "Job A");
        MessageDetailListActivity thread = openThread(main, openChat(main), "Anna");
        // Runs three poll periods of Utility.delay, with settle() letting each round finish, and
        // then checks that few new threads were started. The row count stays at four because
        // polling brings nothing new.
        int before = Thread.activeCount();
        for (int poll = 0; poll < 3; poll++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Utility.delay));
            settle();
        }
        assertTrue(Thread.activeCount() - before < 10);    // a queue per poll would start 30 threads here
        assertEquals(4, ((ListView) thread.findViewById(R.id.allmessagelist)).getAdapter().getCount());
    }

    @Test
    public void composeStartsANewThreadOrOpensTheExistingOne() {
        MainActivity main = openJob("1", "Job A");
        openChat(main);
        main.compose_msg.performClick();
        AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
        // The user picker lists two users. Anna comes first and already has a thread, so picking
        // her opens that thread rather than a compose screen.
        assertEquals(2, users.getListView().getAdapter().getCount());
        assertEquals("Anna", users.getListView().getAdapter().getItem(0));
        shadowOf(users).clickOnItem(0);
        Intent existing = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailListActivity.class.getName(), existing.getComponent().getClassName());

        main.compose_msg.performClick();
        // Bilal has no thread, so ComposeMsgActivity starts with his name in Utility.username.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent fresh = shadowOf(main).getNextStartedActivity();
        assertEquals("Bilal", fresh.getStringExtra(Utility.username));
        ComposeMsgActivity compose = Robolectric.buildActivity(ComposeMsgActivity.class, fresh).setup().get();
        compose.findViewById(R.id.submit).performClick();
        assertEquals("Message can not be blank", toast());
        ((EditText) compose.findViewById(R.id.editdesc)).setText("Bring the keys");
        compose.findViewById(R.id.submit).performClick();
        waitFor(compose::isFinishing);
        // Sending creates a server thread between ids 5 and 23 that holds just the one message.
        Integer created = backend.threadBetween(5, 23);
        assertNotNull(created);
        assertEquals(List.of("Bring the keys"), backend.messagesOf(created));

        // The sender's list now shows the thread under Bilal. Logged in as bkhan, the list shows
        // it under "John" with the sent text.
        ListView mine = openChat(openJob("1", "Job A"));
        assertTrue(rowWith(mine, "Bilal") >= 0);
        logIn("bkhan", "secret3");
        ListView theirs = openChat(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(rowText(theirs, rowWith(theirs, "John")).contains("Bring the keys"));
    }

    @Test
    public void imageAndPdfAttachmentsAreSent() throws Exception {
        MainActivity main = openJob("1", "Job A");
        ActivityController<MessageDetailListActivity> controller = threadController(main, openChat(main), "Anna");
        MessageDetailListActivity thread = controller.get();
        int threadId = Integer.parseInt(((Message_model) thread.getIntent().getSerializableExtra("model")).getId());

        // Passing a result straight to onActivityResult plays the part of the gallery returning a
        // green picture. The thread then starts SendImagePdfActivity for it.
        thread.onActivityResult(Utility.GALLERY, Activity.RESULT_OK, new Intent().setData(pickedFromGallery(Color.GREEN)));
        SendImagePdfActivity image = Robolectric.buildActivity(SendImagePdfActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ImageView) image.findViewById(R.id.selectimage)).getDrawable() != null);   // the picked picture is previewed
        image.findViewById(R.id.send_chat).performClick();
        // An empty caption blocks sending, so the second send only goes through once the text is
        // set.
        assertEquals("Message can not be blank", toast());
        ((EditText) image.findViewById(R.id.edit_msg)).setText("New gate");
        image.findViewById(R.id.send_chat).performClick();
        waitFor(image::isFinishing);
        controller.pause().resume();    // back on the thread, which loads the new message
        ListView shown = thread.findViewById(R.id.allmessagelist);
        // Polling until five rows show confirms the image message arrived.
        waitFor(() -> shown.getAdapter().getCount() == 5);

        // A PDF built by StubBackend.pdf is written to a temp file and returned under
        // Utility.FILE. The preview loads its one page and the footer is shown.
        File pdf = File.createTempFile("drawing", ".pdf");
        Files.write(pdf.toPath(), StubBackend.pdf("Site drawing"));
        thread.onActivityResult(Utility.FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        SendImagePdfActivity document = Robolectric.buildActivity(SendImagePdfActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
        PDFView preview = document.findViewById(R.id.pdfView);
        waitFor(() -> preview.getPageCount() == 1);
        assertEquals(View.VISIBLE, document.findViewById(R.id.footer).getVisibility());
        ((EditText) document.findViewById(R.id.edit_msg)).setText("Drawing");
        document.findViewById(R.id.send_chat).performClick();
        waitFor(document::isFinishing);

        List<String> messages = backend.messagesOf(threadId);
        // The last two server messages must be the two captions, in the order they were sent.
        assertEquals(List.of("New gate", "Drawing"), messages.subList(messages.size() - 2, messages.size()));
        MainActivity back = openJob("1", "Job A");
        ListView list = openThread(back, openChat(back), "Anna").findViewById(R.id.allmessagelist);
        // A fresh Home and thread show six rows, and row 5, the PDF message, shows the PDF icon.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getAdapter().getView(5, null, list).findViewById(R.id.pdf_img).getVisibility());
        // The uploaded PDF matches the local file byte for byte. The image attachment starts with
        // 0xFF, the first byte of a JPEG file.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), fetch(backend.host() + pathOf(threadId, 5)));
        assertEquals((byte) 0xFF, fetch(backend.host() + pathOf(threadId, 4))[0]);
    }

    @Test
    public void aPdfPickedOnTheSendScreenIsTheFileSent() throws Exception {
        MainActivity main = openJob("1", "Job A");
        MessageDetailListActivity thread = openThread(main, openChat(main), "Anna");
        int threadId = Integer.parseInt(((Message_model) thread.getIntent().getSerializableExtra("model")).getId());
        thread.onActivityResult(Utility.GALLERY, Activity.RESULT_OK, new Intent().setData(pickedFromGallery(Color.GREEN)));
        SendImagePdfActivity send = Robolectric.buildActivity(SendImagePdfActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();

        send.findViewById(R.id.add_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);     // "Pdf"
        // Picking "Pdf" starts a GET_CONTENT request for a document.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(send).getNextStartedActivity().getAction());
        File pdf = File.createTempFile("drawing", ".pdf");
        byte[] drawing = StubBackend.pdf("Site drawing");
        Files.write(pdf.toPath(), drawing);
        // The provider's stream has only part of the file at hand at first, as content streams often do.
        shadowOf(send.getContentResolver()).registerInputStream(Uri.fromFile(pdf), new SequenceInputStream(
                new ByteArrayInputStream(drawing, 0, 100), new ByteArrayInputStream(drawing, 100, drawing.length - 100)));
        // The stream yields 100 bytes and then the rest. The sent file matches only if the whole
        // stream is read and not just the first chunk.
        send.onActivityResult(Utility.FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        PDFView preview = send.findViewById(R.id.pdfView);
        waitFor(() -> preview.getPageCount() == 1);
        ((EditText) send.findViewById(R.id.edit_msg)).setText("Drawing");
        send.findViewById(R.id.send_chat).performClick();
        waitFor(send::isFinishing);

        // The newest message's attachment is compared with the file on disk.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), fetch(backend.host() + pathOf(threadId, backend.messagesOf(threadId).size() - 1)));
    }

    /** The attachment path of a thread's message, as thread/{id}/messages gives it. */
    private String pathOf(int threadId, int index) throws Exception {
        // Fetches the thread's messages with the session cookie, parses the JSON array, and
        // returns field_attachment of the message at the given index.
        String json = new String(fetchWithSession(backend.baseUrl() + "thread/" + threadId + "/messages?_format=json"));
        return new org.json.JSONArray(json).getJSONObject(index).getString("field_attachment");
    }

    /**
     * Sends the Cookies preference string as the Cookie header. There is no status check: an error
     * response makes getInputStream throw, which fails the test.
     */
    private static byte[] fetchWithSession(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestProperty("Cookie", prefs().getString("Cookies", ""));
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void attachmentsOpenAsImageOrDownloadedPdf() throws Exception {
        MainActivity main = openJob("1", "Job A");
        MessageDetailListActivity thread = openThread(main, openChat(main), "Anna");
        ListView messages = thread.findViewById(R.id.allmessagelist);

        // Row 1 ("Gate photo") is an image, so it opens ShowImageOrPdf, which shows the loaded
        // picture.
        shadowOf(messages).performItemClick(1);
        Intent show = nextStarted(thread);
        assertEquals(ShowImageOrPdf.class.getName(), show.getComponent().getClassName());
        ShowImageOrPdf viewer = Robolectric.buildActivity(ShowImageOrPdf.class, show).setup().get();
        ImageView shown = viewer.findViewById(R.id.selectimage);
        waitFor(() -> shown.getDrawable() != null);
        assertEquals(View.VISIBLE, shown.getVisibility());

        MainActivity back = openJob("1", "Job A");
        MessageDetailListActivity again = openThread(back, openChat(back), "Anna");
        ListView list = again.findViewById(R.id.allmessagelist);
        // Row 2 ("Gate drawing") is a PDF, so it is not shown in a viewer screen. It is saved
        // under pdf/ as file 80's name plus ".pdf" and opened through the content URI, just like
        // reports on Home.
        shadowOf(list).performItemClick(2);
        Intent view = nextStarted(again);
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.belbetix.mmg.provider/pdf/80-gate-drawing.pdf.pdf", view.getData().toString());
        assertArrayEquals(backend.fileBytes(80),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "pdf/80-gate-drawing.pdf.pdf").toPath()));
    }
}
