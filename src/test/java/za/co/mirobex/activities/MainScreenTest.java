/*
 * Checks the main screen's status fragments: employee, staff events, leave, payroll and time and
 * attendance. Each one shows a line of text and an icon that has a disabled form before login.
 * Tests seed the server with direct calls and then wait for the text, which comes from the first
 * load, the refresh menu item or the periodic reload after thirty minutes of main-looper time.
 * Settings headers, log-out, exit on back and the About and Privacy pages are covered too.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import za.co.mirobex.fragments.FragSettings;
import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Manager credentials in query-string form, appended to endpoint names.
     */
    private static final String MANAGER = "?Web_Login=mmokoena&Web_Password=secret1";

    @Test
    public void statusFragmentsShowTheEmployeesData() throws Exception {
        // A clocking today for one staff member and a half day today for another account for the
        // two staff events; %20 replaces the space because the time goes straight into the URL.
        call("wsw_MOBI_SaveClocking?Web_Login=jvanwyk&Web_Password=secret2&Clock_Number=C02&Clock_Time="
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd%20HH:mm:ss")));
        call("wsr_MOBI_LogLeave?Web_Login=tnaidoo&Web_Password=secret3&LeaveType_ID=5&Start_Date=" + appDate(LocalDate.now())
                + "&End_Date=" + appDate(LocalDate.now()) + "&IsHalfDay=1&reason=School");
        ActMain main = loggedIn("mmokoena", "secret1").get();
        waitFor("the staff events", () -> text(main, R.id.tv_frag_status_staff_Events).equals("There are 2 events recorded for your staff today."));
        waitFor("the leave balance", () -> text(main, R.id.tv_frag_status_leave_Status).equals("Annual leave available: 18.00 days"));
        waitFor("the payslips", () -> text(main, R.id.tv_frag_status_payroll_Status).equals("Available payslips to view:2"));
        // The last clocking shown is the manager's own seed clocking, not the staff clocking saved
        // above.
        waitFor("the last clocking", () -> text(main, R.id.tv_frag_status_tna_Status).equals("2025/11/28 07:58:12 - clock C01: Outside -> Head Office"));
        assertEquals(View.GONE, main.findViewById(R.id.tvNotConnected).getVisibility());
        waitFor("the progress bar to finish", () -> main.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
        // After login each icon switches to its enabled drawable.
        assertEquals(R.drawable.ico_leave, imageOf(main, R.id.img_frag_status_leave_LeaveIcon));
        assertEquals(R.drawable.ico_tna, imageOf(main, R.id.img_frag_status_tna_tnaIcon));
        assertEquals(R.drawable.ico_payroll, imageOf(main, R.id.img_frag_status_payroll_PayrollIcon));
        assertEquals(R.drawable.ico_staff, imageOf(main, R.id.img_frag_status_staff_EventIcon));
    }

    @Test
    public void statusIconsAreDisabledBeforeLogin() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNotConnected).getVisibility());
        assertEquals(R.drawable.ico_leave_disabled, imageOf(main, R.id.img_frag_status_leave_LeaveIcon));
        assertEquals(R.drawable.ico_tna_disabled, imageOf(main, R.id.img_frag_status_tna_tnaIcon));
        assertEquals(R.drawable.ico_payroll_disabled, imageOf(main, R.id.img_frag_status_payroll_PayrollIcon));
        assertEquals(R.drawable.ico_staff_disabled, imageOf(main, R.id.img_frag_status_staff_EventIcon));
    }

    @Test
    public void refreshAndTheTimerReloadTheData() throws Exception {
        ActMain main = loggedIn("mmokoena", "secret1").get();
        waitFor("the last clocking", () -> text(main, R.id.tv_frag_status_tna_Status).contains("2025/11/28"));
        // The newer clocking shows only after refresh; clock C02 maps to Workshop and C01 to Head
        // Office in the seed data.
        call("wsw_MOBI_SaveClocking" + MANAGER + "&Clock_Number=C02&Clock_Time=2025/12/01%2007:30:00");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor("the refreshed clocking", () -> text(main, R.id.tv_frag_status_tna_Status).equals("2025/12/01 07:30:00 - clock C02: Outside -> Workshop"));

        call("wsw_MOBI_SaveClocking" + MANAGER + "&Clock_Number=C01&Clock_Time=2025/12/02%2007:45:00");
        // Advancing the main looper by thirty minutes fires the periodic reload with no menu
        // action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor("the reloaded clocking", () -> text(main, R.id.tv_frag_status_tna_Status).equals("2025/12/02 07:45:00 - clock C01: Outside -> Head Office"));
    }

    @Test
    public void emptyRefreshMinutesFallBackToHalfAnHour() throws Exception {
        // An empty refresh interval falls back to thirty minutes, so the same thirty-minute
        // advance triggers the reload.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_REFRESHMINUTES", "").commit();
        ActMain main = loggedIn("mmokoena", "secret1").get();
        call("wsw_MOBI_SaveClocking" + MANAGER + "&Clock_Number=C02&Clock_Time=2025/12/01%2007:30:00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor("the reloaded clocking", () -> text(main, R.id.tv_frag_status_tna_Status).equals("2025/12/01 07:30:00 - clock C02: Outside -> Workshop"));
    }

    @Test
    public void settingsShowTheConnectionAndUsageHeaders() {
        ActMain main = loggedIn("mmokoena", "secret1").get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ActSettings settings = next(main, ActSettings.class).get();
        // isValidFragment accepts only the two FragSettings headers and rejects any other class
        // name.
        assertTrue(settings.isValidFragment(FragSettings.Connection.class.getName()));
        assertTrue(settings.isValidFragment(FragSettings.Usage.class.getName()));
        assertFalse(settings.isValidFragment("za.co.mirobex.fragments.Other"));

        // Opens settings straight on the Usage page; running the pending transactions makes its
        // fragment available.
        Intent usage = new Intent(app, ActSettings.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FragSettings.Usage.class.getName());
        ActSettings usageSettings = Robolectric.buildActivity(ActSettings.class, usage).setup().get();
        usageSettings.getFragmentManager().executePendingTransactions();
        FragSettings.Usage page = (FragSettings.Usage) usageSettings.getFragmentManager().getFragments().get(0);
        assertNotNull(page.findPreference("PREF_EVENT_TnA_PRESENT"));
        // Once the Usage page is shown, the stored refresh interval reads "30".
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_REFRESHMINUTES", null));
    }

    @Test
    public void logOutClearsTheLoginAndShowsTheLoginScreen() {
        ActivityController<ActMain> main = loggedIn("mmokoena", "secret1");
        waitFor("the employee's name", () -> text(main.get(), R.id.tv_frag_status_employee_EmployeeName).length() > 0);
        shadowOf(main.get()).clickMenuItem(R.id.menu_logOut);
        // Confirming log-out clears the login and restarts ActMain; built from that intent, the
        // new main screen opens the login screen because nothing is stored.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Employee.isLoggedIn());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_USER_LOGIN", ""));
        Intent back = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), back.getComponent().getClassName());
        main.pause().stop().destroy();
        next(Robolectric.buildActivity(ActMain.class, back).setup().get(), ActLogin.class);
    }

    @Test
    public void exitKeepsTheLoginOnlyWhenItIsRetained() {
        ActMain retained = loggedIn("mmokoena", "secret1").get();
        // Back asks before exiting; with the login retained, the employee stays logged in after
        // the finish.
        retained.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(retained.isFinishing());
        assertTrue(Employee.isLoggedIn());

        // With stay-logged-in cleared, the same exit also logs the employee out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_STAYLOGGEDIN", false).commit();
        ActMain notRetained = Robolectric.buildActivity(ActMain.class).setup().get();
        notRetained.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(notRetained.isFinishing());
        assertFalse(Employee.isLoggedIn());
    }

    @Test
    public void aboutAndPrivacyShowTheirPages() throws Exception {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        // Consumes the login screen the logged-out main starts, so the next started activity is
        // the About page.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.menu_About);
        ActAbout about = next(main, ActAbout.class).get();
        assertEquals("file:///android_asset/versionhistory.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        shadowOf(main).clickMenuItem(R.id.menu_Privacy);
        ActPrivacy privacy = next(main, ActPrivacy.class).get();
        assertEquals("file:///android_asset/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
        // The WebView shadow records only the URL, so the assets are opened to prove they exist
        // and are not empty.
        assertTrue(app.getAssets().open("versionhistory.html").available() > 0);
        assertTrue(app.getAssets().open("privacy.html").available() > 0);
    }
}
