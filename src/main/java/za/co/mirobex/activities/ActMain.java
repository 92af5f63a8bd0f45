/*
 * Runs the main status screen. On create it seeds preference defaults, creates the Employee
 * singleton, and either logs in silently or opens the login screen. On resume it registers ten
 * local broadcast receivers and starts a self-rescheduling refresh timer; onPause undoes both.
 * Each receiver reacts to one data-load broadcast by calling onBroadcastReceiverReceive and then
 * refreshing the matching status fragment or the inbox action bar. The inbox count drives both an
 * action-bar icon and one status-bar notification, and closing through Back or the home button
 * asks for confirmation first.
 */
package za.co.mirobex.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import za.co.mirobex.fragments.FragStatusEmployee;
import za.co.mirobex.fragments.FragStatusLeave;
import za.co.mirobex.fragments.FragStatusNetwork;
import za.co.mirobex.fragments.FragStatusPayroll;
import za.co.mirobex.fragments.FragStatusStaffEvents;
import za.co.mirobex.fragments.FragStatusTnA;
import za.co.mirobex.model.Employee;
import za.co.mirobex.peopledroid.util.VersionManager;

public class ActMain extends ActBaseClass {

    /**
     * Created with the activity on the main thread, so inboxMonitorRunnable runs there. onPause
     * removes its pending callbacks and onResume starts it again.
     */
    private Handler inboxMonitorHandler = new Handler();
    /**
     * Static and never reset, so only the first tick in the whole process skips the full reload.
     * After a rotation or a later resume, the first tick of the new run already calls
     * reloadAllData.
     */
    private static int reloadCounter = 0;
    /**
     * Both notify and cancel use this fixed ID, so repeated inbox updates replace the one
     * notification instead of stacking new ones.
     */
    private static int FM_NOTIFICATION_ID = 1010;

    /**
     * Restores the plain title and "Welcome" subtitle without up navigation, then invalidates the
     * content view so it redraws. handleInboxActionBar calls this before deciding whether to add
     * the inbox icon.
     */
    private void resetActionBar() {
        super.setActionBar(getResources().getString(R.string.actionBar_Title), "Welcome", false);
        this.findViewById(android.R.id.content).invalidate();
    }

    /**
     * Life-cycle method - What happens when the activity starts
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With readAgain set to true, defaults from both XML files are applied on every create,
        // but values the user has already saved are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_connection, true);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_usage, true);
        // Created before any of the static Employee checks below, and before the lifecycle methods
        // that rely on them.
        Employee.createInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        if (!Employee.isLoggedIn()) {
            // A retained connection logs in silently and keeps this screen showing. Otherwise
            // ActLogin is started on top of it.
            if (Employee.doRetainConnection() == true) {
                Employee.login();
            } else {
                // Start the login activity - only if the connection is not retained
                Intent newIntent = new Intent(this, ActLogin.class);
                startActivity(newIntent);
            }
        }
        // Reflects whatever inbox is already loaded. Later changes arrive through mrInbox and
        // mrInboxActioned.
        handleInboxActionBar();
        VersionManager vMgr = VersionManager.getInstance();
        // Stores the database version in the VersionManager singleton, using the application
        // context.
        vMgr.loadDatabaseVersion(this.getApplicationContext());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible while logged in, the inbox is refreshed.
        if (Employee.isLoggedIn() == true) {
            Employee.reloadInbox();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All receivers are registered before the login or reload calls further down start, so
        // completion broadcasts sent by those calls have a receiver waiting. Every receiver
        // registered here must be matched by an unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrLoginAndDemographics, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_DEMOGRAPHICS)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrLeaveBalance, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_LEAVEBALANCE)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrLeaveHistory, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_LEAVEHISTORY)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrInbox, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_INBOX)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrInboxActioned, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_ACTIONINBOX)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrPayslipList, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_PAYSLIPLIST)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrClockList, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_SYSTEM_CLOCKLIST)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrClockingRecordList, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_SYSTEM_CLOCKINGHISTORYLIST)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrStaffEvents, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_STAFF_EVENTS)));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mrLoadProgress, new IntentFilter(this.getApplicationContext().getResources().getString(R.string.intentFilter_PROGRESS_UPDATE)));
        // If the user is still logged out, for example after leaving the login screen, login is
        // tried again here. If already logged in, only the frequently changing data is reloaded.
        if (Employee.isLoggedIn() == false) {
            Employee.login();
        } else {
            Employee.reloadRegularlyChangedData();
        }
        // Calling run directly performs the first tick now and schedules the next one.
        inboxMonitorRunnable.run();
    }

    /**
     * On each tick it reloads all data if logged in and this is not the first tick, then reposts
     * itself. For example, an interval of 5 minutes gives a delay of 5 * 60 * 1000 = 300000 ms.
     * Only onPause stops the chain.
     */
    private Runnable inboxMonitorRunnable = new Runnable() {

        @Override
        public void run() {
            if ((Employee.isLoggedIn() == true) && (reloadCounter > 0)) {
                // Periodically reload all data (skipped on the first run)
                Employee.reloadAllData();
            }
            reloadCounter++;
            // Converts the refresh interval from minutes to milliseconds using int arithmetic.
            int timeout = Employee.getDataRefreshInterval() * 60 * 1000;
            inboxMonitorHandler.postDelayed(this, timeout);
        }
    };


    /**
     * Resets the action bar. When the inbox has items, it adds a clickable inbox icon and posts a
     * notification that opens the inbox. With an empty or null inbox, any existing notification
     * is cancelled.
     */
    private void handleInboxActionBar() {
        resetActionBar();
        // A null inbox and an empty inbox are handled the same way, by the else branch.
        if ((Employee.getInbox() != null) && (Employee.getInbox().getItemCount() > 0)) {
            // Replaces the action bar's custom view with the inbox icon layout. Tapping the icon
            // opens ActInbox.
            getActionBar().setCustomView(R.layout.sub_actionbar_inbox);
            ImageView imgInbox = (ImageView) getActionBar().getCustomView().findViewById(R.id.imgInbox);
            imgInbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent newIntent = new Intent(getApplicationContext(), ActInbox.class);
                    startActivity(newIntent);
                }
            });
            // Notification that opens the inbox
            Intent inbox = new Intent(this,ActInbox.class);
            // For example, 3 items give "3 PeopleWare requests require your attention". Exactly 1
            // item gets the singular sentence instead.
            String message = Employee.getInbox().getItemCount() + " PeopleWare requests require your attention";
            if (Employee.getInbox().getItemCount() == 1) {
                message = "A PeopleWare request requires your attention";
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .setContentTitle("PeopleWare Notifications")
                            .setContentText(message);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for ActInbox
            // and updates it in place on every call.
            PendingIntent notifyPIntent =
                    PendingIntent.getActivity(this, 0, inbox,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(notifyPIntent);
                    // Because FM_NOTIFICATION_ID is fixed, notify replaces any notification
                    // already shown for the inbox.
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotificationManager.notify(FM_NOTIFICATION_ID, mBuilder.build());

        } else {
            // With no items, the notification posted earlier is withdrawn so it does not point to
            // an empty inbox.
            removeNotification();
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // The notification does not outlive the main screen.
        removeNotification();
    }

    private void removeNotification() {

        NotificationManager nmMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nmMgr.cancel(FM_NOTIFICATION_ID);
    }

    @Override
    public void onPause() {
        // Mirrors the ten registrations in onResume, one for one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrLoginAndDemographics);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrLeaveBalance);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrLeaveHistory);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrInbox);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrInboxActioned);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrPayslipList);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrClockList);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrClockingRecordList);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrStaffEvents);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrLoadProgress);
        // Stops the refresh timer while the screen is hidden. onResume restarts it with a fresh
        // tick.
        inboxMonitorHandler.removeCallbacks(inboxMonitorRunnable);
        super.onPause();

    }

    /**
     * BackButton intercepted to confirm with user if the exit should occur
     */
    @Override
    public void onBackPressed() {
        // Asks for confirmation before closing. "No" has no listener, so it only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Closing " + getString(R.string.app_name))
                .setMessage("Are you sure you want to close " + getString(R.string.app_name) + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The session is torn down only when the connection is not retained. A
                        // retained connection stays logged in for the next launch.
                        if (Employee.doRetainConnection() == false) {
                            Employee.logoutAndReset();
                            Employee.resetInstance(); // Cleans up current active instance
                        }
                        // Returns RESULT_FIRST_USER to the caller before finishing.
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button gets the same close confirmation as Back. No other menu item gets extra
        // handling here.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Closing " + getString(R.string.app_name))
                    .setMessage("Are you sure you want to close " + getString(R.string.app_name) + "?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Employee.doRetainConnection() == false) {
                                Employee.logoutAndReset();
                                Employee.resetInstance(); // Cleans up current active instance
                            }
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
        // Reports every item as handled, whichever one was selected.
        return true;
    }

    /**
     * Broadcast Receivers to manage receipt of data
     */

    private BroadcastReceiver mrLeaveHistory = new BroadcastReceiver() {
        // Refreshes the leave fragment, then copies leave history into the calendar. A dialog
        // appears only when at least one entry was copied: a count of 1 gives the singular
        // message, and 4 gives "4 leave entries…".
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceiverReceive(context, intent);
            FragStatusLeave leaveFragment = (FragStatusLeave) getFragmentManager().findFragmentById(R.id.fragment_leaveOverview);
            // Passes true only when the device is connected and the employee is logged in.
            leaveFragment.populateUserInfo(isConnected() && Employee.isLoggedIn());
            int count = Employee.getLeaveHistory().syncEventsWithCalendar();
            String message = count + " leave entries have been copied to your PeopleWare calendar.";
            if (count == 1) {
                message = "One leave entry has been copied to your PeopleWare calendar.";
            }
            if (count > 0) {
                new AlertDialog.Builder(ActMain.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Synchronised calendar entries")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismisses automatically
                            }
                        }).show();
            }
        }
    };

    /**
     * Refreshes the staff-events summary fragment when new staff event data is broadcast.
     */
    private BroadcastReceiver mrStaffEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceiverReceive(context, intent);
            FragStatusStaffEvents staffEventsFragment = (FragStatusStaffEvents) getFragmentManager().findFragmentById(R.id.fragment_StaffStatusOverview);
            staffEventsFragment.populateUserInfo(isConnected() && Employee.isLoggedIn());
        }
    };

    /**
     * The network fragment is null-checked before its progress bar is updated.
     */
    private BroadcastReceiver mrLoadProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceiverReceive(context, intent);
            FragStatusNetwork statusNetwork = (FragStatusNetwork) getFragmentManager().findFragmentById(R.id.fragment_networkInfo);
            if (statusNetwork != null) {
                statusNetwork.updateProgressBar();
            }
        }
    };

    private BroadcastReceiver mrPayslipList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceiverReceive(context, intent);
            FragStatusPayroll fragmentPayroll = (FragStatusPayroll) getFragmentManager().findFragmentById(R.id.fragment_payrollOverview);
            fragmentPayroll.populateUserInfo(isConnected() && Employee.isLoggedIn());
        }
    };

    /**
     * The clock list and the clocking-record list both refresh the same time-and-attendance
     * fragment. They are ignored while logged out.
     */
    private BroadcastReceiver mrClockList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Employee.isLoggedIn()) {
                onBroadcastReceiverReceive(context, intent);
                FragStatusTnA fragmentTnA = (FragStatusTnA) getFragmentManager().findFragmentById(R.id.fragment_tnaOverview);
                if (fragmentTnA != null) {
                    fragmentTnA.populateUserInfo(isConnected() && Employee.isLoggedIn());
                }
            }
        }
    };

    private BroadcastReceiver mrClockingRecordList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Employee.isLoggedIn()) {
                onBroadcastReceiverReceive(context, intent);
                FragStatusTnA fragmentTnA = (FragStatusTnA) getFragmentManager().findFragmentById(R.id.fragment_tnaOverview);
                if (fragmentTnA != null) {
                    fragmentTnA.populateUserInfo(isConnected() && Employee.isLoggedIn());
                }
            }
        }
    };

    /**
     * Rebuilds the inbox icon and notification whenever new inbox data is broadcast while logged
     * in.
     */
    private BroadcastReceiver mrInbox = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Employee.isLoggedIn()) {
                onBroadcastReceiverReceive(context, intent);
                handleInboxActionBar();
            }
        }
    };

    /**
     * Cancels the notification first. handleInboxActionBar then posts it again only if items
     * remain.
     */
    private BroadcastReceiver mrInboxActioned = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Employee.isLoggedIn()) {
                onBroadcastReceiverReceive(context, intent);
                removeNotification();
                handleInboxActionBar();
            }
        }
    };

    /**
     * Unlike most receivers here, it runs without checking login state and refreshes the employee
     * details fragment.
     */
    private BroadcastReceiver mrLoginAndDemographics = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceiverReceive(context, intent);
            FragStatusEmployee fragmentUser = (FragStatusEmployee) getFragmentManager().findFragmentById(R.id.fragment_employeeInfo);
            fragmentUser.populateUserInfo();
        }
    };

    /**
     * Refreshes the leave fragment's balance while logged in. Unlike mrLeaveHistory, it does no
     * calendar sync.
     */
    private BroadcastReceiver mrLeaveBalance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Employee.isLoggedIn()) {
                onBroadcastReceiverReceive(context, intent);
                FragStatusLeave leaveFragment = (FragStatusLeave) getFragmentManager().findFragmentById(R.id.fragment_leaveOverview);
                leaveFragment.populateUserInfo(isConnected() && Employee.isLoggedIn());
            }
        }
    };

}
