/*
 * Fetches the earning lines of one payslip from the server as JSON and renders them as an HTML
 * table. Construction reads the default shared preferences and at once calls loadDataFromJSON.
 * That method appends the login, password, payslip period and run type to the earnings call URL
 * and starts a background task. On the UI thread, the task's callback rebuilds the item list from
 * rows of the matching type and sends a local broadcast. Until that broadcast,
 * getHTMLRepresentation returns a header-only table.
 */
package za.co.mirobex.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.mirobex.activities.R;

public class PayslipEarningsBreakdown {
    SharedPreferences preferences  = null;
    private String connectionUrl;
    private Payslip payslip;
    /**
     * Replaced wholesale by each successful response; read by getHTMLRepresentation and returned
     * directly by getEarningItems.
     */
    private ArrayList<EarningItem> earningItems;

    public PayslipEarningsBreakdown(Payslip payslip) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
        this.payslip = payslip;
        earningItems = new ArrayList<EarningItem>();

        // Starting the load here means every new instance issues a request and raises the shared
        // progress maximum.
        loadDataFromJSON();
    }

    /**
     * True means only that the task was launched. Any exception while building the URL or starting
     * the task yields false and a toast, and the progress maximum is left unchanged.
     */
    public boolean loadDataFromJSON() {
        boolean rVal = false;
        try {
            connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
            String url =
                    connectionUrl + EnumJSONCalls.GET_PAYSLIP_EARNINGSLIST.toString() +
                            "?Web_Login=" + Employee.getLoginName() +
                            "&Web_Password=" + Employee.getPassword() +
                            "&startdate=" + payslip.getPeriod() +
                            "&runtype_id=" + payslip.getRuntypeID();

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
        /**
         * Performs the network read off the UI thread; only the first URL argument is used.
         */
        protected String doInBackground(String... urls) {
            return new JSONReader().readJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A blank response leaves the previous earnings and sends no broadcast.
            if (result.trim().length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // Cleared after parsing succeeds, so text that is not a JSON array keeps the
                    // old rows.
                    earningItems.clear();

                    // Carries the type of the last row in the array, matching or not, into the
                    // broadcast; it is null when the array is empty.
                    String json_call = null;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json_data = jsonArray.getJSONObject(i);

                        json_call = json_data.getString("type");

                        if (json_call.compareToIgnoreCase(EnumJSONCalls.GET_PAYSLIP_EARNINGSLIST.toString()) == 0) {
                            // The progress value rises once per matching row, against the single
                            // maximum step added in loadDataFromJSON.
                            Employee.incProgressVal();

                          //Caption, Quantity, theValue, TaxCode
                            EarningItem earningItem = new EarningItem(
                                    json_data.getString("Caption"),
                                    new DecimalFormat("0.00").format(json_data.getDouble("Quantity")),
                                    new DecimalFormat("0.00").format(json_data.getDouble("theValue")),
                                    json_data.getString("TaxCode"));
                            // Quantity and value are stored as "0.00"-pattern strings in the
                            // default locale. For example, 8 becomes "8.00". The tax code argument
                            // is not kept.
                            earningItems.add(earningItem);
                        }
                    }

                    // Sent whether or not any row matched, telling listeners the earnings list has
                    // been rebuilt.
                    Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_PAYSLIPEARNINGLIST));
                    intent.putExtra("json_call", json_call);
                    LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                } catch (Exception e) {
                    // A missing key or wrong element type ends the loop here, possibly leaving a
                    // partly filled list, and no broadcast is sent.
                    Toast.makeText(Employee.getContext(), "PayslipEarningsBreakdown.java onPostExecute Exception: " + e, Toast.LENGTH_LONG).show();
                    Log.d("onPostExecute", String.valueOf(e.getLocalizedMessage()));
                }
            }
        }
    }

    //Caption, Quantity, theValue, TaxCode
    private class EarningItem {
        private String caption;
        private String qty;
        private String value;

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getQty() {
            return qty;
        }

        public void setQty(String qty) {
            this.qty = qty;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Non-static inner class, so instances come only from code holding an outer
         * PayslipEarningsBreakdown.
         */
        private EarningItem(String caption, String qty, String value, String taxCode) {
            setCaption(caption);
            setQty(qty);
            setValue(value);
        }

        /**
         * False only when the stored quantity equals zero formatted the same way, such as "0.00".
         * This keeps the check independent of the locale's decimal separator.
         */
        protected boolean requiresQtyCol() {
            return getQty().compareTo(new DecimalFormat("0.00").format(0)) != 0;
        }
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList<EarningItem> getEarningItems() {
        return earningItems;
    }

    public void setEarningItems(ArrayList<EarningItem> earningItems) {
        this.earningItems = earningItems;
    }

    public Payslip getPayslip() {
        return payslip;
    }

    public void setPayslip(Payslip payslip) {
        this.payslip = payslip;
    }

    /**
     * Unlike the deductions table, the Qty header is always present. Rows with a zero quantity get
     * an empty cell instead, so a table whose rows all have zero quantity still shows an empty Qty
     * column.
     */
    public String getHTMLRepresentation() {
        StringBuilder webRepresentation = new StringBuilder();

        webRepresentation.append("<table border=0 width=\"100%\" cellpadding=\"4\">");
        webRepresentation.append("<tr>");
        webRepresentation.append("<th>Qty</th>");
        webRepresentation.append("<th>Earning</th>");
        webRepresentation.append("<th>Value</th>");
        webRepresentation.append("</tr>");

        for(EarningItem earningItem : earningItems) {
            webRepresentation.append("<tr>");
            //qty
            if(earningItem.requiresQtyCol()) {
                webRepresentation.append("<td align=\"right\">");
                webRepresentation.append(earningItem.getQty());
                webRepresentation.append("</td>");
            } else {
                webRepresentation.append("<td></td>");
            }

            //caption
            webRepresentation.append("<td align=\"left\">");
            webRepresentation.append(earningItem.getCaption());
            webRepresentation.append("</td>");

            //value
            webRepresentation.append("<td align=\"right\">");
            webRepresentation.append(earningItem.getValue());
            webRepresentation.append("</td>");

            webRepresentation.append("</tr>");
        }

        webRepresentation.append("</table>");

        return webRepresentation.toString();
    }
}
