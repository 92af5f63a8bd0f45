/*
 * Drives the clocking flow under Robolectric against the test HR server. The tests log in, open
 * the clocking screen, feed in location fixes and scanner results, then read back the history list
 * and the summary text. openClockingScreen grants the location permission and waits for clocks and
 * history, locate pushes a fix through the location manager, and scanned hands a code straight to
 * the screen's result handler. The tests also check the permission prompt and the refusals for
 * unknown, distant and misplaced clocks and for a missing fix. One test checks that a clocking
 * finishing while the screen is paused still reaches the server.
 */
package za.co.mirobex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import za.co.mirobex.fragments.FragTnAScanQR;
import za.co.mirobex.model.Employee;

@RunWith(RobolectricTestRunner.class)
public class ClockingTest extends AppTestBase {

    /**
     * Query for call() that acts as the same manager who logs in below, so direct server calls
     * read and write that user's clockings.
     */
    private static final String MANAGER = "?Web_Login=mmokoena&Web_Password=secret1";

    private ActivityController<ActClockingHistoryMain> openClockingScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActMain main = loggedIn("mmokoena", "secret1").get();
        // Waits until the server's two clocks are loaded, since scans are matched against them.
        waitFor("the clocks", () -> Employee.getClocksToIdentify().getClockList().size() == 2);
        // The status text mentions a clock only once the clocking history has loaded.
        waitFor("the clocking history", () -> text(main, R.id.tv_frag_status_tna_Status).contains("clock"));
        // With the permission already granted, the icon opens the clocking screen directly.
        main.findViewById(R.id.img_frag_status_tna_tnaIcon).performClick();
        return next(main, ActClockingHistoryMain.class);
    }

    /** The device's location provider reports a fix. */
    private static void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A 5 m accuracy is well within the 50 m that clock C01 is shown to require below.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Sets both the wall-clock time and the elapsed-realtime stamp, as a real fix carries
        // both.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered with the location manager, including
        // FragGeolocate while the screen is resumed.
        shadowOf(lm).simulateLocation(fix);
        // Runs the main-looper work the fix queued, such as view updates and local broadcasts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The barcode scanner answers with the given code. */
    private static void scanned(ActClockingHistoryMain screen, String code) {
        // Skips the scanner app: the result goes straight to the screen with the two extras that
        // IntentIntegrator reads.
        screen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void clockingHistoryShowsTheLastSevenDaysNewestFirst() throws Exception {
        // This local name hides the app field, so the permission grant below uses this.app; %20 is
        // the URL-encoded space in the query.
        DateTimeFormatter app = DateTimeFormatter.ofPattern("yyyy/MM/dd%20HH:mm:ss");
        // Pinned to an afternoon time yesterday, so this clocking lands in yesterday's group.
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1).withHour(16).withMinute(30).withSecond(0);
        call("wsw_MOBI_SaveClocking" + MANAGER + "&Clock_Number=C02&Clock_Time=" + yesterday.format(app));
        // One minute after midnight today, so it falls in the Today group whatever later time the
        // test runs, with nonzero seconds to check.
        call("wsw_MOBI_SaveClocking" + MANAGER + "&Clock_Number=C01&Clock_Time=" + LocalDateTime.now().withHour(0).withMinute(1).withSecond(2).format(app));
        shadowOf(this.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActMain main = loggedIn("mmokoena", "secret1").get();
        // Waits until the history holds three records, the two saved above among them.
        waitFor("the clocking history", () -> Employee.getClockingHistory().getClockingRecordList().size() == 3);
        // Opens the screen through the options menu rather than through the status icon.
        shadowOf(main).clickMenuItem(R.id.menu_tnahistory);
        ActClockingHistoryMain screen = next(main, ActClockingHistoryMain.class).get();
        ExpandableListView list = screen.findViewById(R.id.elvClockingHistory);
        // Exactly two groups, with today first, shows newer days listed first.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Today", group(list, 0, R.id.tvGroup));
        assertEquals("00:01:02", child(list, 0, 0, R.id.tvClockingHistory_Time));
        assertEquals("Clock :C01", child(list, 0, 0, R.id.tvClockingHistory_ClockNr));
        assertEquals("Outside -> Head Office", child(list, 0, 0, R.id.tvClockingHistory_Description));
        // Days other than today are headed by their date in yyyy/MM/dd.
        assertEquals(yesterday.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), group(list, 1, R.id.tvGroup));
        assertEquals("Outside -> Workshop", child(list, 1, 0, R.id.tvClockingHistory_Description));
        // The clocking screen's own settings item must open ActSettings.
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        next(screen, ActSettings.class);
    }

    @Test
    public void statusIconAsksForTheLocationPermissionFirst() {
        // The base setup grants only calendar permissions, so the icon must first ask for
        // location.
        ActMain main = loggedIn("mmokoena", "secret1").get();
        main.findViewById(R.id.img_frag_status_tna_tnaIcon).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric records the permission prompt as an activity started for a result.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted before the answer is delivered, so the app's own permission
        // check also passes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        next(main, ActClockingHistoryMain.class);
    }

    @Test
    public void scannedClockIsRecordedAndShownInTheHistory() {
        ActClockingHistoryMain screen = openClockingScreen().get();
        View scan = screen.findViewById(R.id.btnTnAScanQRCode);
        // The base setup clears the stored location, so scanning stays disabled until a fix
        // arrives.
        assertFalse(scan.isEnabled());
        locate(-26.20415, 28.04735);
        assertTrue(scan.isEnabled());
        // C01 must be named nearest, with its area first in the parentheses.
        assertTrue(text(screen, R.id.tvGeolocateNearestClock).startsWith("Nearest clock: C01 (Head Office"));

        // Registers an activity for the SCAN intent, so the package manager resolves it and the
        // click starts it for a result.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        scan.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        // The code holds the clock number and two coordinates. Each differs from the fix by
        // 0.00005 degrees, about 5 to 6 m.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C01;28.04730;-26.20410"));
        // The clocking is sent in the background, so the test polls until the summary reports
        // success.
        waitFor("the clocking", () -> text(screen, R.id.tvTnAScanQR_Summary).startsWith("Successfully clocked into Head Office"));
        ExpandableListView list = screen.findViewById(R.id.elvClockingHistory);
        // One group means the new clocking is listed under Today and nothing older is shown.
        waitFor("the new clocking in the history", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Today", group(list, 0, R.id.tvGroup));
        assertEquals("Clock :C01", child(list, 0, 0, R.id.tvClockingHistory_ClockNr));
    }

    @Test
    public void clockingAnsweredWhileTheScreenIsPausedIsRecorded() throws Exception {
        ActivityController<ActClockingHistoryMain> screen = openClockingScreen();
        locate(-26.20415, 28.04735);
        // AsyncTask's serial executor runs one task at a time, so every task queued after this one
        // waits until the latch opens.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        scanned(screen.get(), "C01;28.04730;-26.20410");
        // The screen is paused while its clocking call is still queued.
        screen.pause();
        // Opening the latch frees the queue; drain then lets the call and its answer run while the
        // screen is paused.
        hold.countDown();
        drain();
        screen.resume();
        // After resuming, the scan fragment must allow back press, showing that the paused screen
        // still handled the answer.
        assertTrue(((FragTnAScanQR) screen.get().getFragmentManager().findFragmentById(R.id.fragment_tnaScanQR)).isAllowedBackPress());
        // Reads the manager's last clocking from the server to confirm that the clocking was
        // saved.
        assertTrue(call("wsr_MOBI_GetLastNClockings" + MANAGER + "&N=1").contains("\"ClockNumber\":\"C01\""));
    }

    @Test
    public void unknownAndGpsLessClocksAreRefused() {
        ActClockingHistoryMain screen = openClockingScreen().get();
        // The fix sits exactly on the coordinates the codes below carry, so distance plays no part
        // in these refusals.
        locate(-26.2041, 28.0473);
        // X9 is not among the server's clocks.
        scanned(screen, "X9;28.0473;-26.2041");
        assertEquals("The clock number X9 is not configured on your PeopleWare server.", text(screen, R.id.tvTnAScanQR_Summary));
        // C03, sent without coordinates, is refused as not configured.
        scanned(screen, "C03");
        assertEquals("The clock number C03 is not configured on your PeopleWare server.", text(screen, R.id.tvTnAScanQR_Summary));
        // A code whose coordinates aren't numbers leaves the summary unchanged, so it still shows
        // the C03 message.
        scanned(screen, "C01;east;south");
        assertEquals("The clock number C03 is not configured on your PeopleWare server.", text(screen, R.id.tvTnAScanQR_Summary));
    }

    @Test
    public void clockTooFarAwayIsRefused() {
        ActClockingHistoryMain screen = openClockingScreen().get();
        // The fix is 0.01 degrees of latitude south of the code's position, about 1.1 km, which
        // the message gives as approximately 1 kilometre.
        locate(-26.2141, 28.0473);
        scanned(screen, "C01;28.04730;-26.20410");
        assertEquals("Clock C01 requires a GPS accuracy of 50 meters.\nYour location is approximately 1 kilometers away from the clock.",
                text(screen, R.id.tvTnAScanQR_Summary));
        // Now the code's longitude is 0.01 degrees off, so the code's position no longer matches
        // the clock's stored one.
        scanned(screen, "C01;28.05730;-26.20410");
        assertEquals("The GPS location of the QR Code is different from that defined in PeopleWare for this clock.", text(screen, R.id.tvTnAScanQR_Summary));
    }

    @Test
    public void clockingWithoutALocationIsRefused() {
        ActClockingHistoryMain screen = openClockingScreen().get();
        // No fix was simulated and the base setup cleared the stored location, so scanning starts
        // disabled.
        assertFalse(screen.findViewById(R.id.btnTnAScanQRCode).isEnabled());
        // Scanning anyway, through the result handler, must give the location error.
        scanned(screen, "C01;28.04730;-26.20410");
        assertEquals("Unable to verify your current location.\nPlease ensure your GPS/WiFi is switched on.", text(screen, R.id.tvTnAScanQR_Summary));
    }
}
