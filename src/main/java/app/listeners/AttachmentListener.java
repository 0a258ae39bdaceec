package app.listeners;

/**
 * Told which attachment row the user wants removed (by its position in the attachment list); the
 * implementer drops it and refreshes the list.
 */
public interface AttachmentListener {
    /**
     * No return value: the implementer alone changes the list and what it displays.
     */
    void removeAttachment(int position);
}
