package app;

/**
 * Display settings of the photo picker. gridEnabled shows the photos of a folder as a grid of
 * thumbnails (three a row) instead of a list; the folder list is always a list.
 */
public class AppSettings {
    /**
     * Read each time the layout manager is set, so a change applies only to layouts set
     * afterwards.
     */
    public static boolean gridEnabled = true;
}
