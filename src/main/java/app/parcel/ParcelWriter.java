package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import app.registry.FieldRegistry;

/**
 * Parcel reader and writer that stores each field as a size and id header
 * followed by the field's data.
 */
public final class ParcelWriter extends ParcelBase {
    public final Parcel parcel;
    public final int start;
    public final int end;
    public final String prefix;
    public final SparseIntArray offsets = new SparseIntArray();
    public int position;
    public int lastKey = -1;
    public int lastField = -1;

    public ParcelWriter(Parcel parcel) {
        // Reads fields from the current position up to the end of the parcel's data.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
            new FieldRegistry(), new FieldRegistry(), new FieldRegistry());
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, FieldRegistry first,
            FieldRegistry second, FieldRegistry third) {
        super(first, second, third);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter beginChild() {
        Parcel parcel = this.parcel;
        // The child starts at the parcel's current position. It ends where this reader is now, or
        // at this reader's end if it has not read anything yet.
        return new ParcelWriter(parcel, parcel.dataPosition(), position == start ? end : position,
            prefix + "  ", first, second, third);
    }

    /** Scans forward until the field is found or a field that sorts after it is reached. */
    @Override
    public final boolean skipToField(int fieldNumber) {
        while (true) {
            while (position < end) {
                if (lastField == fieldNumber) {
                    return true;
                } else if (Integer.toString(lastField).compareTo(Integer.toString(fieldNumber)) > 0) {
                    return false;
                } else {
                    parcel.setDataPosition(position);
                    int size = parcel.readInt();
                    lastField = parcel.readInt();
                    // The stored size counts from the start of the 8-byte header, so adding it
                    // lands on the next header. The last field's size stays 0, so it runs to the end.
                    position = size == 0 ? end : position + size;
                }
            }
            return lastField == fieldNumber;
        }
    }

    /** Closes the previous field by writing its size, then writes a header for the new one. */
    @Override
    public final void writeFieldHeader(int fieldNumber) {
        // lastKey is -1 until the first header is written. The most recent field's size stays 0
        // until another header closes it.
        if (lastKey >= 0) {
            int startPosition = offsets.get(lastKey);
            int endPosition = parcel.dataPosition();
            parcel.setDataPosition(startPosition);
            parcel.writeInt(endPosition - startPosition);
            parcel.setDataPosition(endPosition);
        }
        lastKey = fieldNumber;
        offsets.put(fieldNumber, parcel.dataPosition());
        // Placeholder size, patched when the next header is written.
        parcel.writeInt(0);
        parcel.writeInt(fieldNumber);
    }
}
