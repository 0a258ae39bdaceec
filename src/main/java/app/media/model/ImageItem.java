/*
 * Adds an int position to the file fields and carries all four through a Parcel. writeToParcel
 * writes id, name, Uri and position, and ImageItemCreator reads them back in that order.
 */
package app.media.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Single media entry of a MediaFolder
 */
public final class ImageItem extends FileItem {
    public static final Parcelable.Creator CREATOR = new ImageItemCreator();
    /**
     * These fields shadow the FileItem fields of the same names, and both constructors give the
     * two copies the same values. Code that holds a FileItem reference reads the parent copies,
     * while getUri here returns this class's copy.
     */
    public long id;
    public String name;
    public Uri uri;
    public int position;

    public ImageItem( long id, String name, Uri uri, int position ){
        super(id, name, uri);
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(uri, "path");

        this.id = id;
        this.name = name;
        this.uri = uri;
        this.position = position;
    }

    @Override
    public Uri getUri(){
        return uri;
    }

    @Override
    public void writeToParcel( Parcel parcel, int i ){
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeParcelable(uri, i);
        // Position is written after the three parent fields, so it must also be read last in
        // createFromParcel.
        parcel.writeInt(position);

    }

    public static final class ImageItemCreator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel( Parcel in ){
            Intrinsics.checkNotNullParameter(in, "in");
            return new ImageItem(in.readLong(), in.readString(), (Uri) in.readParcelable(ImageItem.class.getClassLoader()),
                    in.readInt());
        }

        @Override
        public final Object[] newArray( int size ){
            return new ImageItem[size];
        }
    }

}
