/*
 * Installs one versioned plugin package into an Android app project, copying its files in and
 * editing project files to register it. init validates the module, takes the android platform
 * element of its plugin.xml and passes it through a fixed chain of copy and edit steps covering
 * sources, resources, libraries, licenses, config files, JavaScript, Gradle build files and native
 * code. Each step returns a list of project paths, which init joins and, when vcsPush is "true",
 * adds, commits and pushes with Git. The steps share no fields, only files: three of them rewrite
 * the plugin config JSON through pushConfigJson.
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
import matrix.mobile.vcs.git.GitAdd
import matrix.mobile.vcs.git.GitCommit
import matrix.mobile.vcs.git.GitPush
import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * The project used by every copy and fileTree call comes from BasePlugin, as do getModulePath and
 * checkValidPlugin. Each step method takes the android node as a nullable argument and treats null
 * as having no android-specific entries.
 */
open class AddPlugin : BasePlugin() {


    ///////////////////////////////////////////////////////////////////////////
    // Initialize
    ///////////////////////////////////////////////////////////////////////////
    fun init (plugin: String, matrixMobilePluginsDir : String, target : Project) {
        // The plugin name is trimmed before lookup. Both returned parts are later used as
        // directory names, as in <plugins dir>/<moduleName>/<moduleVersion>/plugin.xml.
        val (moduleName, moduleVersion) = Utility.getPluginVersion(plugin.trim(), matrixMobilePluginsDir)
        println("module = $moduleName, version = $moduleVersion")
        
        // An empty version is read as an unknown module name, and the two messages ask the user to
        // check the name that was passed.
        if (moduleVersion.isEmpty()) {
            println("## Module Name is wrong")
            println("## Please check plugin/module name")
            assert(false)
        }

        // Gradle properties arrive as strings, and only the exact text "true" enables the Git
        // steps; "TRUE", "yes" or a missing property all leave vcsPush false.
        val vcsPush = if (target.hasProperty("vcsPush")) {
            (target.property("vcsPush") as String).equals("true")
        } else {
            false
        }

        // Without a commitMessage property the message is built from the module name, e.g. module
        // cam gives "cam is Added."
        val commitMessage = if (target.hasProperty("commitMessage")) {
            target.property("commitMessage") as String
        } else {
            "$moduleName is Added."
        }


        // Validation happens before deleteBuildDir and before any copy, so an invalid package
        // fails the build with the project files left as they were.
        val pluginPath = getModulePath(matrixMobilePluginsDir, moduleName, moduleVersion)
        Logger.d("[addPlugin] path: $pluginPath")
        val isValid = checkValidPlugin(pluginPath)
        if (!isValid) {
            throw GradleException("not found plugin. ($pluginPath)")
        }

        // Collects every path the steps report, in step order. The same path can appear more than
        // once, for example the manifest once per manifest config-file entry or the config JSON
        // from several steps, and this whole list is what gets added and committed.
        var addedFileList = ArrayList<String>()

        // 모듈에서 android 모듈 가져오기
        val androidNode = getAndroidNode(moduleName, moduleVersion, matrixMobilePluginsDir)

        // Removes the app module's build directory each time validation passes, even if every
        // later step turns out to change nothing.
        deleteBuildDir()
        // The order below fixes the order of paths in addedFileList. With androidNode null, the
        // steps still do their platform-independent work: license.html is created if missing, the
        // manifest is parsed and written back, and top-level js-module entries are copied and
        // registered.
        addedFileList.addAll(copySource(androidNode, moduleName, moduleVersion, matrixMobilePluginsDir))
        addedFileList.addAll(copyResource(androidNode, moduleName, moduleVersion, matrixMobilePluginsDir))
        addedFileList.addAll(copyLibrary(androidNode, moduleName, moduleVersion, matrixMobilePluginsDir))
        addedFileList.addAll(copyLicenseFile(androidNode, moduleName, moduleVersion, matrixMobilePluginsDir))
        addedFileList.addAll(pushConfig(androidNode, moduleName))
        addedFileList.addAll(copyJS(androidNode, moduleName, moduleVersion, matrixMobilePluginsDir))
        addedFileList.addAll(pushJS(androidNode, moduleName, moduleVersion, matrixMobilePluginsDir))
        addedFileList.addAll(pushDependencies(androidNode, moduleName))
        addedFileList.addAll(pushGradlePlugin(androidNode, moduleName))
        addedFileList.addAll(pushNativeCode(androidNode))

        // The Git steps run only after every file step has returned; an exception from any step
        // ends init before anything is added or committed.
        if (vcsPush) {
            // A missing id or pin is passed on to GitPush as null.
            val userID = if (target.hasProperty("id")) {
                target.property("id") as String
            } else {
                null
            }
            val userPIN = if (target.hasProperty("pin")) {
                target.property("pin") as String
            } else {
                null
            }

            println("#######  addedFile  ##########")
            for(file in addedFileList) {
                println(file)
            }
            println("##############################")

            // destDir, when set, chooses the repository directory; otherwise
            // Directories.gitDirPath is used.
            val destDirectory = if (target.hasProperty("destDir")) {
                target.property("destDir") as String
            } else {
                Directories.gitDirPath
            }
            // Add, commit and push run in this order on the same path list, so only paths the
            // steps reported are staged and committed.
            GitAdd.addFiles(destDirectory, addedFileList)
            GitCommit.commitFiles(destDirectory, commitMessage, addedFileList)
            GitPush.pushAll(destDirectory, userID, userPIN)
        }
    }


    /**
     * Reads plugin.xml from <plugins dir>/<module>/<version> and scans the root's platform
     * children. If several are named android the last one wins; with none the result is null,
     * which every later step accepts. Each platform element must carry a name attribute for the
     * String cast.
     */
    fun getAndroidNode(moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String): Node? {
        var returnVal: Node? = null
        val pluginXML = Utility.getXMLParser().parse("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/plugin.xml")
        val platformNode = pluginXML?.get("platform")
        for(node in (platformNode as NodeList)) {
            node as Node
            if ((node.attribute("name") as String) == "android") {
                println("filter value = " + node)
                returnVal = node
            }
        }
        return returnVal
    }


    ///////////////////////////////////////////////////////////////////////////
    // SOURCE FILE
    ///////////////////////////////////////////////////////////////////////////
    fun copySource(androidNode: Node?, moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String): ArrayList<String> {
        // Copies each source-file entry of the android node and returns the paths reported for
        // them. src is relative to the package's version directory and target-dir decides where it
        // lands; entries whose target-dir starts with neither "src" nor "res" are skipped with no
        // path recorded. Both attributes are required by the casts.
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("copySource")
        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("source-file"))
            nodes?.let { nodes ->

                nodes.forEach {
                    println(it)
                    it as Node

                    val src = it.attribute("src") as String
                    var targetDir = it.attribute("target-dir") as String

                    // A target-dir starting with "src/" has that prefix removed. Paths starting
                    // with "res" are copied under src/main, the Android resource root, as they
                    // are. Any other target-dir is skipped.
                    if (targetDir.startsWith("src")) {
                        // Example: target-dir "src/com/example/cam" becomes "com/example/cam", so
                        // the file goes to <srcJavaPath>/com/example/cam. A target-dir such as
                        // "srcgen/x" passes the startsWith check but keeps its full text, as only
                        // the exact "src/" prefix is removed.
                        targetDir = targetDir.removePrefix("src/")
                        println("src = ${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                        println("target-dir = ${Directories.srcJavaPath}" + File.separator + targetDir)

                        project.copy {
                            it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                            it.into("${Directories.srcJavaPath}" + File.separator + targetDir)
                        }

                        copiedFileList.add(Utility.getPluginFilePath(src, "${Directories.srcJavaPath}" + File.separator + targetDir))

                    } else if (targetDir.startsWith("res")) {
                        println("src = $src")
                        println("target-dir = $targetDir")
                        
                        // The res branch keeps the full target-dir, e.g. "res/xml" becomes
                        // <srcHomePath>/res/xml.
                        project.copy {
                            it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                            it.into("${Directories.srcHomePath}" + File.separator + targetDir)
                        }

                        copiedFileList.add(Utility.getPluginFilePath(src, "${Directories.srcHomePath}" + File.separator + targetDir))
                    }
                }
            }
        }
        return copiedFileList
    }

    ///////////////////////////////////////////////////////////////////////////
    // RESOURCE FILE MY ASSET
    ///////////////////////////////////////////////////////////////////////////
    fun copyResource(androidNode: Node?, moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String): ArrayList<String> {
        // Copies each resource-file entry to the place named by its target attribute and returns
        // the resulting paths. Library archives, directories and single files each take their own
        // branch below.
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyResource")
        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("resource-file"))
            nodes?.let { nodes ->

                nodes.forEach { it ->
                    it as Node
                    val src = it.attribute("src") as String
                    val targetFile = it.attribute("target") as String
                    // Takes the last path segment of target: "res/xml/cam.xml" gives "cam.xml".
                    // With no slash lastIndexOf is -1, so the start is 0 and the whole target is
                    // the name.
                    val targetFileName = targetFile.substring(targetFile.lastIndexOf("/")+1, targetFile.length)
                    println("targetFileName = $targetFileName")

                    // Only the ending of src is tested, so any src ending in aar or jar goes to
                    // the app module's libs directory. There only the last segment of target is
                    // used as the file name; the rest of target is ignored.
                    if (src.endsWith("aar") || src.endsWith("jar") ) {
                        println("Library detected : $src")
                        project.copy {
                            it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                            it.into(Directories.getAppModuleLibsPath())
                            // The rename pattern matches any name, so the single copied file
                            // always takes targetFileName.
                            it.rename(".*",targetFileName)
                        }
                        copiedFileList.add(Directories.getAppModuleLibsPath() + File.separator + targetFileName)

                    } else {
                        val srcFile = File("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                        println(srcFile.absolutePath + " isDirectory :: " + srcFile.isDirectory)

                        // For a directory src, target is treated as a directory under srcHomePath
                        // and created first. The "*" include matches only entries at the top of
                        // the source tree, so files in its subdirectories are not copied.
                        if (srcFile.isDirectory) {
                            val targetDir = File(Directories.srcHomePath + File.separator + targetFile)
                            targetDir.mkdirs()
                            project.copy {
                                it.from(project.fileTree("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src").include("*"))
                                it.into("${Directories.srcHomePath}" + File.separator + "${targetFile}")
                            }
                            // getPluginDirectoryPath is handed copiedFileList itself instead of
                            // returning paths, so any paths for this directory come from that
                            // call.
                            Utility.getPluginDirectoryPath(srcFile.absolutePath, targetDir.absolutePath, copiedFileList)

                        } else {
                            project.copy {
                                it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                                // target minus its file name is the destination directory:
                                // "res/xml/cam.xml" copies into <srcHomePath>/res/xml/ and is
                                // renamed to cam.xml, which is the path recorded below.
                                it.into("${Directories.srcHomePath}" + File.separator + "${targetFile.replace(targetFileName, "")}")
                                it.rename(".*",targetFileName)
                            }
                            copiedFileList.add(Directories.srcHomePath + File.separator + targetFile.replace(targetFileName, "") + targetFileName)
                        }
                    }
                }
            }
        }
        return copiedFileList
    }


    ///////////////////////////////////////////////////////////////////////////
    // LIBRARY FILE
    ///////////////////////////////////////////////////////////////////////////
    fun copyLibrary(androidNode: Node?, moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String) : ArrayList<String>{
        // Copies each lib-file entry into the app module's libs directory under its own file name.
        // The recorded path comes from getPluginFilePath with the full source path and the libs
        // directory.
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyLibrary")
        androidNode?.let {
            var nodes = it.getAt(QName.valueOf("lib-file"))
            nodes?.let { nodes ->
                nodes.forEach { it ->
                    it as Node
                    val src = it.attribute("src") as String
                    println(src)
                    
                    project.copy {
                        it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                        it.into("${Directories.getAppModuleLibsPath()}")
                    }
                    
                    copiedFileList.add(Utility.getPluginFilePath("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src", Directories.getAppModuleLibsPath()))
                }
            }
        }
        return copiedFileList
    }


    ///////////////////////////////////////////////////////////////////////////
    // LICENCE FILE forMatrixMobile
    ///////////////////////////////////////////////////////////////////////////
    fun copyLicenseFile(androidNode: Node?, moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String) : ArrayList<String>{
        // Merges each licenseFile entry's text into www/license.html and returns that path once
        // per entry. The file is created before the android node is checked, so it exists after
        // this step even for a plugin with no license entries, though its path is then not
        // returned. Text is inserted each time the step runs; nothing checks whether it is already
        // present.
        var copiedFileList = ArrayList<String>()

        println("=============================")
        println("copyLicenseFile")

        val licenseFile = File(Directories.wwwPath + File.separator + "license.html")
        if (!licenseFile.exists()) {
            licenseFile.createNewFile()
        }

        androidNode?.let {
            var nodes = it.getAt(QName.valueOf("licenseFile"))
            nodes?.let { nodes ->
                nodes.forEach { it ->
                    it as Node
                    val src = it.attribute("src") as String
                    val srcFile = File("${matrixMobilePluginsDir}/${moduleName}/${moduleVersion}/${src}")
                    // Both texts are trimmed, and the license file is read again for each entry,
                    // so several entries in one plugin build on each other.
                    val srcFileContent = srcFile.readText(Charsets.UTF_8).trim()
                    var licenseFileContent = licenseFile.readText(Charsets.UTF_8).trim()

                    // The "+ 6" is the length of "<body>", so the insert goes right after the last
                    // opening body tag. Without a body tag, as in a new empty file, the text goes
                    // at the start.
                    val bodyIndex = licenseFileContent.lastIndexOf("<body>")
                    // Example: "<html><body>A</body></html>" has "<body>" at 6, so the split is at
                    // 12: before is "<html><body>", after is "A</body></html>", and the new text
                    // lands between them with blank lines around it. Each new license therefore
                    // goes above those inserted earlier.
                    val beforeAddIndex = if (bodyIndex < 0) 0 else bodyIndex + 6
                    val beforeAddContent = licenseFileContent.substring(0, beforeAddIndex)
                    val afterAddContent = licenseFileContent.substring(beforeAddIndex).trim()

                    val finalContent = beforeAddContent + "\n\n" + srcFileContent + "\n\n" + afterAddContent
                    licenseFile.writeText(finalContent, Charsets.UTF_8)

                    copiedFileList.add(licenseFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }

    
    ///////////////////////////////////////////////////////////////////////////
    // CONFIG FILE EDIT
    ///////////////////////////////////////////////////////////////////////////
    fun pushConfig(androidNode: Node?, moduleName: String): ArrayList<String> {
        // Applies every config-file entry of the android node, routed by its target:
        // PluginConfig.yaml gets feature entries, AndroidManifest.xml gets child elements merged
        // in, and any other target is taken as an XML file under srcHomePath and merged the same
        // way. The manifest is parsed once here and written once at the end, even when the node is
        // null or nothing changed; other XML files are parsed and written per entry.
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushConfig")
        
        // The YAML tree is shared through YamlProvider and edited in place, so features added here
        // stay in memory for later entries. It must hold a "plugins" list of maps, or the !! and
        // cast fail.
        val pluginConfigYaml = YamlProvider.pluginConfigYaml
        
        val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
        val manifestXML = Utility.getXMLParser().parse(manifestFile)
        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("config-file"))
            nodes?.let {
                it.forEach {
                    it as Node
                    val target = it.attribute("target") as String

                    if (target == "PluginConfig.yaml") {
                        it.getAt(QName.valueOf("feature")).forEach {
                            it as Node
                            // A map of its own for each feature, so each one is its own entry.
                            val pluginConfig = linkedMapOf<String, Any?>()
                            var featureName = it.attribute("name") as String
                            val plugins = pluginConfigYaml?.get("plugins")!! as MutableList<LinkedHashMap<*, *>>
                            // A feature already listed under the same name is left as it is;
                            // return@forEach moves on to the next feature without reading its
                            // params or writing the file.
                            if (plugins.any { it["name"] == featureName }) {
                                println("refresh already defined Node : $featureName")
                                return@forEach
                            }

                            pluginConfig.put("name", featureName)
                            // onLoad defaults to false; a param named onload overrides it via
                            // toBoolean, which yields true only for "true" in any letter case.
                            pluginConfig.put("onLoad", false)

                            it.getAt(QName.valueOf("param")).forEach {
                                it as Node
                                val map = it.attributes()
                                // The param's name is the value of an attribute whose key ends in
                                // name, see getName; params other than android-package and onload
                                // are ignored.
                                val name = getName(map)
                                val value = it.attribute("value") as String

                                if (name == "android-package") {
                                    pluginConfig.put("pluginClass", value)
                                } else if (name == "onload") {
                                    pluginConfig.put("onLoad", value.toBoolean())
                                }
                            }

                            plugins.add(pluginConfig)
                            // The YAML file is rewritten from the whole shared tree after each
                            // added feature.
                            FileWriter(YamlProvider.pluginConfigYamlPath).use { YamlProvider.yaml.dump(pluginConfigYaml, it) }
                            println("PluginConfig.Yaml add = $pluginConfig")
                        }
                        // This path is added once per PluginConfig.yaml entry, even when every
                        // feature in it was already present.
                        copiedFileList.add(YamlProvider.pluginConfigFileAbsolutePath)
                    } else if (target == "AndroidManifest.xml") {
                        // The last segment of parent picks the node: "/manifest/application"
                        // splits into "", "manifest", "application" and gives application.
                        // "manifest" or "*" means the root; any other name is looked up only among
                        // the root's direct children, taking the first match.
                        val nodeParent = (it.attribute("parent") as String).split("/")
                        val targetName = nodeParent.get(nodeParent.size-1)
                        // Lower-casing only affects matching the two keywords; the lookup in the
                        // else branch uses the name as written.
                        val targetNode = when (targetName.lowercase(Locale.getDefault())) {
                            "manifest" -> {
                                manifestXML
                            }
                            "*" -> {
                                manifestXML
                            }
                            else -> {
                                manifestXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                            }
                        }

                        // Each child element of the config-file entry is merged into the target
                        // node one at a time.
                        it.children().forEach {
                            it as Node
                            val deleteNodeArr = ArrayList<Node>()

                            var map = it.attributes()
                            var deleteName = getName(map)
                            val deleteElement = it.name()
                            println(deleteName)

                            // Existing children of the same element with the same name-like
                            // attribute as the incoming node are removed first, so re-adding a
                            // plugin replaces its entries and does not duplicate them.
                            targetNode.children().forEach {
                                it as Node
                                var map = it.attributes()
                                // Example: an incoming activity named .CamActivity replaces an
                                // existing activity with that name. If neither element has a
                                // name-like attribute, both names are null and equal, so an
                                // existing element of the same tag with no name is replaced too.
                                if (it.name() == deleteElement && getName(map) == deleteName) {
                                    println("refresh already defined node : $deleteName")
                                    deleteNodeArr.add(it)
                                }
                            }

                            // Matches are collected during the scan and removed afterwards, so the
                            // children list being iterated is not changed mid-loop.
                            if (deleteNodeArr.isNotEmpty()) {
                                for(deleteNode in deleteNodeArr) {
                                    targetNode.remove(deleteNode)
                                }
                            }

                            // The incoming element is appended after the target's existing
                            // children.
                            targetNode.append(it)
                            println(it)

                            // Each merged uses-permission is also recorded in the config JSON
                            // under permissions, listing this plugin against the permission name;
                            // the element must have a name-like attribute for the !!.
                            if (it.name() == "uses-permission") {
                                val map = it.attributes()
                                val name = getName(map)
                                copiedFileList.addAll(pushConfigJson("permissions", name!!, moduleName))
                            }
                        }
                        // Added once per manifest entry; the file itself is written only at the
                        // end of the method.
                        copiedFileList.add(manifestFile.absolutePath)
                    } else {

                        val nodeParent = (it.attribute("parent") as String).split("/")
                        val targetName = nodeParent.get(nodeParent.size-1)
                        // The target is a path relative to srcHomePath, e.g. "res/xml/config.xml",
                        // parsed fresh for each entry, so two entries for one file see each
                        // other's changes.
                        val miscFile = File(Directories.srcHomePath + File.separator + "${target}")
                        val miscXML = Utility.getXMLParser().parse(miscFile)
                        // Same parent resolution as for the manifest, including the "manifest"
                        // keyword, which here means this file's root.
                        val targetNode = when (targetName.lowercase(Locale.getDefault())) {
                            "manifest" -> {
                                miscXML
                            }
                            "*" -> {
                                miscXML
                            }
                            else -> {
                                miscXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                            }
                        }

                        it.children().forEach {

                            it as Node
                            val deleteNodeArr = ArrayList<Node>()

                            var map = it.attributes()
                            var deleteName = getName(map)
                            val deleteElement = it.name()
                            println(deleteName)

                            targetNode.children().forEach {
                                it as Node
                                var map = it.attributes()
                                if (it.name() == deleteElement && getName(map) == deleteName) {
                                    println("refresh already defined node : $deleteName")
                                    deleteNodeArr.add(it)
                                }
                            }

                            if (deleteNodeArr.isNotEmpty()) {
                                for(deleteNode in deleteNodeArr) {
                                    targetNode.remove(deleteNode)
                                }
                            }

                            targetNode.append(it)
                        }
                        // Written right after its own entry, with whitespace preserved and
                        // XmlNodePrinter's layout.
                        PrintWriter(FileWriter(miscFile)).use { stringWriter ->
                            val stringPrinter = XmlNodePrinter(stringWriter)
                            stringPrinter.isPreserveWhitespace = true
                            stringPrinter.print(miscXML)
                        }

                        copiedFileList.add(miscFile.absolutePath)
                    }
                }
            }
        }
        // The manifest is printed back in every case, so this step rewrites it even when no
        // manifest entry exists.
        PrintWriter(FileWriter(manifestFile)).use { manifestWriter ->
            val manifestPrinter = XmlNodePrinter(manifestWriter)
            manifestPrinter.isPreserveWhitespace = true
            manifestPrinter.print(manifestXML)
        }
        return copiedFileList
    }

    /**
     * Records that plugin moduleName uses entry module within one section of the plugin config
     * JSON. node names the section (dependencies, gradle_plugin or permissions; anything else does
     * nothing). Each section is an array of {name: module, plugin: [{name: plugin}]}: a new module
     * gets a new entry, a known module without this plugin gets it appended, and a known pair is
     * left alone. The file is written, and its path returned, only when something was added.
     */
    private fun pushConfigJson(node: String, module: String, moduleName: String): ArrayList<String> {
        var copiedFileList = ArrayList<String>()
        println("#######################")
        println("pushConfigJson")
        var configFile = File(Directories.getPluginConfigJsonPath())
        // A missing file is created empty and then treated as having three empty sections.
        if (!configFile.exists()) {
            configFile.createNewFile()
        }
        var isValid = false
        // An empty or newly created file makes Gson return null; it then starts with empty lists.
        val configJson = BufferedReader(FileReader(configFile)).use { Gson().fromJson(it, ConfigJson::class.java) }
            ?: ConfigJson(JsonArray(), JsonArray(), JsonArray())
        println(configJson)

        var nodeJsonArr = when (node) {
            "dependencies" -> {
                configJson.dependencies
            }
            "gradle_plugin" -> {
                configJson.gradle_plugin
            }
            "permissions" -> {
                configJson.permissions
            }
            else -> {
                null
            }
        }
        nodeJsonArr?.let {
            // Entries are matched by exact name; every entry must have a string name for the
            // lookup.
            val moduleJsonFiltered = nodeJsonArr.firstOrNull { it.asJsonObject.get("name").asString.equals(module) }
            if (moduleJsonFiltered == null ) {
                println("   ***   {$node}  {$module} is not exists. Creating node....   ***")
                val jsonObj = JsonObject()
                val contentArr = JsonArray()
                val jsonContentObj = JsonObject()
                jsonContentObj.addProperty("name", moduleName)
                contentArr.add(jsonContentObj)

                jsonObj.addProperty("name", module)
                jsonObj.add("plugin", contentArr)

                nodeJsonArr.add(jsonObj)
                println(Gson().toJson(nodeJsonArr))
                isValid = true

            } else {
                // Example: permissions holds CAMERA with plugin [a]; adding plugin b for CAMERA
                // appends {name: b}, giving [a, b], while adding a again changes nothing.
                val pluginJsonFiltered = moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray.firstOrNull{it.asJsonObject.get("name").asString.equals(moduleName)}
                if (pluginJsonFiltered == null) {
                    println("   ***   {$node}  {$module}  {plugin} does not include {$moduleName}. Adding...   ***")
                    val pluginJsonObj = JsonObject()
                    pluginJsonObj.addProperty("name", moduleName)

                    moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray.add(pluginJsonObj)
                    isValid = true

                } else {
                    println("   ***   {$node}  {$moduleName}   {plugin} - {${moduleName}} is already exists. skip...   ***")
                }
            }
        }
        if (isValid) {

            val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()
            println("final configJson = " + gson.toJson(configJson))
            // The whole object is written back pretty-printed, replacing the file's previous text.
            configFile.writeText(gson.toJson(configJson))
            copiedFileList.add(configFile.absolutePath)
        }
        return copiedFileList
    }

    ///////////////////////////////////////////////////////////////////////////
    // JS
    ///////////////////////////////////////////////////////////////////////////
    fun copyJS(androidNode: Node?, moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String): ArrayList<String> {
        // Copies the package's js-module files into www/plugins/<id lowercased>/www and wraps each
        // in a matrixMobile.define call. Top-level js-module entries of plugin.xml are handled
        // first, then those of the android node, with the same target directory and wrapping.
        // Entries with a missing or empty src are skipped.
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyJS")
        //PLUGIN에 추가
        val node = Utility.getXMLParser().parse(matrixMobilePluginsDir + "/" + moduleName + "/" + moduleVersion + "/plugin.xml")
        // The root's id attribute is required; its lower-cased form names the target directory and
        // prefixes the define id.
        var id = node?.attribute("id") as String
        
        val jsPlatformNodes = node?.get("js-module")
        // The top-level js-module files are wrapped and listed like the android ones below, so a
        // vcsPush commits them and RemovePlugin can commit their removal.
        for (element in jsPlatformNodes as NodeList) {
            val node = element as Node
            val src = node.attribute("src") as String?
            val name = node.attribute("name") as String

            src?.let {
                if (it.isNotEmpty()) {
                    project.copy {
                        it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                        it.into("${Directories.getWwwPluginsPath()}" + File.separator + "${id.lowercase(Locale.getDefault())}" + File.separator + "www")
                    }

                    // The copy keeps the source file name, so the last segment of src locates the
                    // copied file: "www/cam.js" gives "cam.js".
                    val fileName = src.substring(src.lastIndexOf("/") + 1, src.length)
                    val copiedFile = File("${Directories.getWwwPluginsPath()}" + File.separator + "${id.lowercase(Locale.getDefault())}" + File.separator + "www" + File.separator + "${fileName}")

                    var jsFileContent = copiedFile.readText(Charsets.UTF_8)

                    // Example: id Demo.Cam and name cam give the header
                    // matrixMobile.define("demo.cam.cam", function(require, exports, module) {
                    // followed by a newline.
                    var headStr = "matrixMobile.define(\"${id.lowercase(Locale.getDefault())}.${name}\", function(require, exports, module) {\n"

                    // After trimIndent the footer is a newline followed by });, closing the
                    // function and the call.
                    var footStr = """
                        
                        });
                        """.trimIndent()

                    jsFileContent = headStr + jsFileContent + footStr
                    // The text read and wrapped here is the file just copied in by the step above.
                    copiedFile.writeText(jsFileContent, Charsets.UTF_8)
                    copiedFileList.add(copiedFile.absolutePath)
                }
            }
        }
        

        // Android-specific js-module entries go to the same directory with the same wrapping as
        // the top-level ones.
        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("js-module"))
            nodes?.let {
                it.forEach {
                    it as Node
                    val src = it.attribute("src") as String?
                    val name = it.attribute("name") as String

                    src?.let {
                        if (it.isNotEmpty()) {
                            project.copy {
                                it.from("${matrixMobilePluginsDir}/$moduleName/$moduleVersion/$src")
                                it.into("${Directories.getWwwPluginsPath()}" + File.separator + "${id.lowercase(Locale.getDefault())}" + File.separator + "www")
                            }

                            val fileName = src.substring(src.lastIndexOf("/") + 1, src.length)
                            val copiedFile = File("${Directories.getWwwPluginsPath()}" + File.separator + "${id.lowercase(Locale.getDefault())}" + File.separator + "www" + File.separator + "${fileName}")
                            var jsFileContent = copiedFile.readText(Charsets.UTF_8)

                            var headStr = "matrixMobile.define(\"${id.lowercase(Locale.getDefault())}.${name}\", function(require, exports, module) {\n"

                            var footStr = """
                                
                                });
                                """.trimIndent()

                            jsFileContent = headStr + jsFileContent + footStr
                            copiedFile.writeText(jsFileContent, Charsets.UTF_8)
                            copiedFileList.add(copiedFile.absolutePath)
                        }
                    }
                }
            }
        }
        return copiedFileList
    }

    /**
     * Registers every js-module entry in www/matrix-mobile-plugins.js through mergeJS, top-level
     * entries first and then the android node's. That file's path is always returned, even when no
     * module was merged. plugin.xml is read again here for the id and version attributes, both
     * required.
     */
    fun pushJS(androidNode: Node?, moduleName: String, moduleVersion: String, matrixMobilePluginsDir: String): ArrayList<String> {
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushJS")
        val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()
        //PLUGIN에 추가
        val node = Utility.getXMLParser().parse(matrixMobilePluginsDir + "/" + moduleName + "/" + moduleVersion + "/plugin.xml")
        var id = node?.attribute("id") as String
        var version = node?.attribute("version") as String
        //위에 두개는 addPlugin에서 한번에 호출하기?
        var pluginID = id.lowercase(Locale.getDefault())

        node?.let {
            val nodes = it.getAt(QName.valueOf("js-module"))
            nodes?.let {
                it.forEach {
                    it as Node
                    mergeJS(it, gson, pluginID, id, version)
                }
            }
        }

        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("js-module"))
            nodes?.let {
                it.forEach {
                    it as Node
                    mergeJS(it, gson, pluginID, id, version)
                }
            }
        }
        copiedFileList.add(Directories.wwwPath + File.separator + "matrix-mobile-plugins.js")
        return copiedFileList
    }

    /**
     * Builds one module object from the js-module's children and rewrites matrix-mobile-plugins.js
     * with it. The file work sits inside the loop over children, so the file is read and written
     * once per child, each time replacing the module's entry with the object built so far; after
     * the last child it holds the complete object. A js-module with no children never touches the
     * file.
     */
    private fun mergeJS(node: Node, gson: Gson, pluginID: String, id: String, version: String) {
        var moduleJsonObj = HashMap<String, Any?>()
        val src = node.attribute("src") as String?
        val name = node.attribute("name") as String
        // Example: pluginID demo.cam and src www/cam.js give plugins/demo.cam/www/cam.js.
        var file =
            "plugins/" + pluginID + "/" + src

        // Repeated clobbers or merges children accumulate, and each is stored as the list's text,
        // such as "[a, b]", which makeArrayStrFromText later turns into a JSON array.
        var clobberArr = ArrayList<String>()
        var mergeArr = ArrayList<String>()

        node.children().forEach {
            it as Node
            var key = it.name() as String

            when (key) {
                "clobbers" -> {
                    clobberArr.add(it.attribute("target") as String)
                    moduleJsonObj[key] = clobberArr.toString()
                    println(clobberArr.toString())
                }
                "merges" -> {
                    mergeArr.add(it.attribute("target") as String)
                    moduleJsonObj[key] = mergeArr.toString()
                }
                "runs" -> {
                    // runs has no target; its presence alone is stored as true.
                    moduleJsonObj[key] = true
                }
                else -> {
                    // Any other child tag is stored under its own name with its target attribute,
                    // which it must have.
                    moduleJsonObj[key] = it.attribute("target") as String
                }
            }

            moduleJsonObj["pluginId"] = pluginID
            moduleJsonObj["file"] = file
            moduleJsonObj["id"] = "$id.$name"


            //merges && runs 체크하기

            //JSON 형태로 만들기
            //중복제거하기
            //create
            var jsFile = File(Directories.wwwPath + File.separator + "matrix-mobile-plugins.js")
            // Read again on every pass so each pass starts from the previous write. The text is
            // trimmed, and the output is assembled from the trimmed text.
            val jsFileContent = jsFile.readText(Charsets.UTF_8).trim()


            var startIndex = jsFileContent.indexOf(Division.startModuleStr)
            var endIndex = jsFileContent.indexOf(Division.endModuleStr)
            // Skips the "// TOP OF MODULE" marker; whatever follows it, up to
            // the "// BOTTOM OF MODULE" marker, is taken as the module array text.
            var moduleJsonStr = jsFileContent.substring(startIndex + Division.startModuleStr.length, endIndex)

            var finalModuleStr = ""
            src?.let {
                val parser = JsonParser()
                // The module section is read as a newline, the array and then ";\n", as written
                // further down, so dropping the last two characters leaves only the JSON array to
                // parse.
                val moduleJsonArr = parser.parse(moduleJsonStr.substring(0, moduleJsonStr.length-2)).asJsonArray

                //중복제거
                val deleteArr = ArrayList<JsonElement>()
                // Any existing entry with id <id>.<name> is removed first, so re-adding a plugin,
                // or the next pass over this module's children, replaces its entry rather than
                // adding a second one.
                moduleJsonArr.forEach {
                    val jsonObj = it.asJsonObject
                    if (jsonObj.get("id").asString.equals("${id}.${name}")) {
                        deleteArr.add(it)
                    }
                }
                for(deleteObj in deleteArr) {
                    moduleJsonArr.remove(deleteObj)
                }
                // The object always has at least pluginId, file and id by now, so the empty branch
                // is not taken here. A comma is needed only when the array already has entries.
                val moduleJsonObjStr = if (moduleJsonObj.size == 0) "" else (if (moduleJsonArr.isEmpty) "" else ",") + makeArrayStrFromText(gson.toJson(moduleJsonObj))
                val jsModuleStr = gson.toJson(moduleJsonArr)

                // The closing "\n]" of the pretty-printed array (or the "]" of an empty "[]") is
                // stripped so the new object can be added before it, with no comma into an empty
                // array. The result is then parsed again and re-printed so the output is valid JSON.
                var moduleAddedStr = moduleStrToJsonStr(gson, jsModuleStr.removeSuffix("\n]").removeSuffix("]") + "\n" + moduleJsonObjStr + "\n]")

                finalModuleStr = moduleAddedStr
            } ?: kotlin.run {
                // Without src no module entry is written, and the section text is put back exactly
                // as read, including its trailing ";\n"; only the metadata below changes.
                finalModuleStr = moduleJsonStr
            }



            var startMetaIndex = jsFileContent.trim().indexOf(Division.startMetaStr)
            var endMetaIndex = jsFileContent.trim().indexOf(Division.endMetaStr)
            // Skips the "// TOP OF METADATA" marker and stops two characters before
            // the bottom marker, so the metadata object must also be followed by exactly two
            // characters.
            var metaJsonStr = jsFileContent.substring(startMetaIndex + Division.startMetaStr.length, endMetaIndex - 2)
            println(metaJsonStr)
            // The metadata object maps plugin id to version; removing then adding the key leaves
            // one entry with the latest version, e.g. "Demo.Cam": "1.1.0".
            var metaJsonObj = JsonParser.parseString(metaJsonStr).asJsonObject
            metaJsonObj.remove(id)

            metaJsonObj.addProperty(id, version)
            var jsMetaStr = gson.toJson(metaJsonObj)

            // The output keeps everything up to and including the module start marker, the text
            // from the module end marker through the metadata start marker, and everything from
            // the metadata end marker on. New sections are written followed by ";\n", which is the
            // two-character tail the next read strips off.
            var jsStrStart = jsFileContent.substring(0, startIndex + Division.startModuleStr.length)
            var jsStrMid = jsFileContent.substring(endIndex, startMetaIndex + Division.startMetaStr.length)
            var jsStrEnd = jsFileContent.substring(endMetaIndex, jsFileContent.length)

            var jsOutStr = ""

            src?.let {
                jsOutStr = jsStrStart + "\n" + finalModuleStr + ";\n" + jsStrMid + "\n" + jsMetaStr + ";\n" + jsStrEnd
            } ?: kotlin.run {
                jsOutStr = jsStrStart + finalModuleStr + jsStrMid + "\n" + jsMetaStr + ";\n" + jsStrEnd
            }
            jsFile.writeText(jsOutStr, Charsets.UTF_8)
        }
    }

    /**
     * Only the first "[...]" in the text is rewritten, and each comma-separated item is trimmed
     * and put in quotes. For example "clobbers": "[a, b]" becomes "clobbers": ["a","b"]. Text
     * without an array (a module with only runs) is returned as it is. When both clobbers and
     * merges are present, only the first array gets quoted.
     */
    private fun makeArrayStrFromText(original: String): String {
        var resultStr = original
        // Gson writes the list text as a quoted string, "[a, b]"; dropping the quote next to each
        // bracket exposes the bracket pair for the rewrite below.
        resultStr = resultStr.replace("\"[", "[")
        resultStr = resultStr.replace("]\"", "]")
        if (!resultStr.contains("[")) return resultStr
        //입력 해당 스트링만 처리
        var moduleStr= resultStr.substring(resultStr.indexOf("["), resultStr.indexOf("]") +1)
        var moduleArr = moduleStr.removePrefix("[").removeSuffix("]").split(",")
        var modifiedModuleStr = ""
        moduleArr.forEach {
            modifiedModuleStr += ",\"" + it.trim() + "\""
        }
        modifiedModuleStr = "[" + modifiedModuleStr.removePrefix(",") + "]"


        // replace changes every occurrence of the bracket text, so if clobbers and merges have
        // identical text, such as both "[x]", both get quoted.
        resultStr = resultStr.replace(moduleStr, modifiedModuleStr)
        return resultStr
    }

    /**
     * Parsing and re-printing checks that the joined text is a JSON array and gives it Gson's
     * pretty layout; text that does not parse makes JsonParser throw.
     */
    private fun moduleStrToJsonStr(gson: Gson, moduleStr: String): String {
        var moduleJsonArr = JsonParser().parse(moduleStr).asJsonArray
        val jsModuleStr = gson.toJson(moduleJsonArr)
        println(jsModuleStr)
        return jsModuleStr
    }

    ///////////////////////////////////////////////////////////////////////////
    // DEPENDENCIES
    ///////////////////////////////////////////////////////////////////////////
    fun pushDependencies(androidNode: Node?, moduleName: String): ArrayList<String> {
        // Adds each dependencies entry of the android node to the app module's build file between
        // the two Gradle markers, unless the same group and artifact is already listed there.
        // build.gradle is used when present, otherwise build.gradle.kts, and the line syntax
        // follows that choice. The build file is rewritten for every entry, and the config JSON is
        // updated only for newly added ones.
        var kotlinOption = false
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushDependencies")
        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("dependencies"))
            nodes?.let {
                it.forEach {
                    it as Node
                    var isExists = false
                    val module = it.attribute("module") as String
                    val version = it.attribute("version") as String


                    var buildFile = File(Directories.getAppModulePath() + File.separator + "build.gradle")
                    if (!buildFile.exists()) {
                        buildFile = File(Directories.getAppModulePath() + File.separator + "build.gradle.kts")
                        kotlinOption = true
                    }
                    var buildFileContent = buildFile.readText(Charsets.UTF_8).trim()
                    var startIndex = buildFileContent.indexOf(Division.startModuleGradleStr)
                    var endIndex = buildFileContent.indexOf(Division.endModuleGradleStr)
                    // Both markers must be present, the start one before the end one; the section
                    // between them is trimmed before it is checked and rebuilt.
                    var moduleStr = buildFileContent.substring(startIndex + Division.startModuleGradleStr.length, endIndex).trim()

                    println("module String = $moduleStr")
                    moduleStr.split("\n").forEach { dependencyLine ->
                        try {
                            val dependencyStr = dependencyLine.trim()

                            var quoteChar = "\""
                            if (dependencyStr.endsWith("'")) {
                                quoteChar = "'"
                            }

                            // Example: implementation 'a.b:lib:1.0' ends with ' so it splits on ',
                            // giving a.b:lib:1.0, whose first two fields make a.b:lib. For
                            // implementation("a.b:lib:1.0") the quote is ", with the same result.
                            // Lines with no quote or fewer than two fields throw and are skipped.
                            val parsedArray = dependencyStr.split(quoteChar).get(1).split(":")
                            // Only group and artifact are compared, so an existing line with
                            // another version counts as present and is left unchanged.
                            if (parsedArray.get(0) + ":" + parsedArray.get(1) == module.trim()) {
                                isExists = true
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            println("exclude :: $it")
                        }
                    }

                    if (!isExists) {
                        // The new line goes at the end of the section, e.g. implementation
                        // 'a.b:lib:2.0' in Groovy or implementation ("a.b:lib:2.0") in Kotlin
                        // script.
                        moduleStr += if (kotlinOption) {
                            "\nimplementation (\"${module}:${version}\")"
                        } else {
                            "\nimplementation '${module}:${version}'"
                        }
                    }

                    // The markers stay in place with the section between them; because the file
                    // text was trimmed on read, leading and trailing blank space of the whole file
                    // is dropped on every write.
                    var buildStrStart = buildFileContent.substring(0, startIndex + Division.startModuleGradleStr.length)
                    var buildStrEnd = buildFileContent.substring(endIndex, buildFileContent.length)
                    var buildOutStr = buildStrStart + "\n" + moduleStr + "\n" + buildStrEnd
                    buildFile.writeText(buildOutStr, Charsets.UTF_8)

                    if (!isExists) {
                        copiedFileList.addAll(pushConfigJson("dependencies", module, moduleName))
                    }

                    copiedFileList.add(buildFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }


    ///////////////////////////////////////////////////////////////////////////
    // GRADLE_PLUGIN
    ///////////////////////////////////////////////////////////////////////////
    fun pushGradlePlugin(androidNode: Node?, moduleName: String): ArrayList<String> {
        // Adds an apply line for each gradle_plugin entry to the app module's build file, at the
        // top or bottom per the location attribute, and records the plugin in the config JSON
        // whether or not the line was new, since pushConfigJson itself skips known pairs.
        var copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushGradlePlugin")
        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("gradle_plugin"))
            nodes?.let {
                it.forEach {
                    it as Node
                    val module = it.attribute("module") as String
                    // location defaults to top; values other than top and bottom insert nothing,
                    // though the trimmed file is still written back.
                    val location = (it.attribute("location") as String?) ?: "top"

                    var buildFile = File(Directories.getAppModulePath() + File.separator + "build.gradle")
                    if (!buildFile.exists()) {
                        buildFile = File(Directories.getAppModulePath() + File.separator + "build.gradle.kts")
                    }
                    var buildFileContent = buildFile.readText(Charsets.UTF_8).trim()
                    // The check and the insert use the apply syntax of the build file found.
                    var moduleStr = if (buildFile.name.endsWith(".kts")) "apply(plugin = \"$module\")" else "apply plugin: '$module'"

                    // Presence is a plain substring test on the exact generated text, so a line
                    // written with other quotes or spacing is not recognised.
                    if (!buildFileContent.contains(moduleStr)) {
                        println("   ***   {$module} is not exists. Adding.... ***")
                        when(location) {
                            "top" -> {
                                buildFileContent = moduleStr + "\n" + buildFileContent
                            }
                            "bottom" -> {
                                buildFileContent = buildFileContent + "\n" + moduleStr
                            }
                        }
                        buildFile.writeText(buildFileContent, Charsets.UTF_8)
                    } else {
                        println("   ***   {$module} is already exists. Skip...   ***")
                    }

                    copiedFileList.addAll(pushConfigJson("gradle_plugin", module, moduleName))
                    copiedFileList.add(buildFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }


    ///////////////////////////////////////////////////////////////////////////
    // NATIVE CODE
    ///////////////////////////////////////////////////////////////////////////
    fun pushNativeCode(androidNode: Node?) :ArrayList<String> {
        // Inserts a plugin's import and initialisation code into native source files. native-param
        // values are gathered first and substituted into the code; then, for each nativeCode
        // entry, the import goes after the package line and the code after the MatrixMobile
        // builder call, each only if its text is not already in the file.
        var copiedFileList = ArrayList<String>()

        println("=============================")
        println("pushNativeCode")
        // Names map to values from the children of every native-param element; a later child with
        // the same name overwrites an earlier one.
        val nativeParamMap = HashMap<String, String>()
        androidNode?.let {
            val nativeParamNodes = it.getAt(QName.valueOf("native-param"))
            nativeParamNodes?.let {
                it.forEach {
                    it as Node
                    it.children().forEach {
                        it as Node
                        val childName = it.name() as String
                        val childValue = it.attribute("value") as String
                        nativeParamMap.put(childName, childValue)
                    }
                }
            }
        }

        androidNode?.let {
            val nodes = it.getAt(QName.valueOf("nativeCode"))
            nodes?.let {
                it.forEach {
                    it as Node
                    val target = it.attribute("target") as String
                    // target is relative to srcJavaPath; a leading slash is dropped, so
                    // "/com/example/App.kt" and "com/example/App.kt" name the same file.
                    val targetFile = File(Directories.srcJavaPath + File.separator + target.removePrefix("/"))
                    var targetCode = ""
                    var targetImport = ""

                    // The builder call runs from "MatrixMobile(" to the first ")" that ends its
                    // line with no ".call" chained on the next line (in Java, to the first ");").
                    // The inserted code goes after that span.
                    var matrixMobileBuilderRegEx = "(MatrixMobile\\([\\s\\S]*?\\)(?=[^\\S\\n]*\\n(?!\\s*\\.)))".toRegex()
                    var importRegEx = "(?m)^package\\s(.*)\n".toRegex()

                    // With several import elements only the last one's code is used; the same
                    // holds for the code elements below.
                    it.getAt(QName.valueOf("import")).forEach {
                        it as Node
                        targetImport = it.attribute("code") as String
                    }

                    if (target.endsWith(".kt")) {
                        it.getAt(QName.valueOf("kotlin-code")).forEach {
                            it as Node
                            targetCode = it.attribute("code") as String

                            // These reassign the Kotlin patterns already set above, so a .kt
                            // target always uses them.
                            matrixMobileBuilderRegEx = "(MatrixMobile\\([\\s\\S]*?\\)(?=[^\\S\\n]*\\n(?!\\s*\\.)))".toRegex()
                            importRegEx = "(?m)^package\\s(.*)\n".toRegex()
                        }
                    } else {
                        it.getAt(QName.valueOf("java-code")).forEach {
                            it as Node
                            targetCode = it.attribute("code") as String

                            matrixMobileBuilderRegEx = "(new MatrixMobile\\([\\s\\S]*?\\);)".toRegex()
                            importRegEx = "(?m)^package\\s(.*);\n".toRegex()
                        }
                        // The Java import gets a trailing semicolon. An absent import becomes just
                        // ";", which the contains check below finds in any file with a semicolon,
                        // so no import is inserted then.
                        targetImport += ";"
                    }

                    var targetFileToBe = targetFile.readText(Charset.defaultCharset())

                    // The package line, including its newline, is kept and the import follows
                    // after two more newlines, ahead of whatever came after the package line. The
                    // file must have a package line or the !! fails.
                    if (targetImport.isNotEmpty() && !targetFileToBe.contains(targetImport.trim())) {
                        val result = importRegEx.find(targetFileToBe)
                        val packageString = result?.value!!
                        targetFileToBe = targetFileToBe.replaceFirst(importRegEx, "$packageString\n\n$targetImport")
                    }

                    // Example: a native-param child appKey with value 123 turns ${appKey} in the
                    // code into 123 before the presence check, so the check compares the final
                    // text.
                    for (nativeParam in nativeParamMap) {
                        println("native-param :: key = ${nativeParam.key}  value = ${nativeParam.value}")
                        targetCode = targetCode.replace("\${" + nativeParam.key + "}", nativeParam.value)
                    }

                    // The code goes right after the first builder call match, separated by a blank
                    // line; the file must contain such a call or the !! fails.
                    if (targetCode.isNotEmpty() && !targetFileToBe.contains(targetCode.trim())) {
                        val result = matrixMobileBuilderRegEx.find(targetFileToBe)
                        val pluginInitString = result?.value!!
                        targetFileToBe = targetFileToBe.replaceFirst(matrixMobileBuilderRegEx, "$pluginInitString\n\n$targetCode")
                    }

                    // The file is read and written in the platform default charset and rewritten
                    // even when nothing was inserted.
                    targetFile.writeText(targetFileToBe, Charset.defaultCharset())
                    copiedFileList.add(targetFile.absolutePath)
                }
            }
        }
        return copiedFileList
    }


    ///////////////////////////////////////////////////////////////////////////
    // Common functions
    ///////////////////////////////////////////////////////////////////////////
    private fun getName(map: Map<*, *>): String? {
        // Returns the value of an attribute whose key ends in name, or null when none does; when
        // several keys match, the last one met in the map's iteration wins. Attribute keys and
        // values must all be strings for the casts.
        var returnVal: String? = null
        for(it in map) {
            val key = it.key as String
            val value = it.value as String
            if (key.endsWith("name")) {
                returnVal = value
            }
        }
        return returnVal
    }

    /**
     * Deletes <app module>/build with everything in it; nothing happens when it is absent.
     */
    fun deleteBuildDir() {
        val buildDir = File(Directories.getAppModulePath() + File.separator + "build")
        if (buildDir.exists()) {
            buildDir.deleteRecursively()
        }
    }
}
