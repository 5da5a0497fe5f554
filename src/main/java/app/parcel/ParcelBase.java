package app.parcel;

import app.registry.FieldRegistry;

/** A parcel reader or writer that stores fields by number; the registries pass on to its children. */
public abstract class ParcelBase {
    public final FieldRegistry first;
    public final FieldRegistry second;
    public final FieldRegistry third;

    public ParcelBase(FieldRegistry first, FieldRegistry second, FieldRegistry third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public abstract ParcelBase beginChild();

    public abstract boolean skipToField(int fieldNumber);

    public abstract void writeFieldHeader(int fieldNumber);
}
