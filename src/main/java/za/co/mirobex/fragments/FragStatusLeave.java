/*
 * Status strip for annual leave: text with the balance and an icon whose image and clickability
 * follow whether the app is connected and logged in. Access is worked out and applied on each
 * resume, or passed in by a caller of populateUserInfo. Icon and text share one click listener
 * that opens the leave screen.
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
import za.co.mirobex.activities.ActLeaveMain;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;

/**
 * Shows the annual leave balance; icon and text open the leave history.
 */
public class FragStatusLeave extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_status_leave, container, false);
        // Shared by icon and text; does nothing when logged out or already inside ActLeaveMain.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Employee.isLoggedIn() && getActivity().getClass() != ActLeaveMain.class) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActLeaveMain.class);
                    startActivity(intent);
                }
            }
        };
        v.findViewById(R.id.img_frag_status_leave_LeaveIcon).setOnClickListener(listener);
        v.findViewById(R.id.tv_frag_status_leave_Status).setOnClickListener(listener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access needs both a connection and a login; if either is missing, the disabled icon is
        // shown.
        populateUserInfo(ActBaseClass.isConnected() && Employee.isLoggedIn());
    }

    /**
     * Shows the balance with the enabled icon, or the disabled icon when the data can't be had.
     */
    public void populateUserInfo(boolean canAccess) {
        TextView tv = (TextView) getView().findViewById(R.id.tv_frag_status_leave_Status);
        ImageView iv = (ImageView) getView().findViewById(R.id.img_frag_status_leave_LeaveIcon);
        // The old drawable is cleared before one of the two icons is set below.
        iv.setImageResource(0);
        // Only the icon's clickability follows access. The text stays clickable, so the listener
        // checks the login itself.
        iv.setClickable(canAccess);
        if (canAccess) {
            // A null balance means it hasn't arrived yet, and a waiting message is shown instead.
            if (Employee.getAnnualLeaveBalance() != null) {
                tv.setText("Annual leave available: " + Employee.getAnnualLeaveBalance() + " days");
            } else {
                tv.setText("Waiting for leave balance...");
            }
            iv.setImageResource(R.drawable.ico_leave);
        } else {
            // Without access the text keeps whatever it last showed.
            iv.setImageResource(R.drawable.ico_leave_disabled);
        }
    }
}
