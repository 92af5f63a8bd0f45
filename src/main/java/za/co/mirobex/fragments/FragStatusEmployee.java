/*
 * Shows the employee's name and role, read from static Employee state, refreshed on each resume
 * and whenever a screen calls populateUserInfo.
 */
package za.co.mirobex.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;

/**
 * Shows the logged-in employee's name and role.
 */
public class FragStatusEmployee extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_status_employee, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume makes a login or logout done on another screen show here.
        populateUserInfo();
    }

    /**
     * Shows the name and role when logged in, and clears them otherwise.
     */
    public void populateUserInfo() {
        // Needs the fragment's view, so it can be called only after onCreateView.
        TextView tvName = (TextView) getView().findViewById(R.id.tv_frag_status_employee_EmployeeName);
        TextView tvRole = (TextView) getView().findViewById(R.id.tv_frag_status_employee_EmployeeRole);
        if (Employee.isLoggedIn()) {
            tvName.setText(Employee.getFirstname() + " " + Employee.getSurname());
            tvRole.setText(Employee.getOccupation());
        } else {
            // Clearing both fields keeps the previous user's details from staying on screen after
            // logout.
            tvName.setText("");
            tvRole.setText("");
        }
    }
}
