/*
 * Keeps the employee's recent clocking records from the server, asking for at most
 * CLOCKINGRECORD_LIMIT of them. The constructor and reloadData both start a background request
 * carrying Employee's login name and password as query parameters. onPostExecute then runs on the
 * main thread, clears the list and adds one record per row whose type matches the call. It also
 * advances Employee's progress value per row and sends a local broadcast. Until that finishes the
 * list keeps its previous contents.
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

public class ClockingRecordList {
	/**
	 * Sent as the N parameter; changing it affects only requests started afterwards, e.g. 20 gives
	 * ...&N=20.
	 */
	private int CLOCKINGRECORD_LIMIT = 20;
	private ArrayList<ClockingRecord> clockingRecordList;
	private String connectionUrl;

	/**
	 * Needs Employee's context to be set before the object is created.
	 */
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());


	
	/**
	 * Creates an empty list and loads data from the server
	 */
	public ClockingRecordList() {
		clockingRecordList = new ArrayList<>();
		loadDataFromJSON();
	}

	public int getCLOCKINGRECORD_LIMIT() {
		return CLOCKINGRECORD_LIMIT;
	}

	public void setCLOCKINGRECORD_LIMIT(int CLOCKINGRECORD_LIMIT) {
		this.CLOCKINGRECORD_LIMIT = CLOCKINGRECORD_LIMIT;
	}

	public void reloadData(){
		loadDataFromJSON();
	}

	/**
	 * Returns the first record in the order the server sent them, or null when no records are
	 * held.
	 */
	public ClockingRecord getLastClocking(){
		if (clockingRecordList.size()>0) {
			return clockingRecordList.get(0);
		}else {
			return null;
		}
	}
	
	// ---- loadDataFromJSON ------------------------
	/**
	 * 
	 * Download the JSON clocking list and store in pick list object
	 * @return false if the request could not be started
	 */
	public boolean loadDataFromJSON(){
		boolean ok = true;
		
		try {
			connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
			
			// Employee keeps its login name and password URL-encoded, so they are appended here as
			// they are.
			new ReadJSONFeedTask().execute(connectionUrl + EnumJSONCalls.GET_CLOCKINGRECORDS.toString() 
											+ "?Web_Login=" + Employee.getLoginName()
					                    	+ "&Web_Password=" + Employee.getPassword()
											+ "&N=" + CLOCKINGRECORD_LIMIT);
			Employee.incProgressMax();
		} catch (Exception ex) {
			Toast.makeText(Employee.getContext(), "ClockList.java loadDataFromJSON Exception: " + ex, Toast.LENGTH_LONG).show();
			ok = false;
		}
		
		return ok;
	}
	
	// -- getClockingRecordList ---------------------------------------
	public ArrayList<ClockingRecord> getClockingRecordList() {return clockingRecordList;}
	public void setClockingRecordList(ArrayList<ClockingRecord> clockingRecordList) {this.clockingRecordList = clockingRecordList;}
	
	// ---- ReadJSONFeedTask --------------------------------------------
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			return new JSONReader().readJSONFeed(urls[0]);
		}

		protected void onPostExecute(String result) {
			// A blank response keeps the old records and sends no broadcast.
			if (result.trim().length()>0) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					ClockingRecord currentClockingRecord;

					String type = null;

					// Cleared first, so an exception on a later row leaves a partly filled list
					// and skips the broadcast.
					clockingRecordList.clear();						
					for (int i=0; i < jsonArray.length(); i++) {

				        JSONObject jsonObject = jsonArray.getJSONObject(i);
				        type = jsonObject.getString("type");		

						if (type.compareToIgnoreCase(EnumJSONCalls.GET_CLOCKINGRECORDS.toString()) == 0) {
							Employee.incProgressVal();

							currentClockingRecord = new ClockingRecord(
									jsonObject.getString("FromArea"),
									jsonObject.getString("ToArea"),
									jsonObject.getString("ClockNumber"),
									jsonObject.getString("ClockTime"));

							clockingRecordList.add(currentClockingRecord);


						}
					}

					// The extra holds the type of the last row, or null if the array was empty.
					Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_SYSTEM_CLOCKINGHISTORYLIST));
					intent.putExtra("json_call", type);
					LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);

					
					
				} catch (Exception ex) {
					Toast.makeText(Employee.getContext(), "ClockingRecordList.java onPostExecute Exception: " + ex, Toast.LENGTH_LONG).show();
					Log.d("onPostExecute", String.valueOf(ex.getLocalizedMessage()));
				}
			}
		}
	}	
	
}
