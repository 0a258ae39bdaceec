/*
 * Opens the Nationality screen from the outer EditProfile activity, which is reached through its
 * profile-loading task. The fieldId given at construction is passed on unchanged under the
 * "FieldID" extra.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.norvarix.tmf.EditProfile;
import com.norvarix.tmf.Nationality;

public class NationalityPickListener implements View.OnClickListener {

    private final EditProfile.LoadProfileFieldsTask profileHolder;
    private final String fieldId;

    public NationalityPickListener(EditProfile.LoadProfileFieldsTask profileHolder, String fieldId) {
        this.profileHolder = profileHolder;
        this.fieldId = fieldId;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(profileHolder.outer, Nationality.class);
        intent.putExtra("FieldID", fieldId);
        profileHolder.outer.startActivity(intent);
    }
}
