/*
 * Plain holder for one clocking-history record: date, clock number, the areas moved from and to,
 * plus a name and a tag, all kept as strings. Each field starts null and is filled only by its
 * setter, with no parsing or checks.
 */
package za.co.mirobex.peopledroid.controls;

public class ClockingHistoryEntries {

	private String Date;
	private String ClockNr;
	private String FromArea;
	private String ToArea;
	private String Name;
	private String Tag;
	
	public String getDate() {
		return Date;
	}

	public String getClockNr() {
		return ClockNr;
	}

	public String getFromArea() {
		return FromArea;
	}

	public String getToArea() {
		return ToArea;
	}

	public void setDate(String date) {
		this.Date = date;
	}

	public void setClockNr(String clockNr) {
		this.ClockNr = clockNr;
	}

	public void setFromArea(String fromArea) {
		this.FromArea = fromArea;
	}

	public void setToArea(String toArea) {
		this.ToArea = toArea;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getTag() {
		return Tag;
	}

	public void setTag(String tag) {
		this.Tag = tag;
	}
}
