/*
 * Holds one staff event for display: the staff member's name and surname, an event type ID, and
 * three levels of event text. Its only logic is the two ways of joining the name, one in
 * getFullName and one in toString.
 */
package za.co.mirobex.model;

public class StaffEventItem {
    private String staffName;
    private String staffSurname;
    private String eventDescription;
    private String eventDetail;
    private String eventMoreDetail;
    /**
     * Set and returned as given; this class attaches no meaning to the ID.
     */
    private int event_type_id;

    public String getStaffName() {
        return staffName;
    }

    public String getStaffSurname() {
        return staffSurname;
    }

    /**
     * Joins the two parts with a single space, so "First" and "Last" give "First Last". A null
     * part is written as the text "null" by Java string concatenation.
     */
    public String getFullName() {
        return staffName + " " + staffSurname;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public void setStaffSurname(String staffSurname) {
        this.staffSurname = staffSurname;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    /**
     * The parameter order puts the type ID between the surname and the description, unlike the
     * field order. Callers must pass the arguments in this order.
     */
    public StaffEventItem(String staffName, String staffSurname, int event_type_id, String eventDescription, String eventDetail, String eventMoreDetail) {
        this.staffName = staffName;
        this.staffSurname = staffSurname;
        this.setEvent_type_id(event_type_id);
        this.eventDescription = eventDescription;
        this.setEventDetail(eventDetail);
        this.setEventMoreDetail(eventMoreDetail);
    }

    //-----------------------------------------------------------------------------
    // toString
    //-----------------------------------------------------------------------------
    @Override
    public String toString() {
        // Produces name, space, surname, colon and description with no space after the colon, for
        // example "First Last:Birthday". The detail fields are left out.
        return staffName + " " + staffSurname + ":" + eventDescription;
    }

    public int getEvent_type_id() {
        return event_type_id;
    }

    public void setEvent_type_id(int event_type_id) {
        this.event_type_id = event_type_id;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public void setEventDetail(String eventDetail) {
        this.eventDetail = eventDetail;
    }

    public String getEventMoreDetail() {
        return eventMoreDetail;
    }

    public void setEventMoreDetail(String eventMoreDetail) {
        this.eventMoreDetail = eventMoreDetail;
    }
}
