package c0

/**
 * The ranges of [input] that lie between the delimiters found by [getNextMatch], from [startIndex],
 * with at most [limit] ranges when [limit] is positive.
 */
class DelimitedRangesSequence(
    @JvmField val input: CharSequence,
    @JvmField val startIndex: Int,
    @JvmField val limit: Int,
    @JvmField val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?,
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = DelimitedRangesIterator(this)
}
