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
import za.co.mirobex.activities.ActStaffEventsMain;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;

/**
 * Shows the staff events summary status
 */
public class FragStatusStaffEvents extends Fragment {
    /**
     * Accepts only this class's fully qualified name; anything else, including null, gives false.
     */
    protected boolean isValidFragment(String fragmentName) {
        if(FragStatusStaffEvents.class.getName().equals(fragmentName) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_status_staffevents, container, false);

        // Shared by icon and text; does nothing when logged out or already inside
        // ActStaffEventsMain.
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // click event for staff events icon
                if (Employee.isLoggedIn() && getActivity().getClass() != ActStaffEventsMain.class) {
                    // Define intent to open staff events activity
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActStaffEventsMain.class);
                    startActivity(intent);
                }
            }
        };
        // add click listener to staff events icon
        ImageView iconStaffEvent = (ImageView) v.findViewById(R.id.img_frag_status_staff_EventIcon);
        iconStaffEvent.setOnClickListener(listener);
        TextView staffEventStatus = (TextView) v.findViewById(R.id.tv_frag_status_staff_Events);
        staffEventStatus.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // alter the display of the window based on connection status
        populateUserInfo(ActBaseClass.isConnected() && Employee.isLoggedIn());
    }

    /**
     * The argument is connectivity and login combined, as passed by onResume.
     */
    public void populateUserInfo(boolean isConnected) {
        // get reference to staff status text view
        TextView tv = (TextView) getView().findViewById(R.id.tv_frag_status_staff_Events);
        ImageView iv = (ImageView) getView().findViewById(R.id.img_frag_status_staff_EventIcon);

        // Three states: no items hides both views; items shows both with the enabled icon;
        // otherwise both show with the disabled icon and the text keeps whatever was set last.
        if (isConnected) {
            // retrieve latest data
            tv.setText(Employee.getStaffEvents().getSummary());

            // show or hide the list depending on whether there is data to display
            if (Employee.getStaffEvents().getItemCount() == 0) {
                tv.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);
            } else {
                // Visibility is restored explicitly because an earlier refresh with zero items may
                // have set it to GONE.
                tv.setVisibility(View.VISIBLE);
                // add an image to indicate there is data to view
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(0);
                iv.setClickable(true);
                iv.setImageResource(R.drawable.ico_staff);
            }
        } else {
            tv.setVisibility(View.VISIBLE);
            // set image view to greyed out state
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(0);
            // Only the icon is made unclickable; the text keeps its listener, which still checks
            // login.
            iv.setClickable(false);
            iv.setImageResource(R.drawable.ico_staff_disabled);
        }
    }

    public void onClick(View view) {
    }
}
