package za.co.mirobex.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.mirobex.activities.ActBaseClass;
import za.co.mirobex.activities.ActClockingHistoryMain;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.ClockingRecord;
import za.co.mirobex.model.Employee;

/**
 * Used to display the time and attendance summary status
 */
public class FragStatusTnA extends Fragment {

    /**
     * Result of the latest permission check; set by the click handler and by the permission result
     * callback.
     */
    private boolean arePermissionsGranted = false;

    // permissions related request codes
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 898;

    /**
     * Accepts only this class's fully qualified name; anything else, including null, gives false.
     */
    protected boolean isValidFragment(String fragmentName) {
        if(FragStatusTnA.class.getName().equals(fragmentName) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_status_tna, container, false);
        // set click listener for time and attendance status icon
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // click event for time attendance icon
                if (Employee.isLoggedIn() && getActivity().getClass() != ActClockingHistoryMain.class) {
                    // Check the user has the necessary permissions
                    arePermissionsGranted = checkPermission();

                    // if the user has the correct permissions open the TnA activity
                    if (arePermissionsGranted) {
                        // Reached only when fine location is already held; otherwise
                        // checkPermission has started a request and the activity is opened from
                        // onRequestPermissionsResult.
                        Intent intent = new Intent(getActivity().getApplicationContext(), ActClockingHistoryMain.class);
                        startActivity(intent);
                    }
                }
            }
        };
        // attach initialised click listener to the icon and text view
        ImageView iconTnA = (ImageView) v.findViewById(R.id.img_frag_status_tna_tnaIcon);
        iconTnA.setOnClickListener(listener);
        TextView tnaText = (TextView) v.findViewById(R.id.tv_frag_status_tna_Status);
        tnaText.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION : {
                // If the request was granted sets resource available check to true
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    arePermissionsGranted = true;
                    // Unlike the click handler, this path does not recheck login or the host
                    // activity before opening.
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActClockingHistoryMain.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Checks whether necessary permissions are given by the end user, and returns a Boolean value
     * indicating whether is the permissions are adequate
     */
    private boolean checkPermission() {
        // Only ACCESS_FINE_LOCATION is checked and requested; both branches use the same request
        // code so the result lands in one case.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) { // if permission hasn't been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)) { // if permission was previously denied
                // Show an explanation to the user asynchronously, allowing user to cancel
                AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());

                // The dialog is cancelable; cancelling it sends no request, so the next click
                // shows it again while the rationale still applies.
                alert_box.setCancelable(true);
                alert_box.setTitle("Permissions necessary");
                alert_box.setMessage("Location permissions are necessary for certain app functionality");

                // create event to listen to user button clicks
                alert_box.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // present the user with a simple popup and a request
                    // to allow location permission
                    public void onClick(DialogInterface dialog, int which) {
                        // The request starts only from the Yes button, so its result arrives after
                        // this method has already returned false.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                });

                Dialog d = alert_box.create(); // creates simple popup asking permission
                d.show(); // shows the popup

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION); // queries the user for access
            }
            // False here means pending, not denied; callers must not treat it as a final refusal.
            return false; // gets returned while permission hasn't been given yet
        } else {
            return true; // true if permission is already given
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // update time and attendance status
        populateUserInfo(ActBaseClass.isConnected() && Employee.isLoggedIn());
    }

    /**
     * Populate the connected/disconnected status of the fragment
     */
    public void populateUserInfo(boolean canAccess) {
        // when true populate information
        if (canAccess) {
            // update status text
            TextView tv = (TextView) getView().findViewById(R.id.tv_frag_status_tna_Status);
            // Null history shows the waiting text; a history with no last clocking shows the
            // not-found text.
            if (Employee.getClockingHistory() != null) {
                ClockingRecord cr = Employee.getClockingHistory().getLastClocking();
                if (cr != null) {
                    tv.setText(cr.toString());
                } else {
                    tv.setText("No clocking history found");
                }
            } else {
                tv.setText("Waiting for clocking history...");
            }
            //set image state to enabled
            ImageView iv = (ImageView) getView().findViewById(R.id.img_frag_status_tna_tnaIcon);
            iv.setImageResource(0);
            iv.setClickable(true);
            iv.setImageResource(R.drawable.ico_tna);
        } else { // fragment is disabled, populate "disabled" information

            //set image state to disabled
            ImageView iv = (ImageView) getView().findViewById(R.id.img_frag_status_tna_tnaIcon);
            // The disabled branch leaves the status text as it was last set.
            iv.setImageResource(0);
            iv.setClickable(false);
            iv.setImageResource(R.drawable.ico_tna_disabled);
        }
    }

    public void onClick(View view) {
    }
}
