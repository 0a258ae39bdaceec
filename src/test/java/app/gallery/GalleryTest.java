/*
 * Robolectric tests of GalleryFragment, which lists images from the media store either by folder
 * or all at once and returns the tapped images to its host activity. A fake content provider,
 * registered under the media store authority, serves three images in two folders. The tests check
 * folder rows with their counts, opening a folder, the picked URIs in the result, unselecting, and
 * the permission request made before anything loads.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.PhotoAdapter;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

/** Picking images from the device's gallery (GalleryFragment). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTest {

    /** The device's media store, as a list of images in two folders (newest first). */
    public static class MediaStoreOnDevice extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each row holds five values in a fixed
            // order. The fragment's projection must therefore name five columns in the matching
            // order, or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows are already ordered by their last value, largest first, and the sort argument
            // is ignored. The third value groups the images into the Camera and Screenshots
            // folders.
            Object[][] images = {{3L, "leak-close.jpg", 10L, "Camera", 300L}, {2L, "receipt.png", 20L, "Screenshots", 200L},
                    {1L, "leak-far.jpg", 10L, "Camera", 100L}};
            for (Object[] image : images) {
                // With a selection, the third value is compared with args[0], so a folder query
                // must put that value first in its arguments; the selection text itself is never
                // read.
                if (selection == null || String.valueOf(image[2]).equals(args[0])) {
                    cursor.addRow(image);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaStore() {
        // Registered before each test so that the fragment's media store queries reach the fake
        // provider.
        Robolectric.setupContentProvider(MediaStoreOnDevice.class, MediaStore.AUTHORITY);
    }

    static GalleryFragment show(AppCompatActivity host, int viewMode) throws Exception {
        GalleryFragment gallery = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("viewMode", viewMode);
        gallery.setArguments(args);
        // commitNow attaches the fragment at once, and settle lets its loading finish before the
        // rows are read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        settle();
        return gallery;
    }

    static void tap(GalleryFragment gallery, int position) throws Exception {
        // The row must be laid out, because findViewHolderForAdapterPosition returns null for a
        // row that is not on screen.
        gallery.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    static String rows(GalleryFragment gallery) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < gallery.adapter.getItemCount(); i++) {
            // The subtitle shows a folder's image count and is empty on an image row.
            PhotoAdapter.PhotoViewHolder row = (PhotoAdapter.PhotoViewHolder) gallery.recyclerView.findViewHolderForAdapterPosition(i);
            out.append(row.title.getText()).append(' ').append(row.subtitle.getText()).append(';');
        }
        return out.toString();
    }

    @Test
    public void foldersOpenToTheirImagesAndTheTappedImagesArePicked() throws Exception {
        // Access is granted before the fragment is shown, so it loads straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // View mode 0 shows folders: Camera holds two images and Screenshots one, in the
        // provider's order.
        GalleryFragment gallery = show(host, 0);
        assertEquals("Camera 2;Screenshots 1;", rows(gallery));

        tap(gallery, 0);
        assertEquals("leak-close.jpg ;leak-far.jpg ;", rows(gallery));
        // Taps the far image (id 1), then the close one (id 3). The result lists them in tap
        // order, as media store URIs built from their ids.
        tap(gallery, 1);
        tap(gallery, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        ArrayList<Uri> picked = shadowOf(host).getResultIntent().getParcelableArrayListExtra(GalleryFragment.RESULT_KEY);
        assertEquals("[content://media/external/images/media/1, content://media/external/images/media/3]", picked.toString());

        // a second tap unselects
        tap(gallery, 1);
        tap(gallery, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
    }

    @Test
    public void withoutAccessToPhotosItAsksFirstAndLoadsOnceAllowed() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GalleryFragment gallery = show(host, 1);
        // Without the permission the fragment asks for it, which Robolectric records as a started
        // activity, and it builds no adapter.
        Intent asked = shadowOf(host).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertTrue(gallery.adapter == null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // The callback is called by hand with the fragment's request code; view mode 1 then lists
        // every image in provider order.
        gallery.onRequestPermissionsResult(GalleryFragment.PERMISSION_REQUEST, new String[] {"android.permission.READ_MEDIA_IMAGES"},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("leak-close.jpg ;receipt.png ;leak-far.jpg ;", rows(gallery));
    }
}
