package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.activity.LoginActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import launch.LaunchScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

/**
 * Base of the job tests: each test runs the app's own screens under Robolectric against the backend stand-in,
 * reset to its seed data before every test.
 */
public abstract class AppTest {

    public static final String CUSTOMER = "501234567";
    public static final String CUSTOMER_PASSWORD = "customer123";
    public static final String TECHNICIAN = "509876543";
    public static final String TECHNICIAN_PASSWORD = "tech12345";

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        // Android starts the manifest's content providers before the app; Robolectric does not by default.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.norvarix.tmf.com.squareup.picasso");
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in through the backend's Login answer and stores it as LoginActivity does. */
    protected static JSONObject signIn(String mobile, String password) throws Exception {
        URL url = new URL("https://api.example:8017/mobile/Login?mobile=" + mobile + "&password="
                + URLEncoder.encode(password, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONObject response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            LoginActivity.storeSession(context(), response);
            return response;
        }
    }

    protected static void signInAsCustomer() throws Exception {
        signIn(CUSTOMER, CUSTOMER_PASSWORD);
    }

    protected static void signInAsTechnician() throws Exception {
        signIn(TECHNICIAN, TECHNICIAN_PASSWORD);
    }

    /** Runs the main looper while background tasks finish (AsyncTask, image loads). */
    protected static void settle() throws InterruptedException {
        LaunchScreen.settle(1500);
    }

    protected static <T extends Activity> T launch(Class<T> type) throws InterruptedException {
        return launch(type, new Intent(context(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Draws the screen frame by frame, as the display does, while the clock runs: a scroll that runs on drawing (a
     * pager turning to the chosen tab) comes to rest where a finger finds it.
     */
    protected static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
    }

    /** What the screen shows, as the start command prints it. */
    protected static String screen(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        LaunchScreen.dump(view, out, 0);
        return out.toString();
    }

    /** A step of a test that may throw. */
    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step while the backend's port takes connections and answers none; then the requests it sent fail and
     * the main looper handles what follows.
     */
    protected static void withSilentBackend(Step step) throws Exception {
        BackendServer.stop();
        try (java.net.ServerSocket silent = silentBackend(50)) {
            step.run();
        } finally {
            BackendServer.start();
        }
        settle();
    }

    /** A socket on the backend's port that takes connections and never answers (the port may take a moment to free). */
    private static java.net.ServerSocket silentBackend(int tries) throws Exception {
        java.net.ServerSocket silent = new java.net.ServerSocket();
        silent.setReuseAddress(true);
        try {
            silent.bind(new java.net.InetSocketAddress("127.0.0.1", BackendServer.PORT));
            return silent;
        } catch (java.net.BindException stillInUse) {
            silent.close();
            if (tries == 0) {
                throw stillInUse;
            }
            Thread.sleep(100);
            return silentBackend(tries - 1);
        }
    }

    /** Whether the last dialog shown is gone (or none was shown). */
    protected static boolean noDialogShowing() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing();
    }

    /** The addresses asked for by the app's HttpURLConnection calls while the step runs, as java.net's cookie hook sees them. */
    protected static java.util.List<String> addressesAsked(Step step) throws Exception {
        final java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.net.CookieHandler.setDefault(new java.net.CookieManager() {
            @Override
            public java.util.Map<String, java.util.List<String>> get(java.net.URI uri, java.util.Map<String, java.util.List<String>> headers)
                    throws java.io.IOException {
                asked.add(uri.toString());
                return super.get(uri, headers);
            }
        });
        try {
            step.run();
        } finally {
            java.net.CookieHandler.setDefault(null);
        }
        return asked;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps, as a finger does, the middle of the shown view whose text (its hint while empty) is the given one (else
     * the first that holds it): the touch goes to whatever the layout puts under that point, so a view outside its
     * clickable container taps nothing.
     */
    protected static void tap(View root, String shown) {
        View target = find(root, shown, true);
        target = target != null ? target : find(root, shown, false);
        if (target == null) {
            throw new AssertionError("nothing shows \"" + shown + "\":\n" + text(root));
        }
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        idle();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The colour of the description that a row of a requests, quotes or invoices list shows. */
    protected static int descriptionColour(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(com.norvarix.tmf.R.id.textView135)).getCurrentTextColor();
    }

    /** Taps, as a finger does, the first text that the row at that position of a list shows. */
    protected static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        tap(row, firstText(row));
    }

    private static String firstText(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        for (int i = 0; text.isEmpty() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            text = child.getVisibility() == View.VISIBLE ? firstText(child) : "";
        }
        return text;
    }

    private static View find(View view, String shown, boolean whole) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            TextView shownView = (TextView) view;
            CharSequence seen = shownView.length() > 0 || shownView.getHint() == null ? shownView.getText() : shownView.getHint();
            String text = seen.toString().trim();
            if (whole ? text.equals(shown) : text.contains(shown)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), shown, whole);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
