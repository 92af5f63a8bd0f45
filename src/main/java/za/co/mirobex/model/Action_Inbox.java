/*
 * Accepts or rejects one inbox process item on the server. loadDataFromJSON builds a query with
 * the employee's credentials, the item's process ID and an action of accept or reject. It then
 * runs ReadJSONFeedTask against the server URL from the default shared preferences plus the
 * ACTION_REQUEST call name. There is no listener: callers learn of success through the local
 * action-inbox broadcast, which is sent only when the first array element's type matches.
 * Employee's progress maximum goes up at launch, and its value goes up alongside the broadcast.
 */
package za.co.mirobex.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

public class Action_Inbox {

	private String connectionUrl;
	/**
	 * The item whose process ID is sent; it must be set before loadDataFromJSON runs.
	 */
	private InboxItem inboxItem;
	private boolean doAccept;
	SharedPreferences preferences;
	
	public Action_Inbox(InboxItem inboxItem, boolean doAccept){
		this.setInboxItem(inboxItem);
		this.doAccept = doAccept;
		preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
	}
	
	public  InboxItem getInboxItem() {
		return inboxItem;
	}

	public void setInboxItem(InboxItem inboxItem) {
		this.inboxItem = inboxItem;
	}
	
	/**
	 * Returns true once the task is launched, or false after a toast if building or launching
	 * throws.
	 */
	public boolean loadDataFromJSON(){
		try{
			connectionUrl =  preferences.getString("PREF_SERVERURL", "http://localhost/");

			//create URL call
			String postData = "Web_Login=" + Employee.getLoginName()
					+ "&Web_Password=" + Employee.getPassword()
					+ "&Process_ID=" + inboxItem.getProcessID()
					+ "&action=reject";
			// The accept query replaces the whole string; only the action value differs from the
			// reject one.
			if(doAccept)
				postData = "Web_Login=" + Employee.getLoginName()
						+ "&Web_Password=" + Employee.getPassword()
						+ "&Process_ID=" + inboxItem.getProcessID()
						+ "&action=accept";
			
			//launch asynch task
			ReadJSONFeedTask aTask = new ReadJSONFeedTask();
			aTask.execute(new String[] {connectionUrl + EnumJSONCalls.ACTION_REQUEST.toString() + "?"
					+ postData});
			// Matched by incProgressVal in onPostExecute only when the response type is
			// ACTION_REQUEST.
			Employee.incProgressMax();
			
			return true;
		}
		catch(Exception e){
			Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + e, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			JSONReader reader = new JSONReader();
			return reader.readJSONFeed(urls[0]);
		}

		/**
		 * An empty or whitespace-only feed is ignored, so no broadcast goes out and the progress
		 * value is not raised.
		 */
		protected void onPostExecute(String jsonString) {
			if(jsonString.trim().length() > 0){ //process if an actual json feed was received
                try {
                    JSONArray jArray = new JSONArray(jsonString);

                    if (jArray.length() > 0) {
                        JSONObject json_data = jArray.getJSONObject(0);
                        String jsonType = json_data.getString("type");
                        // Type match is case-insensitive; any other type is silently ignored.
                        if (jsonType.compareToIgnoreCase(EnumJSONCalls.ACTION_REQUEST.toString()) == 0) {
                            Employee.incProgressVal();

                            Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_ACTIONINBOX));
                            intent.putExtra("json_call", jsonType);
                            LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                        }
                    }
                }
                catch(Exception e) {
                    Toast.makeText(Employee.getContext(), "ReadJSONFeedTask Exception  [Action_Inbox.java]: " + e, Toast.LENGTH_LONG).show();
                }
            }
		}
	}
}
