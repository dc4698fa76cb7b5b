/*
 * Names the mipmap density folders that IconGenerator writes launcher images into.
 */
package matrix.mobile.generator

enum class IconDirectory(val path: String) {
    MIPMAP_MDPI("mipmap-mdpi"),
    MIPMAP_HDPI("mipmap-hdpi"),
    MIPMAP_XHDPI("mipmap-xhdpi"),
    MIPMAP_XXHDPI("mipmap-xxhdpi"),
    MIPMAP_XXXHDPI("mipmap-xxxhdpi")
}
