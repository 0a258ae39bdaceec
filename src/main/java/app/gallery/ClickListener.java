/*
 * Callback contract carrying one argument-free click notification.
 */
package app.gallery;

public interface ClickListener {

	void onClick();
}
