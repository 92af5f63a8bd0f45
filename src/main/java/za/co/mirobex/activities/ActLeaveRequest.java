/*
 * Builds and submits an employee leave request from a form. onCreate fills the leave-type spinner
 * with the types found in the employee's leave history, attaches listeners, then sets both dates
 * to today, which fires the date watchers so the summary line gets its first text. When sick-leave
 * reasons are supported, a background task fetches illness descriptions from the server URL in
 * preferences into a second spinner, which replaces the free-text reason for sick types.
 * Confirming the Apply dialog builds a Leave from the on-screen text and hands it to
 * Action_LeaveRequest. A local broadcast, received between onResume and onPause, shows a dialog
 * whose OK closes the screen.
 */
package za.co.mirobex.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import za.co.mirobex.fragments.FragDatePickerDialog;
import za.co.mirobex.model.Action_LeaveRequest;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.EnumJSONCalls;
import za.co.mirobex.model.EnumLeaveType;
import za.co.mirobex.model.HelperClass;
import za.co.mirobex.model.JSONReader;
import za.co.mirobex.model.Leave;
import za.co.mirobex.model.LeaveHistory;
import za.co.mirobex.peopledroid.util.VersionManager;

/**
 * Lets the employee apply for leave.
 *
 */
public class ActLeaveRequest extends ActBaseClass {
    Button btnApply;
    CheckBox cbHalfDay;
    TextView tvFromDate, tvToDate;
    TextView tvFromDateCaption, tvToDateCaption;
    GridLayout glFromDate, glToDate;
    /**
     * Set in onCreate before LoadSickLeaveReason starts, because that task reads the server URL
     * from it on a background thread.
     */
    SharedPreferences preferences;
    MultiAutoCompleteTextView tvLeaveReason;
    Spinner spSickLeaveReason;
    Spinner spinnerLeaveType;
    /**
     * Set to true only inside the YES handler of confirmApply; both dialogs reset it to false when
     * they are built.
     */
    boolean hasConfirmedApplication = false;
    /**
     * Holds the leave-type adapter at first, then is reassigned to the sick-reason adapter when
     * LoadSickLeaveReason finishes, so it refers to whichever adapter was set last.
     */
    ArrayAdapter<String> dataAdapter;

    private BroadcastReceiver mrLeaveRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Base-class handling runs first; the acknowledgement dialog then lets the user close
            // the screen.
            onBroadcastReceiverReceive(context, intent);
            showAcknowledgeRequestDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_leave_request);
        super.setActionBar(getResources().getString(R.string.actionBar_Title), "Apply for leave", true);
        spSickLeaveReason = (Spinner) findViewById(R.id.spSickLeaveReason);
        // Stays hidden until a sick type is picked and reasons are supported; the leave-type
        // listener toggles it against the free-text reason box.
        spSickLeaveReason.setVisibility(View.GONE);
        preferences =
                PreferenceManager.getDefaultSharedPreferences(Employee.getContext());
        // Reasons are fetched only when supported; otherwise the reason spinner stays empty, and
        // picking a sick type shows the version alert instead.
        if (VersionManager.getInstance().canApplyForSickLeave()) {
            new LoadSickLeaveReason().execute();
        }
        // Order matters here: the spinner must be filled before addListenerOnViews reads its count
        // to enable Apply, and the listeners must be attached before populateScreenData sets the
        // dates, so that the date watchers write the first summary.
        addLeaveItemsToSpinner();
        addListenerOnViews();
        populateScreenData();
    }

    //REGISTER THE BROADCAST RECEIVER HERE TO LISTEN FOR THE LEAVE REQUEST RESULT.
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mrLeaveRequest,
                new IntentFilter(
                        this.getApplicationContext().getResources()
                                .getString(R.string.intentFilter_EMPLOYEE_LEAVEREQUEST)));

    }

    /**
     * Formats an epoch-millisecond value with the app's system date format; confirmApply later
     * puts this displayed text into the Leave exactly as it appears.
     */
    private void displayFromDate(long date) {
        TextView tvFromDate = (TextView) findViewById(R.id.tvFromDate);
        tvFromDate.setText(DateFormat.format(HelperClass.getSystemDateFormat(), date));
    }

    private void displayToDate(long date) {
        TextView tvToDate = (TextView) findViewById(R.id.tvToDate);
        tvToDate.setText(DateFormat.format(HelperClass.getSystemDateFormat(), date));
    }

    private void populateScreenData() {
        // Setting the from date also copies it into the to date through the from-date watcher.
        displayFromDate(System.currentTimeMillis());
        displayToDate(System.currentTimeMillis());
    }

    @Override
    public void onPause() {
        super.onPause();
        //ON PAUSE PLEASE UNREGISTER THE RECEIVER
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mrLeaveRequest);
    }

    /**
     * Returns the name of each leave type that occurs at least once in the history, in ascending
     * ID order from 1 to 10, with no duplicates. For example, a history holding types with IDs 3,
     * 1 and 3 gives the name for 1, then the name for 3. An empty history gives an empty list,
     * which leaves Apply disabled.
     */
    private List<String> getUsedLeaveTypes(LeaveHistory leaveHistoryList) {
        List<String> result = new ArrayList<String>();
        ArrayList<Leave> leaves = leaveHistoryList.getHistory();
        EnumLeaveType enumKey;
        for (int i = 1; i < 11; i++) {
            enumKey = EnumLeaveType.getTypeForID(i);
            String sLeaveType = enumKey.toString();
            for (Leave leave : leaves) {
                if (leave.getLeaveType() == enumKey) {
                    result.add(sLeaveType);
                    break;//no need to iterate further.
                }
            }
        }
        return result;
    }

    public void addLeaveItemsToSpinner() {
        spinnerLeaveType = (Spinner) findViewById(R.id.spLeaveType);
        List<String> list = getUsedLeaveTypes(Employee.getLeaveHistory());
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLeaveType.setAdapter(dataAdapter);
    }

    /**
     * Shown when the leave-request broadcast arrives; pressing OK ends the activity. The method
     * always returns true.
     */
    private boolean showAcknowledgeRequestDialog() {
        hasConfirmedApplication = false;//reset this to false.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActLeaveRequest.this);
        alertDialogBuilder.setTitle("Request completed.");
        alertDialogBuilder.setMessage("Your leave request has been submitted");
        alertDialogBuilder.setIcon(R.drawable.ico_request_leave);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialogBuilder.show();

        return true;
    }

    /**
     * Shows a YES/NO dialog. The request is built and sent only in the YES handler, from whatever
     * the form holds at the moment the user taps YES.
     */
    private boolean confirmApply() {
        hasConfirmedApplication = false;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActLeaveRequest.this);
        alertDialogBuilder.setTitle("Confirm Request...");
        alertDialogBuilder.setMessage("Are you sure you wish to submit this leave request?");
        alertDialogBuilder.setIcon(R.drawable.ico_request_leave);
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hasConfirmedApplication = true;

                String sHalfDay = "0";
                CheckBox cbHalfDay = (CheckBox) findViewById(R.id.cbHalfDay);
                // A half day is sent as the text "0.5", otherwise "0"; this line always replaces
                // the initial value above.
                sHalfDay = cbHalfDay.isChecked() ? "0.5" : "0";
                String sLeaveReason = "";
                // A type counts as sick leave when its upper-cased name contains SICK; the reason
                // then comes from the illness spinner instead of the text box.
                if (spinnerLeaveType.getSelectedItem().toString().toUpperCase().contains("SICK")) {
                    // The reasons may not have loaded: then no reason is sent.
                    sLeaveReason = spSickLeaveReason.getCount() == 0 ? "" : spSickLeaveReason.getSelectedItem().toString();
                } else {
                    sLeaveReason = tvLeaveReason.getText().toString().trim();
                }

                //if default text is detected then make sure we send back blank
                if (sLeaveReason.compareToIgnoreCase(ActLeaveRequest.this.getResources().getString(R.string.textbox_LeaveReason)) == 0) {
                    sLeaveReason = "";
                }

                Spinner spinnerLeaveType = (Spinner) findViewById(R.id.spLeaveType);
                String sLeaveType = spinnerLeaveType.getSelectedItem().toString();
                // The dates are passed as the displayed strings in the system date format, and the
                // type is mapped back from the spinner's name text.
                Leave leave = new Leave(
                        ((TextView) findViewById(R.id.tvFromDate)).getText().toString(),
                        ((TextView) findViewById(R.id.tvToDate)).getText().toString(),
                        sLeaveReason, sHalfDay,
                        EnumLeaveType.getTypeForString(sLeaveType)
                );

                Action_LeaveRequest AL = new Action_LeaveRequest(leave);
                AL.loadDataFromJSON();
            }
        });


        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "You clicked on NO", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();

        return hasConfirmedApplication;
    }

    /**
     * Opens the picker for the given TextView with the same format the display methods use; any
     * text the picker sets on that view fires the view's TextWatcher, which refreshes the summary.
     */
    public void showDatePickerDialog(View v) {
        HelperClass.getInstance();

        String format = HelperClass.getSystemDateFormat();

        //Build dialog window
        FragDatePickerDialog myDialog = new FragDatePickerDialog((TextView) v, format);
        myDialog.show(getFragmentManager(), "datePicker");
    }

    /**
     * this event handler listens for clicks / changes on screen elements
     */
    public void addListenerOnViews() {

        // Caches the views in fields so the listeners below can use them.
        spinnerLeaveType = (Spinner) findViewById(R.id.spLeaveType);
        btnApply = (Button) findViewById(R.id.btnApply);
        tvFromDateCaption = (TextView) findViewById(R.id.tv_req_from);
        tvToDateCaption = (TextView) findViewById(R.id.tv_req_to);
        tvFromDate = (TextView) findViewById(R.id.tvFromDate);
        tvToDate = (TextView) findViewById(R.id.tvToDate);
        glFromDate = (GridLayout) findViewById(R.id.glLeaveRequestFrom);
        glToDate = (GridLayout) findViewById(R.id.glLeaveRequestTo);
        tvLeaveReason = (MultiAutoCompleteTextView) findViewById(R.id.textBoxLeaveReason);
        cbHalfDay = (CheckBox) findViewById(R.id.cbHalfDay);
        // With no leave in the history there is no type to apply for.
        btnApply.setEnabled(spinnerLeaveType.getCount() > 0);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnApply:
                        if (confirmApply())
                        {
                            finish();
                        }
                        break;
                }

            }
        });//end of *btnApply*.OnClickListener(

        // Tapping anywhere on the from-date row, not just its text, opens the picker for the from
        // date.
        glFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(findViewById(R.id.tvFromDate));
            }
        });

        glToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(findViewById(R.id.tvToDate));
            }
        });

        // Each new from date overwrites the to date, so a range must be picked from-first, then
        // to. The copy also fires the to-date watcher, so the summary is rebuilt twice.
        tvFromDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                tvToDate.setText(tvFromDate.getText().toString());
                TextView tvLeaveSummary = (TextView) findViewById(R.id.tvLeaveRequestSummary);
                tvLeaveSummary.setText(getLeaveSummary());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        tvToDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                TextView tvLeaveSummary = (TextView) findViewById(R.id.tvLeaveRequestSummary);
                tvLeaveSummary.setText(getLeaveSummary());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cbHalfDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) {
                // With half day ticked only the from date applies, so the to-date text and its
                // caption are greyed out and the summary switches to its single-day wording.
                tvToDate.setEnabled(!bIsChecked);
                tvToDateCaption.setEnabled(!bIsChecked);
                TextView tvLeaveSummary = (TextView) findViewById(R.id.tvLeaveRequestSummary);
                tvLeaveSummary.setText(getLeaveSummary());
            }
        });

        // Refreshes the summary and swaps the reason input: sick types use the illness spinner
        // when supported, and all other types use the free-text box.
        spinnerLeaveType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tvLeaveSummary = (TextView) findViewById(R.id.tvLeaveRequestSummary);
                tvLeaveSummary.setText(getLeaveSummary());
                if (spinnerLeaveType.getSelectedItem().toString().toUpperCase().contains("SICK")) {
                    if (VersionManager.getInstance().canApplyForSickLeave()) {
                        spSickLeaveReason.setVisibility(View.VISIBLE);
                        tvLeaveReason.setVisibility(View.GONE);
                    } else {
                        // When sick-leave reasons are not supported, a non-cancellable alert names
                        // the minimum version, and its OK opens ActLeaveMain.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActLeaveRequest.this, android.R.style.Theme_Material_Dialog_Alert);
                        alertDialogBuilder.setTitle("Alert");
                        alertDialogBuilder.setMessage("This feature requires version: " + VersionManager.minSickLeaveReason + " or later. Please update your PeopleWare version to enable this feature.");
                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent act = new Intent(ActLeaveRequest.this, ActLeaveMain.class);
                                startActivity(act);
                            }
                        });
                        alertDialogBuilder.show();
                    }
                } else {
                    spSickLeaveReason.setVisibility(View.GONE);
                    tvLeaveReason.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        /** Clear the default text */
        tvLeaveReason.addTextChangedListener(new TextWatcher() {
            // Trims the text, strips every copy of the placeholder and moves the cursor to the
            // end. The setText call re-enters this watcher, but the second pass finds no
            // placeholder and stops. For example, if the box holds the placeholder followed by a
            // typed x, it is left holding x.
            @Override
            public void afterTextChanged(Editable s) {
                String sdefaultText = ActLeaveRequest.this.getResources().getString(R.string.textbox_LeaveReason);
                String sText = tvLeaveReason.getText().toString().trim();

                if (sText.contains(sdefaultText)) {
                    tvLeaveReason.setText(sText.replace(sdefaultText, ""));
                    int nLen = tvLeaveReason.getText().length();
                    tvLeaveReason.setSelection(nLen, nLen);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Builds the summary from the current views. With type T and dates A and B, a full request
     * reads "Applying for T from A to B", and a half day reads "Applying for a half day T on A".
     * An empty spinner gives an empty type name instead of failing.
     */
    private String getLeaveSummary() {
        Spinner spinnerLeaveType = (Spinner) findViewById(R.id.spLeaveType);
        String s = spinnerLeaveType.getCount() == 0 ? "" : spinnerLeaveType.getSelectedItem().toString();
        boolean bIsHalfDay = ((CheckBox) findViewById(R.id.cbHalfDay)).isChecked();
        String sDetails = "Applying for "
                + (bIsHalfDay ? "a half day " + s + " on " + ((TextView) findViewById(R.id.tvFromDate)).getText().toString()
                : s + " from " + ((TextView) findViewById(R.id.tvFromDate)).getText().toString()
                + " to " + ((TextView) findViewById(R.id.tvToDate)).getText().toString()
        );
        return sDetails;
    }


    private class LoadSickLeaveReason extends AsyncTask<String, String, String> {

        /**
         * Runs off the UI thread. It appends the GET_SICKLEAVEREASONS call name to the stored
         * server URL, falling back to the localhost default when none is stored, and returns the
         * raw JSON text.
         */
        @Override
        protected String doInBackground(String... strings) {
            String serverURL = preferences.
                    getString("PREF_SERVERURL", "http://localhost/");

            serverURL += EnumJSONCalls.GET_SICKLEAVEREASONS.toString();

            JSONReader reader = new JSONReader();
            return reader.readJSONFeed(serverURL);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so it may set the spinner's adapter. Each element's
            // DESCRIPTION becomes one spinner entry, in the order the server sent them.
            super.onPostExecute(result);
            Gson gson = new Gson();
            Illness[] srIllnesses = gson.fromJson(result, Illness[].class);
            ArrayList<String> srList = new ArrayList<>();
            // A failed or empty answer gives null, and leaves the list empty.
            for (int i = 0; srIllnesses != null && i < srIllnesses.length; i++) {
                srList.add(srIllnesses[i].DESCRIPTION);
            }

            dataAdapter = new ArrayAdapter<String>(ActLeaveRequest.this,
                    android.R.layout.simple_spinner_item, srList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spSickLeaveReason.setAdapter(dataAdapter);
        }
    }

    /**
     * Gson fills these fields by their exact JSON names; only DESCRIPTION is read here.
     */
    private class Illness {
        public String ILLNESS_ID;
        public String DESCRIPTION;
    }
}
