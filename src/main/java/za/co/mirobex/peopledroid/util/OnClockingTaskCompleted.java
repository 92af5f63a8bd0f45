/*
 * Callback contract that hands a ClockingResponse to the implementing class.
 */
package za.co.mirobex.peopledroid.util;

import za.co.mirobex.model.ClockingResponse;

public interface OnClockingTaskCompleted{
    void onTaskCompleted(ClockingResponse result);
}
