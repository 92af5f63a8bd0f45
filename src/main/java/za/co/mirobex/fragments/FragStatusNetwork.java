package za.co.mirobex.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import za.co.mirobex.activities.ActBaseClass;
import za.co.mirobex.activities.ActSettings;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;

/**
 * Shows network connectivity status. Also displays a progress bar at the bottom of the info box.
 */
public class FragStatusNetwork extends Fragment {
    /**
     * Accepts only this class's fully qualified name; any other name, including null, returns
     * false.
     */
    protected boolean isValidFragment(String fragmentName) {
        // Only this fragment's own class name is accepted
        if(FragStatusNetwork.class.getName().equals(fragmentName) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set inflater to view the fragment in the defined layout file
        View v = inflater.inflate(R.layout.frag_status_network, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status line follows ActBaseClass.isConnected(), while the dialog below asks the
        // system ConnectivityManager, so the two checks can disagree.
        populateNetworkInfo(ActBaseClass.isConnected());
        // call method to update the progress bar
        updateProgressBar();

        // check if there's an internet connection
        if (!isNetworkAvailable()) {
            // alert user to the lack of internet connectivity
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("No Internet")
                    .setMessage(this.getResources().getString(R.string.dlgNoInternet))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // OK only dismisses the dialog; nothing else runs.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns true is there is an active internet connection
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when there is no default network, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Updates the status display for connectivity
     */
    public void populateNetworkInfo(boolean connected) {
        // The signal icon is hidden in both branches; only the not-connected text toggles.
        if (connected) {
            getView().findViewById(R.id.ivNetworkSignal).setVisibility(View.GONE);
            getView().findViewById(R.id.tvNotConnected).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.ivNetworkSignal).setVisibility(View.GONE);
            // The click listener is attached on every disconnected refresh and stays on the text
            // after it is hidden again.
            TextView tvNetStatus = (TextView) getView().findViewById(R.id.tvNotConnected);
            tvNetStatus.setVisibility(View.VISIBLE);
            //When clicked on disconnected text, open Settings Activity
            tvNetStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActSettings.class);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * Updates the bottom progress bar status
     */
    public void updateProgressBar() {
        int max = 0;
        int progress = 0;

        // call method to retrieve the progress bar object from the view
        ProgressBar pbProgress = (ProgressBar) getView().findViewById(R.id.pbProgress);

        //get current progress stats from employee class
        max = Employee.getProgressMax();
        progress = Employee.getProgressVal();

        // show or hide the progress bar depending on current progress value
        if ((Employee.isLoggedIn()) && (max != progress) && (progress > 0)){
            // Reached only when logged in and progress is above zero and not equal to max, e.g.
            // max 10 and progress 4 shows 4/10, while progress 0 or 10 hides the bar.
            pbProgress.setMax(max);
            pbProgress.setProgress(progress);
            pbProgress.setVisibility(View.VISIBLE);
        } else {
            pbProgress.setVisibility(View.GONE);
        }
    }
}
