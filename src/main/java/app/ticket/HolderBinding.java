/*
 * Holds the FullScreenSearchDialog passed to the constructor as a Bindable, with no further
 * behaviour.
 */
package app.ticket;

import app.callback.Bindable;

public final class HolderBinding implements Bindable {
    public final FullScreenSearchDialog source;

    public HolderBinding(FullScreenSearchDialog fullScreenSearchDialog) {
        source = fullScreenSearchDialog;
    }
}
