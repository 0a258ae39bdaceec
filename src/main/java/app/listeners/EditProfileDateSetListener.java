/*
 * Takes the date chosen in a DatePickerDialog, stores it in the EditProfile screen's shared
 * calendar, and writes it into the given text field as dd-MM-yyyy. Because ShowDatePickerListener
 * opens its picker from that same calendar, the next picker starts on the date chosen here.
 */
package app.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import com.norvarix.tmf.EditProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditProfileDateSetListener implements DatePickerDialog.OnDateSetListener {

    private final EditProfile.LoadProfileFieldsTask profileHolder;
    private final EditText dateField;

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        profileHolder.outer.calendar.set(Calendar.YEAR, year);
        // DatePicker months and Calendar.MONTH are both zero-based, so the value is stored
        // unchanged; day 5 of the third month arrives as 2 and is later formatted as 05-03
        // followed by the year.
        profileHolder.outer.calendar.set(Calendar.MONTH, monthOfYear);
        profileHolder.outer.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        //expected date format
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        //place the date value in the edit text
        dateField.setText(format.format(profileHolder.outer.calendar.getTime()));
    }

    public EditProfileDateSetListener(EditProfile.LoadProfileFieldsTask profileHolder, EditText dateField) {
        this.profileHolder = profileHolder;
        this.dateField = dateField;
    }
}
