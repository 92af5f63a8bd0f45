/*
 * Submits one leave application built from a Leave object. loadDataFromJSON puts the employee's
 * credentials and the leave's type ID, dates, half-day flag and reason into a query. It then runs
 * ReadJSONFeedTask against the server URL from the default shared preferences plus the
 * APPLY_FOR_LEAVE call name. On a response whose first element's type matches, it raises
 * Employee's progress value and sends the local leave-request broadcast, which is how callers
 * learn of success. Employee's progress maximum goes up at launch.
 */
package za.co.mirobex.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

public class Action_LeaveRequest {

	private String connectionUrl;
	private Leave leave;
	
	SharedPreferences preferences;
	
	public Action_LeaveRequest(Leave leave){
		this.setLeave(leave);
		preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
    }
	
	/**
	 * Only the reason is URL-encoded as UTF-8, so "sick leave" is sent as "sick+leave"; the other
	 * values go in as their string forms, and the half-day flag as "true" or "false". A null
	 * reason makes URLEncoder throw, which ends in the catch with a toast and false.
	 */
	public boolean loadDataFromJSON(){
		try{
			connectionUrl =  preferences.getString("PREF_SERVERURL", "http://localhost/");

			//create URL call
			String urlCall = "Web_Login=" + Employee.getLoginName()
					+ "&Web_Password=" + Employee.getPassword()
					+ "&LeaveType_ID=" + leave.getLeaveType().toLeaveTypeID()
					+ "&Start_Date=" + leave.getStartDate()
					+ "&End_Date=" + leave.getToDate()
					+ "&IsHalfDay=" + leave.isHalfDay()
					+ "&reason=" + URLEncoder.encode(leave.getReason(), "utf-8");
			
			//launch asynch task
			ReadJSONFeedTask aTask = new ReadJSONFeedTask();
			aTask.execute(new String[] {connectionUrl + EnumJSONCalls.APPLY_FOR_LEAVE.toString() + "?"
					+ urlCall});
			// Matched by incProgressVal in onPostExecute only when the response type is
			// APPLY_FOR_LEAVE.
			Employee.incProgressMax();
			
			return true;
		}
		catch(Exception e){
			Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + e, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	
	public Leave getLeave() {
		return leave;
	}

	public void setLeave(Leave leave) {
		this.leave = leave;
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			JSONReader reader = new JSONReader();
			return reader.readJSONFeed(urls[0]);
		}

		/**
		 * An empty feed is ignored, and parse errors are logged and shown as a toast.
		 */
		protected void onPostExecute(String jsonString) {
			if(jsonString.trim().length() > 0){ //process if an actual json feed was received
                try {
                    JSONArray jArray = new JSONArray(jsonString);

                    if (jArray.length() > 0) {
                        JSONObject json_data = jArray.getJSONObject(0);
                        String jsonType = json_data.getString("type");
                        if (jsonType.compareToIgnoreCase(EnumJSONCalls.APPLY_FOR_LEAVE.toString()) == 0) {
                            Employee.incProgressVal();

                            Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_LEAVEREQUEST));
                            intent.putExtra("json_call", jsonType);
                            LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                        }
                    }
                }
                catch(Exception e){
                    Log.d("ReadJSONFeedTask", String.valueOf(e.getLocalizedMessage()));
                    Toast.makeText(Employee.getContext(), "ReadJSONFeedTask Exception  [Action_leaveRequest.java]: " + e, Toast.LENGTH_LONG).show();
                }
			}
		}
	}

}
