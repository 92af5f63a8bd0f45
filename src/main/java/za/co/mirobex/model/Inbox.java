/*
 * Holds the employee inbox as a list shared by all Inbox instances and fills it from the server in
 * the background. Constructing an Inbox resets the list and calls loadItemsFromJSON, which builds
 * the request URL from preferences and starts an AsyncTask. The task fetches the text with
 * JSONReader and, in onPostExecute, replaces the list with the matching entries and sends a local
 * broadcast so listeners can read getItemsList. Until that broadcast arrives the list may still be
 * empty.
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

public class Inbox {

    /**
     * Static, so getItemsList, setItemsList and every instance see the same list; each new Inbox
     * replaces it.
     */
    private static ArrayList<InboxItem> itemsList;
    private String connectionUrl;
    SharedPreferences preferences;

    public int getItemCount() {
        return itemsList.size();
    }

    public Inbox() {
        itemsList = new ArrayList<InboxItem>();

        // Employee.getContext must already return a context here, since the preferences and the
        // later toasts and broadcasts depend on it.
        preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());

        loadItemsFromJSON();
    }

    /**
     * Returns true once the request has started, not when data arrives; only failures while
     * building the URL or starting the task return false, and these are shown as a toast.
     */
    public boolean loadItemsFromJSON() {

        boolean retValue;
        try {
            connectionUrl = this.preferences.getString("PREF_SERVERURL", "http://localhost/");

            // The call name is appended directly to PREF_SERVERURL, so the stored base URL needs a
            // trailing slash, as the default has.
            String leaveUrl = connectionUrl + EnumJSONCalls.GET_INBOX.toString() + "?Web_Login=" + Employee.getLoginName() + "&Web_Password=" + Employee.getPassword();

            new ReadJSONFeedTask().execute(leaveUrl);

            // Paired with the Employee.incProgressVal calls made in onPostExecute for each
            // matching entry.
            Employee.incProgressMax();

            retValue = true;
        } catch (Exception e) {
            Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + e, Toast.LENGTH_LONG).show();
            retValue = false;
        }

        return retValue;
    }

    private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return new JSONReader().readJSONFeed(urls[0]);
        }

        protected void onPostExecute(String result) {

            String json_call = null;
            Intent intent = null;

            // readJSONFeed returns an empty string on any failure, so in that case nothing is
            // changed or broadcast; an empty array likewise leaves the previous items in place.
            if (result.trim().length() > 0) {

                try {
                    JSONArray jsonArray = new JSONArray(result);

                    if (jsonArray.length() == 0)
                        return;

                    // Cleared only after a non-empty array arrives, so a failed refresh keeps the
                    // old items.
                    itemsList.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        json_call = jsonObject.getString("type");

                        // Only entries whose type equals the inbox call name, ignoring case,
                        // become items; other entries are skipped.
                        if (json_call.compareToIgnoreCase(EnumJSONCalls.GET_INBOX.toString()) == 0) {
                            Employee.incProgressVal();

                            InboxItem lInboxItem = new InboxItem(
                                    jsonObject.getLong("hashCode"),
                                    jsonObject.getString("summary"),
                                    jsonObject.getString("detailHTML")
                            );

                            itemsList.add(lInboxItem);
                        }

                    }

                    if (!itemsList.isEmpty()) {
                        intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_INBOX));
                    }

                    // json_call holds the type of the last entry read.
                    intent.putExtra("json_call", json_call);
                    LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                } catch (Exception e) {
                    Toast.makeText(Employee.getContext(), "Inbox.java onPostExecute Exception: " + e, Toast.LENGTH_LONG).show();
                    Log.d("onPostExecute", String.valueOf(e.getLocalizedMessage()));
                }
            }
        }
    }

    public static ArrayList<InboxItem> getItemsList() {
        return itemsList;
    }

    public void setItemsList(ArrayList<InboxItem> itemsList) {
        Inbox.itemsList = itemsList;
    }
}
