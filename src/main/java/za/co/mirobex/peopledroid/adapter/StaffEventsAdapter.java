/*
 * Feeds an expandable list with staff events: one group per StaffHavingEvents, each listing its
 * StaffEventItem rows. The adapter works directly on the list passed in, not a copy, so addItem
 * changes the caller's data. Group rows show the person's name. Child rows show the event
 * description, the detail and an optional extra-detail line. Rows are inflated through the
 * Employee context, or reused when convertView is given.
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
import za.co.mirobex.model.StaffEventItem;
import za.co.mirobex.peopledroid.controls.StaffHavingEvents;

public class StaffEventsAdapter extends BaseExpandableListAdapter {

	private ArrayList<StaffHavingEvents> personsWithEvents;

	public StaffEventsAdapter(ArrayList<StaffHavingEvents> staffEventItems) {
		this.personsWithEvents = staffEventItems;
	}

	/**
	 * The person's group is found through the header's equals. A new person is added as the last
	 * group, and the event is appended to that person's entries, so two events for equal headers
	 * end up in one group.
	 */
	public void addItem(StaffEventItem item, StaffHavingEvents header) {
		if (!personsWithEvents.contains(header))
			personsWithEvents.add(header);
		int index = personsWithEvents.indexOf(header);
		ArrayList<StaffEventItem> staffEventEntries = personsWithEvents.get(index).getStaffEventEntries();
		staffEventEntries.add(item);
		personsWithEvents.get(index).setStaffEventEntries(staffEventEntries);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<StaffEventItem> staffEventEntries = personsWithEvents.get(groupPosition).getStaffEventEntries();
		return staffEventEntries.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView;

		// The child item is fetched first, so it is ready for the fields below whether or not a
		// row is inflated.
		StaffEventItem staffEvent = (StaffEventItem) getChild(groupPosition, childPosition);

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) Employee.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.sub_staff_staffevent_items, null);
		}

		TextView tvDescription = (TextView) view.findViewById(R.id.tvEventDescription);
		TextView tvEventDetail = (TextView) view.findViewById(R.id.tvEventDetail);
		TextView tvEventMoreDetail = (TextView) view.findViewById(R.id.tvEvent_MoreDetail);

		tvDescription.setText(staffEvent.getEventDescription());
		tvEventDetail.setText(staffEvent.getEventDetail());
		tvEventMoreDetail.setText(staffEvent.getEventMoreDetail());

		// A blank or whitespace-only extra detail hides its line with GONE, so it takes no space.
		// The visible branch is needed because a recycled row may still be hidden from an earlier
		// item.
		if (staffEvent.getEventMoreDetail().trim().length() == 0)
			tvEventMoreDetail.setVisibility(View.GONE);
		else
			tvEventMoreDetail.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<StaffEventItem> staffEventEntries = personsWithEvents.get(groupPosition).getStaffEventEntries();
		return staffEventEntries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return personsWithEvents.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return personsWithEvents.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is its position in personsWithEvents.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		StaffHavingEvents staffHavingEventsForDay = (StaffHavingEvents) getGroup(groupPosition);
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) Employee.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.sub_staff_staffmember, null);
		}

		TextView tvGroup = (TextView) view.findViewById(R.id.tvStaffName);
		tvGroup.setText(staffHavingEventsForDay.getName());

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
