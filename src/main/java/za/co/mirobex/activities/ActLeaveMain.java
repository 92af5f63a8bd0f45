/*
 * Shows the employee's leave history in an expandable list, grouped by leave type, with an action
 * bar icon that opens the leave request screen. The groups are rebuilt from
 * Employee.getLeaveHistory on create, on each resume, and whenever the leave history broadcast
 * arrives. Each row carries a one-line summary plus the leave's HTML, dates, units and reason.
 */
package za.co.mirobex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.ArrayList;

import za.co.mirobex.model.Employee;
import za.co.mirobex.model.EnumLeaveType;
import za.co.mirobex.model.Leave;
import za.co.mirobex.model.LeaveHistory;
import za.co.mirobex.peopledroid.adapter.LeaveHistoryAdapter;
import za.co.mirobex.peopledroid.controls.LeaveHistoryEntries;
import za.co.mirobex.peopledroid.controls.LeaveHistoryTypeCollection;

public class ActLeaveMain extends ActBaseClass {
	private ExpandableListView ExpandList;
	private ArrayList<LeaveHistoryTypeCollection> ExpListItems;
	private LeaveHistoryAdapter ExpAdapter;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_leave_main);
		
	    // Get ExpandableListView object
		ExpandList = (ExpandableListView) findViewById(R.id.elvLeaveHistory);		
		
		// setting list adapter
		ExpListItems = SetStandardGroups(Employee.getLeaveHistory());
		ExpAdapter = new LeaveHistoryAdapter(ExpListItems);
		ExpandList.setAdapter(ExpAdapter);
		
		super.setActionBar(getResources().getString(R.string.actionBar_Title), "Leave Requests and History", true);
    	// The apply icon is looked up inside the custom view, so this call must come before the
    	// lookup.
    	getActionBar().setCustomView(R.layout.sub_actionbar_apply_for);
    	ImageView imgApplyFor = (ImageView) getActionBar().getCustomView().findViewById(R.id.imgApplyFor);
    	imgApplyFor.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent(getApplicationContext(), ActLeaveRequest.class);
        		startActivity(intent);
            }    		
    	});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Update the screen...
		populateScreenData();
		// Register the listener for updates
		LocalBroadcastManager.getInstance(this).registerReceiver(mrLeaveHistory,
				new IntentFilter(
						getApplicationContext().getResources().getString(R.string.intentFilter_EMPLOYEE_LEAVEHISTORY)));		
	}

	@Override
	public void onPause() {
		// Unregister the listener
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mrLeaveHistory);

		super.onPause();
	}
	
	/**
	 * Registered only between onResume and onPause. Updates that arrive while the screen is hidden
	 * are covered by the populateScreenData call in the next onResume.
	 */
	private BroadcastReceiver mrLeaveHistory = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			populateScreenData();
		}
	};
	
	/**
	 * Units of 1 or more show a date range; fewer units show the start date with the units, so
	 * "0.5" gives "start (0.5)". A non-blank reason is appended after "|" and a tab. A units
	 * string that does not parse as a float throws NumberFormatException.
	 */
	private String messageDetails(Leave leave){
		StringBuffer details = new StringBuffer();

		if(Float.valueOf(leave.getUnits())>=1){
			details.append(leave.getStartDate() + " -> " + leave.getToDate());
		}else{
			details.append(leave.getStartDate() + " (" + leave.getUnits() + ")");
		}
		if (leave.getReason().trim().length() > 0){
			details.append("|\t" + leave.getReason());
		}

		return details.toString();
	}
	
	/**
	 * Builds one group for each leave type id from 1 to 10, in id order, with matching entries
	 * kept in history order. Types with no entries are left out, so an empty history gives an
	 * empty list.
	 */
	public ArrayList<LeaveHistoryTypeCollection> SetStandardGroups(LeaveHistory leaveHistory){
		ArrayList<LeaveHistoryTypeCollection> list = new ArrayList<LeaveHistoryTypeCollection>();
		ArrayList<Leave> allLeaveEntries = leaveHistory.getHistory();

		String longestName = "";        	

		for ( int reportTypeID=1; reportTypeID<=10; reportTypeID++){
			EnumLeaveType rType = EnumLeaveType.getTypeForID(reportTypeID);

			String reportName = rType.toString();
			
			ArrayList<LeaveHistoryEntries> collecteLeaveRecords = new ArrayList<LeaveHistoryEntries>();

			LeaveHistoryTypeCollection child = new LeaveHistoryTypeCollection();
			child.setName(reportName);
			
			for (Leave leave : allLeaveEntries){
				
				if(leave.getLeaveType() == rType){
					if (longestName.length() < (reportName).length()){
						longestName = reportName;
					}
					
					LeaveHistoryEntries tRow = new LeaveHistoryEntries();
					tRow.setName(messageDetails(leave));
					tRow.setTag(null);
					tRow.setHtml(leave.toHTMLString());
					tRow.setFromDate(leave.getStartDate());
					tRow.setToDate(leave.getToDate());
					tRow.setUnits(leave.getUnits());
					tRow.setReason(leave.getReason());
					collecteLeaveRecords.add(tRow);
				}
			}
			//No point in adding empty rows when they aren't even populated
			if(collecteLeaveRecords.size() > 0){					
				child.setLeaveEntries(collecteLeaveRecords);
				list.add(child);
			}
		}
		return list;
	}
	
	private void populateScreenData(){
		// Creates a new list and adapter, stores them in the fields and sets them on the view,
		// instead of changing the old adapter in place.
		ExpandList.setAdapter(ExpAdapter = new LeaveHistoryAdapter(ExpListItems = SetStandardGroups(Employee.getLeaveHistory())));
	}
}
