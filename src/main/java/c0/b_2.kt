package c0

import kotlin.ranges.coerceIn
import kotlin.ranges.until

/**
 * Lazily yields the ranges of the input of [f] that lie between matches of its delimiter finder.
 */
class b_2(@JvmField val f: c) : Iterator<IntRange> {
    /** Number of ranges produced so far, compared against the limit. */
    @JvmField
    var e: Int = 0

    /**
     * Current state of the iterator:
     * * `-1` -- [a] not yet called for the next range.
     * * `0` -- no more ranges to return.
     * * `1` -- the next range is in [d], ready to be returned by [next].
     */
    @JvmField
    var a: Int = -1

    /** The range to be returned by [next]. */
    @JvmField
    var d: IntRange? = null

    /** Start of the next range, i.e. the end of the previous delimiter. */
    @JvmField
    var b: Int = f.a.coerceIn(0, (f.c as CharSequence).length)

    /** Index to search the next delimiter from; negative once the input is exhausted. */
    @JvmField
    var c: Int = b

    /** Computes the next range and advances [a]. */
    fun a() {
        val nextSearchIndex = c
        if (nextSearchIndex < 0) {
            a = 0
            d = null
        } else {
            val limit = f.b
            val input = f.c as CharSequence
            // When a positive limit is set, the counter grows once per computed range, and
            // reaching it turns the rest of the input into the final range. With a limit of 2, the
            // first call splits at a delimiter and the second returns everything after it.
            if (limit > 0 && ++e >= limit || nextSearchIndex > input.length) {
                d = IntRange(b, input.lastIndex)
                // Marks the input exhausted, so the following call to [a] reports that no ranges
                // remain.
                c = -1
            } else {
                val match: Pair<Int, Int>? = f.d(input, nextSearchIndex)
                if (match == null) {
                    d = IntRange(b, input.lastIndex)
                    c = -1
                } else {
                    val index = match.first
                    val length = match.second
                    d = b until index
                    b = index + length // End of the delimiter
                    // An empty delimiter moves the search one position further
                    c = b + if (length == 0) 1 else 0
                }
            }
            a = 1
        }
    }

    /**
     * Repeated calls compute the pending range only once and never skip it.
     */
    override fun hasNext(): Boolean {
        if (a == -1) {
            a()
        }
        return a == 1
    }

    override fun next(): IntRange {
        if (a == -1) {
            a()
        }
        if (a == 0) {
            throw NoSuchElementException()
        }
        val answer = d as IntRange
        d = null // Avoid keeping a reference to the returned range
        a = -1 // The next range still has to be computed
        return answer
    }
}
