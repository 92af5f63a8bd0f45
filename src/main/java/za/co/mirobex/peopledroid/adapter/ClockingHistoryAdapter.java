/*
 * Feeds an expandable list with clocking history: one group per ClockingHistoryTypeCollection, and
 * one child row per ClockingHistoryEntries inside it. The adapter keeps a reference to the
 * caller's list, not a copy, so addItem and outside edits change the same data the list draws
 * from. Group rows show the header name. Child rows show a readable time, the clock number and the
 * from/to areas. Rows are inflated through the Employee context, or reused when a convertView is
 * supplied.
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
import za.co.mirobex.model.HelperClass;
import za.co.mirobex.peopledroid.controls.ClockingHistoryEntries;
import za.co.mirobex.peopledroid.controls.ClockingHistoryTypeCollection;

public class ClockingHistoryAdapter extends BaseExpandableListAdapter {

	private ArrayList<ClockingHistoryTypeCollection> clockingDays;

	public ClockingHistoryAdapter(ArrayList<ClockingHistoryTypeCollection> clockingHistoryDays) {
		this.clockingDays = clockingHistoryDays;
	}

	/**
	 * Finds the group through contains and indexOf, which rely on the header's equals. A header
	 * equal to an existing one reuses that group; otherwise it is appended at the end. The entry
	 * then goes to the end of that group's list, so two entries with equal headers give one group
	 * with two children.
	 */
	public void addItem(ClockingHistoryEntries item, ClockingHistoryTypeCollection header) {
		if (!clockingDays.contains(header))
			clockingDays.add(header);
		int index = clockingDays.indexOf(header);
		ArrayList<ClockingHistoryEntries> clockingEntries = clockingDays.get(index).getClockingEntries();
		clockingEntries.add(item);
		clockingDays.get(index).setClockingEntries(clockingEntries);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<ClockingHistoryEntries> clockingEntries = clockingDays.get(groupPosition).getClockingEntries();
		return clockingEntries.get(childPosition);
	}

	/**
	 * The child id is simply its index within the group.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View view = convertView;
		ClockingHistoryEntries clockingEntry = (ClockingHistoryEntries) getChild(groupPosition, childPosition);

		// Inflates only when no recycled row is supplied; a reused row has every field overwritten
		// below, so no stale text remains.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) Employee.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.sub_clocking_clockinghistory_items, null);
		}

		TextView tvTime = (TextView) view.findViewById(R.id.tvClockingHistory_Time);
		tvTime.setText(HelperClass.getReadableTime(clockingEntry.getDate()));

		TextView tvClockNr = (TextView) view.findViewById(R.id.tvClockingHistory_ClockNr);
		// Clock number 3 shows as "Clock :3".
		tvClockNr.setText("Clock :" + clockingEntry.getClockNr());

		TextView tvMovementDesc = (TextView) view.findViewById(R.id.tvClockingHistory_Description);
		// From-area A and to-area B show as "A -> B".
		tvMovementDesc.setText(clockingEntry.getFromArea() + " -> " + clockingEntry.getToArea());

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<ClockingHistoryEntries> clockingEntries = clockingDays.get(groupPosition).getClockingEntries();
		return clockingEntries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return clockingDays.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return clockingDays.size();
	}

	/**
	 * The group id is its position in the list.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		ClockingHistoryTypeCollection header = (ClockingHistoryTypeCollection) getGroup(groupPosition);
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) Employee.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.sub_clocking_clockingday_item, null);
		}

		TextView tvHeader = (TextView) view.findViewById(R.id.tvGroup);
		tvHeader.setText(header.getName());

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Returning true lets taps on child rows reach the list's child click handling.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
