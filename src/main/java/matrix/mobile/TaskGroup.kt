/*
 * Holds two compile-time string constants, one per task group name.
 */
package matrix.mobile

object TaskGroup {
    const val MATRIX_MOBILE: String = "matrixMobilePlugin"
    const val MATRIX_MOBILE_STUDIO: String = "matrix mobile studio"
}
