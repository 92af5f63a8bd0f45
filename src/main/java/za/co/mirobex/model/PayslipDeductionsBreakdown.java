/*
 * Fetches the deduction lines of one payslip from the server as JSON, keeps them as items with
 * preformatted numbers, and renders them as an HTML table. The constructor reads the default
 * shared preferences and immediately calls loadDataFromJSON. That method builds a query URL from
 * the employee login, password, payslip period and run type, then starts a background task. The
 * task's UI-thread callback replaces the item list and sends a local broadcast, so listeners know
 * when to call getHTMLRepresentation. Right after construction the list is still empty, and the
 * table has only a header row.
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

public class PayslipDeductionsBreakdown
{
    /**
     * Package-private and read again on every loadDataFromJSON call, so replacing it through
     * setPreferences changes the server used by the next reload.
     */
    SharedPreferences preferences  = null;
    /**
     * Overwritten from the preferences on each loadDataFromJSON call, so a value given to
     * setConnectionUrl lasts only until the next load.
     */
    private String connectionUrl;
    private Payslip payslip;
    /**
     * Filled only by onPostExecute on the UI thread, which clears it first, so repeated loads
     * replace the rows instead of appending duplicates.
     */
    private ArrayList<DeductionItem> deductionItems;

    public PayslipDeductionsBreakdown(Payslip payslip) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
        this.payslip = payslip;
        deductionItems = new ArrayList<DeductionItem>();

        // Only starts the request; the items arrive later through ReadJSONFeedTask, not before the
        // constructor returns.
        loadDataFromJSON();
    }

    /**
     * Returns true as soon as the task has been started, not when data has arrived. It returns
     * false only if building the URL or starting the task throws; then a toast is shown and the
     * progress maximum is not raised.
     */
    public boolean loadDataFromJSON() {
        boolean rVal = false;
        try {
            // No separator is added before the call name, so the stored server URL needs the
            // trailing slash that the default has.
            connectionUrl = preferences.getString("PREF_SERVERURL", "http://localhost/");
            String url =
                    connectionUrl + EnumJSONCalls.GET_PAYSLIP_DEDUCTIONSLIST.toString() +
                            "?Web_Login=" + Employee.getLoginName() +
                            "&Web_Password=" + Employee.getPassword() +
                            "&startdate=" + payslip.getPeriod() +
                            "&runtype_id=" + payslip.getRuntypeID();

            new ReadJSONFeedTask().execute(url);
            // Raises the shared progress maximum once per request, while the callback raises the
            // progress value once for each matching row received.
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
         * Runs off the UI thread and uses only the first URL passed to execute.
         */
        protected String doInBackground(String... urls) {
            return new JSONReader().readJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty or whitespace-only response skips everything: the current list is kept and
            // no broadcast is sent.
            if (result.trim().length() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // Cleared only after the text has parsed as a JSON array, so a malformed
                    // response leaves the previous rows in place.
                    deductionItems.clear();

                    // Ends up holding the type of the last row read, or null for an empty array,
                    // and that value is what the broadcast carries.
                    String json_call = null;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json_data = jsonArray.getJSONObject(i);

                        json_call = json_data.getString("type");

                        // Rows whose type differs from the deductions call are skipped, but they
                        // still update json_call.
                        if (json_call.compareToIgnoreCase(EnumJSONCalls.GET_PAYSLIP_DEDUCTIONSLIST.toString()) == 0) {
                            Employee.incProgressVal();

                          //Caption, Quantity, theValue, TaxCode, Balance, DeductionType
                            DeductionItem deductionItem = new DeductionItem(
                                    json_data.getString("Caption"),
                                    new DecimalFormat("0.00").format(json_data.getDouble("Quantity")),
                                    new DecimalFormat("0.00").format(json_data.getDouble("theValue")),
                                    json_data.getString("TaxCode"),
                                    new DecimalFormat("0.00").format(json_data.getDouble("Balance")),
                                    json_data.getString("DeductionType"));
                            // The three numbers were formatted with the "0.00" pattern in the
                            // default locale, without grouping. For example, 1234.5 becomes
                            // "1234.50" and 0 becomes "0.00".
                            deductionItems.add(deductionItem);
                        }
                    }

                    // The broadcast is sent even when no row matched, so receivers may find an
                    // empty list.
                    Intent intent = new Intent(Employee.getContext().getResources().getString(R.string.intentFilter_EMPLOYEE_PAYSLIPDEDUCTIONLIST));
                    intent.putExtra("json_call", json_call);
                    LocalBroadcastManager.getInstance(Employee.getContext()).sendBroadcast(intent);
                } catch (Exception e) {
                    // A missing key or a non-object element lands here. By then the list may hold
                    // only the rows read before the failure, and no broadcast is sent.
                    Toast.makeText(Employee.getContext(), "PayslipDeductionsBreakdown.java onPostExecute Exception: " + e, Toast.LENGTH_LONG).show();
                    Log.d("onPostExecute", String.valueOf(e.getLocalizedMessage()));
                }
            }
        }
    }

    //Caption, Quantity, theValue, TaxCode, Balance, DeductionType
    private class DeductionItem {
        /**
         * Numbers are held as display strings. The tax code passed to the constructor is not kept
         * in any field.
         */
        private String caption;
        private String qty;
        private String value;
        private String balance;
        private String deductionType;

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

        public String getBalance() {
            return balance;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public String getDeductionType() {
            return deductionType;
        }

        public void setDeductionType(String deductionType) {
            this.deductionType = deductionType;
        }

        /**
         * DeductionItem is a non-static inner class, so an item can only be created through an
         * outer instance, as onPostExecute does.
         */
        private DeductionItem(String caption, String qty, String value, String taxCode, String balance, String deductionType) {
            setCaption(caption);
            setQty(qty);
            setValue(value);
            setBalance(balance);
            setDeductionType(deductionType);
        }

        /**
         * Compares with zero formatted by the same pattern and locale as the stored quantity, so
         * the check holds whatever decimal separator the device uses. "0.00" gives false and
         * "2.50" gives true.
         */
        protected boolean requiresQtyCol() {
            return getQty().compareTo(new DecimalFormat("0.00").format(0)) != 0;
        }

        /**
         * The balance is shown only for deduction types SAVING or LOAN, matched without regard to
         * case.
         */
        protected boolean requiresBalanceCol() {
            return (getDeductionType().compareToIgnoreCase("SAVING") == 0) ||
                    (getDeductionType().compareToIgnoreCase("LOAN") == 0);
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
     * Returns the field itself, so changes by the caller show up in the table, and the next reload
     * clears them.
     */
    public ArrayList<DeductionItem> getDeductionItems() {
        return deductionItems;
    }

    /**
     * onPostExecute reads this field when it runs, so a task still pending will clear and fill the
     * list set here.
     */
    public void setDeductionItems(ArrayList<DeductionItem> deductionItems) {
        this.deductionItems = deductionItems;
    }

    public Payslip getPayslip() {
        return payslip;
    }

    public void setPayslip(Payslip payslip) {
        this.payslip = payslip;
    }

    /**
     * Two passes are made. The first decides, across all rows, whether the optional Qty and
     * Balance columns appear, so every row gets the same number of cells. For example, one LOAN
     * row with quantity "0.00" plus one other row gives the columns Deduction, Value and Balance.
     * The other row then gets an empty balance cell.
     */
    public String getHTMLRepresentation() {
        StringBuilder webRepresentation = new StringBuilder();

        boolean displayQty = false;
        boolean displayBalance = false;

        for(PayslipDeductionsBreakdown.DeductionItem deductionItem : deductionItems) {
            if(deductionItem.requiresBalanceCol()) {
                displayBalance = true;
            }
            if(deductionItem.requiresQtyCol()) {
                displayQty = true;
            }
        }

        webRepresentation.append("<table border=0 width=\"100%\" cellpadding=\"4\">");
        webRepresentation.append("<tr>");
        if(displayQty) {
            webRepresentation.append("<th>Qty</th>");
        }
        webRepresentation.append("<th>Deduction</th>");
        webRepresentation.append("<th>Value</th>");
        if(displayBalance) {
            webRepresentation.append("<th>Balance</th>");
        }
        webRepresentation.append("</tr>");

        for(PayslipDeductionsBreakdown.DeductionItem deductionItem : deductionItems) {
            webRepresentation.append("<tr>");
            //qty
            if(displayQty) {
                if(deductionItem.requiresQtyCol()) {
                    webRepresentation.append("<td align=\"right\">");
                    webRepresentation.append(deductionItem.getQty());
                    webRepresentation.append("</td>");
                } else {
                    // An empty cell keeps this row aligned when another row needed the Qty column.
                    webRepresentation.append("<td></td>");
                }
            }

            //caption
            webRepresentation.append("<td align=\"left\">");
            webRepresentation.append(deductionItem.getCaption());
            webRepresentation.append("</td>");

            //value
            webRepresentation.append("<td align=\"right\">");
            webRepresentation.append(deductionItem.getValue());
            webRepresentation.append("</td>");

            //balance
            if(displayBalance) {
                if(deductionItem.requiresBalanceCol()) {
                    webRepresentation.append("<td align=\"right\">");
                    webRepresentation.append(deductionItem.getBalance());
                    webRepresentation.append("</td>");
                } else {
                    webRepresentation.append("<td></td>");
                }
            }

            webRepresentation.append("</tr>");
        }

        webRepresentation.append("</table>");

        return webRepresentation.toString();
    }
}
