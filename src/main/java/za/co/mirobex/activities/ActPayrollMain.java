/*
 * Shows the payroll screen from act_payroll_main with a "Payslip and payment history" subtitle,
 * and up navigation enabled by the true flag.
 */
package za.co.mirobex.activities;

import android.os.Bundle;

public class ActPayrollMain extends ActBaseClass {
    /**
     * Method called when activity first starts
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_payroll_main);
        super.setActionBar(getResources().getString(R.string.actionBar_Title), "Payslip and payment history", true);
    }

}
