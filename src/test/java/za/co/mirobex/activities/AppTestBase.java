package za.co.mirobex.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CalendarProvider;
import stubs.HrServer;
import za.co.mirobex.model.Employee;

/**
 * Starts the web-service stand-in on a free port, points the app at it and plays the device's
 * part (the calendar provider and its permissions); waits for the app's background calls.
 */
public abstract class AppTestBase {
    protected HrServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // The staff's birthdays are moved to tomorrow, so that no test depends on the day it runs.
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement employee : data.getAsJsonArray("employees")) {
            employee.getAsJsonObject().addProperty("birthday", "1990-" + LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("MM-dd")));
        }
        editData(data);
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        server = new HrServer(0, file.toString());
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SERVERURL", server.url()).commit();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ActBaseClass.isConnected = false;
        Employee.setLastKnownLocation(null);
        // The broadcast manager is a process-wide singleton: drop the one that holds the last test's screens.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the app's queued background calls, and the calls that their answers start, finish. */
    protected static void drain() {
        for (int round = 0; round < 5; round++) {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            waitFor("the background calls", () -> queued.getCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Finishes this test's background calls, then logs out and drops the data that the next login loads anew. */
    @After
    public void stopServer() {
        drain();
        if (Employee.getContext() != null) {
            Employee.logoutAndReset();
        }
        Employee.resetInstance();
        Employee.setStaffEvents(null);
        Employee.setPayslipHistory(null);
        Employee.setClocksToIdentify(null);
        Employee.setClockingRecordList(null);
        server.stop();
    }

    /** Lets a test change the stand-in's data before it starts. */
    protected void editData(JsonObject data) {
    }

    /** Calls the web-service stand-in as another user of it would. */
    protected String call(String callAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + callAndQuery).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper for a while, for calls whose effect is that nothing changes. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor("nothing", () -> System.currentTimeMillis() > end);
    }

    /** Stores the credentials as the login screen does and starts the app, which logs in. */
    protected ActivityController<ActMain> loggedIn(String login, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_USER_LOGIN", login)
                .putString("PREF_USER_PWD", password).putBoolean("PREF_STAYLOGGEDIN", true).commit();
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        waitFor("login", () -> Employee.isLoggedIn() && Employee.getStaffEvents() != null);
        drain();
        return main;
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource id of the image that an ImageView shows. */
    protected static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static String appDate(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    /** Answers the dialog shown last with the given button. */
    protected static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    protected static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The text of a view in the header of one group of an expandable list. */
    protected static String group(ExpandableListView list, int group, int id) {
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(id)).getText().toString();
    }

    /** The text of a view in one row of an expandable list. */
    protected static String child(ExpandableListView list, int group, int child, int id) {
        return ((TextView) list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(id)).getText().toString();
    }
}
