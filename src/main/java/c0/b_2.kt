package c0

import R.a_2
import l0.e_2

/**
 * Lazily yields the ranges of the input of [f] that lie between matches of its delimiter finder.
 */
class b_2(@JvmField val f: c) : Iterator<a0.c> {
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
    var d: a0.c? = null

    /** Start of the next range, i.e. the end of the previous delimiter. */
    @JvmField
    var b: Int = e_2.i(f.a, 0, (f.c as CharSequence).length)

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
                d = a0.c(b, d_2.g0(input), 1)
                // Marks the input exhausted, so the following call to [a] reports that no ranges
                // remain.
                c = -1
            } else {
                val match: a_2? = (f.d as m_2).c(input, nextSearchIndex)
                if (match == null) {
                    d = a0.c(b, d_2.g0(input), 1)
                    c = -1
                } else {
                    val index = (match.a as Number).toInt()
                    val length = (match.b as Number).toInt()
                    d = e_2.U(b, index)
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

    override fun next(): a0.c {
        if (a == -1) {
            a()
        }
        if (a == 0) {
            throw NoSuchElementException()
        }
        val answer = d as a0.c
        d = null // Avoid keeping a reference to the returned range
        a = -1 // The next range still has to be computed
        return answer
    }
}
