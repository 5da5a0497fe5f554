package app.tv.device;

/** The power asked for and the way it was carried out. */
public final class ScreenOffResult {
    public final boolean on;
    public final ScreenOffMethod method;

    public ScreenOffResult(boolean on, ScreenOffMethod method) {
        this.on = on;
        this.method = method;
    }
}
