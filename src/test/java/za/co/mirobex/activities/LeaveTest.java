/*
 * Covers leave history and leave requests. The history screen groups entries by leave type and
 * refreshes when the history reloads. The request screen picks dates through a date-picker
 * fragment, builds a summary line, and submits and confirms through dialogs. Sick leave swaps the
 * free-text reason for a spinner filled from the server. editData alters the server's seed data by
 * test name, and recent history entries are copied into the device calendar once, which two tests
 * check through the calendar content provider.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends AppTestBase {

    /**
     * Gives editData the running test's name; JUnit requires a rule field to be public.
     */
    @Rule
    public TestName name = new TestName();

    /**
     * Data changes are keyed on substrings of the method name, so renaming a test can silently
     * change the data it runs against.
     */
    @Override
    protected void editData(JsonObject data) {
        if (name.getMethodName().contains("OlderServer")) {
            // This lower version makes selecting sick leave raise the alert that asks for 11.6.02
            // or later.
            data.addProperty("dbVersion", "11.6.01");
        }
        if (name.getMethodName().contains("NoReasons")) {
            // Without the list the reason spinner stays empty, and the NoReasons test checks that
            // submission still goes through.
            data.remove("sickLeaveReasons");
        }
    }

    /**
     * Waits until at least one history entry has loaded; the request screen's leave types depend
     * on the history, as the test for an employee without history shows.
     */
    private ActMain managerWithHistory() {
        ActMain main = loggedIn("mmokoena", "secret1").get();
        waitFor("the leave history", () -> Employee.getLeaveHistory() != null && Employee.getLeaveHistory().getHistory().size() > 0);
        return main;
    }

    /**
     * Joins the four visible columns of one child row with '|' so a whole row fits one assertion,
     * e.g. "2025-03-10|2025-03-12|3 days|Family visit".
     */
    private static String row(ExpandableListView list, int group, int child) {
        return child(list, group, child, R.id.tvLeaveHistory_FromDate) + "|" + child(list, group, child, R.id.tvLeaveHistory_ToDate)
                + "|" + child(list, group, child, R.id.tvLeaveHistory_Units) + "|" + child(list, group, child, R.id.tvLeaveHistory_Description);
    }

    @Test
    public void leaveHistoryIsGroupedByTypeAndRefreshes() throws Exception {
        ActMain main = managerWithHistory();
        main.findViewById(R.id.img_frag_status_leave_LeaveIcon).performClick();
        ActLeaveMain leave = next(main, ActLeaveMain.class).get();
        ExpandableListView list = leave.findViewById(R.id.elvLeaveHistory);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Annual Leave", group(list, 0, R.id.tvGroup));
        assertEquals("2025-03-10|2025-03-12|3 days|Family visit", row(list, 0, 0));
        assertEquals("Sick Leave", group(list, 1, R.id.tvGroup));
        assertEquals("2025-06-02|2025-06-02|1 day|Flu", row(list, 1, 0));

        // Logs a half day of type 2 directly on the server, which the list later shows as a Study
        // Leave row with "1/2 day".
        call("wsr_MOBI_LogLeave?Web_Login=mmokoena&Web_Password=secret1&LeaveType_ID=2&Start_Date=2026/01/05&End_Date=2026/01/05&IsHalfDay=1&reason=Exam");
        // Reloading the shared history updates the open list's adapter without reopening the
        // screen; the new type takes index 1 and pushes Sick Leave after it.
        Employee.getLeaveHistory().loadDataFromJSON();
        waitFor("the new history", () -> list.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("Study Leave", group(list, 1, R.id.tvGroup));
        assertEquals("2026-01-05|2026-01-05|1/2 day|Exam", row(list, 1, 0));
    }

    private ActLeaveRequest openRequest(ActMain main) {
        // The request screen is ready only once the reason spinner has filled, meaning the
        // server's sick-leave reasons have arrived.
        shadowOf(main).clickMenuItem(R.id.menu_requestLeave);
        ActLeaveRequest request = next(main, ActLeaveRequest.class).get();
        waitFor("the sick-leave reasons", () -> ((Spinner) request.findViewById(R.id.spSickLeaveReason)).getCount() > 0);
        return request;
    }

    /**
     * Opens the picker for the given grid, sets the date and confirms it, then idles the main
     * looper so the chosen date reaches the screen before the next step.
     */
    private static void pick(ActLeaveRequest request, int gridId, LocalDate date) {
        request.findViewById(gridId).performClick();
        // The dialog fragment is added by a pending transaction, and findFragmentByTag finds it
        // only after that transaction has run.
        request.getFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) request.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from zero, so March (3) is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void leaveRequestIsSentAndAppearsInTheHistory() {
        ActMain main = managerWithHistory();
        ActLeaveRequest request = openRequest(main);
        Spinner types = request.findViewById(R.id.spLeaveType);
        assertEquals("Annual Leave", types.getSelectedItem().toString());
        // The Monday after next is always at least eight days ahead; Monday to Wednesday covers
        // three days, matching the "3.0" units awaited below.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(1);
        pick(request, R.id.glLeaveRequestFrom, monday);
        pick(request, R.id.glLeaveRequestTo, monday.plusDays(2));
        ((MultiAutoCompleteTextView) request.findViewById(R.id.textBoxLeaveReason)).setText("Moving house");
        assertEquals("Applying for Annual Leave from " + appDate(monday) + " to " + appDate(monday.plusDays(2)), text(request, R.id.tvLeaveRequestSummary));
        request.findViewById(R.id.btnApply).performClick();
        // The first positive answer confirms sending and the second dismisses "Request
        // completed.", which finishes the screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the confirmation", () -> "Request completed.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(request.isFinishing());

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // History entries keep the start date in ISO form, which LocalDate.toString produces.
        String from = monday.toString();
        waitFor("the new entry", () -> Employee.getLeaveHistory().getHistory().stream().anyMatch(
                l -> l.getStartDate().equals(from) && l.getUnits().equals("3.0") && l.getReason().equals("Moving house")));
    }

    @Test
    public void halfDayCoversTheFromDateOnly() {
        ActLeaveRequest request = openRequest(managerWithHistory());
        LocalDate day = LocalDate.now().plusDays(20);
        pick(request, R.id.glLeaveRequestFrom, day);
        ((CheckBox) request.findViewById(R.id.cbHalfDay)).setChecked(true);
        assertEquals("Applying for a half day Annual Leave on " + appDate(day), text(request, R.id.tvLeaveRequestSummary));
        assertTrue(!request.findViewById(R.id.tvToDate).isEnabled());
        request.findViewById(R.id.btnApply).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        String from = day.toString();
        waitFor("the confirmation", () -> "Request completed.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        Employee.getLeaveHistory().loadDataFromJSON();
        // A half day is recorded as "0.5" units on the From date.
        waitFor("the half day", () -> Employee.getLeaveHistory().getHistory().stream().anyMatch(
                l -> l.getStartDate().equals(from) && l.getUnits().equals("0.5")));
    }

    @Test
    public void sickLeaveTakesItsReasonFromTheServersList() {
        ActLeaveRequest request = openRequest(managerWithHistory());
        ((Spinner) request.findViewById(R.id.spLeaveType)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, request.findViewById(R.id.spSickLeaveReason).getVisibility());
        assertEquals(View.GONE, request.findViewById(R.id.textBoxLeaveReason).getVisibility());
        // The first reason in the server's list is preselected.
        assertEquals("Cold or flu", ((Spinner) request.findViewById(R.id.spSickLeaveReason)).getSelectedItem().toString());
    }

    @Test
    public void sickLeaveOnAnOlderServerShowsTheVersionAlert() {
        ActMain main = managerWithHistory();
        shadowOf(main).clickMenuItem(R.id.menu_requestLeave);
        ActLeaveRequest request = next(main, ActLeaveRequest.class).get();
        ((Spinner) request.findViewById(R.id.spLeaveType)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(messageOf(alert).startsWith("This feature requires version: 11.6.02 or later."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActLeaveMain.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sickLeaveIsSentWhenTheServerSendsNoReasons() {
        ActMain main = managerWithHistory();
        shadowOf(main).clickMenuItem(R.id.menu_requestLeave);
        ActLeaveRequest request = next(main, ActLeaveRequest.class).get();
        // openRequest is not used because its wait for a filled reason spinner would never end
        // here; drain lets the pending loads finish instead.
        drain();
        ((Spinner) request.findViewById(R.id.spLeaveType)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        request.findViewById(R.id.btnApply).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the confirmation", () -> "Request completed.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void employeeWithoutLeaveHistoryHasNoTypeToApplyFor() {
        // This account has no leave history in the seed data, so the type spinner is empty and
        // Apply stays disabled.
        ActMain main = loggedIn("tnaidoo", "secret3").get();
        shadowOf(main).clickMenuItem(R.id.menu_requestLeave);
        ActLeaveRequest request = next(main, ActLeaveRequest.class).get();
        assertEquals(0, ((Spinner) request.findViewById(R.id.spLeaveType)).getCount());
        assertFalse(request.findViewById(R.id.btnApply).isEnabled());
    }

    /**
     * Counts every event in the calendar provider; try-with-resources closes the cursor.
     */
    private int calendarEvents() {
        try (Cursor events = app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null)) {
            return events.getCount();
        }
    }

    @Test
    public void recentLeaveIsCopiedToTheCalendar() throws Exception {
        // Twenty days back falls inside the range that gets copied to the calendar.
        String day = appDate(LocalDate.now().minusDays(20));
        call("wsr_MOBI_LogLeave?Web_Login=mmokoena&Web_Password=secret1&LeaveType_ID=5&Start_Date=" + day + "&End_Date=" + day + "&IsHalfDay=0&reason=Wedding");
        managerWithHistory();
        waitFor("the calendar dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("One leave entry has been copied to your PeopleWare calendar.", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        try (Cursor events = app.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE, Events.DESCRIPTION}, null, null, null)) {
            assertTrue(events.moveToFirst());
            // Leave type 5 is titled "Family Leave", and the event description starts with the
            // request's reason.
            assertEquals("Family Leave", events.getString(0));
            assertTrue(events.getString(1).startsWith("Wedding"));
        }
    }

    @Test
    public void calendarCopyKeepsToSixMonthsAndAddsNothingTwice() throws Exception {
        managerWithHistory();
        settle();
        // The seed history produces no calendar event, while the entry five months back added
        // below does.
        assertEquals(0, calendarEvents());
        String day = appDate(LocalDate.now().minusMonths(5));
        call("wsr_MOBI_LogLeave?Web_Login=mmokoena&Web_Password=secret1&LeaveType_ID=1&Start_Date=" + day + "&End_Date=" + day + "&IsHalfDay=0&reason=Trip");
        Employee.getLeaveHistory().loadDataFromJSON();
        waitFor("the copy", () -> calendarEvents() == 1);
        // Clearing the recorded dialog makes the null check below prove that the second load
        // showed none.
        ShadowAlertDialog.reset();
        Employee.getLeaveHistory().loadDataFromJSON();
        settle();
        // Loading the same history again adds no second event.
        assertEquals(1, calendarEvents());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
