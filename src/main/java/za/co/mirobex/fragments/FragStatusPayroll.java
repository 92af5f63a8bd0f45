/*
 * Shows a payroll status tile made of an icon and a status text. Tapping either one opens
 * ActPayslipViewPager, but only for a logged-in user who is not already on that screen.
 * onCreateView gives both views the same click listener. onResume then passes the connection and
 * login state to populateUserInfo, which works on getView() and so relies on the view already
 * being created. That method shows the payslip count and an enabled icon, or a disabled icon with
 * the text left unchanged.
 */
package za.co.mirobex.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.mirobex.activities.ActBaseClass;
import za.co.mirobex.activities.ActPayslipViewPager;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;

public class FragStatusPayroll extends Fragment {
    /**
     * Returns true only for this class's own fully qualified name.
     */
    protected boolean isValidFragment(String fragmentName) {
        if(FragStatusPayroll.class.getName().equals(fragmentName) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_status_payroll, container, false);
        // set on click listener for payroll icon
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Login is checked again at click time instead of relying on the last
                // populateUserInfo state. The activity-class check stops a second payslip screen
                // opening when this tile is already inside one.
                if (Employee.isLoggedIn() && getActivity().getClass() != ActPayslipViewPager.class) {
                    // Define intent to open payslips activity
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActPayslipViewPager.class);
                    startActivity(intent);
                }
            }
        };
        // link image state to on click listener
        ImageView iconPayroll = (ImageView) v.findViewById(R.id.img_frag_status_payroll_PayrollIcon);
        iconPayroll.setOnClickListener(listener);
        // link status text to click listener
        TextView payrollText = (TextView) v.findViewById(R.id.tv_frag_status_payroll_Status);
        // The text shares the icon's listener, so it stays tappable even after the icon is made
        // non-clickable. The login check inside the listener still applies.
        payrollText.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // update payroll status
        populateUserInfo(ActBaseClass.isConnected() && Employee.isLoggedIn());
    }

    /**
     * Updates payroll image state and status text
     */
    public void populateUserInfo(boolean canAccess) {

        if (canAccess) {
            // update status text
            TextView tv = (TextView) getView().findViewById(R.id.tv_frag_status_payroll_Status);
            // The count is appended straight after the colon, for example 3 payslips gives
            // "Available payslips to view:3".
            tv.setText("Available payslips to view:" + Employee.getPayslipHistory().getPayslipCount());
            // set image state to enabled
            ImageView iv = (ImageView) getView().findViewById(R.id.img_frag_status_payroll_PayrollIcon);
            iv.setImageResource(0);
            iv.setClickable(true);
            iv.setImageResource(R.drawable.ico_payroll);
        } else {
            // set image to disabled state
            ImageView iv = (ImageView) getView().findViewById(R.id.img_frag_status_payroll_PayrollIcon);
            iv.setImageResource(0);
            // Only the icon's clickability is switched off here; the status text keeps its
            // listener.
            iv.setClickable(false);
            iv.setImageResource(R.drawable.ico_payroll_disabled);
        }
    }

    public void onClick(View view) {
    }
}
