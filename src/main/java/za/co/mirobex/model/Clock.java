/*
 * Holds one time clock: its number, from and to area names, coordinates, and an accuracy radius in
 * meters, which validateClocking reads from the configured clocks. getLocation turns the
 * coordinates into an Android Location for distance checks.
 */
package za.co.mirobex.model;

import android.location.Location;

public class Clock {
	private String fromArea;
	private String toArea;
	private double gpsLong;
	private double gpsLat;
	/**
	 * Radius in meters that the employee must be within; 0 means only the clock number is checked.
	 */
	private int gpsAccuracy;
	private String clockNumber;

	public Clock(String clockNumber, String fromArea, String toArea, double gpsLong, double gpsLat, int gpsAccuracy) {
		this.setGpsAccuracy(gpsAccuracy);
		this.setGpsLat(gpsLat);
		this.setGpsLong(gpsLong);
		this.setFromArea(fromArea);
		this.setToArea(toArea);
		this.setClockNumber(clockNumber);
	}
    /**
     * Builds a clock from a scanned code, with empty areas and accuracy 0. Longitude comes before
     * latitude, matching the QR code's field order.
     */
    public Clock(String clockNumber, double gpsLong, double gpsLat) {
        this.setGpsAccuracy(0);
        this.setGpsLat(gpsLat);
        this.setGpsLong(gpsLong);
        this.setClockNumber(clockNumber);
        this.setFromArea("");
        this.setToArea("");
    }

	public double getGpsLong() {
		return gpsLong;
	}

	public void setGpsLong(double gpsLong) {
		this.gpsLong = gpsLong;
	}

	/**
	 * Builds a new Location on each call with only latitude and longitude set, which is all
	 * distanceTo uses.
	 */
	public Location getLocation(){
		Location loc = new Location("pwClock");
		loc.setLatitude(this.getGpsLat());
		loc.setLongitude(this.getGpsLong());

		return loc;
	}
	public double getGpsLat() {
		return gpsLat;
	}

	public void setGpsLat(double gpsLat) {
		this.gpsLat = gpsLat;
	}

	public int getGpsAccuracy() {
		return gpsAccuracy;
	}

	public void setGpsAccuracy(int gpsAccuracy) {
		this.gpsAccuracy = gpsAccuracy;
	}

	public String getClockNumber() {
		return clockNumber;
	}

	public void setClockNumber(String clockNumber) {
		this.clockNumber = clockNumber;
	}

	public String getFromArea() {
		return fromArea;
	}

	public void setFromArea(String fromArea) {
		this.fromArea = fromArea;
	}

	public String getToArea() {
		return toArea;
	}

	public void setToArea(String toArea) {
		this.toArea = toArea;
	}
}
