/*
 * Holds a response text and an integer code as public fields.
 */
package za.co.mirobex.model;

public class ClockingResponse {
    public String response;
    public int code;
}
