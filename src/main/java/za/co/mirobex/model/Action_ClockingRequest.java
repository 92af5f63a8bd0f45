/*
 * Sends one clocking to the server. The constructor stores the clock number and timestamp.
 * loadDataFromJSON builds a query with the employee's credentials from Employee and runs
 * ReadJSONFeedTask against the server URL from the default shared preferences plus the
 * RECORD_CLOCKING call name. On the main thread, onPostExecute parses a non-empty feed into a
 * ClockingResponse. When the code is 200 it broadcasts the record-clocking intent, and then it
 * hands the response to the listener; an empty feed gives the listener null. Employee's progress
 * maximum goes up at launch, and its value goes up only when the response type matches.
 */
package za.co.mirobex.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;
import za.co.mirobex.peopledroid.util.OnClockingTaskCompleted;

public class Action_ClockingRequest {

	private String connectionUrl;
	private String clockNr;
	private String timeStamp;

	SharedPreferences preferences;

	public Action_ClockingRequest(String clockNr, String timeStamp){
        this.clockNr = clockNr;
        this.timeStamp = timeStamp;

        // Reads preferences through Employee's context, so that context must be set before
        // construction.
        preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
    }

	
	/**
	 * Returns true once the task is launched, not when the clocking succeeds; the server's outcome
	 * reaches the listener later. If building or launching throws, it shows a toast and returns
	 * false.
	 */
	public boolean loadDataFromJSON(OnClockingTaskCompleted listener){
		try{
			connectionUrl =  preferences.getString("PREF_SERVERURL", "http://localhost/");

			//create URL call
			String urlCall = "Web_Login=" + Employee.getLoginName()
					+ "&Web_Password=" + Employee.getPassword()
					+ "&Clock_Number=" + clockNr
                    + "&Clock_Time=" + timeStamp;

			//launch asynch task
			ReadJSONFeedTask aTask = new ReadJSONFeedTask(listener);
			// Request URL is server URL, then call name, then "?", then the query.
			aTask.execute(new String[] {connectionUrl + EnumJSONCalls.RECORD_CLOCKING.toString() + "?"
					+ urlCall});
			// Paired with incProgressVal in clockingSuccessful, which runs only for a matching
			// response.
			Employee.incProgressMax();
			
			return true;
		}
		catch(Exception e){
			Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + e, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {

        private OnClockingTaskCompleted listener=null;

        public ReadJSONFeedTask(OnClockingTaskCompleted listener){
            this.listener =listener;
        }

        /**
         * Runs on a background thread and returns the raw feed text for onPostExecute.
         */
        protected String doInBackground(String... urls) {
			// debug connection
			if (Debug.isDebuggerConnected()) {
				Debug.waitForDebugger();
			}
            return applyClockingToDatabase(urls[0]);
        }

		protected void onPostExecute(String feed) {
			if(feed.trim().length() > 0){ //process if an actual json feed was received
                // Gson maps the feed onto ClockingResponse's code and response fields.
                ClockingResponse cr = new Gson().fromJson(feed, ClockingResponse.class);
                if(cr.code == HttpURLConnection.HTTP_OK) {
                    // The broadcast is sent before the listener is told, so history reload and the
                    // on-screen result happen in that order.
                    clockingSuccessful(cr.response);
                    listener.onTaskCompleted(cr);
                }else {
                    listener.onTaskCompleted(cr);
                }
            }
            else{
                listener.onTaskCompleted(null);

            }
		}

        private String applyClockingToDatabase(String urlCall){
            JSONReader reader = new JSONReader();
            return reader.readJSONFeedForClockings(urlCall);
        }
		
		/**
		 * Looks only at the first array element's "type". An empty array or another type does
		 * nothing, and parse errors are logged and shown as a toast.
		 */
		private void clockingSuccessful(String jsonString){
			try{
				JSONArray jArray = new JSONArray(jsonString);
				
				if(jArray.length() > 0){
                    JSONObject json_data = jArray.getJSONObject(0);
                    String jsonType = json_data.getString("type");
                    if(jsonType.compareToIgnoreCase(EnumJSONCalls.RECORD_CLOCKING.toString()) == 0) {
                        Employee.incProgressVal();

                        Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_RECORDCLOCKING));
                        intent.putExtra("json_call", jsonType);
                        LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                    }
				}
			}
			catch(Exception e) {
				Log.d("ReadJSONFeedTask", String.valueOf(e.getLocalizedMessage()));
		        Toast.makeText(Employee.getContext(), "ReadJSONFeedTask Exception  [Action_ClockingRequest.java]: " + e, Toast.LENGTH_LONG).show();
			}
		}
	}

}
