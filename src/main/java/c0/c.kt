package c0

/**
 * The ranges of [c] that lie between the delimiters found by [d], from start index [a], with at
 * most [b] ranges when [b] is positive.
 */
class c(
    @JvmField val c: CharSequence,
    @JvmField val a: Int,
    @JvmField val b: Int,
    @JvmField val d: (CharSequence, Int) -> Pair<Int, Int>?,
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = b_2(this)
}
