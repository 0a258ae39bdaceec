package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Connectivity checks made before every request, and the handling of a rejected session.
 * The screens call the check under several names; they all do the same thing.
 */
public class NetworkUtils {

    /** Shown when a check finds no connection and the caller asked for a message. */
    public static final String NO_CONNECTION_MESSAGE = "No internet connection. Please check your network and try again.";
    /** Shown when the server rejected the session and the caller asked for a message. */
    public static final String SESSION_EXPIRED_MESSAGE = "Your session has expired. Please sign in again.";

    /**
     * True when the connectivity service reports a connected network. When there is none and
     * showMessage is true, the user is told with a toast.
     */
    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        boolean connected = false;
        // A missing connectivity service is treated as no connection, never as an error.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            // No active network gives null; a network still connecting reports false, so only a
            // fully connected one counts.
            connected = activeNetwork != null && activeNetwork.isConnected();
        }
        if (!connected && showMessage) {
            showToast(context, NO_CONNECTION_MESSAGE);
        }
        return connected;
    }

    /** Same check as {@link #isNetworkAvailable(Context, boolean)}. */
    public static boolean isOnline(Context context, boolean showMessage) {
        return isNetworkAvailable(context, showMessage);
    }

    /** Same check as {@link #isNetworkAvailable(Context, boolean)}. */
    public static boolean isConnected(Context context, boolean showMessage) {
        return isNetworkAvailable(context, showMessage);
    }

    /** Same check as {@link #isNetworkAvailable(Context, boolean)}. */
    public static boolean checkConnection(Context context, boolean showMessage) {
        return isNetworkAvailable(context, showMessage);
    }

    /**
     * Called when the server answers 401 and no token refresh follows: the session is over.
     * Like every failed token refresh in the app, it clears the stored user id (the tokens and
     * the other preferences keep their values), so the app opens LoginActivity on its next start.
     * When showMessage is true the user is told with a toast. Returns true once the id is
     * cleared: the caller then sends the user to LoginActivity.
     */
    public static boolean handleUnauthorized(Context context, boolean showMessage) {
        // The user id lives in the preferences file "id" under the key "id" (AppState.idKey).
        SharedPreferences idPrefs = context.getSharedPreferences("id", Context.MODE_PRIVATE);
        // commit() writes synchronously and reports success, which becomes the return value. The
        // key keeps an empty value rather than being removed.
        boolean cleared = idPrefs.edit().putString("id", "").commit();
        if (showMessage) {
            showToast(context, SESSION_EXPIRED_MESSAGE);
        }
        return cleared;
    }

    /** Toasts need a looper: the checks also run on the tracking service's worker threads. */
    private static void showToast(Context context, final String message) {
        // The application context outlives the screen. The fallback covers a context whose
        // application context is still null.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // On the main thread the toast shows at once; elsewhere it is posted, so worker threads
        // without a looper do not throw.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
