/*
 * Robolectric tests of the staff-events screen. A shared setup records two events for today
 * through web-service calls, logs the manager in, waits for both events, and opens the screen from
 * the main activity's staff-event icon. One test checks that the events are listed under each
 * person. The other turns event-type usage settings off one at a time, reloads the events and
 * checks which person is left.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.mirobex.model.Employee;
import za.co.mirobex.model.StaffEvents;

@RunWith(RobolectricTestRunner.class)
public class StaffEventsTest extends AppTestBase {

    /** Johan clocks in and Thandi takes family leave today, whatever day the test runs. */
    private ActMain managerWithStaffEvents() throws Exception {
        // The %20 is a space, which HrServer's URLDecoder restores before parsing with yyyy/MM/dd
        // HH:mm:ss. The server only checks that a stored time starts with today's date, so a 07:05
        // later than now still counts. Characters 11 to 19 of the stored time give the 07:05:00
        // asserted below.
        call("wsw_MOBI_SaveClocking?Web_Login=jvanwyk&Web_Password=secret2&Clock_Number=C02&Clock_Time="
                + LocalDateTime.now().withHour(7).withMinute(5).withSecond(0).format(DateTimeFormatter.ofPattern("yyyy/MM/dd%20HH:mm:ss")));
        // Start and end are both today, so HrServer's covering-today check matches. The request
        // stays pending, and pending leave is still reported as a staff event.
        call("wsr_MOBI_LogLeave?Web_Login=tnaidoo&Web_Password=secret3&LeaveType_ID=5&Start_Date=" + appDate(LocalDate.now())
                + "&End_Date=" + appDate(LocalDate.now()) + "&IsHalfDay=0&reason=Funeral");
        ActMain main = loggedIn("mmokoena", "secret1").get();
        // Both calls come before the login, so the manager's staff events already include them.
        // The count of 2 is Johan's Present event plus Thandi's leave event.
        waitFor("the staff events", () -> Employee.getStaffEvents().getItemCount() == 2);
        return main;
    }

    @Test
    public void staffEventsAreGroupedByPerson() throws Exception {
        ActMain main = managerWithStaffEvents();
        main.findViewById(R.id.img_frag_status_staff_EventIcon).performClick();
        ActStaffEventsMain events = next(main, ActStaffEventsMain.class).get();
        ExpandableListView list = events.findViewById(R.id.elvStaffEvents);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Johan van Wyk", group(list, 0, R.id.tvStaffName));
        assertEquals("Present", child(list, 0, 0, R.id.tvEventDetail));
        assertEquals("First clocking 07:05:00", child(list, 0, 0, R.id.tvEvent_MoreDetail));
        assertEquals("Thandi Naidoo", group(list, 1, R.id.tvStaffName));
        assertEquals("Family Leave", child(list, 1, 0, R.id.tvEventDescription));
    }

    @Test
    public void usageSettingsFilterTheEventTypes() throws Exception {
        ActMain main = managerWithStaffEvents();
        main.findViewById(R.id.img_frag_status_staff_EventIcon).performClick();
        ExpandableListView list = next(main, ActStaffEventsMain.class).get().findViewById(R.id.elvStaffEvents);
        // commit() writes synchronously, so the reload on the next line already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_EVENT_TnA_PRESENT", false).commit();
        Employee.getStaffEvents().loadItemsFromJSON();
        waitFor("the present event to go", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Thandi Naidoo", StaffEvents.getItemsList().get(0).getFullName());

        // Both changes go in one commit, so the reload never sees both event types switched off at
        // once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_EVENT_TnA_PRESENT", true)
                .putBoolean("PREF_EVENT_LEAVE", false).commit();
        Employee.getStaffEvents().loadItemsFromJSON();
        waitFor("the leave event to go", () -> StaffEvents.getItemsList().size() == 1
                && StaffEvents.getItemsList().get(0).getFullName().equals("Johan van Wyk"));
    }
}
