/*
 * Orders pairs by their Long first element only, ignoring the second.
 */
package com.raltaro.android.feature.terminal

internal class SequenceOrderComparator :
    Comparator<Pair<Long, *>> {
    override fun compare(
        a: Pair<Long, *>,
        b: Pair<Long, *>,
    ): Int = compareValues(a.first, b.first)
}
