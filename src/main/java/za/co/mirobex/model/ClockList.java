/*
 * Holds the clocks fetched from the server and finds one by its clock number. The constructor
 * starts a background download, so the list stays empty until onPostExecute runs on the main
 * thread. That method clears the list and refills it with rows whose coordinates and accuracy are
 * all nonzero, then sends a local broadcast. Each started request raises Employee's progress
 * maximum and each matching row raises its progress value.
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

public class ClockList {
	private ArrayList<Clock> clockList;
	private String connectionUrl;

	/**
	 * Read at construction through Employee's shared context, so Employee must have set its
	 * context before any ClockList is built.
	 */
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());


	
	/**
	 * Creates an empty list and loads data from the server
	 */
	public ClockList() {
		clockList = new ArrayList<Clock>();
		loadDataFromJSON();
	}

	/**
	 * Linear scan returning the first clock whose number matches after trimming both sides and
	 * ignoring case, e.g. " c12 " matches "C12"; returns null when nothing matches, and the
	 * argument must not be null.
	 */
	public Clock getClockFromList(String ClockNumber){
		Clock clock = null;

		for (Clock c : clockList) {
			if (c.getClockNumber().trim().compareToIgnoreCase(ClockNumber.trim())==0){
				clock = c;
				break;
			}
		}
		return clock;
	}
	
	// ---- loadDataFromJSON ------------------------
	/**
	 * 
	 * Download the JSON clock list and store in pick list object
	 * @return false if the request could not be started
	 */
	public boolean loadDataFromJSON(){
		boolean ok = true;
		
		try {
			connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
			
			// Returns at once; the data arrives later in onPostExecute, so callers should wait for
			// the broadcast before reading the list.
			new ReadJSONFeedTask().execute(connectionUrl + EnumJSONCalls.GET_CLOCKLIST.toString());
			Employee.incProgressMax();
		} catch (Exception ex) {
			Toast.makeText(Employee.getContext(), "ClockList.java loadDataFromJSON Exception: " + ex, Toast.LENGTH_LONG).show();
			ok = false;
		}
		
		return ok;
	}
	
	// -- getClockList ---------------------------------------
	public ArrayList<Clock> getClockList() {return clockList;}
	public void setClockList(ArrayList<Clock> clockList) {this.clockList = clockList;}
	
	// ---- ReadJSONFeedTask --------------------------------------------
	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			return new JSONReader().readJSONFeed(urls[0]);
		}

		protected void onPostExecute(String result) {
			// A blank response leaves the previous list untouched and sends no broadcast.
			if (result.trim().length()>0) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					Clock currentClock;
					String type = null;

					// Cleared before parsing, so an exception part way through leaves only the
					// rows added so far and skips the broadcast.
					clockList.clear();						
					for (int i=0; i < jsonArray.length(); i++) {

				        JSONObject jsonObject = jsonArray.getJSONObject(i);
				        type = jsonObject.getString("type");
				        
				        if (type.compareToIgnoreCase(EnumJSONCalls.GET_CLOCKLIST.toString()) == 0) {					
				        	Employee.incProgressVal();
						    
				        	
								// an exception may be thrown here if either LONG or LAT are not numeric
								Double GPS_Long = 0.0;
								Double GPS_Lat = 0.0;
								int GPS_Min_Accuracy = 0;
								try {
									GPS_Long = Double.valueOf(jsonObject.getString("GPS_Long"));
									GPS_Lat = jsonObject.getDouble("GPS_Lat");
									GPS_Min_Accuracy = jsonObject.getInt("GPS_Min_Accuracy");
								} catch (Exception ex) {
									// Any parse failure zeroes both coordinates so the check below
									// drops this row; for example a GPS_Long of "abc" makes
									// Double.valueOf throw, and a failed getInt leaves the
									// accuracy at 0.
									GPS_Long = 0.0;
									GPS_Lat = 0.0;
								}

								// Rows with a zero longitude, latitude or minimum accuracy are
								// skipped, which also excludes those whose fields failed to parse.
								if (GPS_Long!=0.0 && GPS_Lat!=0.0 && GPS_Min_Accuracy!=0) {
									currentClock = new Clock(jsonObject.getString("clock_number"),
											   				 jsonObject.getString("FromArea"),
											   				 jsonObject.getString("ToArea"),
											   				 GPS_Long,
											   				 GPS_Lat,
											   				 GPS_Min_Accuracy);
									clockList.add(currentClock);
								}
				        	
						}
					}

					// The extra carries the type of the last row read, or null when the array was
					// empty.
					Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_SYSTEM_CLOCKLIST));
					intent.putExtra("json_call", type);
					LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
					
					
				} catch (Exception ex) {
					Toast.makeText(Employee.getContext(), "ClockList.java onPostExecute Exception: " + ex, Toast.LENGTH_LONG).show();
					Log.d("onPostExecute", String.valueOf(ex.getLocalizedMessage()));
				}
			}
		}
	}	
	
}
