/*
 * A Gradle task class whose methods read the matrix-mobile YAML config as JSON and build JSON
 * lists of plugins. getInstalledPlugin reads module-to-version pairs from a metadata block
 * embedded in matrix-mobile-plugins.js and adds each plugin's display name from its plugin.xml.
 * getAvailablePlugin scans the plugins directory for module and version folders and can drop
 * modules already installed. setType copies the "type" found in an available list onto matching
 * installed entries, so a caller builds both lists first and then passes them in.
 */
package matrix.mobile.etc

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.xml.QName
import java.io.File
import java.io.FileInputStream
import java.util.LinkedHashMap
import matrix.mobile.Directories
import matrix.mobile.Utility
import matrix.mobile.plugin.Division
import matrix.mobile.plugin.ModuleInfo
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.yaml.snakeyaml.Yaml

open class GetConfig: DefaultTask() {

    /**
     * Reads the matrix-mobile config YAML file.
     * @return the config converted to a JsonElement
     */
    @Internal
    fun getConfigJson(): JsonElement {
        val configFile = File(Directories.matrixMobileConfigYamlPath)
        // Loading into a LinkedHashMap keeps the YAML key order, and that order survives the Gson
        // round trip into the returned JsonElement.
        val yamlObj: Any = FileInputStream(configFile).use { fis ->
            Yaml().loadAs(fis, LinkedHashMap::class.java)
        }

        // to JSON
        return JsonParser.parseString(GsonBuilder().setPrettyPrinting().create().toJson(yamlObj, LinkedHashMap::class.java))
    }

    fun getInstalledPlugin(showMetaLog: Boolean, matrixMobilePluginsDir: String): JsonArray {
        val pluginDir = File(matrixMobilePluginsDir)
        // matrix-mobile-plugins.js
        val jsFile = File(Directories.wwwPath + File.separator + "matrix-mobile-plugins.js")
        // start and end of metadata index
        val jsFileContent = jsFile.readText().trim()
        // Both markers must be present; otherwise indexOf yields -1 and the substring bounds below
        // are wrong.
        val startMetaIndex = jsFileContent.trim().indexOf(Division.startMetaStr)
        val endMetaIndex = jsFileContent.trim().indexOf(Division.endMetaStr)
        // skip the start marker and drop the last two characters before the end marker
        val metaJsonStr = jsFileContent.substring((startMetaIndex + Division.startMetaStr.length), (endMetaIndex - "*/".length))
        if (showMetaLog)
            println(metaJsonStr)
        // The text between the markers must be a JSON object whose values are version strings,
        // since each is read with asString below.
        val metaJsonObj = JsonParser.parseString(metaJsonStr).asJsonObject

        val jsonArr = JsonArray()
        metaJsonObj.keySet().forEach { module ->
            if (ModuleInfo.skipModules.any { it == module }) {
                return@forEach
            }
            val jsonObj = JsonObject()
            val version = metaJsonObj[module].asString
            jsonObj.addProperty("module", module)
            jsonObj.addProperty("version", version)
            val xmlFile = File(pluginDir.absolutePath + "/$module/$version/plugin.xml")

            if (xmlFile.exists()) {
                val xmlParser = Utility.getXMLParser().parse(xmlFile)
                // The first child of the first <name> element is cast to String, so plugin.xml
                // needs a <name> holding text.
                val nameNode = xmlParser?.getAt(QName.valueOf("name"))?.get(0) as Node
                val name = nameNode.children()[0] as String
                jsonObj.addProperty("name", name)
            }

            jsonArr.add(jsonObj)
        }

        return jsonArr
    }

    /**
     * With getAllPlugin false, a module is dropped when its name appears in the installed list,
     * whatever the versions. getInstalledPlugin is called with logging off, so the plugins JS file
     * must be readable here too.
     */
    fun getAvailablePlugin(getAllPlugin: Boolean, matrixMobilePluginsDir: String): JsonArray {
        val installedPlugin = getInstalledPlugin(false, matrixMobilePluginsDir)

        val pluginDir = File(matrixMobilePluginsDir)
        val jsonArr = JsonArray()

        pluginDir.listFiles()?.forEach { module ->
            val jsonObj = JsonObject()
            val versionArr = JsonArray()
            var moduleName = ""
            var pluginType: String? = null

            // The lib folder and plain files are not treated as modules.
            if (module.name != "lib" && module.isDirectory) {
                // Each child of a module folder is taken as a version, but only those holding
                // plugin.xml add to the result.
                module.listFiles()?.forEach { version ->
                    val xmlFile = File(pluginDir.absolutePath + "/${module.name}/${version.name}/plugin.xml")

                    if (xmlFile.exists()) {
                        val xmlParser = Utility.getXMLParser().parse(xmlFile)
                        // The listed version comes from plugin.xml's version attribute, not the
                        // folder name.
                        val versionName = xmlParser?.attribute("version") as String
                        // Reassigned for each version, so the type of the last version visited
                        // wins; listFiles gives no guaranteed order.
                        pluginType = xmlParser.attribute("type") as String?
                        val name = xmlParser.getAt(QName.valueOf("name"))?.get(0) as Node

                        versionArr.add(versionName)

                        // The display name is taken from the first version that has plugin.xml.
                        if (moduleName.isBlank()) {
                            moduleName = name.children()[0] as String
                        }
                    }
                }

                // A module with no plugin.xml in any version is still added, with an empty version
                // array and an empty name.
                jsonObj.addProperty("module", module.name)
                jsonObj.add("version", versionArr)

                pluginType?.let {
                    jsonObj.addProperty("type", it)
                }

                jsonObj.addProperty("name", moduleName)

                // return all available plugin
                if (getAllPlugin) {
                    jsonArr.add(jsonObj)
                } else {
                    // return only plugin not yet installed
                    val isInstalled = installedPlugin.any { it.asJsonObject["module"].asString == module.name }

                    if (!isInstalled) {
                        jsonArr.add(jsonObj)
                    }
                }
            }
        }

        return jsonArr
    }

    /**
     * Keeps the installed order and returns the same element objects, so adding "type" also
     * changes the objects inside the installedPlugin array passed in.
     */
    fun setType(installedPlugin: JsonArray, availablePlugin: JsonArray): JsonArray {
        val finalJsonArray = JsonArray()

        installedPlugin.forEach { element ->
            val module = element.asJsonObject["module"].asString

            val filteredList = availablePlugin.filter { plugin -> plugin.asJsonObject["module"].asString == module }

            // Uses the first available entry with the same module; one without "type", which
            // getAvailablePlugin leaves out when plugin.xml declares none, is passed on as it is.
            if (filteredList.isNotEmpty() && filteredList[0].asJsonObject.has("type")) {
                val type = filteredList[0].asJsonObject["type"].asString
                println("type = $type")
                element.asJsonObject.addProperty("type", type)
            }

            finalJsonArray.add(element)
        }

        return finalJsonArray
    }
}
