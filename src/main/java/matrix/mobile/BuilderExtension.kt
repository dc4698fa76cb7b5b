/*
 * Holds mutable build state as plain properties, each starting null or empty: config file handles
 * and their JSON text, parsed YAML maps, the active profile, release details, and maps of engine
 * versions and checksums.
 */
package matrix.mobile

import java.io.File
import java.util.LinkedHashMap

open class BuilderExtension {
    var matrixMobileConfigYamlFile: File? = null
    var matrixMobileConfigJson: String? = null

    var matrixMobileConfigYamlObj: LinkedHashMap<*, *>? = null

    var pluginConfigYamlFile: File? = null
    var pluginConfigJson: String? = null

    var matrixMobileConfig: LinkedHashMap<*, *>? = null

    var activeProfile: LinkedHashMap<*, *>? = null

    var active: String? = null

    var matrixMobileVersion: String = ""

    var releaseVersion: String? = null
    var releaseVersionCode: Int? = null
    var applicationName: String? = null
    var matrixMobileOutputFileName: String? = null
    var buildConfigJson: String? = null
    /**
     * linkedMapOf keeps entries in the order they were inserted.
     */
    var wsEngineVersions = linkedMapOf<String, String>()
    var wsEngineVersionJson: String? = null

    var localResourcesChecksum = linkedMapOf<String, String>()

}
