/*
 * Holds one leave request's dates, unit count and reason as strings, together with its leave type,
 * and renders the first four as an HTML table row.
 */
package za.co.mirobex.model;

public class Leave {

    private String startDate;
    private String toDate;
    private String reason;
    private String units;
    private EnumLeaveType leaveType;

    /**
     * pReason must not be null, because it is trimmed before it is stored.
     */
    public Leave(String pStartDate, String pToDate, String pReason, String pUnits, EnumLeaveType pLeaveType) {
        setStartDate(pStartDate);
        setToDate(pToDate);
        setReason(pReason.trim());
        setUnits(pUnits);

        leaveType = pLeaveType;
    }

    /**
     * Returns 1 when units parse to exactly 0.5 and 0 otherwise: "0.5" or "0.50" gives 1 and "1"
     * gives 0, while a null or non-numeric units string throws.
     */
    public int isHalfDay() {
        int intRetVal = 0;

        Float units = Float.valueOf(this.units);

        if (units == 0.5)
            intRetVal = 1;

        return intRetVal;
    }

    /**
     * Cells appear in the order start date, to date, units, reason; leaveType is not included.
     */
    public String toHTMLString() {
        String thStartDate = "<th>" + startDate + "</th>";
        String thToDate = "<th>" + toDate + "</th>";
        String thUnits = "<th>" + units + "</th>";
        String thReason = "<th>" + reason + "</th>";

        return "<tr>" + thStartDate + thToDate + thUnits + thReason + "</tr>";
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public EnumLeaveType getLeaveType() {
        return leaveType;
    }

    public void setLeaveType(EnumLeaveType leaveType) {
        this.leaveType = leaveType;
    }
}
