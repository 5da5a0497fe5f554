package c0

import kotlin.ranges.coerceIn
import kotlin.ranges.until

/**
 * Lazily yields the ranges of the input of [sequence] that lie between matches of its delimiter finder.
 */
class DelimitedRangesIterator(@JvmField val sequence: DelimitedRangesSequence) : Iterator<IntRange> {
    /** Number of ranges produced so far, compared against the limit. */
    @JvmField
    var counter: Int = 0

    /**
     * Current state of the iterator:
     * * `-1` -- [calcNext] not yet called for the next range.
     * * `0` -- no more ranges to return.
     * * `1` -- the next range is in [nextItem], ready to be returned by [next].
     */
    @JvmField
    var nextState: Int = -1

    /** The range to be returned by [next]. */
    @JvmField
    var nextItem: IntRange? = null

    /** Start of the next range, i.e. the end of the previous delimiter. */
    @JvmField
    var currentStartIndex: Int = sequence.startIndex.coerceIn(0, (sequence.input as CharSequence).length)

    /** Index to search the next delimiter from; negative once the input is exhausted. */
    @JvmField
    var searchIndex: Int = currentStartIndex

    /** Computes the next range and advances [nextState]. */
    fun calcNext() {
        val nextSearchIndex = searchIndex
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
        } else {
            val limit = sequence.limit
            val input = sequence.input as CharSequence
            // When a positive limit is set, the counter grows once per computed range, and
            // reaching it turns the rest of the input into the final range. With a limit of 2, the
            // first call splits at a delimiter and the second returns everything after it.
            if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) {
                nextItem = IntRange(currentStartIndex, input.lastIndex)
                // Marks the input exhausted, so the following call to [calcNext] reports that no ranges
                // remain.
                searchIndex = -1
            } else {
                val match: Pair<Int, Int>? = sequence.getNextMatch(input, nextSearchIndex)
                if (match == null) {
                    nextItem = IntRange(currentStartIndex, input.lastIndex)
                    searchIndex = -1
                } else {
                    val index = match.first
                    val length = match.second
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length // End of the delimiter
                    // An empty delimiter moves the search one position further
                    searchIndex = currentStartIndex + if (length == 0) 1 else 0
                }
            }
            nextState = 1
        }
    }

    /**
     * Repeated calls compute the pending range only once and never skip it.
     */
    override fun hasNext(): Boolean {
        if (nextState == -1) {
            calcNext()
        }
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) {
            calcNext()
        }
        if (nextState == 0) {
            throw NoSuchElementException()
        }
        val answer = nextItem as IntRange
        nextItem = null // Avoid keeping a reference to the returned range
        nextState = -1 // The next range still has to be computed
        return answer
    }
}
