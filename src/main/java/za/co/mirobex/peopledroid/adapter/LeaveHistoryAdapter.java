/*
 * Feeds an expandable list with leave history: one group per LeaveHistoryTypeCollection, with its
 * leave entries as child rows. The adapter holds the caller's list by reference, so addItem and
 * outside changes alter the data the list draws from. Each group row shows the collection's name.
 * Each child row shows from date, to date, readable units and reason. Rows are inflated through
 * the Employee context, or reused from convertView.
 */
package za.co.mirobex.peopledroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.mirobex.activities.R;
import za.co.mirobex.model.Employee;
import za.co.mirobex.peopledroid.controls.LeaveHistoryEntries;
import za.co.mirobex.peopledroid.controls.LeaveHistoryTypeCollection;

public class LeaveHistoryAdapter extends BaseExpandableListAdapter {

	private ArrayList<LeaveHistoryTypeCollection> leaveTypes;
	
	public LeaveHistoryAdapter(ArrayList<LeaveHistoryTypeCollection> leaveTypes){
		this.leaveTypes = leaveTypes;
	}

	/**
	 * The group is located by the header's equals. An unseen header is appended as a new last
	 * group, and the entry is appended to that group. Adding an entry under a header equal to an
	 * existing one grows that group instead of creating a second.
	 */
	public void addItem(LeaveHistoryEntries item, LeaveHistoryTypeCollection header) {
		if (!leaveTypes.contains(header)) 
			leaveTypes.add(header);	  
		int index = leaveTypes.indexOf(header); 
		ArrayList<LeaveHistoryEntries> leaveTypeEntries = leaveTypes.get(index).getLeaveEntries();
		leaveTypeEntries.add(item);
		leaveTypes.get(index).setLeaveEntries(leaveTypeEntries);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<LeaveHistoryEntries> leaveEntries = leaveTypes.get(groupPosition).getLeaveEntries();
		return leaveEntries.get(childPosition);
	}

	/**
	 * Child ids are indexes within their group, not across the whole list.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		
		LeaveHistoryEntries leaveEntry = (LeaveHistoryEntries) getChild(groupPosition, childPosition); 
		
		// A recycled row skips inflation; all four text fields are reset below, so it shows only
		// the current entry.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)Employee.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = inflater.inflate(R.layout.sub_leave_leavehistory_items, null);
	    }
		
		TextView tvFromDate = (TextView) view.findViewById(R.id.tvLeaveHistory_FromDate);
	    tvFromDate.setText(leaveEntry.getFromDate());
	    
		TextView tvToDate = (TextView) view.findViewById(R.id.tvLeaveHistory_ToDate);
		tvToDate.setText(leaveEntry.getToDate());
		
		TextView tvUnits = (TextView) view.findViewById(R.id.tvLeaveHistory_Units);
		// Units come already formatted for display from the entry.
		tvUnits.setText(leaveEntry.getUnits_Readible());
		
		TextView tvDescription = (TextView) view.findViewById(R.id.tvLeaveHistory_Description);
	    tvDescription.setText(leaveEntry.getReason());
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<LeaveHistoryEntries> leaveEntries = leaveTypes.get(groupPosition).getLeaveEntries();
		return leaveEntries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return leaveTypes.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return leaveTypes.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the position of the collection in the list.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		LeaveHistoryTypeCollection leaveTypeCollection = (LeaveHistoryTypeCollection) getGroup(groupPosition);
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)Employee.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = inflater.inflate(R.layout.sub_leave_leavetype_item, null);
	    }
		
		TextView tvHeader = (TextView) view.findViewById(R.id.tvGroup);
	    tvHeader.setText(leaveTypeCollection.getName());
	    
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
