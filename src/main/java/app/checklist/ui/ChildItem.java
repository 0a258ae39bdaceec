/*
 * Carries one check-list item between components through a Parcel. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them: ten strings, then the six flags as
 * one boolean array, then the notes count. A field added on one side must be added at the same
 * place on the other, or every later value is read shifted.
 */
package app.checklist.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of a floor in an inspection report's check list (a child row of a ListGroup). The
 * fields hold the item's JSON values as TowerCheckList reads them; the show flags decide which
 * actions NewCheckListItem offers for it.
 */
public class ChildItem implements Parcelable {
    public String id, floorNumber, unit, status, statusColor, details, service, imageURL, priority, sn;
    public boolean showMakeitComplete, showIgnoreItem, showRemoveItem, showCreateTicket, showMakeitPending, allowAddAttachment;
    public int totalNotesCount;

    public ChildItem() {
    }

    public ChildItem(Parcel in) {
        id = in.readString();
        floorNumber = in.readString();
        unit = in.readString();
        status = in.readString();
        statusColor = in.readString();
        details = in.readString();
        service = in.readString();
        imageURL = in.readString();
        priority = in.readString();
        sn = in.readString();
        // The array must have the same length, six, as the one written, and its indices must
        // follow the write order.
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        showMakeitComplete = flags[0];
        showIgnoreItem = flags[1];
        showRemoveItem = flags[2];
        showCreateTicket = flags[3];
        showMakeitPending = flags[4];
        allowAddAttachment = flags[5];
        totalNotesCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(floorNumber);
        dest.writeString(unit);
        dest.writeString(status);
        dest.writeString(statusColor);
        dest.writeString(details);
        dest.writeString(service);
        dest.writeString(imageURL);
        dest.writeString(priority);
        dest.writeString(sn);
        // The flags are packed in this order, and the reading constructor unpacks them by index
        // from 0 to 5.
        dest.writeBooleanArray(new boolean[]{showMakeitComplete, showIgnoreItem, showRemoveItem, showCreateTicket, showMakeitPending, allowAddAttachment});
        dest.writeInt(totalNotesCount);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR field to read items, and arrays of them, back from a
     * Parcel.
     */
    public static final Creator<ChildItem> CREATOR = new Creator<ChildItem>() {
        @Override
        public ChildItem createFromParcel(Parcel source) {
            return new ChildItem(source);
        }

        @Override
        public ChildItem[] newArray(int size) {
            return new ChildItem[size];
        }
    };
}
