/*
 * Picasso callback for gallery thumbnails whose success and error handlers both return without
 * doing anything; the adapter argument is not kept.
 */
package app.list;

import com.squareup.picasso.Callback;

public class GalleryThumbnailCallback implements Callback {

		public GalleryThumbnailCallback(GalleryAdapter adapter) {
		}

	@Override
	public void onError(Exception ex) {
		return;
	}

	@Override
	public void onSuccess() {
		return;
	}
}
