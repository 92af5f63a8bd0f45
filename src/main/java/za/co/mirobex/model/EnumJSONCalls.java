/*
 * Names each server call. toString returns the call name so it can be appended to the server URL,
 * and the parsers compare a response's type field against it, ignoring case.
 */
package za.co.mirobex.model;

public enum EnumJSONCalls {
	GET_LEAVE_HISTORY("wsr_MOBI_GetLeaveHistory"), 
	GET_VALID_LOGIN("wsr_MOBI_ConfirmLogin"), 
	GET_LEAVE_BALANCE("wsr_MOBI_GetLeaveBalance"), 
	APPLY_FOR_LEAVE("wsr_MOBI_LogLeave"), 
	RECORD_CLOCKING("wsw_MOBI_SaveClocking"), 
	ACTION_REQUEST("wsr_MOBI_ActionRequest"), 
	GET_INBOX("wsr_MOBI_GetInbox"), 
	GET_STAFF_EVENTS("wsr_MOBI_GetStaffStatus"), 
	GET_PAYSLIPLIST("wsr_MOBI_GetPayslipList"), 
	GET_PAYSLIP("wsr_MOBI_GetPayslip"), 
	GET_PAYSLIP_EARNINGSLIST("wsr_MOBI_GetPayslipEarningBreakdown"), 
	GET_PAYSLIP_DEDUCTIONSLIST("wsr_MOBI_GetPayslipDeductionBreakdown"), 
	GET_CLOCKLIST("wsr_MOBI_GetClockList"), 
	GET_CLOCKINGRECORDS("wsr_MOBI_GetLastNClockings"),
	GET_SICKLEAVEREASONS("wsr_L_SickLeaveReasons"),
	GET_DB_VERSION("wsr_MOBI_DatabaseVersion");
	
	/**
	 * Returned by toString in place of the constant name.
	 */
	private final String stringValue;
	
    private EnumJSONCalls(final String s) { stringValue = s; }
    public String toString() { return stringValue; }
}
