package app.viewmodel;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.media.model.ImageItem;
import app.media.model.MediaFolder;
import app.ui.widget.ContentChangeObserver;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Loads the device's images from MediaStore for GalleryFragment. In view mode 0 items holds one
 * MediaFolder per image bucket (newest first, each with its images); in view mode 1 it holds the
 * ImageItems of one bucket, or of all buckets when the bucket id is null. A change in the media
 * store is reported through contentChanged, upon which the fragment refreshes.
 */
public class PhotoViewModel extends AndroidViewModel {
    /**
     * Raw type because the elements are MediaFolder or ImageItem depending on the last view mode.
     * Readers must cast to match the mode they asked for.
     */
    public final MutableLiveData<List> items = new MutableLiveData<>();
    public final MutableLiveData<Boolean> contentChanged = new MutableLiveData<>();
    public final ContentChangeObserver contentObserver;
    /** Bucket shown in view mode 1; null for every bucket. */
    public Long bucketId;

    public PhotoViewModel(Application application) {
        super(application);
        contentObserver = new ContentChangeObserver(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean selfChange) {
                // Posts TRUE on every change. LiveData notifies observers on each post even when
                // the value is unchanged, so repeated changes each trigger a refresh.
                contentChanged.postValue(Boolean.TRUE);
                return Unit.INSTANCE;
            }
        }, new Handler(Looper.getMainLooper()));
        // notifyForDescendants is true, so changes to single image URIs below this one are
        // reported too. The registration is undone in onCleared.
        application.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    /**
     * Kotlin-style default-argument entry: bit 1 of defaults keeps the bucket id already chosen
     * instead of the one given.
     */
    public static void refresh$default(PhotoViewModel viewModel, Long bucketId, int viewMode, int defaults) {
        // Example: defaults 1 with bucketId 7 queries the bucket stored from the last refresh, not
        // 7. viewMode is always taken from the argument.
        if ((defaults & 1) != 0) {
            bucketId = viewModel.bucketId;
        }
        viewModel.refresh(bucketId, viewMode);
    }

    /** Queries the media store off the main thread and posts the result to items. */
    public void refresh(final Long bucketId, final int viewMode) {
        // Stored on the calling thread before the query starts, so the next refresh$default sees
        // it even while this one is still running.
        this.bucketId = bucketId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the bucketId argument captured here, not the field, which a later call may
                // already have changed.
                items.postValue(viewMode == 0 ? loadFolders() : loadImages(bucketId));
            }
        }).start();
    }

    public final Cursor query(Long bucketId) {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED};
        // A null bucket gives no selection, so the query returns every image. Otherwise the id is
        // passed as a string argument.
        String selection = bucketId != null ? MediaStore.Images.Media.BUCKET_ID + " = ?" : null;
        String[] args = bucketId != null ? new String[]{String.valueOf(bucketId)} : null;
        return getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    public final List<ImageItem> loadImages(Long bucketId) {
        ArrayList<ImageItem> images = new ArrayList<>();
        Cursor cursor = query(bucketId);
        // ContentResolver.query may return null. An empty list is posted then.
        if (cursor == null) {
            return images;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // The position is the list size before adding, so images are numbered 0, 1, 2 in
                // newest-first order. A null name becomes "".
                images.add(new ImageItem(id, name != null ? name : "", uri, images.size()));
            }
        } finally {
            cursor.close();
        }
        return images;
    }

    public final List<MediaFolder> loadFolders() {
        // Insertion order is kept. Because rows arrive newest first, folders are ordered by their
        // newest image.
        LinkedHashMap<Long, MediaFolder> folders = new LinkedHashMap<>();
        Cursor cursor = query(null);
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                long bucket = cursor.getLong(2);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                MediaFolder folder = folders.get(bucket);
                if (folder == null) {
                    // The newest image of the bucket stands for the folder.
                    folder = new MediaFolder(bucket, cursor.getString(3), uri, null, cursor.getLong(4), new ArrayList<ImageItem>());
                    folders.put(bucket, folder);
                }
                // The position counts within this folder, starting at 0 for its newest image.
                folder.addMedia(id, name != null ? name : "", uri, folder.medias.size());
            }
        } finally {
            cursor.close();
        }
        // A separate list, so later map changes cannot reach what was posted.
        return new ArrayList<>(folders.values());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops media changes from posting to a model that has been cleared.
        getApplication().getContentResolver().unregisterContentObserver(contentObserver);
    }
}
