/*
 * One page of the payslip viewer. It holds only the payslip's period and run type in its arguments
 * and looks the payslip up again in the employee's history when its view is built. While resumed,
 * it listens for three local broadcasts, for the payslip, its earnings and its deductions. It
 * redraws every field and both HTML tables from the current payslip object on each broadcast, and
 * once on resume for data that arrived earlier.
 */
package za.co.mirobex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.Payslip;

/**
 * One page of the payslip viewer: the payslip's details, totals and its earnings and deductions
 * tables. The page is refreshed as the payslip and its breakdowns arrive from the server.
 */
public class FragPayslip extends Fragment {
    private static final String ARG_PERIOD = "period";
    private static final String ARG_RUNTYPE_ID = "runtype_id";
    /**
     * Null when the history holds no payslip for the stored keys; drawing is then skipped.
     */
    private Payslip payslip;

    /**
     * The payslip is found again in the employee's payslip history by its period and run type.
     */
    public static FragPayslip newInstance(Payslip payslip) {
        // Only the two keys go in the arguments, which the framework keeps when it recreates the
        // fragment, rather than the payslip object itself.
        FragPayslip fragment = new FragPayslip();
        Bundle args = new Bundle();
        args.putString(ARG_PERIOD, payslip.getPeriod());
        args.putInt(ARG_RUNTYPE_ID, payslip.getRuntypeID());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One receiver for all three actions; any of them redraws the whole page rather than just the
     * part that changed.
     */
    private BroadcastReceiver mrPayslip = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateScreenData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looked up on every view creation, so a recreated fragment finds the payslip again from
        // its arguments.
        payslip = Employee.getPayslipHistory().getPayslip(getArguments().getString(ARG_PERIOD), getArguments().getInt(ARG_RUNTYPE_ID));
        return inflater.inflate(R.layout.frag_payslip, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        for (int filter : new int[] {R.string.intentFilter_EMPLOYEE_PAYSLIP,
                R.string.intentFilter_EMPLOYEE_PAYSLIPEARNINGLIST, R.string.intentFilter_EMPLOYEE_PAYSLIPDEDUCTIONLIST}) {
            // The same receiver instance is registered once under each action.
            lbm.registerReceiver(mrPayslip, new IntentFilter(getResources().getString(filter)));
        }
        // Local broadcasts sent while paused are not delivered later, so the page is drawn here
        // from what has already arrived.
        populateScreenData();
    }

    @Override
    public void onPause() {
        // One unregister call removes the receiver from all three actions.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mrPayslip);
        super.onPause();
    }

    private void populateScreenData() {
        // Guards against a payslip missing from the history and against a fragment with no view.
        if (payslip == null || getView() == null) {
            return;
        }
        setText(R.id.tvPayslip_Period, payslip.getPeriod() + " - " + payslip.getPeriodEndDate());
        setText(R.id.tvPayslip_RunType, payslip.getRuntype());
        setText(R.id.tvPayslip_EmpNo, payslip.getEmployeeNumber());
        setText(R.id.tvPayslip_ROP, payslip.getRateOfPay());
        setText(R.id.tvPayslip_CostCentre, payslip.getCostCentre());
        setText(R.id.tvPayslip_PayMethod, payslip.getPayMethod());
        setText(R.id.tvPayslip_TotalEarningsValue, payslip.getTotalEarnings());
        setText(R.id.tvPayslip_TotalDeductionsValue, payslip.getTotalDeductions());
        setText(R.id.tvPayslip_NettValue, payslip.getNettPay());
        ((WebView) getView().findViewById(R.id.layoutPayslip_Earnings))
                .loadData(payslip.getEarningsBreakdown().getHTMLRepresentation(), "text/html", "utf-8");
        ((WebView) getView().findViewById(R.id.layoutPayslip_Deductions))
                .loadData(payslip.getDeductionsBreakdown().getHTMLRepresentation(), "text/html", "utf-8");
    }

    /**
     * Null values show as empty text, so fields not yet loaded stay blank.
     */
    private void setText(int id, String value) {
        ((TextView) getView().findViewById(id)).setText(value == null ? "" : value);
    }
}
