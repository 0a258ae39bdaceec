/*
 * Opens a DatePickerDialog over the outer EditProfile activity and hands the chosen date to the
 * listener given at construction.
 */
package app.listeners;

import android.app.DatePickerDialog;
import android.view.View;

import com.norvarix.tmf.EditProfile;

import java.util.Calendar;

public class ShowDatePickerListener implements View.OnClickListener {

    private final EditProfile.LoadProfileFieldsTask profileHolder;
    private final DatePickerDialog.OnDateSetListener listener;

    @Override
    public void onClick(View view) {

        // The dialog opens on the date in the shared calendar, and EditProfileDateSetListener
        // updates that calendar, so reopening the picker shows the last date chosen.
        new DatePickerDialog(profileHolder.outer, listener, profileHolder.outer.calendar.get(Calendar.YEAR), profileHolder.outer.calendar.get(Calendar.MONTH),
                profileHolder.outer.calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public ShowDatePickerListener(EditProfile.LoadProfileFieldsTask profileHolder, DatePickerDialog.OnDateSetListener listener) {
        this.profileHolder = profileHolder;
        this.listener = listener;
    }
}
