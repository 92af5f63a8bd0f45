/*
 * Fetches the employee's list of payslips from the server and looks them up by period and run
 * type. The constructor reads the default shared preferences and calls loadItemsFromJSON. That
 * method starts a background request with only the login and password. When the array comes back
 * on the UI thread, the list is rebuilt from rows of the payslip-list type, and each new Payslip
 * is told to load its own details. A local broadcast then announces the list.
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

public class PayslipHistory
{
    SharedPreferences preferences  = null;
    private String connectionUrl;
    /**
     * Created at declaration, so the lookup methods can run before any response arrives; they
     * simply find nothing.
     */
    private ArrayList<Payslip> payslipList = new ArrayList<>();

    public PayslipHistory() {
        preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
        // Only starts the request; payslipList stays empty until the task's callback runs.
        loadItemsFromJSON();
    }

    /**
     * Returns the index of the first payslip matching both the period and the run type ID. The
     * periods are compared trimmed and without regard to case. With no match, the result equals
     * the list size, for example 3 for a three-item list, which is not a valid index.
     */
    public int getPayslipPosition(String period, int runtypeID)
    {
        int i = 0;
        for(Payslip payslip : payslipList)
        {
            if((payslip.getPeriod().trim().compareToIgnoreCase(period.trim()) == 0) &&
                    (payslip.getRuntypeID() == runtypeID)){
                break;
            }
            i++;
        }

        return i;
    }

    /**
     * Same matching as getPayslipPosition, but returns the payslip itself or null when none
     * matches.
     */
    public Payslip getPayslip(String period, int runtypeID)
    {
        Payslip payslip = null;
        for(Payslip ps : payslipList)
        {
            if((ps.getPeriod().trim().compareToIgnoreCase(period.trim()) == 0) &&
                    (ps.getRuntypeID() == runtypeID)){
                payslip = ps;
                break;
            }
        }

        return payslip;
    }

    /**
     * Matches on the run type text instead of its ID. Only the stored run type is trimmed, so the
     * argument must already be free of surrounding spaces to match.
     */
    public Payslip getPayslip(String period, String runtype)
    {
        Payslip payslip = null;
        for(Payslip ps : payslipList)
        {
            if((ps.getPeriod().trim().compareToIgnoreCase(period.trim()) == 0) &&
                    (ps.getRuntype().trim().compareToIgnoreCase(runtype) == 0)){
                payslip = ps;
                break;
            }
        }

        return payslip;
    }

    /**
     * Returns true once the task is started, not when data arrives. On an exception it shows a
     * toast and returns false without raising the progress maximum.
     */
    public boolean loadItemsFromJSON() {
        boolean rVal = false;
        try {
            connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
            String url =
                connectionUrl + EnumJSONCalls.GET_PAYSLIPLIST.toString() +
                    "?Web_Login=" + Employee.getLoginName() +
                    "&Web_Password=" + Employee.getPassword();

            new ReadJSONFeedTask().execute(url);
            Employee.incProgressMax();

            rVal = true;
        }catch(Exception e) {
            Toast.makeText(Employee.getContext(), "loadDataFromJSON Exception: " + e, Toast.LENGTH_LONG).show();
        }

        return rVal;
    }

    //-----------------------------------------------------------------------------
    // ReadJSONFeedTask - load items list from server
    //-----------------------------------------------------------------------------
    private class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            return new JSONReader().readJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A blank response is ignored, keeping any earlier list.
            if (result.trim().length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // An empty array also keeps the earlier list and sends no broadcast.
                    if(jsonArray.length() > 0) {
                        payslipList.clear();

                        Intent intent = null;
                        String json_call = null;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);

                            json_call = json_data.getString("type");

                            // Rows of any other type are skipped but still set json_call, which
                            // ends up holding the last row's type.
                            if (json_call.compareToIgnoreCase(EnumJSONCalls.GET_PAYSLIPLIST.toString()) == 0) {
                                Employee.incProgressVal();

                                //"startdate", "enddate", "payroll_id", "payrolldetail_id", "runtype_id"
                                Payslip payslip = new Payslip(
                                        json_data.getString("startdate"),
                                        json_data.getString("enddate"),
                                        json_data.getInt("payroll_id"),
                                        json_data.getInt("payrolldetail_id"),
                                        json_data.getInt("runtype_id")
                                );
                                // Each payslip is added before its own detail load is started, so
                                // it is already in the list when loadDataFromJSON runs.
                                payslipList.add(payslip);

                                // load the details of each payslip
                                payslip.loadDataFromJSON();
                            }
                        }

                        // A broadcast action is assigned only when at least one row matched the
                        // payslip-list type.
                        if (!payslipList.isEmpty()) {
                            intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_PAYSLIPLIST));
                        }

                        intent.putExtra("json_call", json_call);
                        LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(Employee.getContext(), "PayslipHistory.java onPostExecute Exception: " + e, Toast.LENGTH_LONG).show();
                    Log.d("onPostExecute", String.valueOf(e.getLocalizedMessage()));
                }
            }
        }
    }

    public ArrayList<Payslip> getPayslipList() {
        return payslipList;
    }

    public void setPayslipList(ArrayList<Payslip> payslipList) {
        this.payslipList = payslipList;
    }

    /**
     * Counts whatever the list holds at the moment, which is zero until the first non-empty
     * response.
     */
    public int getPayslipCount() {
        return payslipList.size();
    }
}
