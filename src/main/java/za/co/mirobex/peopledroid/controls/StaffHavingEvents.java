/*
 * Pairs a name with a list of StaffEventItem records. The list is kept by reference and stays null
 * until setStaffEventEntries supplies one.
 */
package za.co.mirobex.peopledroid.controls;

import java.util.ArrayList;

import za.co.mirobex.model.StaffEventItem;

public class StaffHavingEvents {

	private String Name;
	private ArrayList<StaffEventItem> staffEventEntries;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public ArrayList<StaffEventItem> getStaffEventEntries() {
		return staffEventEntries;
	}

	public void setStaffEventEntries(ArrayList<StaffEventItem> staffEventEntries) {
		this.staffEventEntries = staffEventEntries;
	}

}
