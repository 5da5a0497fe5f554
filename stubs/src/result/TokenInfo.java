package result;

import kotlin.Pair;

/** Stand-in for Kotlin's Pair, read through public fields. */
public final class TokenInfo {
    public final Object first;
    public final Object second;

    public TokenInfo(Object first, Object second) {
        Pair<Object, Object> pair = new Pair<>(first, second);
        this.first = pair.getFirst();
        this.second = pair.getSecond();
    }
}
