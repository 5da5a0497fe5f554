package app.util;

public final class ArrayHelpers {
    private ArrayHelpers() {}

    /** Lower-case hex pairs joined by ':', e.g. "aa:bb:cc:dd:ee:ff" for a MAC address. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
