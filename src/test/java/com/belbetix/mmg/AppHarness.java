package com.belbetix.mmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbetix.mmg.Fragment.HomeFragment;
import com.belbetix.mmg.Utility.Items;
import com.belbetix.mmg.Utility.Utility;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

/** Starts the backend stand-in on a free loopback port and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected StubBackend backend;

    @Before
    public void startBackend() throws Exception {
        allowPatch();
        backend = new StubBackend(0);
        Utility.BASE_URL = backend.baseUrl();
        Utility.IMG_BASE_URL = backend.host();
        Utility.pdf_url = backend.host();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() {
        Utility.getRequestQueue(RuntimeEnvironment.getApplication()).cancelAll(request -> true);     // else their answers land in the next test
        backend.stop();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);     // outlives the test otherwise
    }

    /**
     * FileProvider keeps its roots in a static cache, while Robolectric gives every test another
     * external storage folder; a stale root would refuse the new folder's files.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's, which Robolectric hands the app, refuses
     * it. Its list of allowed methods gets PATCH in place of TRACE, which the app never sends.
     */
    private static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals("TRACE")) {
                methods[i] = "PATCH";
            }
        }
    }

    /** Runs the main looper until the condition holds (Volley answers on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Runs the main looper for half a second, for answers that nothing on screen waits for. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next intent the activity starts, once it has started one. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Utility.sharedpreference_value, Context.MODE_PRIVATE);
    }

    /** Logs in through LoginActivity; returns the intent it starts (JobListActivity). */
    protected static Intent logIn(String name, String pass) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(name);
        ((EditText) login.findViewById(R.id.edit_password)).setText(pass);
        login.findViewById(R.id.login_btn).performClick();
        Intent next = nextStarted(login);
        assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Logs in as jdoe and opens MainActivity on the given job, as picking it does. */
    protected static MainActivity openJob(String jobId, String jobName) {
        return openJobController(jobId, jobName).get();
    }

    protected static ActivityController<MainActivity> openJobController(String jobId, String jobName) {
        logIn("jdoe", "secret");
        prefs().edit().putString(Utility.JOB_ID, jobId).putString(Utility.JOB_NAME, jobName).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isHome", "isHome");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        homeList(controller.get());     // Home's loading dialog holds the screen until it has loaded
        return controller;
    }

    /** Home's list once the job, its items and comments have loaded. */
    protected static ListView homeList(MainActivity main) {
        ListView[] list = new ListView[1];
        waitFor(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
            list[0] = shown instanceof HomeFragment && shown.getView() != null ? shown.getView().findViewById(R.id.listview_gpshistory) : null;
            return list[0] != null && list[0].getAdapter() != null && !ShadowProgressDialog.getLatestDialog().isShowing();
        });
        return list[0];
    }

    /** The visible text of Home's row at a position. */
    protected static String rowText(ListView list, int position) {
        StringBuilder sb = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Position of the first Home row of that item type whose text contains the given text. */
    protected static int rowOf(ListView list, String type, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Items item = (Items) list.getAdapter().getItem(i);
            if (item.model != null && item.model.getPlantType().equals(type) && rowText(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the button of Home's section header with that title. */
    protected static void clickHeaderButton(ListView list, String header) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Items item = (Items) list.getAdapter().getItem(i);
            if (item.type == Items.SECTION && header.equals(item.text)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.add_comment).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no header " + header);
    }

    /** The view of the fragment MainActivity shows in container_body. */
    protected static View shownFragment(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
    }

    /** Draws one stroke across a signature pad. */
    protected static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 20, 10 + i * 15, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 110, 85, 0));
    }

    /** Answers the latest date or time picker dialog and presses its OK button. */
    protected static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes a URL serves. */
    protected static byte[] fetch(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Hands a picked gallery image to the app, as a provider with no file path column does. */
    public static class GalleryProvider extends ContentProvider {
        static java.io.File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{image.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    protected static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A picture of that colour, as the gallery hands it back: a content URI of the media provider. */
    protected static Uri pickedFromGallery(int color) throws java.io.IOException {
        GalleryProvider.image = java.io.File.createTempFile("picked", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(GalleryProvider.image)) {
            picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        return Uri.parse("content://gallery.test/images/1");
    }
}
