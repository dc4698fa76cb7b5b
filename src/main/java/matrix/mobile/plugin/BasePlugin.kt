/*
 * Gradle task base with two path helpers: one joins plugins dir, module and version with the
 * platform separator, the other reports whether a path is an existing directory.
 */
package matrix.mobile.plugin

import java.io.File

import org.gradle.api.DefaultTask

open class BasePlugin : DefaultTask() {

    fun getModulePath(
        matrixMobilePluginsDir: String,
        moduleName: String,
        moduleVersion: String
    ): String {
        return matrixMobilePluginsDir + File.separator + moduleName + File.separator + moduleVersion
    }

    fun checkValidPlugin(pluginPath: String): Boolean {
        val pluginDir = File(pluginPath)
        // A regular file at the path gives false.
        return if (pluginDir.exists() && pluginDir.isDirectory) {
            true
        } else false
    }
}
