/*
 * Holds a file's id, display name and content Uri, and carries them through a Parcel.
 * writeToParcel writes id, name and then Uri, and FileItemCreator reads them back in that same
 * order to rebuild the item.
 */
package app.media.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

/**
* General model for describing a file
*/
public class FileItem implements Parcelable{
    public static final Parcelable.Creator CREATOR = new FileItemCreator();
    public long id;
	public String name;
    public Uri uri;

	public FileItem( long id, String name, Uri uri ){
		// Name and uri must be non-null, so a parcel that held a null name or Uri throws here
		// while it is being read back.
		Intrinsics.checkNotNullParameter(name, "name");
		Intrinsics.checkNotNullParameter(uri, "path");
		this.id = id;
		this.name = name;
        this.uri = uri;
	}

    public Uri getUri(){
        return uri;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ){
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeLong(id);
        parcel.writeString(name);
        // Keep this order in step with the reads in createFromParcel, or the values land in the
        // wrong fields.
        parcel.writeParcelable(uri, i);
    }

    public static final class FileItemCreator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel( Parcel in ){
            Intrinsics.checkNotNullParameter(in, "in");
            return new FileItem(in.readLong(), in.readString(), (Uri) in.readParcelable(FileItem.class.getClassLoader()));
        }

        @Override
        public final Object[] newArray( int size ){
            return new FileItem[size];
        }
    }

}
