/*
 * Holds one leave-history record as strings: name, tag, an html text, from and to dates, units and
 * reason. Only getUnits_Readible derives anything, turning the units string into a display label.
 */
package za.co.mirobex.peopledroid.controls;

import java.text.DecimalFormat;

public class LeaveHistoryEntries {
	
	private String Name;
	private String Tag;
	private String html;
	private String fromDate;
	private String toDate;
	private String units;
	private String reason;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getTag() {
		return Tag;
	}

	public void setTag(String tag) {
		Tag = tag;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
	
	public String getUnits() {
		return units;
	}
	
	/**
	 * Exact "0.5" and "1.0" get fixed wording. Any other value is parsed as a float and shown with
	 * at most two decimals, e.g. "2.50" gives "2.5 days" and "3.0" gives "3 days". units must be
	 * set and numeric, or parsing throws.
	 */
	public String getUnits_Readible() {
		if(units.compareTo("0.5") == 0)
			return "1/2 day";
		if(units.compareTo("1.0") == 0)
			return "1 day";
		DecimalFormat format = new DecimalFormat("#.##");
		return format.format(Float.parseFloat(units)) + " days"; 
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
