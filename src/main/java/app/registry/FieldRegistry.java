package app.registry;

import java.util.HashMap;

/** A cache shared by a parcel reader or writer and the children it begins. */
public final class FieldRegistry extends HashMap<String, Object> {
}
