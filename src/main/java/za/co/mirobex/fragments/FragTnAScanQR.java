/*
 * Lets an employee clock in by scanning a QR code with the ZXing scanner. The scan button starts
 * the scanner, onActivityResult turns the scanned text into a Clock, validateClocking checks it
 * against the employee's configured clocks and last known location, and a passing scan sends an
 * Action_ClockingRequest with this fragment as listener so that onTaskCompleted can show the
 * server's answer. The current scan lives in a static ScanResultObject. populateScreenData renders
 * it on create and resume, and onPause clears it. A static flag tells the host whether back press
 * is allowed while a request is pending.
 */
package za.co.mirobex.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.HttpURLConnection;
import java.util.StringTokenizer;

import za.co.mirobex.activities.ActBaseClass;
import za.co.mirobex.activities.R;
import za.co.mirobex.model.Action_ClockingRequest;
import za.co.mirobex.model.Clock;
import za.co.mirobex.model.ClockingResponse;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.HelperClass;
import za.co.mirobex.peopledroid.util.OnClockingTaskCompleted;

public class FragTnAScanQR extends Fragment implements OnClockingTaskCompleted{
	Button btnScanQRCode;
	TextView tvSummary;
	ImageView ivScanResult;
    ProgressBar progressBar;
    /**
     * Set by validateClocking when a clock passes and read by onTaskCompleted to name the area in
     * the result text.
     */
    private Clock successfulClock;
    private String successfulDistance;
	/**
	 * Static, so it outlives a re-created fragment: populateScreenData sets it false while a
	 * request is pending, and a failed scan or onTaskCompleted sets it back to true.
	 */
	private static boolean isAllowedBackPress = true;
	/**
	 * Static, so the last scan survives view re-creation until onPause nulls it; null means there
	 * is nothing to show.
	 */
	private static ScanResultObject scanResultObject;

    /**
     * True only for this class's fully qualified name.
     */
    protected boolean isValidFragment(String fragmentName) {
        if (FragTnAScanQR.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

	/**
	 * Receives the broadcast that Action_ClockingRequest sends after a successful clocking, passes
	 * it to the host (which must be an ActBaseClass for the cast to hold), then reloads the
	 * clocking history.
	 */
	private BroadcastReceiver mrClockingRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((ActBaseClass)getActivity()).onBroadcastReceiverReceive(context, intent);
			//update dropdown
			Employee.getClockingHistory().reloadData();
		}

	};

	/**
	 * The button may have been disabled in onCreateView for lack of a location fix, so a
	 * geolocation broadcast enables it.
	 */
	private BroadcastReceiver mrGeolocated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	((ActBaseClass)getActivity()).onBroadcastReceiverReceive(context, intent);
        	btnScanQRCode.setEnabled(true);
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_tna_scan_qr, container, false);
		super.onCreate(savedInstanceState);
        
		btnScanQRCode = (Button) v.findViewById(R.id.btnTnAScanQRCode);
		tvSummary = (TextView)v.findViewById(R.id.tvTnAScanQR_Summary);
		ivScanResult = (ImageView)v.findViewById(R.id.img_TnAScanQRStatus);
        progressBar = (ProgressBar)v.findViewById(R.id.tnaProgressBar);

        // A last known fix from either the network or the GPS provider is enough to allow
        // scanning; otherwise the button stays disabled until mrGeolocated fires.
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isLastLocationAvailable = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null 
                                          || lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null;
        btnScanQRCode.setEnabled(isLastLocationAvailable);
        
		addListenerOnViews();
        
        // Restores any scan result still held in the static field into the freshly inflated views.
        populateScreenData(scanResultObject);
		return v;
	} 
    
    @Override
    public void onResume() {
    	super.onResume();
    	populateScreenData(scanResultObject);
        // Both receivers are registered here and unregistered in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mrClockingRequest,
        		new IntentFilter(getActivity().getResources().getString(R.string.intentFilter_EMPLOYEE_RECORDCLOCKING)));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mrGeolocated,
				new IntentFilter(getActivity().getResources().getString(R.string.intentFilter_EMPLOYEE_GEOLOCATED)));
    }

    public boolean isAllowedBackPress(){return isAllowedBackPress;}

    /**
     * Null resets the screen. A passing scan shows the spinner and blocks back press, because the
     * clocking request is still pending. A failing scan shows the "no" icon with its status text
     * and allows back press again.
     */
    private void populateScreenData(ScanResultObject scanResultObject){
        if(scanResultObject != null) {
            tvSummary.setText(scanResultObject.getStatusString());

            if(scanResultObject.isSuccessfulClocking()) {
                ivScanResult.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                isAllowedBackPress = false;
            }
            else{
                ivScanResult.setVisibility(View.VISIBLE);
                ivScanResult.setImageResource(R.drawable.yn_no);
                progressBar.setVisibility(View.GONE);
                isAllowedBackPress = true;
            }
        }
        else
            resetScreenLayout();
    }

    /**
     * Leaves isAllowedBackPress untouched; callers that need it changed set it themselves.
     */
    private void resetScreenLayout(){
        tvSummary.setText("");
        ivScanResult.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

	public void addListenerOnViews(){
		
		btnScanQRCode.setOnClickListener(scanClock);
    }
    
	
	/**
	 * Starts the scanner restricted to QR codes with a 350 by 350 scan area; the result comes back
	 * through onActivityResult.
	 */
	private final View.OnClickListener scanClock = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.setTitle("PeopleWare Mobi - QR Scanner");
            integrator.addExtra("SCAN_WIDTH", 350);
            integrator.addExtra("SCAN_HEIGHT", 350);
            integrator.addExtra("PROMPT_MESSAGE", "Please hold QR Code within the square displayed on your phone.");

            integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
		}
	};

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for results that did not come from the scanner, and null contents leave the
        // screen as it is.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if(scanningResult != null) {
            String scanContent = scanningResult.getContents();
            if(scanContent != null) {
                populateScreenData(scanResultObject);

                Clock clock = buildClockFromQRCode(scanContent);
                if(clock != null) {
                    //peopleware android clock identification needs more info.  At this point we only created the object containing the base info the clock has.
                    scanResultObject = new ScanResultObject(clock.getGpsLong(), clock.getGpsLat(), clock.getClockNumber());
                    // Fills in the status text and success flag on the same object that is
                    // rendered next.
                    validateClocking(clock, scanResultObject);

                    populateScreenData(scanResultObject);

                    // Only a passing validation contacts the server; its answer arrives later in
                    // onTaskCompleted.
                    if(scanResultObject.successfulClocking) {
                        //apply the actual clock
                        HelperClass.getInstance();
                        Action_ClockingRequest ap = new Action_ClockingRequest(scanResultObject.clockNr
                                , HelperClass.getURLSafeTimeStamp());
                        ap.loadDataFromJSON(this);
                    }
                }
            }
        }
    }

    /**
     * Accepts "number;longitude;latitude" or just "number". For example, "A12;28.04;-26.20" gives
     * clock A12 at longitude 28.04 and latitude -26.20, while "A12" gives coordinates 0,0. Two
     * tokens, four or more, or an empty string give null, and so does a non-numeric coordinate.
     * StringTokenizer skips empty tokens, so "A12;;28.04;-26.20" still counts as three.
     */
    private Clock buildClockFromQRCode(String qrString){
        Clock retValue = null;

        StringTokenizer st = new StringTokenizer(qrString, ";");
        try {
            if(st.countTokens() == 3)       //clock-longitude-latitude
                retValue = new Clock(st.nextToken(), Double.valueOf(st.nextToken()), Double.valueOf(st.nextToken()));
            else if(st.countTokens() == 1)      //clocknumber
                retValue = new Clock(st.nextToken(),0,0);
        } catch (NumberFormatException e) {
            retValue = null;        //the position is not numeric: not a clock's code
        }

        return retValue;
    }

    /**
     * Matches the clock number case-insensitively against the employee's configured clocks. For a
     * clock with an accuracy above 0, the scanned coordinates must lie within 5 m of the
     * configured ones, and the employee's last known location must lie within the accuracy radius.
     * For example, with an accuracy of 50, a location 30 m away passes and 80 m away fails. An
     * accuracy of 0 passes on the number alone. A failure breaks out of the loop, but a pass does
     * not, so a later entry with the same number can still change the result.
     */
    private void validateClocking(Clock scannedClock, ScanResultObject scanResult){
        //find the clock.  The clock's location must be within it's radius of the defined clock's location.
        scanResult.setSuccessfulClocking(false);
        if(scannedClock == null) {
            scanResult.setStatusString("Invalid QR Code");
            scanResult.setSuccessfulClocking(false);
        }
        else{
            boolean clockFound = false;
            for(Clock clock : Employee.getClocksToIdentify().getClockList()){
                if(scannedClock.getClockNumber().compareToIgnoreCase(clock.getClockNumber()) == 0){
                    clockFound = true;

                    if(clock.getGpsAccuracy() > 0) {
                        //compare the scanned latitude/longitude to the defined one, make sure it matches within 5 meters at least

                        Location scannedClockLocation = new Location("qrClock");
                        scannedClockLocation.setLatitude(scannedClock.getGpsLat());
                        scannedClockLocation.setLongitude(scannedClock.getGpsLong());
                        float distanceBetween = scannedClockLocation.distanceTo(clock.getLocation());
                        // Location.distanceTo returns meters. A number-only code carries 0,0, so
                        // it gets past this check only for clocks configured near 0,0.
                        if (distanceBetween > 5) {
                            scanResult.setStatusString("The GPS location of the QR Code is different from that defined in PeopleWare for this clock.");
                            scanResult.setSuccessfulClocking(false);
                            break;
                        }

                        //now check if the user is within the radius of the defined position.
                        if (Employee.getLastKnownLocation() != null) {

                            double requiredLocationDistance = clock.getGpsAccuracy();
                            // Measured from the scanned location, which at this point is within 5
                            // m of the configured one.
                            double distanceToClockLocation = scannedClockLocation.distanceTo(Employee.getLastKnownLocation());
                            // Formatted distance, used in the failure message here and in the
                            // success text in onTaskCompleted.
                            String distance = HelperClass.getDistanceBetween(scannedClockLocation, Employee.getLastKnownLocation());
                            if (distanceToClockLocation > requiredLocationDistance) {
                                scanResult.setStatusString("Clock " + scannedClock.getClockNumber() + " requires a GPS accuracy of " + clock.getGpsAccuracy() + " meters.\nYour location is approximately " +
                                        distance + " away from the clock.");
                                scanResult.setSuccessfulClocking(false);
                                break;
                            } else {
                                successfulDistance = distance;
                                successfulClock = clock;
                                scanResult.setSuccessfulClocking(true);
                            }
                        } else {
                            scanResult.setStatusString("Unable to verify your current location.\nPlease ensure your GPS/WiFi is switched on.");
                            scanResult.setSuccessfulClocking(false);
                            break;
                        }
                    }
                    else {
                        successfulClock = clock;
                        scanResult.setSuccessfulClocking(true); //clock found and does not need GPS verification
                    }
                }
            }
            // Set only when no number matched; a matched clock that failed keeps its own message.
            if(!clockFound){
                scanResult.setStatusString("The clock number " + scannedClock.getClockNumber() +
                        " is not configured on your PeopleWare server.");
                scanResult.setSuccessfulClocking(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        resetScreenLayout();
        // Clearing the static result means a resumed fragment starts blank, and onTaskCompleted
        // checks for this.
        scanResultObject = null;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mrClockingRequest);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mrGeolocated);
    }

    /**
     * Inner class holding one scan's coordinates, clock number, status text and success flag,
     * which populateScreenData renders.
     */
    private class ScanResultObject{
        private boolean successfulClocking = false;
        private boolean isSuccessfulResponse = false;
        String statusString;
        double gpsLong;
        double gpsLat;
        String clockNr;

        public String getStatusString() {
            return statusString;
        }

        private ScanResultObject(double gpsLong, double gpsLat, String clockNr){
            this.gpsLong = gpsLong;
            this.gpsLat = gpsLat;
            this.clockNr = clockNr;
        }

        public void setStatusString(String statusString) {
            this.statusString = statusString;
        }

        public boolean isSuccessfulClocking() {
            return successfulClocking;
        }

        public void setSuccessfulClocking(boolean successfulClocking) {
            this.successfulClocking = successfulClocking;
        }

        public void setSuccessfulResponse(boolean isSuccessfulResponse){this.isSuccessfulResponse = isSuccessfulResponse;}

        public boolean isSuccessfulResponse(){return isSuccessfulResponse;}
    }

    /**
     * Called by Action_ClockingRequest's task on the main thread. A null response means the server
     * feed was empty. Code 200 shows the "yes" icon, and any other code or null shows "no". The
     * text names successfulClock's area and successfulDistance, as set by the last passing
     * validation.
     */
    @Override
    public void onTaskCompleted(ClockingResponse response) {
        // onPause cleared the scan while the request was pending: there is no result to show.
        if (scanResultObject == null) {
            isAllowedBackPress = true;
            return;
        }
        ivScanResult.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        isAllowedBackPress = true;

        if(response != null) {
            if (response.code == HttpURLConnection.HTTP_OK) {
                ivScanResult.setImageResource(R.drawable.yn_yes);
                scanResultObject.setStatusString("Successfully clocked into " + successfulClock.getToArea() + "\n(within a " + successfulDistance + " radius)");
            }
            else {
                ivScanResult.setImageResource(R.drawable.yn_no);
                scanResultObject.setStatusString("Failed to clock into " + successfulClock.getToArea() + "\n(within a " + successfulDistance + " radius)");
            }
        }
        else {
            ivScanResult.setImageResource(R.drawable.yn_no);
            scanResultObject.setStatusString("Failed to clock into " + successfulClock.getToArea() + "\n(within a " + successfulDistance + " radius)");
        }

        tvSummary.setText(scanResultObject.getStatusString());
    }
}
