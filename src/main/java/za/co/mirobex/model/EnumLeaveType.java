/*
 * Leave types carrying numeric IDs 1 to 10 and display names, convertible from either form.
 */
package za.co.mirobex.model;

public enum EnumLeaveType {
	ANNUAL(1, "Annual Leave"), 
	STUDY(2, "Study Leave"), 
	SICK(3, "Sick Leave"), 
	MATERNITY(4, "Maternity Leave"), 
	FAMILY(5, "Family Leave"), 
	SPECIAL(6, "Special Leave"), 
	UNPAID(7, "Unpaid Leave"), 
	LONG_SERVICE(8, "Long Service Leave"), 
	COMPASSIONATE_MATERNITY(9, "Compassionate Maternity Leave"),
	IOD(10, "Injury On Duty");
	
	
	private final int intValue;
	private final String stringValue;
	
    private EnumLeaveType(final int i, final String s) { 
    	intValue = i;
    	stringValue = s; 
    }
    
    public int toLeaveTypeID() { return intValue; }
    
    /**
     * Matches the key against display names ignoring case, e.g. "sick leave" gives SICK; any
     * unknown name gives ANNUAL, and a null key throws. The loop tries only IDs 1 to 10.
     */
    public static EnumLeaveType getTypeForString(String key){
    	EnumLeaveType typ = ANNUAL;
    	for (int i=1; i<=10; i++) {
    		if (key.compareToIgnoreCase(getTypeForID(i).toString())==0) {
    			typ = getTypeForID(i);
    		}
    	}
    	if (typ == ANNUAL) {
    		return ANNUAL;
    	} else {
    		return typ;
    	}
    }
    
    /**
     * IDs outside 1 to 10, such as 0, fall through the switch and yield ANNUAL.
     */
    public static EnumLeaveType getTypeForID(int key){
    	EnumLeaveType typ = ANNUAL;
    	switch (key) {
    		case 1:
    			typ = ANNUAL;
    			break;
    		case 2:
    			typ = STUDY;
    			break;
    		case 3:
    			typ = SICK;
    			break;
    		case 4:
    			typ = MATERNITY;
    			break;
    		case 5:
    			typ = FAMILY;
    			break;
    		case 6:
    			typ = SPECIAL;
    			break;
    		case 7:
    			typ = UNPAID;
    			break;
    		case 8:
    			typ = LONG_SERVICE;
    			break;
    		case 9:
    			typ = COMPASSIONATE_MATERNITY;
    			break;
    		case 10:
    			typ = IOD;
    			break;
    	}
    	return typ;
    }
    
    /**
     * Returns the display name, which getTypeForString relies on for matching.
     */
    public String toString() { return stringValue; }
}
