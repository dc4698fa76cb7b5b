/*
 * Builds string paths for the app module, its sources, resources, web assets, plugins and config
 * files by joining segments with File.separator. Most paths are derived from projectRootPath on
 * each read, and two system properties can redirect the plugins and config locations.
 */
package matrix.mobile

import java.io.File

object Directories {

    /**
     * Being a var, a new value moves every path derived from it on its next read.
     */
    var projectRootPath = System.getProperty("user.dir")

    /**
     * Read once at initialization, so it ignores later changes to projectRootPath.
     */
    val gitDirPath = System.getProperty("user.dir")

    fun getAppModulePath() = projectRootPath + File.separator + "app"

    fun getAppModuleLibsPath() = getAppModulePath() + File.separator + "libs"

    val srcHomePath get() = getAppModulePath() + File.separator + "src" + File.separator + "main"

    val srcJavaPath get() = srcHomePath + File.separator + "java"

    val resPath get() = srcHomePath + File.separator + "res"

    val wwwPath get() = srcHomePath + File.separator + "assets" + File.separator + "www"

    fun getWwwPluginsPath() = wwwPath + File.separator + "plugins"

    // MatrixMobilePlugin dir
    private fun getCustomPluginsDir(): String {
        return System.getProperty("matrix.mobile.custom.plugins.dir", "")
    }

    val matrixMobilePluginsDir: String get() {
        // The system property is read on each access; if it is unset or empty this gives
        // root/plugins, otherwise e.g. /opt/x gives /opt/x/plugins.
        return if (getCustomPluginsDir().isEmpty()) {
            projectRootPath + File.separator + "plugins"
        } else getCustomPluginsDir() + File.separator + "plugins"
    }

    fun getPluginConfigJsonPath() = matrixMobilePluginsDir + File.separator + "pluginConfig.json"

    fun getSettingGradlePath() = projectRootPath + File.separator + "settings.gradle.kts"




    // MatrixMobileConfig.yaml, PluginConfig.yaml dir
    private fun getCustomConfigDir(): String {
        return System.getProperty("matrix.mobile.custom.config.dir", "")
    }
    val matrixMobileConfigYamlPath: String get() {
        // A custom config dir holds the YAML file directly, with no config subfolder appended.
        return if (getCustomConfigDir().isEmpty()) {
            getAppModulePath() + File.separator + "config" + File.separator + "MatrixMobileConfig.yaml"
        } else getCustomConfigDir() + File.separator + "MatrixMobileConfig.yaml"
    }
    fun getPluginConfigYamlPath(): String {
        return if (getCustomConfigDir().isEmpty()) {
            getAppModulePath() + File.separator + "config" + File.separator + "PluginConfig.yaml"
        } else getCustomConfigDir() + File.separator + "PluginConfig.yaml"
    }
}
