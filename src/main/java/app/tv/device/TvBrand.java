package app.tv.device;

/** TV makers with a vendor settings screen, by ordinal; GENERIC (ordinal 2) has none. */
public enum TvBrand {
    TCL("TCL"),
    COOCAA("Coocaa"),
    GENERIC("Generic"),
    CHANGHONG("Changhong");

    public final String label;

    TvBrand(String label) {
        this.label = label;
    }
}
