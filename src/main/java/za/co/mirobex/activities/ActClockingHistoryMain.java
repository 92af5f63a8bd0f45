package za.co.mirobex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import za.co.mirobex.fragments.FragTnAScanQR;
import za.co.mirobex.model.ClockingRecord;
import za.co.mirobex.model.ClockingRecordList;
import za.co.mirobex.model.Employee;
import za.co.mirobex.model.HelperClass;
import za.co.mirobex.peopledroid.adapter.ClockingHistoryAdapter;
import za.co.mirobex.peopledroid.controls.ClockingHistoryEntries;
import za.co.mirobex.peopledroid.controls.ClockingHistoryTypeCollection;

/**
 * Shows the employee's clockings from the last seven days, one expandable group per day. The
 * layout must contain the QR scan fragment, which can block leaving the screen.
 */
public class ActClockingHistoryMain extends ActBaseClass {
	private ExpandableListView ExpandList;
	private ArrayList<ClockingHistoryTypeCollection> ExpListItems;
	private ClockingHistoryAdapter ExpAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_tna_history);
		
	    // Get ExpandableListView object
		ExpandList = (ExpandableListView) findViewById(R.id.elvClockingHistory);		
		
		// setting list adapter
		ExpListItems = setStandardGroups(Employee.getClockingHistory());
		ExpAdapter = new ClockingHistoryAdapter(ExpListItems);
		ExpandList.setAdapter(ExpAdapter);
		
		super.setActionBar(getResources().getString(R.string.actionBar_Title), "Clocking History", true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Update the screen...
		populateScreenData();
		// Register the listener for updates
		LocalBroadcastManager.getInstance(this).registerReceiver(mrClockingHistory,
				new IntentFilter(
						getApplicationContext().getResources().getString(R.string.intentFilter_SYSTEM_CLOCKINGHISTORYLIST)));		
	}	

	/**
	 * Override so that I can suppress the action if the QR scanner is busy
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is passed to the base class only when the QR fragment allows it; other
		// items always are.
		if (item.getItemId()!=android.R.id.home
				|| ((FragTnAScanQR)getFragmentManager().findFragmentById(R.id.fragment_tnaScanQR)).isAllowedBackPress()){
			super.onOptionsItemSelected(item);
		}else{
			Toast toast = Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_SHORT);
			toast.show();
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Check back press is allowed by the QR scanner
		if(((FragTnAScanQR)getFragmentManager().findFragmentById(R.id.fragment_tnaScanQR)).isAllowedBackPress()){
			super.onBackPressed();
		}else{
			Toast toast = Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_SHORT);
			toast.show();
		}
	}	

	@Override
	public void onPause() {
		// Unregister the listener
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mrClockingHistory);

		super.onPause();
	}

	/*
	 * Routine must be here as it must be in the Activity that called startActivityForResult!
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded to the QR fragment, which expects the result of the scan it started.
		getFragmentManager().findFragmentById(R.id.fragment_tnaScanQR).onActivityResult(requestCode, resultCode, data);
	}
	
	// TODO: Replace with appropriate query...
	public ArrayList<ClockingHistoryTypeCollection> setStandardGroups(ClockingRecordList clockingHistory){
		ArrayList<ClockingHistoryTypeCollection> list = new ArrayList<ClockingHistoryTypeCollection>();
		
		if(clockingHistory != null){
		ArrayList<ClockingRecord> allClockingEntries = clockingHistory.getClockingRecordList();

		// Record the field with the longest name for formatting        	
		String longestName = "";

		// Get the clocking entries for each of the last 7 days...
		//TODO: we must sort here before...with latest last
		Date reportDate = HelperClass.getToday();		
		for ( int dayCount=0; dayCount<7; dayCount++){	
			String groupHeading = HelperClass.dateToString(reportDate);
			if(HelperClass.isToday(reportDate))
				groupHeading = "Today"; 
			
			ArrayList<ClockingHistoryEntries> collectedClockingRecords 
												= new ArrayList<ClockingHistoryEntries>();

			ClockingHistoryTypeCollection child = new ClockingHistoryTypeCollection();
			child.setName(groupHeading);

			for (ClockingRecord entry : allClockingEntries){
				
				// Each entry's timestamp is parsed with the JSON date-time format once per day
				// checked, so seven passes over the whole list.
				if(HelperClass.isSameDay(reportDate, HelperClass.stringToDate(entry.getTimeStamp(), HelperClass.getJSONDateTimeFormat()))){
					if (longestName.length() < (groupHeading).length()){
						longestName = groupHeading;
					}

					ClockingHistoryEntries tRow = new ClockingHistoryEntries();
					tRow.setName(entry.toString());
					tRow.setTag(null);
					tRow.setDate(entry.getTimeStamp());
					tRow.setClockNr(entry.getClockNumber());
					tRow.setFromArea(entry.getFromArea());
					tRow.setToArea(entry.getToArea());
					collectedClockingRecords.add(tRow);
				}
			}
			//No point in adding empty rows when days aren't even populated
			if(collectedClockingRecords.size() > 0){					
				child.setClockingEntries(collectedClockingRecords);
				list.add(child);
			}
			
			// Steps back one day for the next group.
			reportDate = HelperClass.addDays(reportDate, -1);
		}
		}
		return list;
	}

	private BroadcastReceiver mrClockingHistory = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			populateScreenData();
		}
	};
	
	private void populateScreenData(){
		ExpandList.setAdapter(ExpAdapter = new ClockingHistoryAdapter(ExpListItems = setStandardGroups(Employee.getClockingHistory())));
	}
}
