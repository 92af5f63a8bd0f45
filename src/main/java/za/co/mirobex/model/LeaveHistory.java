/*
 * Loads an employee's leave records from a server feed and copies recent ones into a device
 * calendar as all-day events. The constructor checks calendar permissions (asking the user if
 * needed), reads preferences and starts an asynchronous fetch. When the fetch finishes,
 * onPostExecute on the UI thread refills the history list and sends a local broadcast so a
 * listening screen can refresh. syncEventsWithCalendar only sees data that has already arrived: it
 * checks write permission again, finds or creates the calendar by name, and inserts an event for
 * each recent leave that has no matching title and dates. Employee's progress counters go up by
 * one per request and one per parsed record.
 */
package za.co.mirobex.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

@SuppressLint("DefaultLocale")
public class LeaveHistory extends Activity
{
	/**
	 * Read by loadDataFromJSON for the server URL, so it is set in the constructor before that
	 * call.
	 */
	SharedPreferences						preferences;
	private Context							context;
	private String							connectionUrl;
	private ArrayList<Leave>				history;
	/**
	 * Result of the constructor's permission check; syncEventsWithCalendar can later set it to
	 * true, and nothing sets it back to false.
	 */
	@SuppressWarnings("deprecation")
	private boolean							arePermissionsGranted	= false;

	/**
	 * Name the calendar is searched for and created under; getCalendarID matches it ignoring case.
	 * It is static and not final, which is why syncEventsWithCalendar checks it for null.
	 */
	private static String					calendarName			= "PeopleWare MOBI";
	/**
	 * Sent with each permission request and matched in onRequestPermissionsResult.
	 */
	private static final int				MY_PERMISSIONS_REQUEST_CALENDAR	= 123;
	private static final Uri				CAL_URI					= Calendars.CONTENT_URI;
	private static final Uri				EVENT_URI				= Events.CONTENT_URI;

	/**
	 * context must be an Activity because checkPermission casts it. The fetch started here
	 * finishes later, so history is still empty when the constructor returns.
	 */
	@SuppressWarnings("deprecation")
	public LeaveHistory(Context context)
	{
		this.context = context;
		this.arePermissionsGranted = checkPermission();
		this.history = new ArrayList<Leave>();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());

		loadDataFromJSON();
	}

	// Verify that all required calendar permissions have been granted,
	// and if not, request these permissions from the user:
	private boolean checkPermission()
	{
		// True only when neither permission is granted; if either one is held, the method returns
		// true and asks for nothing.
		if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED))
		{
			// Permission is not granted - should we ask for it?
			if ((ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_CALENDAR))
					&& (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
							Manifest.permission.READ_CALENDAR)))
			{
				// Show an expanation to the user *asynchronously* -- don't
				// block this thread waiting for the user's response! After the
				// user sees the explanation, try again to request the permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(true);
				builder.setTitle("Permissions necessary");
				builder.setMessage("Read and write calendar permission are necessary for certain app functionality");
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						ActivityCompat.requestPermissions((Activity) context,
								new String[] { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR },
								MY_PERMISSIONS_REQUEST_CALENDAR);
					}
				});
				builder.create().show();
			}
			else
			{

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions((Activity) context,
						new String[] { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR }, MY_PERMISSIONS_REQUEST_CALENDAR);

				// MY_PERMISSIONS_REQUEST_CALENDAR is an
				// app-defined int constant. The callback method gets the
				// result of the request.
			}
			// Returns false even though a request may be pending. The user's answer arrives later,
			// which is why syncEventsWithCalendar checks again.
			return false;
		}
		return true;
	}

	//
	// Create a local calendar for this employee:
	//
	private static ContentValues buildNewCalContentValues(String accountName, String displayName)
	{
		ContentValues value = new ContentValues();
		value.put(Calendars.ACCOUNT_NAME, accountName);
		value.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		value.put(Calendars.NAME, displayName);
		value.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		value.put(Calendars.CALENDAR_COLOR, 0xEA8561);
		value.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
		value.put(Calendars.OWNER_ACCOUNT, accountName);
		value.put(Calendars.VISIBLE, 1);
		value.put(Calendars.SYNC_EVENTS, 1);

		return value;

	}

	private static Uri buildCalUri(String accountName)
	{
		// The calendar provider accepts inserts of calendars only from callers acting as a sync
		// adapter, so the URI sets that flag and names the account name and type that must match
		// the inserted row.
		return CAL_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
	}

	/**
	 * Called with the employee's login name as the account; the provider's result URI is not
	 * checked here.
	 */
	private void createCalendar(String accountName)
	{

		ContentResolver cr = Employee.getContext().getContentResolver();

		ContentValues calValues = buildNewCalContentValues(accountName, calendarName);
		cr.insert(buildCalUri(accountName), calValues);
	}

	/**
	 * Walks visible calendars in ascending _ID order and returns the _ID of the first one whose
	 * NAME equals name ignoring case, or -1 if none matches. Rows with a null name are skipped.
	 */
	private long getCalendarID(String name)
	{
		long result = -1;
		String[] projection =
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME,
						CalendarContract.Calendars.ACCOUNT_TYPE };

		Cursor calCursor =
				Employee.getContext().getContentResolver()
						.query(CalendarContract.Calendars.CONTENT_URI, projection, CalendarContract.Calendars.VISIBLE + " = 1", null, CalendarContract.Calendars._ID + " ASC");
		// moveToFirst is false for an empty cursor, so the loop is skipped and -1 is returned.
		if (calCursor.moveToFirst())
		{
			do
			{
				long id = calCursor.getLong(0);

				String calName = calCursor.getString(1);

				if (calName != null && calName.compareToIgnoreCase(name) == 0)
				{
					result = id;
					break;
				}
			}
			while (calCursor.moveToNext());
		}
		calCursor.close();
		return result;
	}

	/**
	 * beginTime and endTime are epoch milliseconds at midnight UTC, as built in
	 * syncEventsWithCalendar; all-day events take the UTC timezone to go with them.
	 */
	private void addEvent(long calendarID, String leaveType, String reason, long beginTime, long endTime)
	{
		Long eventID = null;
		ContentResolver cr = Employee.getContext().getContentResolver();

		ContentValues calValues = new ContentValues();
		calValues.put(Events.CALENDAR_ID, calendarID);
		calValues.put(Events.TITLE, leaveType);
		calValues.put(Events.DTSTART, beginTime);
		calValues.put(Events.DTEND, endTime);
		calValues.put(Events.DESCRIPTION, reason);
		calValues.put(Events.EVENT_TIMEZONE, "UTC");	// all-day events are kept in UTC
		calValues.put(Events.ALL_DAY, 1);

		Uri calUri = cr.insert(EVENT_URI, calValues);
		eventID = Long.parseLong(calUri.getLastPathSegment());
	}

	/**
	 * Reads every event in the given calendar and formats its start and end with
	 * HelperClass.getDateFromMilliseconds. An event counts as a match only if both dates and the
	 * title equal the leave's dates and type string, ignoring case, so the leave's date strings
	 * must use that same format.
	 */
	private boolean eventExistsInCalendar(Leave leave, long calendarID)
	{
		boolean result = false;
		String leaveType = leave.getLeaveType().toString();

		Cursor objCursor =
				Employee.getContext()
						.getContentResolver()
						.query(EVENT_URI,
								new String[] { Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND },
								"(" + Events.CALENDAR_ID + "=" + Long.toString(calendarID) + ")", null, Events.DTSTART + " ASC");

		// Check if the leave event exists in this calendar:
		while (objCursor.moveToNext())
		{
			// Get the start- and end dates and the title of the calendar event:
			Long start = objCursor.getLong(objCursor.getColumnIndex(Events.DTSTART));

			Long end = objCursor.getLong(objCursor.getColumnIndex(Events.DTEND));

			String type = objCursor.getString(objCursor.getColumnIndex(Events.TITLE));

			String startDate = leave.getStartDate();
			String endDate = leave.getToDate();
			String calStartDate = HelperClass.getDateFromMilliseconds(start);
			String calEndDate = HelperClass.getDateFromMilliseconds(end);

			if ((startDate.compareToIgnoreCase(calStartDate) == 0) && (endDate.compareToIgnoreCase(calEndDate) == 0)
					&& (leaveType.compareToIgnoreCase(type) == 0))
			{
				result = true;
				break;
			}

		}
		objCursor.close();
		return result;
	}

	/**
	 * Returns how many events were added. It returns 0 without touching the calendar when
	 * permission or the calendar name is missing.
	 */
	public int syncEventsWithCalendar()
	{
		int result = 0;

		// The answer to the permission request goes to the activity, not here: look again.
		arePermissionsGranted = arePermissionsGranted
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
		if (arePermissionsGranted && (calendarName != null))
		{
			long calendarID = getCalendarID(calendarName);
			// If no calendar with this name exists, one is created under the login name and looked
			// up again to get its new _ID.
			if (getCalendarID(calendarName) == -1l)
			{
				// No such calendar exists yet: Create a new one
				createCalendar(Employee.getLoginName());
				calendarID = getCalendarID(calendarName);
			}

			// Iterates the list filled by the last completed fetch; called before that broadcast,
			// it finds an empty list and adds nothing.
			for(Leave event : history)
			{
				Date startDate = HelperClass.stringToDate(event.getStartDate(), HelperClass.FMT_JSON_Date);
				// Leaves whose HelperClass.monthsBetween from start date to today is 6 or more are
				// skipped entirely.
				if(HelperClass.monthsBetween(startDate, HelperClass.getToday()) < 6)
				{
					// Only synchronise if leave-date is less than six months ago:
					if (!eventExistsInCalendar(event, calendarID))
					{
						// Do not add event to calendar if it already exists:
						// All-day events start and end at midnight UTC
						GregorianCalendar startCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						GregorianCalendar endCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
						// clear() zeroes every field, so the date set next falls exactly at
						// midnight UTC with no time of day or milliseconds.
						startCal.clear();
						endCal.clear();
						// GregorianCalendar months are zero-based (January = 0), so the month
						// value from getMonthFromString is used as given in that convention.
						startCal.set(HelperClass.getYearFromString(event.getStartDate()), HelperClass.getMonthFromString(event.getStartDate()),
								HelperClass.getDayFromString(event.getStartDate()));
						endCal.set(HelperClass.getYearFromString(event.getToDate()), HelperClass.getMonthFromString(event.getToDate()),
								HelperClass.getDayFromString(event.getToDate()));
						// The title is the leave type string, which is also what
						// eventExistsInCalendar compares, so a later sync skips this event. The
						// suffix is added to the reason in the description.
						addEvent(calendarID, event.getLeaveType().toString(), event.getReason() + "\n[Synchronised through PeopleWare MOBI]", startCal.getTimeInMillis(),
								endCal.getTimeInMillis());
						result++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true once the request has been started, not when data arrives. It returns false only
	 * if building or starting the request throws, and then shows the error in a toast. The login
	 * and password are sent as URL query parameters.
	 */
	public boolean loadDataFromJSON()
	{
		boolean result = true;

		try
		{
			connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
			new ReadJSONFeedTask().execute(connectionUrl + EnumJSONCalls.GET_LEAVE_HISTORY.toString() + "?Web_Login=" + Employee.getLoginName()
					+ "&Web_Password=" + Employee.getPassword());
			// Raises the progress maximum by one; onPostExecute raises the progress value once for
			// each matching record.
			Employee.incProgressMax();
		}
		catch (Exception ex)
		{
			Toast toast = Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + ex, Toast.LENGTH_LONG);
			toast.show();
			result = false;
		}

		return result;
	}

	/**
	 * doInBackground runs on a worker thread; onPostExecute runs on the UI thread, so it can
	 * change history and show toasts.
	 */
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			return new JSONReader().readJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A blank response leaves history unchanged and sends no broadcast.
			if (result.trim().length() > 0)
			{
				try
				{
					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject;
					// Cleared only after the text parsed as a JSON array, so a malformed response
					// keeps the previous list; a failure partway through the loop leaves a partial
					// list.
					history.clear();
					String type = null;

					for (int i = 0; i < jsonArray.length(); i++)
					{
						jsonObject = jsonArray.getJSONObject(i);
						type = jsonObject.getString("type");
						// Only records whose type equals the leave-history call name, ignoring
						// case, become Leave entries; others are skipped.
						if (type.compareToIgnoreCase(EnumJSONCalls.GET_LEAVE_HISTORY.toString()) == 0)
						{
							Employee.incProgressVal();
							Leave newLeave =
									new Leave(jsonObject.getString("start_date"), jsonObject.getString("end_date"), jsonObject.getString("reason"),
											jsonObject.getString("nb_unit"), EnumLeaveType.getTypeForID(jsonObject.getInt("leave_type_id")));
							history.add(newLeave);
						}
					}
					// Send message to the Activity to update data in views:
					Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_LEAVEHISTORY));
					// Carries the type of the last record read, or null for an empty array.
					intent.putExtra("json_call", type);
					LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Toast toast = Toast.makeText(Employee.getContext(), "LeaveHistory.java onPostExecute Exception: " + ex, Toast.LENGTH_LONG);
					toast.show();
					Log.d("onPostExecute", String.valueOf(ex.getLocalizedMessage()));
				}
			}
		}
	}

	/**
	 * Returns the same list object that onPostExecute clears and refills in place.
	 */
	public ArrayList<Leave> getHistory()
	{
		return history;
	}

	/**
	 * A later fetch clears and refills whichever list was set here.
	 */
	public void setHistory(ArrayList<Leave> history)
	{
		this.history = history;
	}

	/**
	 * Only shows a toast; the grant is not stored, so syncEventsWithCalendar checks the permission
	 * again itself.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_CALENDAR:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Toast.makeText(context, "Permission Granted", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}
}
