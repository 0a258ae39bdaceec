package app.timeline;

import android.graphics.Bitmap;

/**
 * One row of a ticket's or request's action log, shown by TimelineAdapter: a marker image, a date
 * line and a title line, joined to the next row by a vertical line.
 */
public class TimelineItem {
    /**
     * Set once by the constructor; every other field is filled in by the caller after
     * construction.
     */
    public int id;
    /**
     * Empty defaults, so date and title are not null unless a caller assigns null.
     */
    public String date = "";
    public String title = "";
    /** Marker drawn at the left of the row; none when null. */
    public Bitmap image;
    /** Colour resource id of the line under the marker. */
    public int lineColor;
    /** Width of that line in dp. */
    public int lineSize = 2;
    /** Text size in sp of the date and the title. */
    public int textSize = 12;
    /** ARGB colours of the date and the title. */
    public int dateColor;
    public int titleColor;

    public TimelineItem(int id) {
        this.id = id;
    }
}
