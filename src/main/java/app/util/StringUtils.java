package app.util;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;

/**
 * Small shared helpers: string joins for the request URLs and toString texts, a preference
 * write, a row inflater, the dialog set-up, the list set-up and the loading-spinner style.
 * Some are called under more than one name; those names do the same thing.
 */
public class StringUtils {

    // ---- preferences ----

    /** Stores value under key in prefs and writes it to disk at once. */
    public static void putString(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes to disk on the calling thread before returning; apply() would return
        // before the write. Its success flag is dropped, so a failed write goes unnoticed.
        editor.commit();
    }

    // ---- string joins ----

    /** A new builder holding text, for callers that append more to it. */
    public static StringBuilder builderOf(String text) {
        // A null text is appended as the four letters "null", as with every append in these
        // helpers.
        return new StringBuilder().append(text);
    }

    /** a + b + c, in a builder for callers that append more to it. */
    public static StringBuilder concat(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    /** a + b + c + d as a finished string. */
    public static String concat(String a, String b, String c, String d) {
        // Example: concat("a", "b", "c", "d") builds "abc", appends "d" and returns "abcd".
        return concat(a, b, c).append(d).toString();
    }

    /** a + b + c + d + e, in a builder for callers that append more to it. */
    public static StringBuilder concat(String a, String b, String c, String d, String e) {
        // Returns the builder, not a string, unlike the four-part form. Callers finish it with
        // toString() or one of the appending helpers below.
        return concat(a, b, c).append(d).append(e);
    }

    /** Same as {@link #concat(String, String, String)}. */
    public static StringBuilder appendThree(String a, String b, String c) {
        return concat(a, b, c);
    }

    /** Same as {@link #concat(String, String, String)}. */
    public static StringBuilder newBuilder(String a, String b, String c) {
        return concat(a, b, c);
    }

    /** Same as {@link #concat(String, String, String, String, String)}. */
    public static StringBuilder appendFive(String a, String b, String c, String d, String e) {
        return concat(a, b, c, d, e);
    }

    /** Appends the parts to builder, in order, and returns the whole text. */
    public static String appendAndBuild(StringBuilder builder, Object... parts) {
        // Changes the caller's builder. Calling this twice on one builder gives both sets of
        // parts, and no parts returns the builder's current text. Each part is appended through
        // String.valueOf, so null becomes "null".
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** Appends a and b to builder and returns the whole text. */
    public static String appendAll(StringBuilder builder, String a, String b) {
        return appendAndBuild(builder, a, b);
    }

    /** Appends a, b and c to builder and returns the whole text. */
    public static String finishWithThree(StringBuilder builder, String a, String b, String c) {
        return appendAndBuild(builder, a, b, c);
    }

    // ---- views ----

    /** Inflates layoutId with the context of parent, into root when attachToRoot is true. */
    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        // The context comes from parent, not root. When attachToRoot is true and root is not null,
        // LayoutInflater returns root rather than the inflated layout.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /** Same as {@link #inflate(ViewGroup, int, ViewGroup, boolean)}. */
    public static View inflateView(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return inflate(parent, layoutId, root, attachToRoot);
    }

    /**
     * Requests windowFeature (1 = Window.FEATURE_NO_TITLE), sets whether the dialog can be
     * cancelled, sets layoutId as its content and returns the view with id viewId in it.
     */
    public static View setUpDialog(Dialog dialog, int windowFeature, boolean cancelable, int layoutId, int viewId) {
        // Must run before setContentView: Android throws if a window feature is requested after
        // content has been added.
        dialog.requestWindowFeature(windowFeature);
        dialog.setCancelable(cancelable);
        dialog.setContentView(layoutId);
        // Null when viewId is not in layoutId. Callers cast the result straight away.
        return dialog.findViewById(viewId);
    }

    /** Same as {@link #setUpDialog(Dialog, int, boolean, int, int)}. */
    public static View setupDialog(Dialog dialog, int windowFeature, boolean cancelable, int layoutId, int viewId) {
        return setUpDialog(dialog, windowFeature, cancelable, layoutId, viewId);
    }

    /** Same as {@link #setUpDialog(Dialog, int, boolean, int, int)}. */
    public static View prepareDialog(Dialog dialog, int windowFeature, boolean cancelable, int layoutId, int viewId) {
        return setUpDialog(dialog, windowFeature, cancelable, layoutId, viewId);
    }

    /** Gives the list the default item animator (its layout manager is set by the caller). */
    public static void configureRecycler(RecyclerView recyclerView) {
        // Each call replaces any earlier animator with a new instance.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void setupRecycler(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void setupRecyclerView(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void setUpRecyclerView(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void applyRecyclerDefaults(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void styleList(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void configureList(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /** Same as {@link #configureRecycler(RecyclerView)}. */
    public static void setupList(RecyclerView recyclerView) {
        configureRecycler(recyclerView);
    }

    /**
     * Styles a loading spinner: circleColor fills the circle behind the logo, archColor paints
     * the turning arch, archLength is the arch's length in degrees, archStroke its width and
     * archSpeed the degrees it turns per frame. Colours are "#RRGGBB" or "#AARRGGBB".
     */
    public static void styleProgressBar(String circleColor, ArchedImageProgressBar progressBar, String archColor,
                                        int archLength, float archStroke, int archSpeed) {
        // Color.parseColor throws IllegalArgumentException on text it cannot read. A six-digit
        // value such as "#3C3F41" is taken as fully opaque, 0xFF3C3F41.
        progressBar.setCircleColor(Color.parseColor(circleColor));
        progressBar.setArchColor(Color.parseColor(archColor));
        progressBar.setArchLength(archLength);
        progressBar.setArchStroke(archStroke);
        progressBar.setArchSpeed(archSpeed);
    }

    /** Same as {@link #styleProgressBar(String, ArchedImageProgressBar, String, int, float, int)}. */
    public static void applyProgressColors(String circleColor, ArchedImageProgressBar progressBar, String archColor,
                                           int archLength, float archStroke, int archSpeed) {
        styleProgressBar(circleColor, progressBar, archColor, archLength, archStroke, archSpeed);
    }

    /** Same as {@link #styleProgressBar(String, ArchedImageProgressBar, String, int, float, int)}. */
    public static void applyStyle(String circleColor, ArchedImageProgressBar progressBar, String archColor,
                                  int archLength, float archStroke, int archSpeed) {
        styleProgressBar(circleColor, progressBar, archColor, archLength, archStroke, archSpeed);
    }

    /** Same as {@link #styleProgressBar(String, ArchedImageProgressBar, String, int, float, int)}. */
    public static void configureBar(String circleColor, ArchedImageProgressBar progressBar, String archColor,
                                    int archLength, float archStroke, int archSpeed) {
        styleProgressBar(circleColor, progressBar, archColor, archLength, archStroke, archSpeed);
    }

    /** Same as {@link #styleProgressBar(String, ArchedImageProgressBar, String, int, float, int)}. */
    public static void applyArchStyle(String circleColor, ArchedImageProgressBar progressBar, String archColor,
                                      int archLength, float archStroke, int archSpeed) {
        styleProgressBar(circleColor, progressBar, archColor, archLength, archStroke, archSpeed);
    }
}
