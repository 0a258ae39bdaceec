/*
 * Names a group of files by title, with the extensions it covers and an int of flags, and carries
 * them through a Parcel. writeToParcel writes title, extension array and flags, and
 * FileTypeCreator reads them back in that order.
 */
package app.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

/**
* Describes a file type and the extensions it covers
*/
public final class FileType implements Parcelable {
    public static final Parcelable.Creator CREATOR = new FileTypeCreator();
    public String title;
    public String[] extensions;
    public int flags;

    public FileType(String title, String[] extensions, int flags){
        // Title and extensions must be non-null; flags is stored as given, with no check on which
        // bits are set.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(extensions, "extensions");
        this.title = title;
        this.extensions = extensions;
        this.flags = flags;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ){
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(title);
        // The array goes in with its length, so createStringArray can rebuild it in one read;
        // title, array and flags must stay in the same order as the reads.
        parcel.writeStringArray(extensions);
        parcel.writeInt(flags);
    }

    public static final class FileTypeCreator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel( Parcel in ){
            Intrinsics.checkNotNullParameter(in, "in");
            return new FileType(in.readString(), in.createStringArray(), in.readInt());
        }

        @Override
        public final Object[] newArray( int size ){
            return new FileType[size];
        }
    }
}
