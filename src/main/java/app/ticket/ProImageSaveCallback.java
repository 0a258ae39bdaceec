package app.ticket;

import com.squareup.picasso.Callback;

import app.common.PrefStore;
import app.util.StringUtils;

/**
 * Picasso callback for the newly uploaded profile picture. Once the picture has loaded, its GUID
 * (the GUID parameter of the image URL) is stored under "ProImagePref", where the profile screen
 * reads it the next time it opens; then the wait dialog closes. On a failed load only the dialog
 * closes, and the old GUID is kept.
 */
public class ProImageSaveCallback implements Callback {
    public final UserProfileFragment.ProfilePictureUploadTask task;
    public final String imageUrl;

    public ProImageSaveCallback(UserProfileFragment.ProfilePictureUploadTask task, String imageUrl) {
        this.task = task;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSuccess() {
        UserProfileFragment fragment = task.outer;
        // Keeps everything after the last "GUID=", e.g. "...?GUID=ab12" gives "ab12". Parameters
        // after it stay in the value. Without "GUID=", -1 + 5 = 4 and all but the first four
        // characters are kept.
        String guid = imageUrl.substring(imageUrl.lastIndexOf("GUID=") + "GUID=".length());
        PrefStore preferences = new PrefStore(fragment.getActivity());
        StringUtils.putString(preferences.proImagePrefs, "ProImagePref", guid);
        fragment.waitDialog.dismiss();
    }

    @Override
    public void onError(Exception e) {
        task.outer.waitDialog.dismiss();
    }
}
