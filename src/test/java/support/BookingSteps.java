package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LocationAddNewActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.PrefStore;

/** Steps the booking and subscription tests share: picking an address, reading a dialog, asking the backend. */
public final class BookingSteps {

    private BookingSteps() {
    }

    /** Opens the address picker that the screen started, taps the address at row and confirms it. */
    public static void pickAddress(Activity screen, int row) throws InterruptedException {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        LocationAddNewActivity picker = Robolectric.buildActivity(LocationAddNewActivity.class, pick).setup().get();
        AppTest.settle();
        AppTest.tapRow(picker.recyclerView, row);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        AppTest.settle();
    }

    /** The texts of the dialog shown last. */
    public static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : AppTest.text(dialog.getWindow().getDecorView());
    }

    /** What the backend now holds, read with the signed-in user's access token. */
    public static JSONObject backend(String endpoint, String query) throws Exception {
        String token = new PrefStore(RuntimeEnvironment.getApplication()).getAccessTokenPrefs(AppState.accessTokenKey);
        URL url = new URL("https://api.example:8017/mobile/" + endpoint + "?accessToken=" + token + "&" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
