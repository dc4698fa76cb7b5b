/*
 * Rewrites an Android project's splash screen resources in place from a Gradle task. It reads the
 * loading layout, the manifest and the API 31 themes file up front, so all three must exist before
 * anything changes. It then applies a regex substitution for each non-blank argument. The image
 * branch also copies the image into drawable and writes the manifest straight away. The layout and
 * themes files are written together at the end.
 */
package matrix.mobile.view

import matrix.mobile.Directories
import org.gradle.api.DefaultTask
import java.io.File

open class EditView : DefaultTask() {
    fun editSplashScreenView(imageSource: String, bgColor: String, progressColor: String) {
        println("=============================")
        println("editSplashScreenView")
        val loadingLayoutFile = File(Directories.resPath + File.separator + "layout" + File.separator + "loading_layout.xml")
        val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
        val themesDayFile = File(Directories.resPath + File.separator + "values-v31" + File.separator + "themes.xml")
        var loadingLayoutFileContent = loadingLayoutFile.readText().trim()
        var manifestContent = manifestFile.readText().trim()
        var themesDayFileContent = themesDayFile.readText().trim()
        if (imageSource.isNotBlank()) {
            project.copy {
                it.from(imageSource)
                it.into(Directories.resPath + File.separator + "drawable")
            }
            // Drawable name is the image file name without its extension
            val imageFileName = imageSource.split(File.separator).last().split(".").first()
            // For an image path ending in logo.png, every src attribute becomes @drawable/logo,
            // matching the file copied into drawable just above.
            loadingLayoutFileContent = loadingLayoutFileContent.replace("android:src=\".*\"".toRegex(), "android:src=\"@drawable/$imageFileName\"")
            // Drops the splash_screen_theme reference from the manifest text; this happens only
            // when an image is supplied.
            manifestContent = manifestContent.replace("android:theme=\"@style/splash_screen_theme\"", "")
            manifestFile.writeText(manifestContent)
            themesDayFileContent = Regex("<item name=\"android:windowSplashScreenAnimatedIcon\">.*</item>").replace(
                themesDayFileContent,
                "<item name=\"android:windowSplashScreenAnimatedIcon\">@drawable/$imageFileName</item>"
            )
        }
        // The background colour goes to both the loading layout and the API 31 splash background
        // item, so the two screens stay in step.
        if (bgColor.isNotBlank()) {
            loadingLayoutFileContent =
                loadingLayoutFileContent.replace("android:background=\".*\"".toRegex(), "android:background=\"$bgColor\"")
            themesDayFileContent = Regex("<item name=\"android:windowSplashScreenBackground\">.*</item>").replace(
                themesDayFileContent,
                "<item name=\"android:windowSplashScreenBackground\">$bgColor</item>"
            )
        }
        // The progress colour applies only to the layout's indeterminateTint, since the themes
        // file has no counterpart.
        if (progressColor.isNotBlank())
            loadingLayoutFileContent =
                loadingLayoutFileContent.replace("android:indeterminateTint=\".*\"".toRegex(),
                    "android:indeterminateTint=\"$progressColor\"")
        // Both files are rewritten even when every argument is blank, which stores their trimmed
        // text.
        themesDayFile.writeText(themesDayFileContent)
        loadingLayoutFile.writeText(loadingLayoutFileContent)
    }
}
