/*
 * Helpers shared by the inspection screen tests on top of AppTest. They read the text of the
 * latest Robolectric dialog, click inside it, run a search through the Enter key, and call the
 * stub backend directly with the stored access token to set up data.
 */
package SylaRix;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/** What the inspection tests share: the latest dialog's text and the search box's Enter key. */
public abstract class Screens extends AppTest {

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        Dialog dialog = latestDialog();
        // With no dialog yet this gives an empty string, so a contains() assertion fails instead
        // of throwing a NullPointerException.
        return dialog == null ? "" : text(dialog.getWindow().getDecorView());
    }

    protected static void clickInDialog(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    protected static void search(EditText box, String key) throws InterruptedException {
        box.setText(key);
        // Only the key-down event is sent, and the search runs on Enter; settle lets the request
        // and the list update finish.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Calls the backend as the signed-in user, outside any screen (to set up data). */
    protected static org.json.JSONObject backend(String endpoint, String query) throws Exception {
        // Reads the token stored by sign-in, so this must follow signInAsTechnician. A non-2xx
        // reply makes getInputStream throw an IOException.
        String token = new app.common.PrefStore(context()).getAccessTokenPrefs(app.common.AppState.accessTokenKey);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                "https://api.example:8017/mobile/" + endpoint + "?accessToken=" + token + "&" + query).openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    protected static void click(View view) throws InterruptedException {
        view.performClick();
        settle();
    }
}
