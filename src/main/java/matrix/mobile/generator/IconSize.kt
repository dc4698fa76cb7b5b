/*
 * Lists every launcher image to generate, with pixel size, corner arcs and file name, grouped by
 * density in the order IconGenerator's ordinal ranges expect.
 */
package matrix.mobile.generator

enum class IconSize(val width: Float, val height: Float, val arcWidth: Float, val arcHeight: Float, val fileName: String) {
    MDPI_DEFAULT(48f, 48f, 10f, 10f, "ic_launcher.png"),
    MDPI_FOREGROUND(108f, 108f, 0f, 0f, "ic_launcher_foreground.png"),
    MDPI_ROUND(48f, 48f, 100f, 100f, "ic_launcher_round.png"),
    /**
     * Each density scales the mdpi size by 1.5, 2, 3 or 4; here 48 × 1.5 gives 72 px.
     */
    HDPI_DEFAULT(48f*1.5f, 48f*1.5f, 10f, 10f, "ic_launcher.png"),
    HDPI_FOREGROUND(108f*1.5f, 108f*1.5f, 0f, 0f, "ic_launcher_foreground.png"),
    HDPI_ROUND(48f*1.5f, 48f*1.5f, 100f, 100f, "ic_launcher_round.png"),
    XHDPI_DEFAULT(48f*2f, 48f*2f, 10f, 10f, "ic_launcher.png"),
    XHDPI_FOREGROUND(108f*2f, 108f*2f, 0f, 0f, "ic_launcher_foreground.png"),
    XHDPI_ROUND(48f*2f, 48f*2f, 100f, 100f, "ic_launcher_round.png"),
    XXHDPI_DEFAULT(48f*3f, 48f*3f, 10f, 10f, "ic_launcher.png"),
    XXHDPI_FOREGROUND(108f*3f, 108f*3f, 0f, 0f, "ic_launcher_foreground.png"),
    /**
     * An arc equal to the side draws a circle, matching the clamped 100f arcs of smaller sizes.
     */
    XXHDPI_ROUND(48f*3f, 48f*3f, 48f*3f, 48f*3f, "ic_launcher_round.png"),
    XXXHDPI_DEFAULT(48f*4f, 48f*4f, 10f, 10f, "ic_launcher.png"),
    XXXHDPI_FOREGROUND(108f*4f, 108f*4f, 0f, 0f, "ic_launcher_foreground.png"),
    XXXHDPI_ROUND(48f*4f, 48f*4f, 48f*4f, 48f*4f, "ic_launcher_round.png")
}
