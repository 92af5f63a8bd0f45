/*
 * Drives the manager's leave-authorisation inbox end to end against the test server. A staff
 * account first logs a leave request through a direct server call. The manager's main screen then
 * loads the inbox, posts a notification and shows an inbox icon in the action bar. Tests open the
 * inbox, answer its dialogs, and wait until the authorisation or rejection is visible through the
 * server's inbox and leave-history calls. Every test but the notification one applies for leave
 * before the manager loads; that one applies afterwards and relies on a reload.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestBase {

    /**
     * Logs a one-day request two weeks ahead, so the date always lies in the future, formatted
     * with appDate like every other Start_Date in these tests.
     */
    private void staffAppliesForLeave() throws Exception {
        String day = appDate(LocalDate.now().plusDays(14));
        call("wsr_MOBI_LogLeave?Web_Login=jvanwyk&Web_Password=secret2&LeaveType_ID=1&Start_Date=" + day + "&End_Date=" + day
                + "&IsHalfDay=0&reason=Dentist");
    }

    /**
     * The null check covers the time before the inbox is first fetched; the wait ends only when
     * the count equals the requested number exactly.
     */
    private ActMain managerWithInbox(int items) {
        ActMain main = loggedIn("mmokoena", "secret1").get();
        waitFor("the inbox", () -> Employee.getInbox() != null && Employee.getInbox().getItemCount() == items);
        return main;
    }

    /**
     * The inbox icon sits in the action bar's custom view, and clicking it starts ActInbox, which
     * next() then builds.
     */
    private ActInbox openInbox(ActMain main) {
        main.getActionBar().getCustomView().findViewById(R.id.imgInbox).performClick();
        return next(main, ActInbox.class).get();
    }

    @Test
    public void managerAuthorisesARequestFromTheInbox() throws Exception {
        staffAppliesForLeave();
        ActMain main = managerWithInbox(1);
        // The notification under id 1010 must carry the prompt text and, when tapped, open
        // ActInbox.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1010);
        assertEquals("A PeopleWare request requires your attention", shadowOf(notification).getContentText().toString());
        assertEquals(ActInbox.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ActInbox inbox = openInbox(main);
        assertEquals("You have one request in your Inbox", text(inbox, R.id.tv_frag_status_inbox_NbItems));
        ListView list = inbox.findViewById(R.id.lvInbox);
        // Clicking the only row opens the action dialog. The first positive answer authorises the
        // request and the second dismisses the confirmation, and only the second finishes the
        // activity.
        shadowOf(list).performItemClick(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("This request has been actioned.", messageOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(inbox.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(inbox.isFinishing());
        // The list empties locally at once while the server update arrives later, hence the wait
        // below.
        assertEquals(0, list.getAdapter().getCount());
        waitFor("the action to reach the server", () -> {
            try {
                // The condition lambda cannot throw the checked exception from call, so it is
                // rethrown unchecked; "[]" means no pending requests remain for the manager.
                return call("wsr_MOBI_GetInbox?Web_Login=mmokoena&Web_Password=secret1").equals("[]");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(call("wsr_MOBI_GetLeaveHistory?Web_Login=jvanwyk&Web_Password=secret2").contains("Dentist"));
    }

    @Test
    public void rejectedRequestLeavesTheStaffMembersHistory() throws Exception {
        staffAppliesForLeave();
        ActInbox inbox = openInbox(managerWithInbox(1));
        shadowOf((ListView) inbox.findViewById(R.id.lvInbox)).performItemClick(0);
        // The negative answer rejects the request and the positive one dismisses the confirmation
        // that follows.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(inbox.isFinishing());
        waitFor("the rejection to reach the server", () -> {
            try {
                // A rejected request disappears from the staff member's history rather than
                // staying with another status.
                return !call("wsr_MOBI_GetLeaveHistory?Web_Login=jvanwyk&Web_Password=secret2").contains("Dentist");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void emptyInboxShowsNoIconAndNoNotification() {
        ActMain main = loggedIn("mmokoena", "secret1").get();
        // settle lets the background loads finish, so the absence checks below are not just early.
        settle();
        assertEquals(0, Employee.getInbox().getItemCount());
        // With nothing to authorise, the action bar has no custom view at all, not merely a hidden
        // icon.
        assertNull(main.getActionBar().getCustomView());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1010));
        ActInbox inbox = Robolectric.buildActivity(ActInbox.class).setup().get();
        assertEquals("There are no requests to authorise", text(inbox, R.id.tv_frag_status_inbox_NbItems));
    }

    @Test
    public void notificationScreenOpensTheReloadedInbox() throws Exception {
        // The inbox starts empty and the request is logged only afterwards, so the count of one
        // awaited below can come only from the reload that the notification screen's icon
        // triggers.
        ActMain main = managerWithInbox(0);
        staffAppliesForLeave();
        NotificationReceiverActivity receiver = Robolectric.buildActivity(NotificationReceiverActivity.class).setup().get();
        View icon = receiver.getActionBar().getCustomView().findViewById(R.id.imgInbox);
        assertTrue(icon.isShown());
        icon.performClick();
        waitFor("the reloaded inbox", () -> Employee.getInbox().getItemCount() == 1);
        assertEquals(ActInbox.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
        // Opening the inbox from the notification screen leaves the main screen running.
        assertFalse(main.isFinishing());
    }
}
