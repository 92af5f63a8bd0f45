/*
 * Starts the app the way its host does: Robolectric launches the manifest's launcher activity,
 * ActMain, with PREF_SERVERURL set to -Dapp.url (or to a web-service stand-in started here when none
 * is given); the login name and password (-Dapp.login, -Dapp.password) are typed into the login
 * screen and Login is pressed. Once the data has arrived it prints what the main screen's status
 * fragments show and saves a screenshot to target/main-screen.png. Not part of the test run: start it
 * with mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.login=... -Dapp.password=...
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import za.co.mirobex.activities.ActLogin;
import za.co.mirobex.activities.ActMain;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("app.url", "");
        HrServer server = null;
        if (url.isEmpty()) {
            server = new HrServer(0, "stubs/data.json");
            url = server.url();
        }
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SERVERURL", url).commit();
        // The device's part: its calendar provider and the permissions the user grants.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        ActivityController<ActLogin> login = Robolectric.buildActivity(ActLogin.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause();
        ((EditText) login.get().findViewById(R.id.edtLoginName)).setText(System.getProperty("app.login", ""));
        ((EditText) login.get().findViewById(R.id.edtLoginPwd)).setText(System.getProperty("app.password", ""));
        login.get().findViewById(R.id.btnLogin).performClick();
        login.pause().stop().destroy();
        main.resume();
        waitForBackgroundCalls();

        System.out.println("Server: " + url);
        System.out.println("Logged in: " + Employee.isLoggedIn());
        for (int id : new int[] {R.id.tv_frag_status_employee_EmployeeName, R.id.tv_frag_status_employee_EmployeeRole,
                R.id.tv_frag_status_leave_Status, R.id.tv_frag_status_tna_Status, R.id.tv_frag_status_payroll_Status,
                R.id.tv_frag_status_staff_Events}) {
            TextView view = main.get().findViewById(id);
            if (view.getVisibility() == View.VISIBLE && view.length() > 0) {
                System.out.println(view.getText());
            }
        }
        View screen = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the app's queued background calls, and those their answers start, to the end. */
    private static void waitForBackgroundCalls() throws InterruptedException {
        for (int round = 0; round < 5; round++) {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            while (queued.getCount() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
