/*
 * Groups clocking-history entries under one name. The setter stores the given list reference and
 * the getter returns that same list, so changes made through either are shared.
 */
package za.co.mirobex.peopledroid.controls;

import java.util.ArrayList;

public class ClockingHistoryTypeCollection {

	private String Name;
	private ArrayList<ClockingHistoryEntries> clockingEntries;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public ArrayList<ClockingHistoryEntries> getClockingEntries() {
		return clockingEntries;
	}

	public void setClockingEntries(
			ArrayList<ClockingHistoryEntries> clockingEntries) {
		this.clockingEntries = clockingEntries;
	}

}
