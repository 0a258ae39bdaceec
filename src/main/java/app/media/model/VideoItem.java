/*
 * Adds artist, album and an optional FileType to the file fields, and carries them through a
 * Parcel. The file fields go first, then artist and album, then an int marker saying whether a
 * FileType follows. VideoItemCreator reads that marker to decide between FileType.CREATOR and
 * null.
 */
package app.media.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

/**
 * File entry that also carries artist, album and an optional file type
 */
public final class VideoItem extends FileItem {
    public static final Parcelable.Creator CREATOR = new VideoItemCreator();
    /**
     * These fields shadow FileItem's fields of the same names; both copies get the same values,
     * and getUri returns this one.
     */
    public long id;
    public String name;
    public Uri uri;
    public String artist;
    public String album;
    public FileType fileType;

    public VideoItem( long id, String name, Uri uri, String artist, String album, FileType fileType){
        super( id, name, uri );
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(uri, "path");

        this.id = id;
        this.name = name;
        this.uri = uri;
        this.artist = artist;
        this.album = album;
        this.fileType = fileType;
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
        parcel.writeString(artist);
        parcel.writeString(album);

        // The 1 or 0 marker lets a null fileType round-trip: the reader takes the int first and
        // parses FileType fields only when it is non-zero.
        if(fileType != null){
            parcel.writeInt(1);
            fileType.writeToParcel(parcel, 0);
        }else{
            parcel.writeInt(0);
        }

    }

    public static final class VideoItemCreator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel( Parcel in ){
            Intrinsics.checkNotNullParameter(in, "in");
            // Java evaluates arguments left to right, so these reads happen in the same order
            // writeToParcel used.
            return new VideoItem(in.readLong(), in.readString(), (Uri) in.readParcelable(VideoItem.class.getClassLoader()),
                    in.readString(), in.readString(), (in.readInt() != 0) ? (FileType) FileType.CREATOR.createFromParcel(in) : null);
        }

        @Override
        public final Object[] newArray( int size ){
            return new VideoItem[size];
        }
    }

}
