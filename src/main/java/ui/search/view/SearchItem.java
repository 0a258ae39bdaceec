package ui.search.view;

/**
 * One row of a search list: the server's id and the name shown.
 */
public class SearchItem {
    public String id;
    public String name;

    /**
     * The id comes first, then the name.
     */
    public SearchItem(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
