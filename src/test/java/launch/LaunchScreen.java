package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

/**
 * The app's start under Robolectric, its host here: starts the backend stand-in, launches an activity as
 * Android's launcher would (-Dscreen=class name, by default the launcher activity com.norvarix.tmf.splashScreen),
 * lets its background work finish and prints what the screen shows. Run by the README's start command; not part
 * of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        BackendServer.start();
        installProviders();
        // -Dscreen takes a fully qualified class name. An unknown name throws
        // ClassNotFoundException, and a class that is not an Activity fails only once it is built.
        String screen = System.getProperty("screen", "com.norvarix.tmf.splashScreen");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
        // The component is set so the activity receives the launcher intent addressed to the app's
        // own package.
        intent.setComponent(new ComponentName("com.norvarix.tmf", screen));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // -DsettleMillis caps the wait; the default is 4000 ms.
        settle(Long.getLong("settleMillis", 4000));
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + ": " + activity.getTitle() + "\n");
        dump(activity.getWindow().getDecorView(), out, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            out.append("== dialog\n");
            dump(dialog.getWindow().getDecorView(), out, 1);
        }
        // Only the single next started activity is reported.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            out.append("== started next: ").append(next.getComponent().getClassName()).append('\n');
        }
        System.out.println(out);
    }

    /** Creates the content providers of the manifest, as Android does when the app starts (Robolectric doesn't). */
    public static void installProviders() {
        // The authority is the package name followed by ".com.squareup.picasso", the provider
        // Picasso relies on for its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.norvarix.tmf.com.squareup.picasso");
    }

    /**
     * Runs the main looper, moving its clock on as time passes (Picasso and Handler delays run on it), while
     * AsyncTasks and image loads finish on their threads: until nothing has run for a while, or millis at most.
     */
    public static void settle(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Stops at millis at the latest, and otherwise only after 12 quiet rounds and 400 ms. If
        // everything is idle from the start, that takes about 16 rounds of 25 ms.
        while (System.currentTimeMillis() - start < millis && (quiet < 12 || System.currentTimeMillis() - start < 400)) {
            // Moves the paused looper's clock on 25 ms so that delayed messages fall due, then
            // sleeps so real threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
            // Any running or queued AsyncTask, or pending main-looper work, counts as busy and
            // resets the quiet count to 0.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
        // Runs whatever is due at the end, including work posted in the last round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void dump(View view, StringBuilder out, int depth) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String indent = "  ".repeat(depth);
        // EditText and Button are tested before TextView because both are TextViews. An empty
        // field prints its hint.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append(indent).append("[field] ").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint()).append('\n');
        } else if (view instanceof Button) {
            out.append(indent).append("[button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append(indent).append("[image] ").append(view.getContentDescription())
                    .append(((ImageView) view).getDrawable() != null ? " (shown)" : "").append('\n');
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            out.append(indent).append("[list] ").append(((RecyclerView) view).getAdapter().getItemCount()).append(" rows\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // A list's rows are printed one level deeper than the list itself.
                dump(group.getChildAt(i), out, view instanceof RecyclerView ? depth + 1 : depth);
            }
        }
    }
}
