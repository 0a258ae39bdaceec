/*
 * Groups ImageItem entries under a folder id, title, Uri, description and date, and parcels the
 * whole tree. The folder fields go first, then an item count, then each item through its own
 * writeToParcel. The creator reads that count and rebuilds the same number of items with
 * ImageItem.CREATOR. Only medias must be non-null; the other fields may be null or zero.
 */
package app.media.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
* Describes a folder holding a list of ImageItem
*/
public final class MediaFolder implements Parcelable {
	public static final Parcelable.Creator CREATOR = new MediaFolderCreator();
    public long id;
    public String title;
    public Uri uri;
    public String description;
    public long date;
    public final List<ImageItem> medias;

	/**
	 * Each bit set in defaults replaces the matching argument with its default value.
	 */
	public MediaFolder(long id, String title, Uri uri, String description, long date, List<ImageItem> medias, int defaults ){
		// Example: defaults 0x24 sets bits 0x4 and 0x20, so uri becomes null and medias a fresh
		// empty list, while id, title, description and date stay as passed.
		if ((defaults & 1) != 0) {
			id = 0L;
		}
		if ((defaults & 2) != 0) {
			title = null;
		}
		if ((defaults & 4) != 0) {
			uri = null;
		}
		if ((defaults & 8) != 0) {
			description = null;
		}
		if ((defaults & 0x10) != 0) {
			date = 0L;
		}
		if ((defaults & 0x20) != 0) {
			medias = new ArrayList<>();
		}
		Intrinsics.checkNotNullParameter(medias, "medias");
		this.id = id;
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.date = date;
		this.medias = medias;
	}

	public MediaFolder(){
		// A mask of 63 sets all six bits, so every field takes its default value.
		this(0L, (String) null, (Uri) null, (String) null, 0L, (List<ImageItem>) null, 63);
	}
	
	public MediaFolder(long id, String title, Uri uri, String desc, long date, List<ImageItem> medias) {
		super();
		Intrinsics.checkNotNullParameter(medias, "medias");
		this.id = id;
		this.title = title;
		this.uri = uri;
		this.description = desc;
		this.date = date;
		this.medias = medias;
	}

	public final void addMedia(long id, String title, Uri uri, int position) {
		Intrinsics.checkNotNullParameter(title, "fileName");
		Intrinsics.checkNotNullParameter(uri, "path");
		// Appends to the list instance held in medias, so anyone else holding that list sees the
		// new item. A null title or uri throws before anything is added.
		medias.add(new ImageItem(id, title, uri, position ));
	}

    @Override
    public boolean equals( Object obj ){
        // Only title is compared. An argument that is not a MediaFolder is compared as null, so it
        // counts as equal when this title is null.
        String title = this.title;
        MediaFolder other = (MediaFolder) ((obj instanceof MediaFolder) ? obj : null );
        return Intrinsics.areEqual(title, other != null ? other.title : null);
    }

    @Override
    public int hashCode(){
        // Folds in id, title, uri, description, date and then medias by adding each field's hash
        // and multiplying by 31. Null fields add 0.
        int result = Long.valueOf(this.id).hashCode() * 31;
        String title = this.title;
        result = (result + (title != null ? title.hashCode() : 0)) * 31;
        Uri uri = this.uri;
        result = (result + (uri != null ? uri.hashCode() : 0)) * 31;
        String description = this.description;
        result = (result + (description != null ? description.hashCode() : 0)) * 31;
        result = (Long.valueOf(this.date).hashCode() + result) * 31;
        return this.medias.hashCode() + result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeLong(id);
        parcel.writeString(title);
        parcel.writeParcelable(uri, flags);
        parcel.writeString(description);
        parcel.writeLong(date);
        List<ImageItem> medias = this.medias;
        // The count tells createFromParcel how many items to read, because the items are written
        // back to back with nothing between them.
        parcel.writeInt(medias.size());

        for(ImageItem imageItem : medias) {
            imageItem.writeToParcel(parcel, 0);
        }

    }

	public static final class MediaFolderCreator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel( Parcel in ){
            Intrinsics.checkNotNullParameter(in, "in");
            long id = in.readLong();
            String title = in.readString();
            Uri uri = (Uri) in.readParcelable(MediaFolder.class.getClassLoader());
            String description = in.readString();
            long date = in.readLong();
            int count = in.readInt();
            ArrayList<ImageItem> medias = new ArrayList<>(count);
            // Counts down from the stored size, so a count of zero reads no items.
            for (; count != 0; count--) {
                medias.add((ImageItem) ImageItem.CREATOR.createFromParcel(in));
            }
            return new MediaFolder(id, title, uri, description, date, medias);
        }

        @Override
        public final Object[] newArray( int size ){
            return new MediaFolder[size];
        }
    }

}
