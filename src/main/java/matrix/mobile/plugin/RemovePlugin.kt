/*
 * Removes an installed plugin from the Android app project by undoing what the android part of its
 * plugin.xml added. init finds the installed version and that version's android platform node,
 * then runs a fixed chain of delete and pull steps. Each step returns the absolute paths it
 * deleted or rewrote, and init gathers them into one list that can be committed and pushed. The
 * plugin package is read from <pluginsDir>/<module>/<version>/, while project locations come from
 * Directories. pullConfigJson keeps, for each permission, dependency and gradle plugin, the list
 * of plugins that use it, so a shared entry is stripped only when its last user goes. Each file
 * deletion is guarded by isInsideDir against the base directory the path was built from.
 */
package matrix.mobile.plugin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import groovy.util.Node
import groovy.util.NodeList
import groovy.util.XmlNodePrinter
import groovy.xml.QName

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.PrintWriter
import java.nio.charset.Charset
import java.util.Locale

import matrix.mobile.Directories
import matrix.mobile.Logger
import matrix.mobile.Utility
import matrix.mobile.plugin.model.ConfigJson
import matrix.mobile.vcs.git.GitCommit
import matrix.mobile.vcs.git.GitPush

import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * Holds no fields; every step reads and writes project files through Directories paths, so a step
 * sees whatever the steps before it wrote.
 */
open class RemovePlugin : BasePlugin() {

    /**
     * The plugin argument is the module name as it is listed among installed plugins. The project
     * properties read here are vcsPush, commitMessage, id, pin and destDir. A module that is not
     * installed only prints a notice, while a module whose installed path fails checkValidPlugin
     * throws GradleException.
     */
    fun init(plugin : String, matrixMobilePluginsDir : String, target: Project) {
        val installedPlugin = GetInformation.getInstalledPlugin(false, matrixMobilePluginsDir)
        // Both sides are trimmed, so a listed name "camera " matches the argument "camera".
        val filteredJson : JsonElement? = installedPlugin.firstOrNull {
            it.asJsonObject.get("module").asString.trim() == plugin.trim()
        }

        if(filteredJson != null) {
            // The version picks which <module>/<version> folder of the plugins directory is read
            // by all later steps.
            val installedVersion : String = filteredJson.asJsonObject?.get("version")?.asString!!
            println("module = ${plugin}, installedVersion = $installedVersion")

            // Only the exact string "true" turns on commit and push. Any other value, or a missing
            // property, leaves the changes on disk uncommitted.
            var vcsPush = if(target.hasProperty("vcsPush")) (target.property("vcsPush") as String) == "true" else false
            // Without the property, plugin "camera" gives the message "camera is Removed.".
            var commitMessage = if(target.hasProperty("commitMessage")) (target.property("commitMessage") as String) else "${plugin} is Removed."

            val path = getModulePath(matrixMobilePluginsDir, plugin, installedVersion)
            Logger.d("[removePlugin] path: $path")

            if(checkValidPlugin(path)) {
                val removedFileList = ArrayList<String>()
                // This is null when plugin.xml has no android platform. Node-driven work is then
                // skipped, but deleteJS, the top-level js-modules in pullJS, the license read and
                // the manifest rewrite in pullConfig still run.
                val androidNode = getAndroidNode(plugin, installedVersion, matrixMobilePluginsDir)

               // The build directory is removed before anything else, and its paths never enter
               // removedFileList, so it is not part of the commit.
               deleteBuildDir()
               // The order matters where steps share files. deleteJS and pullJS both work under
               // www; pullDependencies and pullGradlePlugin rewrite the same build file and config
               // JSON, each reading what the step before it wrote. The same path can be added more
               // than once.
               removedFileList.addAll(deleteSource(androidNode))
               removedFileList.addAll(deleteResource(androidNode, plugin, installedVersion, matrixMobilePluginsDir))
               removedFileList.addAll(deleteLibrary(androidNode))
               removedFileList.addAll(deleteLicenseFile(androidNode, plugin, installedVersion, matrixMobilePluginsDir))
               removedFileList.addAll(pullConfig(androidNode, plugin))
               removedFileList.addAll(deleteJS(plugin, installedVersion, matrixMobilePluginsDir))
               removedFileList.addAll(pullJS(androidNode, plugin, installedVersion, matrixMobilePluginsDir))
               removedFileList.addAll(pullDependencies(androidNode, plugin))
               removedFileList.addAll(pullGradlePlugin(androidNode, plugin))
               removedFileList.addAll(pullNativeCode(androidNode))


                if (vcsPush) {
                    val userID = if(target.hasProperty("id")) (target.property("id") as String) else null
                    val userPIN = if(target.hasProperty("pin")) (target.property("pin") as String) else null

                    println("#######  removedFile  ##########" )
                    for(removedFile in removedFileList) {
                        println(removedFile)
                    }
                    println("##############################" )


                    // Paths in removedFileList are absolute; destDir only picks the repository to
                    // commit in and defaults to Directories.gitDirPath.
                    var destDirectory = if(target.hasProperty("destDir")) (target.property("destDir") as String) else Directories.gitDirPath
                    // Commit comes before push. userID and userPIN stay null when the id or pin
                    // properties are absent.
                    GitCommit.commitFiles(destDirectory, commitMessage, removedFileList)
                    GitPush.pushAll(destDirectory, userID, userPIN)
                }

            } else {
                throw GradleException("not found plugin. (${path})" )
            }
        } else {
            println("## $plugin is not added in your project.")
        }
    }

    // ====================  Delete Source ===========================================
    fun deleteSource(androidNode: Node?) : ArrayList<String> {
        // For each source-file element, deletes the base name of src under a directory chosen by
        // target-dir. A "src/..." target goes under srcJavaPath with "src/" stripped, and a
        // "res..." target goes under srcHomePath unchanged. Any other target-dir is ignored. For
        // example, src "src/android/Foo.java" with target-dir "src/com/example" gives
        // srcJavaPath/com/example/Foo.java. The path is recorded whether or not a file was there.
        val deletedFileList = ArrayList<String>()
        println("deleteSource")


        if(androidNode != null) {
            // getAt with a QName returns the direct children of that name, so nested elements of
            // the same name are not visited.
            androidNode.getAt( QName.valueOf("source-file") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val src = node.attribute("src") as String
                    var targetDir = node.attribute("target-dir") as String

                    if(targetDir.startsWith("src")) {
                        targetDir = targetDir.replaceFirst("src/", "")
                        println("src = ${src}")
                        println("target-dir = ${targetDir}")

                        var targetSrc = Directories.srcJavaPath
                        val deleteFilePath = targetSrc + File.separator + targetDir +
                                File.separator + src.substring(src.lastIndexOf("/") + 1, src.length)
                        val deleteFile = File(deleteFilePath)

                        // A target-dir containing ".." that resolves outside the base, or onto the
                        // base itself, is skipped and not recorded.
                        if(isInsideDir(targetSrc, deleteFile)) {
                            deleteFile.delete()
                            deletedFileList.add(deleteFile.absolutePath)
                        }
                    } else if(targetDir.startsWith("res")) {
                        val deleteFilePath = Directories.srcHomePath + File.separator + targetDir +
                                File.separator + src.substring(src.lastIndexOf("/") + 1, src.length)
                        val deleteFile = File(deleteFilePath)

                        if(isInsideDir(Directories.srcHomePath, deleteFile)) {
                            deleteFile.delete()
                            deletedFileList.add(deleteFile.absolutePath)
                        }
                    }
                }
            }
        }
        return deletedFileList
    }
    // ====================  //Delete Source ===========================================


    // ====================  Delete Resource ===========================================
    fun deleteResource(androidNode: Node?, moduleName: String, moduleVersion: String,matrixMobilePluginsDir : String): ArrayList<String> {
        // For each resource-file element there are three cases. A jar or aar is removed from the
        // app module at target. A src that is a directory in the plugin package removes each of
        // its top-level entries by name from srcHomePath/target. Any other src removes
        // srcHomePath/target itself. Only paths that exist and sit inside the matching base are
        // deleted and recorded.
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "deleteResource")
        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("resource-file") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val src = node.attribute("src") as String
                    val targetFile = node.attribute("target") as String


                    val deleteFileArr : ArrayList<File>  = ArrayList<File>()
                    // The guard base must match the directory the path is built from below, or
                    // every jar and aar would fail the check.
                    val baseDir = if(src.endsWith("aar") || src.endsWith("jar")) Directories.getAppModulePath() else Directories.srcHomePath

                    if(src.endsWith("aar") || src.endsWith("jar")) {
                        deleteFileArr.add(File(Directories.getAppModulePath() + File.separator + targetFile))
                    } else {
                        val packagePath = matrixMobilePluginsDir + "/${moduleName}/${moduleVersion}/" + src
                        val packageFile = File(packagePath)
                        println("${packageFile.absolutePath} isDirectory :: ${packageFile.isDirectory}")
                        // Entries are listed from the plugin's own copy, so the names removed from
                        // the project are exactly the names the plugin shipped. For example,
                        // res/values holding strings.xml gives srcHomePath/<target>/strings.xml.
                        if(packageFile.isDirectory) {
                            packageFile.listFiles()?.let {
                                it.forEach {
                                    var fileName = it.absolutePath
                                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length)
                                    println("delete target = ${Directories.srcHomePath + File.separator + targetFile + File.separator + fileName}")
                                    deleteFileArr.add(File(Directories.srcHomePath + File.separator + targetFile + File.separator + fileName ))
                                }
                            }
                        } else {
                            deleteFileArr.add(File(Directories.srcHomePath + File.separator + targetFile))
                        }
                    }


                    deleteFileArr.forEach {
                        if(it.exists() && isInsideDir(baseDir, it)) {
                            it.delete()
                            deletedFileList.add(it.absolutePath)
                        }
                    }

                }
            }
        }

        return deletedFileList
    }
    // ====================  //Delete Resource ===========================================

    // ====================  Delete Library ===========================================
    fun deleteLibrary(androidNode: Node?) : ArrayList<String> {
        // Each lib-file is identified only by the base name of its src, which is looked up in the
        // app module's libs directory. It is deleted and recorded only when it exists and lies
        // inside that directory.
        val deletedFileList = ArrayList<String>()


        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("lib-file") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val src = node.attribute("src") as String
                    var srcFileName = src.substring(src.lastIndexOf("/") + 1, src.length)

                    val deleteFile = File(Directories.getAppModuleLibsPath() + File.separator + srcFileName)
                    if(deleteFile.exists() && isInsideDir(Directories.getAppModuleLibsPath(), deleteFile)){
                        deleteFile.delete()
                        deletedFileList.add(deleteFile.absolutePath)
                    }
                }
            }
        }
        return deletedFileList
    }
    // ====================  //Delete Library ===========================================

    // ====================  Pull License File ===========================================
    fun deleteLicenseFile(androidNode: Node?, moduleName: String, moduleVersion: String,matrixMobilePluginsDir : String) : ArrayList<String> {
        // Cuts the text of each licenseFile element of the plugin out of www/license.html.
        // license.html must exist, because it is read before the android node is checked.
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "deleteLicenseFile")


        val licenseFile= File(Directories.wwwPath + File.separator + "license.html")
        // Here the file is read only to skip all work when it is empty or whitespace. The loop
        // below rereads it.
        val licenseFileContent = licenseFile.readText(Charsets.UTF_8).trim()

        if(licenseFileContent.length > 0 && androidNode != null) {
            androidNode.getAt( QName.valueOf("licenseFile") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val src : String = node.attribute("src") as String


                    val srcFile = File(matrixMobilePluginsDir + "/${moduleName}/${moduleVersion}/" + src)
                    // Read again for each licenseFile, so every pass starts from the last one's
                    // result, and framed by newlines, so a first or last block is found too.
                    val licenseFileContent = "\n" + licenseFile.readText(Charsets.UTF_8).trim() + "\n"
                    val srcFileContent = "\n" + srcFile.readText(Charsets.UTF_8).trim() + "\n"
                    // The last occurrence is cut, so when two plugins ship identical text, one
                    // copy is kept. For example, "\nA\n\nB\n" with block "\nB\n" found at index 3
                    // leaves "\nA\n", which trims to "A".
                    val srcFileLastIndex = licenseFileContent.lastIndexOf(srcFileContent)

                    val startContent = licenseFileContent.substring(0, srcFileLastIndex)
                    val endContent = licenseFileContent.substring(srcFileLastIndex + srcFileContent.length, licenseFileContent.length)
                    // Trimming drops the framing newlines that were added only for matching.
                    val finalContent = (startContent + endContent).trim()

                    licenseFile.writeText(finalContent, Charsets.UTF_8)
                    deletedFileList.add(licenseFile.absolutePath)
                }
            }
        }
        return deletedFileList
    }

    // ====================  //Pull License File ===========================================

    // ====================  Pull config ===========================================
    fun pullConfig(androidNode: Node?, moduleName: String): ArrayList<String> {
        // Each config-file element is handled by its target. PluginConfig.yaml loses entries by
        // feature name. AndroidManifest.xml loses the matching children of its parent element. Any
        // other target is parsed from srcHomePath, edited and written at once. The manifest is
        // parsed once up front and always written back at the end, even when nothing was removed.
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "pullConfig")


        // This is shared in-memory state of YamlProvider. Removing from its plugins list changes
        // what is dumped here and what any later reader of YamlProvider sees.
        var pluginConfigYaml = YamlProvider.pluginConfigYaml
        val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
        var manifestXML = Utility.getXMLParser().parse(manifestFile)
        // Only uses-permission children set this; other elements pass the removal check whatever
        // value it holds.
        var isDeleteTarget = false


        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("config-file") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val target = node.attribute("target") as String


                    if(target == "PluginConfig.yaml") {
                        val nodeFeatureArr = node.getAt( QName.valueOf("feature") )

                        if(nodeFeatureArr != null) {
                            nodeFeatureArr.forEach {
                                val featureNode : Node = it as Node
                                val featureName : String = featureNode.attribute("name") as String
                                // The config is expected to have a "plugins" list of maps, each
                                // with a "name" key.
                                val plugins = pluginConfigYaml?.get("plugins")!! as MutableList<Any>

                                val filteredPlugin = plugins.firstOrNull {
                                    (it as LinkedHashMap<*, *>).get("name") == featureName
                                } as LinkedHashMap<String, Any>?


                                if (filteredPlugin != null) {
                                    // Only the first entry with that name is removed; a duplicate
                                    // entry with the same name stays.
                                    plugins.remove(filteredPlugin)
                                    println(" Remove : $featureName")


                                    // The whole YAML is dumped once for each removed feature.
                                    FileWriter(YamlProvider.pluginConfigYamlPath).use { YamlProvider.yaml.dump(pluginConfigYaml, it) }
                                }
                            }

                            // getAt returns a list rather than null here, so the YAML path is
                            // recorded for every PluginConfig.yaml target, even when no feature
                            // matched.
                            deletedFileList.add(YamlProvider.pluginConfigFileAbsolutePath)
                        }


                    } else if(target == "AndroidManifest.xml") {
                        val nodeParent = (node.attribute("parent") as String).split("/")
                        // A parent such as "/manifest/application" yields "application".
                        val targetName = nodeParent.get(nodeParent.size-1)


                        // "manifest" and "*" select the root. Any other name selects the first
                        // direct child of the root with that name, matched case-sensitively.
                        val targetNode : Node = when {
                            (targetName.lowercase(Locale.getDefault()) == "manifest") -> {manifestXML
                            } ;
                            (targetName.lowercase(Locale.getDefault()) == "*")  -> {manifestXML
                            } ;
                            else -> { manifestXML?.getAt( QName.valueOf(targetName) )?.get(0) as Node}
                        }


                        node.children().forEach {
                            val featureNode : Node = it as Node
                            val deleteNodeArr = ArrayList<Node>()
                            // An element is identified by its tag plus the value of an attribute
                            // whose key ends in "name", such as android:name.
                            val deleteName = getName(featureNode.attributes())
                            println(deleteName)

                            if(featureNode.name() == "uses-permission") {
                                val name = getName(featureNode.attributes())!!
                                // This returns true only when this module was the last plugin
                                // listed for that permission in the config JSON.
                                isDeleteTarget =  pullConfigJson("permissions", name, moduleName, deletedFileList)
                            }

                            // A permission is removed only when no other plugin still uses it;
                            // any other element of the plugin is always removed.
                            if(isDeleteTarget || featureNode.name() != "uses-permission") {
                                // Matches are collected first and removed after the loop, so the
                                // children list is not changed while it is being iterated.
                                targetNode.children().forEach {
                                    val deleteNode = it as Node

                                    // When neither side has a name attribute, both names are null
                                    // and compare equal, so every same-tag child without a name is
                                    // removed.
                                    if(deleteNode.name() == featureNode.name() && getName(deleteNode.attributes()) == deleteName) {
                                        println("Remove : $deleteName")
                                        deleteNodeArr.add(deleteNode)
                                    }
                                }

                                if(deleteNodeArr.isNotEmpty()) {
                                    deleteNodeArr.forEach {
                                        targetNode.remove(it)
                                    }
                                }
                            }
                        }

                        // The manifest path is recorded once per AndroidManifest.xml config-file,
                        // even if nothing matched.
                        deletedFileList.add(manifestFile.absolutePath)
                    } else {
                        val nodeParent = (node.attribute("parent") as String).split("/")
                        val targetName = nodeParent.get(nodeParent.size-1)
                        // The target is a path relative to srcHomePath, and that file is parsed as
                        // XML.
                        val miscFile = File(Directories.srcHomePath + File.separator + target)
                        var miscXML = Utility.getXMLParser().parse(miscFile)


                        val targetNode : Node = when {
                            (targetName.lowercase(Locale.getDefault()) == "manifest") -> {miscXML} ;
                            (targetName.lowercase(Locale.getDefault()) == "*")  -> {miscXML} ;
                            else -> { miscXML?.getAt( QName.valueOf(targetName) )?.get(0) as Node}
                        }


                        node.children().forEach {
                            val featureNode : Node = it as Node
                            val deleteNodeArr = ArrayList<Node>()
                            val deleteName = getName(featureNode.attributes())
                            println(deleteName)


                            targetNode.children().forEach {
                                val deleteNode = it as Node

                                if(deleteNode.name() == featureNode.name() && getName(deleteNode.attributes()) == deleteName) {
                                    println("remove node : $deleteName")
                                    deleteNodeArr.add(deleteNode)
                                }
                            }

                            if(deleteNodeArr.isNotEmpty()) {
                                deleteNodeArr.forEach {
                                    targetNode.remove(it)
                                }
                            }
                        }

                        // The file is replaced by a print of the edited node tree, not by its
                        // original text, so its layout can differ from before.
                        PrintWriter(FileWriter(miscFile)).use { stringWriter ->
                            val stringPrinter = XmlNodePrinter(stringWriter)
                            stringPrinter.setPreserveWhitespace(true);
                            stringPrinter.print(miscXML);
                        }

                        deletedFileList.add(miscFile.absolutePath)
                    }
                }
            }
        }

        // This runs after all config-file elements, so every manifest edit above is written in a
        // single pass.
        PrintWriter(FileWriter(manifestFile)).use { manifestWriter ->
            val stringPrinter = XmlNodePrinter(manifestWriter)
            stringPrinter.setPreserveWhitespace(true);
            stringPrinter.print(manifestXML);
        }

        return deletedFileList
    }

    /**
     * The config JSON has three arrays: permissions, gradle_plugin and dependencies. Each entry
     * has the form {"name": <item>, "plugin": [{"name": <plugin>}, ...]}. This drops moduleName
     * from the entry named module in the section node, and removes the entry once its plugin list
     * is empty. It returns true only in that last case and false for an unknown section, a missing
     * entry, or a plugin that is not listed.
     */
    private fun pullConfigJson(node: String, module : String,
                               moduleName : String,
                               deletedFileList : ArrayList<String>? = null) : Boolean {

        println(    "#######################")
        println(    "pullConfigJson")

        val configFile = File(Directories.getPluginConfigJsonPath())
        // An absent file is created empty so the reader below always has something to open.
        if(!configFile.exists()) {
            configFile.createNewFile()
        }
        var isModified = false
        var isDeleteTarget = false

        // A freshly created empty file makes fromJson return null; it then holds empty lists.
        var configJson = BufferedReader(FileReader(configFile)).use { Gson().fromJson(it, ConfigJson::class.java) }
            ?: ConfigJson(JsonArray(), JsonArray(), JsonArray())
        var nodeJsonArr : JsonArray? = null
        // Any section name other than the three handled leaves nodeJsonArr null, so nothing is
        // changed and false is returned.
        when(node) {
            "permissions" -> {
                nodeJsonArr = configJson.permissions
            }

            "gradle_plugin" -> { nodeJsonArr = configJson.gradle_plugin }
            "dependencies" -> { nodeJsonArr = configJson.dependencies }
        }


        if(nodeJsonArr != null) {
            var moduleJsonFiltered = nodeJsonArr.firstOrNull {
                it.asJsonObject.get("name").asString == module
            }

            if(moduleJsonFiltered == null) {
                println("   ***   {${node}}  {$module} is not exists. Ignore...   ***")
            } else {
                val pluginJsonArr = moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray
                val pluginJsonFiltered = pluginJsonArr.firstOrNull {
                    it.asJsonObject.get("name").asString == moduleName
                }


                if(pluginJsonFiltered == null) {
                    println("   ***   {${node}}  {$module}  {plugin} does not include {${moduleName}}. Ignore...   ***")
                } else {
                    println("   ***   {${node}}  {$moduleName}   {plugin} - {${moduleName}} is exists. Deleting...   ***")

                    // JsonArray.remove compares by equals, and JsonObject equality compares
                    // members. Only an element exactly equal to {"name": moduleName} is removed;
                    // one with extra fields stays.
                    val pluginJsonObj: JsonObject = JsonObject()
                    pluginJsonObj.addProperty("name", moduleName)

                    val jsonArr = moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray
                    jsonArr.remove(pluginJsonObj)

                    // For example, with plugins [{"name":"a"},{"name":"b"}], removing "b" leaves
                    // one entry and returns false. Removing "a" later empties the list, drops the
                    // entry and returns true.
                    if(jsonArr.size() == 0) {
                        nodeJsonArr.remove(moduleJsonFiltered)
                        isDeleteTarget = true
                    }

                    isModified = true
                }
            }
        }


        // The file is rewritten and its path recorded only when a plugin name was actually
        // removed.
        if(isModified) {
            val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()
            val jsonStr : String = gson.toJson(configJson)
            configFile.writeText(jsonStr)

            if(deletedFileList != null) {
                deletedFileList.add(configFile.absolutePath)
            }
        }


        return isDeleteTarget
    }
    // ====================  //Pull config ===========================================


    // ====================  Pull JS ===========================================
    fun deleteJS(moduleName: String, moduleVersion: String,matrixMobilePluginsDir : String): ArrayList<String> {
        // Deletes the www plugins directory named by the lower-cased id attribute of plugin.xml;
        // for example, id "Foo.Bar" maps to plugins/foo.bar. The recorded paths are the files
        // found inside before deletion.
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "deleteJS")


        val filePath = matrixMobilePluginsDir + "/${moduleName}/${moduleVersion}/plugin.xml"
        var node = Utility.getXMLParser().parse(filePath)
        val id = node?.attribute("id") as String
        val moduleDir = id.lowercase(Locale.getDefault())

        val deleteFile = File(
            Directories.getWwwPluginsPath()
                    + File.separator + moduleDir
        )



        // A path that resolves onto the plugins directory itself or outside it returns an empty
        // list, and nothing is deleted.
        if(!isInsideDir(Directories.getWwwPluginsPath(), deleteFile)) {
            return deletedFileList
        }

        // The files are listed first because after deleteRecursively there is nothing left to
        // list, and the commit needs each removed path.
        Utility.getFileListRecursively(deleteFile, deletedFileList)



        if(deleteFile.exists()) {
            deleteFile.deleteRecursively()
        }


        return deletedFileList
    }

    /**
     * Passes every js-module of plugin.xml, both top-level and under the android platform, to
     * removeJS, which edits www/matrix-mobile-plugins.js. That file's path is returned even when
     * there is no js-module.
     */
    fun pullJS(androidNode: Node?, moduleName: String, moduleVersion: String,matrixMobilePluginsDir : String): ArrayList<String> {
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "pushJS")


        val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()


        val filePath = matrixMobilePluginsDir + "/${moduleName}/${moduleVersion}/plugin.xml"
        val node = Utility.getXMLParser().parse(filePath)
        val id = node?.attribute("id") as String
        val version = node?.attribute("version") as String
        // pluginID, the lower-cased id, builds the file path, while the original-case id matches
        // module ids and metadata keys.
        val pluginID = id.lowercase(Locale.getDefault())


        node?.getAt( QName.valueOf("js-module") )?.let {
            it.forEach {
                val moduleNode = it as Node

                removeJS(moduleNode, gson, pluginID, id, version)
            }
        }



        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("js-module") )?.let {
                it.forEach {
                    val moduleNode = it as Node

                    removeJS(moduleNode, gson, pluginID, id, version)
                }
            }
        }

        deletedFileList.add(Directories.wwwPath + File.separator + "matrix-mobile-plugins.js")

        return deletedFileList
    }

    /**
     * Removes one js-module from matrix-mobile-plugins.js. Its entry, id "<id>.<name>", goes from
     * the module array, and the plugin id goes from the metadata object. The file edit sits inside
     * the loop over the js-module's children. It runs once per child element, and not at all for a
     * js-module without children; after the first pass, later passes find nothing more to remove.
     */
    private fun removeJS(moduleNode : Node, gson : Gson, pluginID : String , id : String, version : String) {
        val moduleJsonObj = HashMap<String, Any>()
        val src = moduleNode.attribute("src") as String?
        val name = moduleNode.attribute("name") as String
        val file = "plugins/${pluginID}/${src}"
        val clobberArr = ArrayList<String>()
        val mergeArr = ArrayList<String>()

        moduleNode.children().forEach {
            val jsNode = it as Node
            val key = jsNode.name() as String


            when(key) {
                "clobbers" -> {
                    clobberArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj.put(key, clobberArr.toString())
                    println(clobberArr.toString())
                }

                "merges" -> {
                    mergeArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj.put(key, mergeArr.toString())
                }

                "runs" -> {
                    moduleJsonObj.put(key, true)
                }

                else -> {
                    moduleJsonObj.put(key, jsNode.attribute("target") as String)
                }
            }
            moduleJsonObj["pluginId"] = pluginID
            moduleJsonObj["file"] = file
            moduleJsonObj["id"] = id+"."+name


            // The file is reread on each pass, so each pass starts from the last write.
            val jsFile= File(Directories.wwwPath + File.separator + "matrix-mobile-plugins.js")
            val jsFileContent = jsFile.readText(Charsets.UTF_8).trim()

            val startIndex = jsFileContent.indexOf(Division.startModuleStr)
            val endIndex = jsFileContent.indexOf(Division.endModuleStr)
            // The slice starts right after the "// TOP OF MODULE" marker and ends just before
            // "// BOTTOM OF MODULE". If either marker is missing, indexOf returns -1 and the
            // substring throws.
            val moduleJsonStr = jsFileContent.substring(startIndex + Division.startModuleStr.length, endIndex)

            var finalModuleStr = ""

            when(src) {
                // A js-module without src has no module array entry, so its module block is kept
                // exactly as read.
                null -> {
                    finalModuleStr = moduleJsonStr
                }

                else -> {
                    val parser = JsonParser()
                    // The last two characters are dropped, the same ";\n" tail this method writes
                    // after the array, so that the rest parses as a JSON array.
                    val moduleJsonArr =  parser.parse(moduleJsonStr.substring(0, moduleJsonStr.length-2)).asJsonArray

                    var deleteArr = ArrayList<JsonElement>()

                    for (moduleJson in moduleJsonArr) {
                        val jsonObj = moduleJson.asJsonObject
                        // For example, id "foo.Bar" with name "Camera" matches entries whose id is
                        // "foo.Bar.Camera".
                        if(jsonObj.get("id").asString == id+"."+name) {
                            deleteArr.add(moduleJson)
                        }
                    }

                    // Matches are removed after the scan so the array is not changed while it is
                    // being iterated.
                    for(deleteObj in deleteArr) {
                        moduleJsonArr.remove(deleteObj)
                    }

                    finalModuleStr = gson.toJson(moduleJsonArr)
                }
            }


            val startMetaIndex = jsFileContent.trim().indexOf(Division.startMetaStr)
            val endMetaIndex = jsFileContent.trim().indexOf(Division.endMetaStr)
            // The start skips "// TOP OF METADATA". The end is pulled back by 2 to
            // drop the trailing ";\n" before parsing as a JSON object. The indices come from the
            // trimmed content and are applied to the trimmed content, which agree because the
            // content was already trimmed.
            val metaJsonStr = jsFileContent.substring(startMetaIndex + Division.startMetaStr.length, endMetaIndex-2)
            println(metaJsonStr)
            val metaJsonObj = JsonParser().parse(metaJsonStr).asJsonObject
            // Metadata is keyed by the original-case plugin id. Removing a key that is absent
            // leaves the object unchanged.
            metaJsonObj.remove(id)
            val jsMetaStr = gson.toJson(metaJsonObj)

            // The file is rebuilt from four kept slices and two rebuilt blocks. The slices run
            // from the start through the module marker, from the end-module marker through the
            // metadata marker, and from the end-metadata marker onward. Because the content was
            // trimmed, leading and trailing whitespace of the file is not kept.
            val jsStrStart = jsFileContent.substring(0, startIndex + Division.startModuleStr.length)
            val jsStrMid = jsFileContent.substring(endIndex , startMetaIndex + Division.startMetaStr.length)
            val jsStrEnd = jsFileContent.substring(endMetaIndex, jsFileContent.length)

            var jsOutStr = if(src == null) {
                jsStrStart + finalModuleStr + jsStrMid + "\n" + jsMetaStr + ";\n" + jsStrEnd
            } else {
                jsStrStart + "\n" + finalModuleStr + ";\n" + jsStrMid + "\n" + jsMetaStr + ";\n" + jsStrEnd
            }

            jsFile.writeText(jsOutStr, Charsets.UTF_8)
        }
    }
    // ==================== //Pull JS ===========================================


    // ====================  Pull dependencies ===========================================
    fun pullDependencies(androidNode: Node?, moduleName: String): ArrayList<String> {
        // For each dependencies element, finds the build file, build.gradle or else
        // build.gradle.kts, and takes the block between the Division gradle markers. It checks
        // whether any line there declares module as group:artifact. The declaration is removed
        // only if it is present and pullConfigJson reports this plugin as its last user.
        var isKotlinDsl = false
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "pullDependencies")



        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("dependencies") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val module = (node.attribute("module") as String)
                    val version = (node.attribute("version") as String)

                    var buildFile = File(Directories.getAppModulePath()  + File.separator + "build.gradle")
                    if(!buildFile.exists()) {
                        buildFile = File(Directories.getAppModulePath()  + File.separator + "build.gradle.kts")
                        isKotlinDsl = true
                    }
                    // The whole build file is trimmed, so the rewrite below drops its leading and
                    // trailing whitespace.
                    val buildFileContent = buildFile.readText(Charsets.UTF_8).trim()

                    val startIndex = buildFileContent.indexOf(Division.startModuleGradleStr)
                    val endIndex = buildFileContent.indexOf(Division.endModuleGradleStr)

                    var moduleStr = buildFileContent.substring(startIndex+Division.startModuleGradleStr.length, endIndex).trim()
                    println("module String = " + moduleStr)
                    var isExists = false

                    // For example, "implementation 'com.a:lib:1.0'" ends in a single quote and
                    // splits to "com.a:lib:1.0", giving "com.a:lib". The Kotlin form
                    // implementation("com.a:lib:1.0") ends in ')' and so is split on double
                    // quotes.
                    for(dependencyLine in moduleStr.split("\n")) {
                        try {
                            val dependencyStr = dependencyLine.trim()

                            var quoteChar = "\""
                            if(dependencyStr.endsWith("'")) {
                                quoteChar = "'"
                            }

                            val parsedArray = dependencyStr.split(quoteChar)[1].split(":")

                            if((parsedArray[0] + ":" + parsedArray[1]) == module.trim()) {
                                isExists = true
                            }
                        } catch(e: IndexOutOfBoundsException) {
                            println("exclude :: ${it}")
                        }
                    }

                    if(isExists) {
                        val deleteTarget = pullConfigJson("dependencies", module, moduleName, deletedFileList)

                        if(deleteTarget) {
                            // Only an exact text match is removed: "implementation (\"m:v\")" in
                            // Kotlin, with a space before the parenthesis, or "implementation
                            // 'm:v'" in Groovy. Any other spelling is left in the block.
                            if (isKotlinDsl) {
                                moduleStr = moduleStr.replace("implementation (\"${module}:${version}\")", "").trim()
                            } else {
                                moduleStr = moduleStr.replace("implementation '${module}:${version}'", "").trim()
                            }
                        }
                    }

                    val buildStrStart = buildFileContent.substring(0, startIndex + Division.startModuleGradleStr.length)
                    val buildStrEnd = buildFileContent.substring(endIndex, buildFileContent.length)
                    // The block is trimmed and framed by newlines. The file is written and
                    // recorded for every dependencies element, even when the block did not change.
                    val buildOutStr = buildStrStart +"\n"+ moduleStr +"\n"+ buildStrEnd

                    buildFile.writeText(buildOutStr, Charsets.UTF_8)
                    deletedFileList.add(buildFile.absolutePath)
                }
            }
        }
        return deletedFileList
    }
    // ====================  //Pull dependencies ===========================================


    // ====================  Pull gradle plugin ===========================================
    fun pullGradlePlugin(androidNode: Node?, moduleName: String): ArrayList<String> {
        // For each gradle_plugin element, the plugin is removed from the config JSON first. The
        // apply line is deleted only when this plugin was its last user and the exact text is
        // present. That text is apply(plugin = "x") for a .kts file and apply plugin: 'x'
        // otherwise.
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "pullGradlePlugin")


        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("gradle_plugin") )?.let {
                it.forEach {
                    val node : Node = it as Node
                    val module = node.attribute("module") as String

                    var buildFile = File(Directories.getAppModulePath() + File.separator + "build.gradle")
                    if(!buildFile.exists()) {
                        buildFile = File(Directories.getAppModulePath() + File.separator + "build.gradle.kts")
                    }
                    var buildFileContent = buildFile.readText(Charsets.UTF_8).trim()
                    val moduleStr = if (buildFile.name.endsWith(".kts")) "apply(plugin = \"${module}\")" else "apply plugin: '${module}'"

                    var deleteTarget = pullConfigJson("gradle_plugin", module, moduleName, deletedFileList)

                    if(deleteTarget) {
                        when {
                            (buildFileContent.contains(moduleStr)) -> {
                                println("   ***   {${module}} is exists. Deleting.... ***")

                                // replace removes every occurrence of the line, and trimming keeps
                                // no leading or trailing blank space in the file.
                                buildFileContent = buildFileContent.replace(moduleStr, "").trim()
                                buildFile.writeText(buildFileContent, Charsets.UTF_8)
                                deletedFileList.add(buildFile.absolutePath)
                            }
                            else -> println("   ***   {${module}} is not exists. Skip...   ***")
                        }
                    }
                }
            }
        }
        return deletedFileList
    }
    // ==================== //Pull gradle plugin ===========================================


    // ====================  Pull native Code ===========================================
    fun pullNativeCode(androidNode: Node?): ArrayList<String> {
        // Runs two passes. The first maps each native-param child's tag to its value attribute,
        // with later duplicates overwriting earlier ones. The second takes each nativeCode element
        // and removes its import text and the first code match from the target source file under
        // srcJavaPath.
        val deletedFileList = ArrayList<String>()
        println(    "=============================")
        println(    "pullNativeCode")


        var nativeParamMap = HashMap<String, String>()

        if(androidNode != null) {
            androidNode.getAt(QName.valueOf("native-param"))?.let {
                it.forEach {
                    val featureNode: Node = it as Node
                    val nodeMap = featureNode.children()

                    if(nodeMap != null) {
                        nodeMap.forEach {
                            val featureNode: Node = it as Node
                            val key: String = featureNode.name() as String
                            val value = featureNode.attribute("value") as String
                            nativeParamMap[key] = value
                        }
                    }
                }
            }
        }


        if(androidNode != null) {
            androidNode.getAt( QName.valueOf("nativeCode") )?.let {
                it.forEach {
                    val nativeCodeNode : Node = it as Node
                    val target = nativeCodeNode.attribute("target") as String

                    val targetFile = File(Directories.srcJavaPath + File.separator + target.removePrefix("/"))
                    // return@forEach skips only this nativeCode element when its target resolves
                    // outside srcJavaPath.
                    if(!isInsideDir(Directories.srcJavaPath, targetFile)) return@forEach
                    var targetImport = ""
                    var targetCode = ""

                    nativeCodeNode.getAt(QName.valueOf("import"))?.let {
                        it.forEach {
                            val node : Node = it as Node
                            // With several import children, the last one is used; the same holds
                            // for the code children below.
                            targetImport = node.attribute("code") as String
                        }
                    }


                    if(target.endsWith(".kt")) {
                        nativeCodeNode.getAt(QName.valueOf("kotlin-code"))?.let {
                            it.forEach {
                                val node : Node = it as Node
                                targetCode = node.attribute("code") as String
                            }
                        }
                    } else {
                        nativeCodeNode.getAt(QName.valueOf("java-code"))?.let {
                            it.forEach {
                                val node : Node = it as Node
                                targetCode = node.attribute("code") as String
                            }
                        }

                        // A Java import gets its terminating semicolon; for example, "import a.B"
                        // becomes "import a.B;". Kotlin imports stay as written.
                        targetImport += if(targetImport.isNotEmpty()) ";" else ""
                    }


                    // The native-param values go into the code as AddPlugin put them there.
                    for (nativeParam in nativeParamMap) targetCode = targetCode.replace("\${" + nativeParam.key + "}", nativeParam.value)

                    var targetFileToBe = targetFile.readText(Charset.defaultCharset())

                    // The presence check uses the trimmed import, but the removal uses the
                    // untrimmed text and removes every occurrence.
                    if(targetImport.length > 0 && targetFileToBe.contains(targetImport.trim())) {
                        targetFileToBe = targetFileToBe.replace(targetImport, "")
                    }

                    // replace target code to be
                    // Every regex metacharacter of the code is escaped, so it is matched as written.
                    var checkStr: String = targetCode.replace(Regex("""[\\^$.|?*+\[\]{}()"]"""), """\\$0""")


                    // The text inside each innermost parenthesised group becomes a wildcard. For
                    // example, "Foo.init(this)" is escaped to "Foo\.init\(this\)" and relaxed to
                    // "Foo\.init\(.*\)". That pattern matches a Foo.init call with any arguments
                    // on one line, up to the last ')' on it.
                    var regStr = Regex("\\(([^()]+)\\)").replace(checkStr.trim(), "\\(.*\\\\)") // removeBracket
                    println("regEx Str = "+regStr)

                    // Only the first match is removed. The file is written and recorded even when
                    // nothing matched.
                    val removedString = Regex(regStr.trim()).replaceFirst(targetFileToBe, "")

                    targetFile.writeText(removedString, Charset.defaultCharset())
                    deletedFileList.add(targetFile.absolutePath)
                }
            }
        }
        return deletedFileList
    }
    // ====================  //Pull native Code ===========================================


    private fun isInsideDir(base: String?, file: File): Boolean {
        // Canonical paths resolve ".." and symbolic links before the check. A null base becomes
        // the current working directory.
        val basePath = File(base ?: "").canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        // The base itself counts as outside. Path.startsWith compares whole name elements, so
        // /app/srcX is not inside /app/src, and /app/src/../res/x resolves to /app/res/x, which is
        // rejected.
        return filePath != basePath && filePath.startsWith(basePath)
    }

    /**
     * Returns the value of the last attribute whose key ends in "name", or null when there is
     * none. Keys and values are cast to String.
     */
    private fun getName(map : Map<*, *>) : String? {
        var returnVal: String? = null

        for (entry in map.entries) {
            val key = entry.key as String
            val value = entry.value as String

            if (key.endsWith("name")) {
                returnVal = value
            }
        }

        return returnVal
    }

    /**
     * Returns the last platform child of plugin.xml whose name is "android", or null when none
     * exists. get("platform") gives the direct children of that name.
     */
    fun getAndroidNode(moduleName: String, moduleVersion: String,matrixMobilePluginsDir : String) : Node? {
        val filePath = matrixMobilePluginsDir + "/${moduleName}/${moduleVersion}/plugin.xml"
        var node = Utility.getXMLParser().parse(filePath)
        val platformNode = node?.get("platform") as NodeList

        var returnVal : Node? = null

        platformNode.forEach {
            val node = it as Node
            val nodeName = node.attribute("name") as String

            if(nodeName == "android") {
                println( "filter value = "+node )
                returnVal = node
            }
        }

        return returnVal
    }

    /**
     * Removes the app module's build directory with all its contents. An absent directory is left
     * alone.
     */
    fun deleteBuildDir() {
        // delete build
        val file = File(Directories.getAppModulePath() + File.separator + "build")
        if (file.exists()) file.deleteRecursively()
    }
}
