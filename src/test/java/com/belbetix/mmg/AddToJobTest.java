/*
 * Drives the app's screens under Robolectric against the test backend set up by AppHarness. Each
 * test logs in and opens a job through openJob, then clicks a Home section header and fills the
 * form or activity it opens. It checks two things: the node the backend stored, read with newest
 * and field, and the row Home lists after loading again. Volley answers on other threads, so every
 * wait goes through waitFor, which runs the main looper until the condition holds. Validation
 * messages are read from the latest toast, right after the click that should raise them.
 */
package com.belbetix.mmg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Adding to a job: comment, image, plant, material, timesheet, hot work, sign-off. */
public class AddToJobTest extends AppHarness {

    /**
     * Reads the first element of a field array. For example, {"title":[{"value":"JobC-Dumper"}]}
     * with name "title" and key "value" gives "JobC-Dumper". An absent or empty field throws,
     * which fails the test.
     */
    private static String field(JsonObject node, String name, String key) {
        return node.getAsJsonArray(name).get(0).getAsJsonObject().get(key).getAsString();
    }

    /** The newest node of that type on the job. */
    private JsonObject newest(int job, String type) {
        // Scans from the end, so the last node of that type in the backend's list is returned, or
        // null if the job has none.
        List<JsonObject> items = backend.items(job);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (type.equals(field(items.get(i), "type", "target_id"))) {
                return items.get(i);
            }
        }
        return null;
    }

    @Test
    public void commentIsPostedAndListedWithItsAuthorOnAJobWithNoItems() {
        // Job 2 starts with no items, so the comment must show up on an otherwise empty Home list.
        MainActivity main = openJob("2", "Job B");
        clickHeaderButton(homeList(main), "Comments");
        Intent intent = shadowOf(main).getNextStartedActivity();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // With the text empty, Done is refused before any request is sent.
        comment.findViewById(R.id.done_btn).performClick();
        assertEquals("Please Enter Comment", toast());

        ((EditText) comment.findViewById(R.id.commentedit)).setText("Pump fixed");
        comment.findViewById(R.id.done_btn).performClick();
        waitFor(comment::isFinishing);
        // The comment just posted is the last one the backend received. It must point at job 2 and
        // carry the poster's uid.
        JsonObject posted = backend.comments().get(backend.comments().size() - 1);
        assertEquals("2", field(posted, "entity_id", "target_id"));
        assertEquals("5", field(posted, "field_user", "target_id"));
        // Comments are kept apart from the job's items, so posting one leaves job 2 with no items.
        assertTrue(backend.items(2).isEmpty());

        // Opening the job again makes Home load comments from the backend, which is where the
        // author's name in the row comes from.
        MainActivity again = openJob("2", "Job B");
        ListView list = homeList(again);
        assertTrue(rowText(list, rowOf(list, "comment", "Pump fixed")).contains("From: john"));
    }

    private UploadImageActivity openUpload(MainActivity main) {
        clickHeaderButton(homeList(main), "Images");
        // The header's button starts UploadImageActivity, and building it from that intent passes
        // along whatever the button put in.
        return Robolectric.buildActivity(UploadImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void uploadAndCheck(UploadImageActivity upload, String caption) throws Exception {
        ((EditText) upload.findViewById(R.id.desedit)).setText(caption);
        upload.findViewById(R.id.done_btn).performClick();
        waitFor(upload::isFinishing);
        // The image node just saved on job 3 must carry the caption and an image URL.
        JsonObject node = newest(3, "job_image");
        assertEquals(caption, field(node, "body", "value"));
        String url = field(node, "field_image", "url");
        byte[] served = fetch(url);
        // The bytes served at the node's URL must equal the stored file found by the node's
        // target_id.
        assertArrayEquals(backend.fileBytes(Integer.parseInt(field(node, "field_image", "target_id"))), served);
        // 0xFF 0xD8 opens every JPEG. The gallery test's PNG must therefore also arrive re-encoded
        // as JPEG.
        assertEquals((byte) 0xFF, served[0]);      // the JPEG the app compressed
        assertEquals((byte) 0xD8, served[1]);
    }

    @Test
    public void imagesFromCameraAndGalleryAreUploadedAndListed() throws Exception {
        MainActivity main = openJob("3", "Job C");
        UploadImageActivity upload = openUpload(main);
        // Done with no picture is refused before anything is sent.
        upload.findViewById(R.id.done_btn).performClick();
        assertEquals("Please Select or Capture Image", toast());

        Intent data = new Intent().putExtra("data", picture(Color.RED));
        // Request code 1 with a Bitmap in the "data" extra is fed back as the camera's answer.
        upload.onActivityResult(1, Activity.RESULT_OK, data);
        uploadAndCheck(upload, "From the camera");

        Uri picked = pickedFromGallery(Color.BLUE);
        UploadImageActivity second = openUpload(openJob("3", "Job C"));
        // Request code 0 with a content URI is fed back as a gallery pick. GalleryProvider answers
        // the queries the app makes for it.
        second.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
        ImageView shown = second.findViewById(R.id.add_image_gallery);
        // The gallery image loads in the background. The wait ends once the activity holds a
        // bitmap and the ImageView no longer shows the circle placeholder. Drawables are compared
        // by their constant state because each load creates a new drawable object.
        waitFor(() -> second.bitmap != null && shown.getDrawable() != null
                && !shown.getDrawable().getConstantState().equals(second.getResources().getDrawable(R.drawable.circle).getConstantState()));
        uploadAndCheck(second, "From the gallery");

        ListView list = homeList(openJob("3", "Job C"));
        assertTrue(rowOf(list, "job_image", "From the camera") >= 0);
        assertTrue(rowOf(list, "job_image", "From the gallery") >= 0);
    }

    @Test
    public void plantAndMaterialNeedItemAndQuantity() {
        MainActivity main = openJob("3", "Job C");
        clickHeaderButton(homeList(main), "Plants");
        View form = shownFragment(main);
        Spinner spinner = form.findViewById(R.id.spinner);
        waitFor(() -> spinner.getAdapter() != null);
        assertEquals("PLANT", ((TextView) form.findViewById(R.id.header_material)).getText().toString());
        // Three entries: the first is the placeholder, which has no id, followed by the plants the
        // backend offers.
        assertEquals(3, spinner.getAdapter().getCount());
        form.findViewById(R.id.submit).performClick();
        // The placeholder is still selected, so the item check fires before the quantity check.
        assertEquals("Select Plant", toast());
        // Position 2 is the plant the backend knows as id 10, Dumper.
        spinner.setSelection(2);
        form.findViewById(R.id.submit).performClick();
        assertEquals("Select quantity", toast());
        ((EditText) form.findViewById(R.id.edit_quan)).setText("2");
        ((EditText) form.findViewById(R.id.editdesc)).setText("For the trench");
        form.findViewById(R.id.submit).performClick();
        waitFor(() -> "Plant save successfully".equals(toast()));
        JsonObject plant = newest(3, "job_plant");
        assertEquals("10", field(plant, "field_plant", "target_id"));
        // The saved title combines the job name "Job C" and the plant "Dumper" as "JobC-Dumper".
        assertEquals("JobC-Dumper", field(plant, "title", "value"));

        // After the save, Home is shown again with the new plant row and its quantity.
        ListView list = homeList(main);
        assertTrue(rowText(list, rowOf(list, "job_plant", "Dumper")).contains("Qty: 2"));
        clickHeaderButton(list, "Materials");
        View materialForm = shownFragment(main);
        Spinner materials = materialForm.findViewById(R.id.spinner);
        waitFor(() -> materials.getAdapter() != null);
        // Position 1 of the material list is Sand. Its row only appears after Home reloads, hence
        // the wait below.
        materials.setSelection(1);
        ((EditText) materialForm.findViewById(R.id.edit_quan)).setText("40");
        materialForm.findViewById(R.id.submit).performClick();
        ListView after = homeList(main);
        waitFor(() -> rowOf(after, "job_material", "Sand") >= 0);
        assertTrue(rowText(after, rowOf(after, "job_material", "Sand")).contains("Qty: 40"));
    }

    /** A form of Home whose list request is refused, as when the session has run out. */
    private static View formWithoutItsList(String header) {
        ListView home = homeList(openJob("3", "Job C"));
        // The cookie is spoiled only after Home has loaded, so the only request refused is the one
        // that fills the form's list.
        prefs().edit().putString("Cookies", "SESSexpired=0").commit();
        clickHeaderButton(home, header);
        View form = shownFragment((MainActivity) home.getContext());
        // Lets the refusal reach the form before the test clicks submit.
        settle();
        return form;
    }

    @Test
    public void formsWhoseListFailedToLoadAskForTheirItem() {
        // With an empty list, submit must still ask for the item. Each of the three forms has its
        // own prompt.
        formWithoutItsList("Plants").findViewById(R.id.submit).performClick();
        assertEquals("Select Plant", toast());
        formWithoutItsList("Materials").findViewById(R.id.submit).performClick();
        assertEquals("Select Material", toast());
        formWithoutItsList("Timesheets").findViewById(R.id.submit).performClick();
        assertEquals("Select an employee", toast());
    }

    @Test
    public void leavingAFormWhileItSavesKeepsTheAppRunning() {
        for (String header : new String[]{"Plants", "Materials"}) {
            // Plants and Materials each get a fresh login and a fresh MainActivity.
            ActivityController<MainActivity> controller = openJobController("3", "Job C");
            clickHeaderButton(homeList(controller.get()), header);
            View form = shownFragment(controller.get());
            Spinner spinner = form.findViewById(R.id.spinner);
            waitFor(() -> spinner.getAdapter() != null);
            spinner.setSelection(1);
            ((EditText) form.findViewById(R.id.edit_quan)).setText("5");
            int before = backend.items(3).size();
            form.findViewById(R.id.submit).performClick();
            // The screen is destroyed, in lifecycle order, while the save is still in flight.
            controller.pause().stop().destroy();
            // The save must still reach the backend as one new item on job 3.
            waitFor(() -> backend.items(3).size() == before + 1);
            // Lets the late answer arrive at the destroyed screen. An exception thrown there would
            // fail the test.
            settle();
        }
    }

    /** Home's Add Timesheet form, once its employees have loaded. */
    private static View timesheetForm(MainActivity main) {
        clickHeaderButton(homeList(main), "Timesheets");
        View form = shownFragment(main);
        Spinner employees = form.findViewById(R.id.spinner_empname);
        // Three entries: the placeholder, then two employees. Position 1, used below, is the first
        // employee.
        waitFor(() -> employees.getAdapter() != null && employees.getAdapter().getCount() == 3);
        return form;
    }

    /** Picks 6 May 2019, then John Smith, whose entries on that date the form looks up. */
    private static void pickJohnSmithOnDate(View form) {
        // The date is set before the employee, so the lookup that the employee choice triggers
        // uses the picked date.
        form.findViewById(R.id.spinner_date).performClick();
        // The month argument counts from 0, as DatePickerDialog expects.
        pickDate(2019, 4, 6);
        ((Spinner) form.findViewById(R.id.spinner_empname)).setSelection(1);
    }

    @Test
    public void timesheetIsOpenedThenCompleted() {
        MainActivity main = openJob("3", "Job C");
        View form = timesheetForm(main);
        form.findViewById(R.id.submit).performClick();
        assertEquals("Select an employee", toast());
        pickJohnSmithOnDate(form);
        form.findViewById(R.id.submit).performClick();
        // An employee and a date alone are not enough; a new entry needs an in-time.
        assertEquals("Select In-time", toast());
        form.findViewById(R.id.spinner_intime).performClick();
        pickTime(12, 15);   // the 12 PM hour, which must not read back as AM
        form.findViewById(R.id.submit).performClick();
        waitFor(() -> "Timesheet successfully saved".equals(toast()));
        JsonObject open = newest(3, "timesheet");
        assertEquals("2019-05-06", field(open, "field_date", "value"));
        // 735 equals 12 × 60 + 15, the picked time counted in minutes from midnight.
        assertEquals("735", field(open, "field_in_time", "value"));
        // The entry is saved open, with an empty out-time array.
        assertEquals(0, open.getAsJsonArray("field_out_time").size());

        ListView list = homeList(main);
        waitFor(() -> rowOf(list, "timesheet", "John Smith") >= 0);
        // Choosing the same employee and date again finds the open entry, so the button turns to
        // Update and the in-time reads back in 12-hour form.
        View again = timesheetForm(main);
        pickJohnSmithOnDate(again);
        TextView submit = again.findViewById(R.id.submit);
        waitFor(() -> "Update".equals(submit.getText().toString()));
        settle();   // the spinner may look the entry up twice; let both answers land
        assertEquals("12:15 PM", ((TextView) again.findViewById(R.id.spinner_intime)).getText().toString());
        submit.performClick();
        // Updating an open entry requires an out-time.
        assertEquals("Select Out-time", toast());
        again.findViewById(R.id.spinner_outtime).performClick();
        pickTime(17, 30);
        submit.performClick();
        // The wait targets the same node id, so the update must edit the open entry rather than
        // add a new one.
        waitFor(() -> backend.node(Integer.parseInt(field(open, "nid", "value"))).getAsJsonArray("field_out_time").size() == 1);
        JsonObject completed = backend.node(Integer.parseInt(field(open, "nid", "value")));
        // 1050 equals 17 × 60 + 30. The in-time stays at 735.
        assertEquals("1050", field(completed, "field_out_time", "value"));
        assertEquals("735", field(completed, "field_in_time", "value"));

        ListView done = homeList(main);
        // Home shows the out-time in 12-hour form, with the in-time on the same row.
        waitFor(() -> rowOf(done, "timesheet", "Out: 05:30 PM") >= 0);
        assertTrue(rowText(done, rowOf(done, "timesheet", "John Smith")).contains("In: 12:15 PM"));
    }

    @Test
    public void hotWorkIsCreatedThenSignedAndClosed() {
        MainActivity main = openJob("3", "Job C");
        clickHeaderButton(homeList(main), "Hot Works");
        View form = shownFragment(main);
        form.findViewById(R.id.generate).performClick();
        // The first missing piece reported is the start time.
        assertEquals("Select Start-time", toast());
        form.findViewById(R.id.spinner_date).performClick();
        pickDate(2019, 4, 6);
        form.findViewById(R.id.spinner_starttime).performClick();
        pickTime(14, 30);
        form.findViewById(R.id.spinner_endtime).performClick();
        pickTime(16, 0);
        form.findViewById(R.id.generate).performClick();
        // With the times filled in, the agreement checkbox is the last thing required.
        assertEquals("Please agree with condition", toast());
        form.findViewById(R.id.termcond_checkbox).performClick();
        // Ticking the box must leave the Generate button shown and usable.
        assertEquals(View.VISIBLE, form.findViewById(R.id.generate).getVisibility());
        form.findViewById(R.id.generate).performClick();
        waitFor(() -> "Hot Works created successfully".equals(toast()));
        JsonObject hotWork = newest(3, "hot_work");
        String permit = field(hotWork, "field_permit_number", "value");
        // A new permit is stored open. Its start value combines the picked date and 14:30 as local
        // ISO text ending "T14:30:00".
        assertEquals("open", field(hotWork, "field_status", "value"));
        assertEquals("2019-05-06T14:30:00", field(hotWork, "field_datetime_start", "value"));

        // After creation, the form is replaced by the signing screen, which shows the new permit
        // number.
        View sign = shownFragment(main);
        assertEquals(permit, ((TextView) sign.findViewById(R.id.permit_code)).getText().toString());
        sign.findViewById(R.id.submit).performClick();
        // Submitting without strokes on the pad is refused.
        assertEquals("Please input your signature", toast());
        sign(sign.findViewById(R.id.signaturePad));
        ((EditText) sign.findViewById(R.id.name)).setText("Jane");
        TextView note = sign.findViewById(R.id.notif1);
        ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class)[0].onClick(note);
        // The item at index 7 is stored as field_hours_after "8".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        sign.findViewById(R.id.submit).performClick();
        waitFor(() -> "Hot Works completed".equals(toast()));
        JsonObject closed = backend.node(Integer.parseInt(field(hotWork, "nid", "value")));
        // Signing closes the permit and stores the typed name, the chosen hours and the signature
        // as a .jpg.
        assertEquals("closed", field(closed, "field_status", "value"));
        assertEquals("Jane", field(closed, "field_name", "value"));
        assertEquals("8", field(closed, "field_hours_after", "value"));
        assertTrue(field(closed, "field_image", "url").endsWith(".jpg"));

        ListView list = homeList(main);
        waitFor(() -> rowOf(list, "hot_work", permit) >= 0);
        // Home's hot work row for the permit shows its closed status.
        assertTrue(rowText(list, rowOf(list, "hot_work", permit)).contains("closed"));
    }

    @Test
    public void signOffOffersUnsignedDatesAndRecordsTheSignature() throws Exception {
        MainActivity main = openJob("1", "Job A");
        homeList(main);
        // The sign-off button passes the job's unsigned dates in the "timelist" extra. Job 1 has
        // exactly one.
        main.findViewById(R.id.btn_signoff).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(List.of("2019-05-03"), intent.getStringArrayListExtra("timelist"));
        SignOffActivity signOff = Robolectric.buildActivity(SignOffActivity.class, intent).setup().get();
        Spinner dates = signOff.findViewById(R.id.signoff_spinner);
        // The spinner opens on a placeholder entry ahead of the passed dates.
        assertEquals("Select SignOff", dates.getSelectedItem().toString());
        signOff.findViewById(R.id.savebtn).performClick();
        // Saving with the placeholder selected and no strokes gets the signature prompt.
        assertEquals("Please input your signature", toast());

        dates.setSelection(1);
        sign(signOff.findViewById(R.id.signaturePad));
        String cookie = prefs().getString("Cookies", "");
        // A spoiled cookie makes the backend refuse the save.
        prefs().edit().putString("Cookies", "SESSexpired=0").commit();
        signOff.findViewById(R.id.savebtn).performClick();      // refused: the screen is released
        waitFor(() -> toast().startsWith("Error Responce from APi"));
        // After the refusal, the progress dialog must be closed so the screen can be used again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        prefs().edit().putString("Cookies", cookie).commit();
        // With the real cookie back, the same screen can retry and finish.
        signOff.findViewById(R.id.savebtn).performClick();
        waitFor(signOff::isFinishing);
        JsonObject node = newest(1, "job_signoffs");
        assertEquals("2019-05-03", field(node, "field_date", "value"));
        assertTrue(field(node, "field_image", "url").endsWith(".jpg"));
        // The uploaded signature holds the drawn stroke: dark pixels on a light pad.
        BufferedImage signature = ImageIO.read(new ByteArrayInputStream(fetch(field(node, "field_image", "url"))));
        // Counts pixels whose lowest byte, the blue channel, is below 128, as dark pixels.
        int dark = 0;
        for (int x = 0; x < signature.getWidth(); x++) {
            for (int y = 0; y < signature.getHeight(); y++) {
                dark += (signature.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        // More than 50 dark pixels shows a stroke was drawn. Fewer than half of all pixels shows
        // the pad behind it stayed light.
        assertTrue(dark > 50 && dark < signature.getWidth() * signature.getHeight() / 2);

        MainActivity again = openJob("1", "Job A");
        homeList(again);
        again.findViewById(R.id.btn_signoff).performClick();
        // With its only date signed, the job has no dates left, and the button shows a toast
        // instead of opening the screen.
        assertEquals("No dates for signoff", toast());
    }
}
