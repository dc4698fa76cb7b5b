/*
 * Reports plugins as Gson JSON arrays. getInstalledPlugin reads the module-to-version map embedded
 * in matrix-mobile-plugins.js and adds each entry's display name from that version's plugin.xml.
 * getAvailablePlugin scans the plugins directory, collects the plugin.xml of every version
 * directory, and can leave out modules that are already installed. setType copies the type field
 * from available entries onto installed ones. Modules in ModuleInfo.skipModules are left out of
 * both lists, and getAvailablePlugin calls getInstalledPlugin, so both need the JS file with its
 * metadata markers.
 */
package matrix.mobile.plugin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import groovy.util.Node
import groovy.xml.QName

import java.io.File

import matrix.mobile.Directories
import matrix.mobile.Utility

import org.gradle.api.DefaultTask

open class GetInformation : DefaultTask() {

    companion object {
        fun getInstalledPlugin(
            showMetaLog: Boolean,
            matrixMobilePluginsDir: String
        ): JsonArray {
            val pluginDir = File(matrixMobilePluginsDir)
            val jsFile = File(Directories.wwwPath + File.separator + "matrix-mobile-plugins.js")
            // Reading throws if the JS file is missing; the content is read whole and trimmed.
            val jsFileContent = jsFile.readText(Charsets.UTF_8).trim()
            // If a marker is absent, indexOf returns -1, so the substring below throws or takes
            // the wrong span; the slice also stops two characters before the BOTTOM marker.
            val startMetaIndex = jsFileContent.trim().indexOf(Division.startMetaStr)
            val endMetaIndex = jsFileContent.trim().indexOf(Division.endMetaStr)
            // The metadata JSON lies between the TOP and BOTTOM OF METADATA markers
            val metaJsonStr =
                jsFileContent.substring(startMetaIndex + Division.startMetaStr.length, endMetaIndex - 2)
            if (showMetaLog) println(metaJsonStr)
            // The metadata must be a JSON object whose values are version strings, e.g.
            // {"my-plugin":"1.0.0"}; any other shape throws here or at asString.
            val metaJsonObj = JsonParser.parseString(metaJsonStr).asJsonObject
            val jsonArr = JsonArray()
            metaJsonObj.keySet().forEach { module ->
                if (ModuleInfo.skipModules.any { it == module }) return@forEach
                val jsonObj = JsonObject()
                val version = metaJsonObj.get(module).asString
                jsonObj.addProperty("module", module)
                jsonObj.addProperty("version", version)
                // name is added only when the installed version's plugin.xml exists; the entry is
                // still listed without it.
                val xmlFile =
                    File("${pluginDir.absolutePath}/${module}/${version}/plugin.xml")
                if (xmlFile.exists()) {
                    val xmlParser = Utility.getXMLParser().parse(xmlFile)
                    // Takes the text of the first <name> element; a plugin.xml without one fails
                    // this cast.
                    val name = xmlParser?.getAt(QName.valueOf("name"))?.get(0) as Node
                    jsonObj.addProperty("name", name.children()[0] as String)
                }
                jsonArr.add(jsonObj)
            }
            return jsonArr
        }

        fun getAvailablePlugin(
            getAllPlugin: Boolean,
            matrixMobilePluginsDir: String
        ): JsonArray {
            val installedPlugin = getInstalledPlugin(false, matrixMobilePluginsDir)
            val pluginDir = File(matrixMobilePluginsDir)
            val jsonArr = JsonArray()
            // listFiles returns null when the directory is missing or unreadable, which yields an
            // empty array.
            pluginDir.listFiles()?.forEach { module ->
                if (ModuleInfo.skipModules.any { it == module.name }) return@forEach
                val jsonObj = JsonObject()
                var versionArr = JsonArray()
                var moduleName = ""
                var pluginType: String? = null
                // A top-level entry called lib is never reported, and plain files are skipped.
                if (module.name != "lib") {
                    if (!module.isDirectory) return@forEach
                    module.listFiles()?.forEach { versionDir ->
                        val xmlFile =
                            File("${pluginDir.absolutePath}/${module.name}/${versionDir.name}/plugin.xml")
                        if (xmlFile.exists()) {
                            val xmlParser = Utility.getXMLParser().parse(xmlFile)
                            val versionName = xmlParser?.attribute("version") as String
                            // Overwritten for each version, so the type from the last version
                            // directory visited wins; listFiles gives no guaranteed order.
                            pluginType = xmlParser.attribute("type") as String?
                            val name =
                                xmlParser.getAt(QName.valueOf("name"))?.get(0) as Node
                            versionArr.add(versionName)
                            // The display name comes from the first version visited that has a
                            // plugin.xml.
                            if (moduleName.isBlank()) moduleName = name.children()[0] as String
                        }
                    }
                    // A module whose version directories have no plugin.xml is still reported,
                    // with an empty version list and a blank name.
                    jsonObj.addProperty("module", module.name)
                    jsonObj.add("version", versionArr)
                    pluginType?.let { jsonObj.addProperty("type", it) }
                    jsonObj.addProperty("name", moduleName)
                    if (getAllPlugin) {
                        jsonArr.add(jsonObj)
                    } else {
                        // Unless getAllPlugin is true, modules in the installed list are dropped,
                        // matched by directory name.
                        if (!installedPlugin.any { installed ->
                                installed.asJsonObject.get("module").asString == module.name
                            }) {
                            jsonArr.add(jsonObj)
                        }
                    }
                }
            }
            return jsonArr
        }

        /**
         * Changes the installed objects in place and returns them in a new array; for each one,
         * only the first available entry with the same module name is checked.
         */
        fun setType(installedPlugin: JsonArray, availablePlugin: JsonArray): JsonArray {
            val finalJsonArray = JsonArray()
            installedPlugin.forEach {
                val module = it.asJsonObject.get("module").asString
                val filteredList = availablePlugin.filter { available ->
                    available.asJsonObject.get("module").asString == module
                }
                // getAvailablePlugin adds "type" only when plugin.xml declares one, so an entry
                // without it is passed on as it is.
                if (filteredList.isNotEmpty() && filteredList[0].asJsonObject.has("type")) {
                    val type = filteredList[0].asJsonObject.get("type").asString
                    println("type = $type")
                    it.asJsonObject.addProperty("type", type)
                }
                finalJsonArray.add(it)
            }
            return finalJsonArray
        }
    }
}
