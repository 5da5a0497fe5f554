package core;

import kotlin.jvm.functions.Function0;

/** Runs its finder once, on the first get(), and keeps what it found. */
public final class BrandHolder {
    private Function0<?> finder;
    private Object value;

    public BrandHolder(Function0<?> finder) {
        this.finder = finder;
    }

    public Object get() {
        if (finder != null) {
            value = finder.invoke();
            finder = null;
        }
        return value;
    }
}
