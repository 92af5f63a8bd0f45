/*
 * Shows a date picker bound to one TextView. When the dialog is built, the view's text is parsed
 * with the format to pick the starting date. When a date is set, it is formatted back into that
 * view, so one format string serves for both reading and writing.
 */
package za.co.mirobex.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import za.co.mirobex.model.HelperClass;

/**
 * Date picker that writes the picked date into the given TextView, in the given format. It opens
 * on the date the TextView shows, or on today.
 */
public class FragDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private TextView target;
    private String format;

    public FragDatePickerDialog(TextView target, String format) {
        this.target = target;
        this.format = format;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // A null result, for example from empty or unparsable text, leaves the calendar on the
        // current date.
        Date shown = HelperClass.stringToDate(target.getText().toString(), format);
        if (shown != null) {
            calendar.setTime(shown);
        }
        // Calendar months count from zero, as the dialog's month does, so the value passes through
        // unchanged.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set; the time-of-day fields keep the current time.
        calendar.set(year, month, dayOfMonth);
        target.setText(DateFormat.format(format, calendar));
    }
}
