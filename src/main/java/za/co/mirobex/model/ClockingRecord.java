package za.co.mirobex.model;

/**
 * One clocking as the server records it; the time stamp is in the server's JSON date-time format.
 */
public class ClockingRecord {
	private String fromArea;
	private String toArea;
	private String clockNumber;
	private String timeStamp;

	public ClockingRecord(String fromArea, String toArea, String clockNumber, String clockTime) {
		this.fromArea = fromArea;
		this.toArea = toArea;
		this.clockNumber = clockNumber;
		this.timeStamp = clockTime;
	}

	public String getFromArea() {return fromArea;}
	public String getToArea() {return toArea;}
	public String getClockNumber() {return clockNumber;}
	public String getTimeStamp() {return timeStamp;}

	@Override
	public String toString() {
		return HelperClass.getReadableDateTime(timeStamp) + " - clock " + clockNumber + ": " + fromArea + " -> " + toArea;
	}
}
