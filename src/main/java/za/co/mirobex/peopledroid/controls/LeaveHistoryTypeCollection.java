/*
 * Groups leave-history entries under one name. The list is stored and returned as the same
 * reference, and it stays null until setLeaveEntries is called.
 */
package za.co.mirobex.peopledroid.controls;

import java.util.ArrayList;

public class LeaveHistoryTypeCollection {

	private String Name;
	private ArrayList<LeaveHistoryEntries> leaveEntries;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public ArrayList<LeaveHistoryEntries> getLeaveEntries() {
		return leaveEntries;
	}

	public void setLeaveEntries(ArrayList<LeaveHistoryEntries> leaveEntries) {
		this.leaveEntries = leaveEntries;
	}
}
