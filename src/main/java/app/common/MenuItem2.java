package app.common;

/**
 * One tile of the home menu: id picks the screen it opens (see MenuClickListener), title and icon
 * are shown, count is the badge text ("0" or "" hides the badge). kind is "no" for the services
 * catalogue and "yes" for the user's own records.
 */
public class MenuItem2 {
    public String id;
    public String title;
    public String kind;
    public String count;
    public int icon;

    /**
     * kind and count are both Strings, so swapping those two arguments still compiles.
     */
    public MenuItem2(String id, String title, String kind, String count, int icon) {
        this.id = id;
        this.title = title;
        this.kind = kind;
        this.count = count;
        this.icon = icon;
    }
}
