package app.list;

import app.image.ImageCallback;

/**
 * Thumbnail load result is ignored on both success and failure.
 */
public class GalleryThumbnailCallback implements ImageCallback {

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
