/*
 * Lists the four action options EXIT, REFRESH, REQ_LEAVE and HOME.
 */
package za.co.mirobex.model;

public enum EnumActionOptions {
	EXIT, REFRESH, REQ_LEAVE, HOME
}
