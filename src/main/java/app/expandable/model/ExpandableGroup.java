package app.expandable.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The model object representing groups in an {@link app.expandable.ExpandableRecyclerAdapter}.
 */
public class ExpandableGroup<T extends Parcelable> implements Parcelable {

    /**
     * The title of the group
     */
    public String title;
    /**
     * The child-elements located in the group
     */
    public List<T> items;

    /**
     * Allocates a new {@link ExpandableGroup}.
     *
     * @param title The title of the group
     * @param items The child-{@link Object}s of the {@link ExpandableGroup}
     */
    public ExpandableGroup(String title, List<T> items) {
        // items may be null; getItemCount and writeToParcel both treat null as having no children.
        this.title = title;
        this.items = items;
    }

    /**
     * @return The number of child items, or 0 when there are none
     */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public String toString() {
        return "ExpandableGroup{" +
                "title='" + title + '\'' +
                ", items=" + items +
                '}';
    }

    @SuppressWarnings({"unused"})
    public static final Creator<ExpandableGroup> CREATOR = new Creator<ExpandableGroup>() {
        @Override
        public ExpandableGroup createFromParcel(Parcel source) {
            return new ExpandableGroup(source);
        }

        @Override
        public ExpandableGroup[] newArray(int size) {
            return new ExpandableGroup[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing written holds file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: title, null flag, count, then the
     * class and the list only when the flag is 1.
     */
    @SuppressWarnings("unchecked")
    public ExpandableGroup(Parcel in) {
        title = in.readString();
        final boolean notNull = in.readByte() == 1;
        // The count is always read, even for null items, because writeToParcel always writes one.
        final int childCount = in.readInt();
        if (notNull) {
            items = new ArrayList<>(childCount);
            Class childClazz = (Class) in.readSerializable();
            // The class written by writeToParcel supplies the loader that readList uses to rebuild
            // the items.
            in.readList(items, childClazz.getClassLoader());
        } else {
            items = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        if (items == null) {
            // A 0 byte marks null items; a count of 0 is still written so the reader sees the same
            // layout.
            dest.writeByte((byte) 0);
            dest.writeInt(0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(items.size());
            // the item class (or this class when there are no items) is written so that reading can use its class loader
            dest.writeSerializable(items.isEmpty() ? getClass() : items.get(0).getClass());
            dest.writeList(items);
        }
    }
}
