/*
 * Holds the tag string used for clocking log messages.
 */
package za.co.mirobex.peopledroid.Constant;

public class LogCatTag {
	public static final String CLOCKING_TAG = "CLOCKING_TAG";
	
}
