/*
 * Fetches the day's staff events from a server and keeps them in a list that every instance shares
 * through a static field. The constructor empties that list, reads the default shared preferences
 * and starts an AsyncTask. The task downloads a JSON feed in the background, then on the UI thread
 * filters each record against preference switches, rebuilds the list and sends a local broadcast.
 * Because loading is asynchronous, getItemCount, getSummary and getEventTypes report whatever the
 * list holds when called, which is empty until the task finishes.
 */
package za.co.mirobex.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

public class StaffEvents {

	/**
	 * Static, so each new StaffEvents resets the list that getItemsList and every other instance
	 * see.
	 */
	private static ArrayList<StaffEventItem> itemsList;
	SharedPreferences preferences;
	private String connectionUrl;

	public int getItemCount() {
		return itemsList.size();
	}
	
	/**
	 * Returns each distinct event description once, in first-seen order; descriptions A, B, A give
	 * [A, B].
	 */
	public ArrayList<String> getEventTypes() {
		ArrayList<String> eventTypes = new ArrayList<String>();
		for (StaffEventItem item: itemsList) {
			if (!eventTypes.contains(item.getEventDescription()))
				eventTypes.add(item.getEventDescription());
		}
		return eventTypes;
	}

	public StaffEvents() {
		itemsList = new ArrayList<StaffEventItem>();
		preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
		loadItemsFromJSON();
	}

	public String getSummary() {
		String retVal = null;
		// Wording follows the count: 0 gives "no events", 1 gives "one event", and 3 gives "There
		// are 3 events recorded for your staff today."
		if (itemsList.size() == 0)
			retVal = "There are no events recorded for your staff today.";
		else if (itemsList.size() == 1)
			retVal = "There is one event recorded for your staff today.";
		else
			retVal = "There are " + itemsList.size() + " events recorded for your staff today.";
		return retVal;
	}

	/**
	 * Builds the URL from PREF_SERVERURL (default localhost), the call name and the login query,
	 * then starts the task and raises the shared progress maximum. Returns true once the task has
	 * started, not when data arrives, and false only if building or starting throws, after a
	 * toast.
	 */
	public boolean loadItemsFromJSON() {
		boolean result = false;
		try {
			connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
			ReadJSONFeedTask readJSONFeed = new ReadJSONFeedTask();
			readJSONFeed.execute(
					connectionUrl
							+ EnumJSONCalls.GET_STAFF_EVENTS.toString()
							+ "?Web_Login=" + Employee.getLoginName() + "&Web_Password=" + Employee.getPassword());
			Employee.incProgressMax();
			result = true;
		} catch (Exception ex) {
			Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + ex, Toast.LENGTH_LONG).show();
		}
		return result;
	}

	public static ArrayList<StaffEventItem> getItemsList() {
		return itemsList;
	}

	/**
	 * Replaces the static list for all instances, not just this one.
	 */
	public void setItemsList(ArrayList<StaffEventItem> itemsList) {
		StaffEvents.itemsList = itemsList;
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs off the UI thread and uses only the first URL passed to execute.
		 */
		protected String doInBackground(String... urls) {
			return new JSONReader().readJSONFeed(urls[0]);
		}

		protected void onPostExecute(String result) {
			String type = null;
			boolean isStaffEvents = false;
			// A blank response leaves the current list untouched and sends no broadcast.
			if (result.trim().length() > 0) {
				try {
					JSONArray jsonArray = new JSONArray(result);

					// An empty array also returns before the clear, so the previous events stay in
					// place.
					if (jsonArray.length() == 0)
						return;
					itemsList.clear();
					JSONObject JSONItem;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONItem = jsonArray.getJSONObject(i);
						type = JSONItem.getString("type");
						// Records whose type does not match the call name, compared ignoring case,
						// are skipped; only matching ones advance progress and set isStaffEvents.
						if (type.compareToIgnoreCase(EnumJSONCalls.GET_STAFF_EVENTS.toString()) == 0) {
							Employee.incProgressVal();
							isStaffEvents = true;
							boolean addMe = true;
							// Every switch defaults to true, so a record is dropped only when its
							// switch is turned off. Ids up to 10 follow PREF_EVENT_LEAVE, 11 and
							// 12 follow PREF_EVENT_INCIDENTS, and 13, 14 and 16 each have their
							// own switch.
							if (JSONItem.getInt("event_type_id") <= 10
									&& preferences.getBoolean("PREF_EVENT_LEAVE", true) != true)
								addMe = false;
							if ((JSONItem.getInt("event_type_id") == 11 || JSONItem.getInt("event_type_id") == 12)
									&& preferences.getBoolean("PREF_EVENT_INCIDENTS", true) != true)
								addMe = false;
							if (JSONItem.getInt("event_type_id") == 13
									&& preferences.getBoolean("PREF_EVENT_BIRTHDAY_STAFF", true) != true)
								addMe = false;
							if (JSONItem.getInt("event_type_id") == 14
									&& preferences.getBoolean("PREF_EVENT_BIRTHDAY_STAFFFAMILY", true) != true)
								addMe = false;
							if (JSONItem.getInt("event_type_id") == 16
									&& preferences.getBoolean("PREF_EVENT_TRAINING", true) != true)
								addMe = false;
							// For id 15 the decision rests on EventDetail, compared ignoring case.
							// "Leave" is always dropped, the five other named details follow their
							// own PREF_EVENT_TnA switch, and any other detail is kept.
							if (JSONItem.getInt("event_type_id") == 15) {
								String eventDetail = null;
								eventDetail = JSONItem.getString("EventDetail");
								if (eventDetail.compareToIgnoreCase("Leave") == 0)
									addMe = false;
								if (eventDetail.compareToIgnoreCase("Absent") == 0
										&& preferences.getBoolean("PREF_EVENT_TnA_ABSENT", true) != true)
									addMe = false;
								if (eventDetail.compareToIgnoreCase("Present") == 0
										&& preferences.getBoolean("PREF_EVENT_TnA_PRESENT", true) != true)
									addMe = false;
								if (eventDetail.compareToIgnoreCase("Arrived Late") == 0
										&& preferences.getBoolean("PREF_EVENT_TnA_ARRIVEDLATE", true) != true)
									addMe = false;
								if (eventDetail.compareToIgnoreCase("Left Early") == 0
										&& preferences.getBoolean("PREF_EVENT_TnA_LEFTEARLY", true) != true)
									addMe = false;
								if (eventDetail.compareToIgnoreCase("Left Work") == 0
										&& preferences.getBoolean("PREF_EVENT_TnA_LEFTWORK", true) != true)
									addMe = false;
							}
							if (addMe != false) {
								StaffEventItem item = new StaffEventItem(
										JSONItem.getString("StaffName"),
										JSONItem.getString("StaffSurname"),
										JSONItem.getInt("event_type_id"),
										JSONItem.getString("EventDescription"),
										JSONItem.getString("EventDetail"),
										JSONItem.getString("EventMoreDetail"));
								itemsList.add(item);
							}
						}
					}
					// The action comes from a string resource, and the extra carries the type of
					// the last record read.
					Intent callingMainAsyncIntent = null;
					if (isStaffEvents)
						callingMainAsyncIntent = new Intent(
								Employee.getContext().getResources().getString(R.string.intentFilter_STAFF_EVENTS));
					callingMainAsyncIntent.putExtra("json_call", type);
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Employee.getContext());
					broadcastManager.sendBroadcast(callingMainAsyncIntent);
				} catch (Exception ex) {
					Toast.makeText(Employee.getContext(), "StaffEvents.java onPostExecute Exception: " + ex,
							Toast.LENGTH_LONG).show();
					Log.d("onPostExecute", String.valueOf(ex.getLocalizedMessage()));
				}
			}
		}
	}

}
