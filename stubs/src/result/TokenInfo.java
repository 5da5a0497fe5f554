package result;

/** Stand-in for Kotlin's Pair, read through public fields. */
public final class TokenInfo {
    public final Object first;
    public final Object second;

    public TokenInfo(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
