package matrix.mobile

/**
 * Four values, as Pair and Triple hold two and three; used for the parts of a plugin version.
 */
data class Quadruple<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)
