/*
 * Gradle plugin that reads MatrixMobileConfig.yaml and PluginConfig.yaml when applied, stores the
 * parsed values on the "matrixMobile" extension, and registers build, profile, plugin, config, git
 * and splash tasks. apply first sets the project root path, then parses the main config, selects
 * the active profile and runs the asset loader for that profile's app IDs. It then parses the
 * plugin config and creates the tasks. Configuration values live on the BuilderExtension instance,
 * which every task closure captures and reads at execution time. The buildType, flavor and profile
 * properties are read once, while the plugin is applied. Tasks whose output is meant to be read by
 * other tools print it between "//!!--##" and "##--!!//" markers.
 */
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.transform.Internal
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import matrix.mobile.BuilderExtension
import matrix.mobile.Directories
import matrix.mobile.Logger
import matrix.mobile.TaskGroup
import matrix.mobile.base64Decode
import matrix.mobile.assets.AssetsLoaderImpl
import matrix.mobile.assets.AssetsLoaderInterface
import matrix.mobile.etc.GetConfig
import matrix.mobile.etc.SetConfig
import matrix.mobile.generator.IconGenerator
import matrix.mobile.plugin.AddPlugin
import matrix.mobile.plugin.CreatePlugin
import matrix.mobile.plugin.GetInformation
import matrix.mobile.plugin.RemovePlugin
import matrix.mobile.vcs.git.GitAdd
import matrix.mobile.vcs.git.GitClone
import matrix.mobile.vcs.git.GitCommit
import matrix.mobile.vcs.git.GitPull
import matrix.mobile.vcs.git.GitPush
import matrix.mobile.view.EditView
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer

/**
 * Entry point Gradle calls once per project it is applied to; all task registration happens inside
 * apply.
 */
class MatrixMobileGradlePlugin: Plugin<Project> {

    /**
     * Assigned in apply before preBuildAssetLoader runs, because that method calls through this
     * field; reading it earlier throws an uninitialized-property error.
     */
    @Internal
    lateinit var assetLoader: AssetsLoaderInterface
    /**
     * Lowercased with the default locale and read once per plugin instance; it is printed in the
     * init block and again when the SetConfig task receives data.
     */
    private val osName = System.getProperty("os.name").toLowerCase(Locale.getDefault())
    /**
     * One Gson instance shared by apply, SetConfig, GetConfig and preBuildAssetLoader for both
     * YAML-to-JSON conversion and JSON parsing.
     */
    private val gson: Gson = Gson()

    /**
     * The tag passed to Logger and AssetsLoaderImpl so that messages from plugin setup can be told
     * apart from the per-task tags used later.
     */
    companion object {
        private const val TAG = "MatrixMobileGradlePlugin"
    }

    /**
     * Runs when Gradle instantiates the plugin, before apply, so the OS name appears in the log
     * even if apply later fails on a missing config file.
     */
    init {
        "OS name : $osName".let(::println)
    }

    /**
     * Any missing file, bad profile or bad PluginConfig.yaml throws here, which fails project
     * configuration before any task is registered.
     */
    override fun apply(target: Project) {
        // This is set first because the Directories paths logged below are derived from the root
        // path.
        Directories.projectRootPath = target.rootDir.absolutePath

        // These paths are logged only after projectRootPath is assigned, because they are derived
        // from it.
        Logger.d(TAG, "target Project = ${target.name}")
        Logger.d(TAG, "rootPath = ${Directories.projectRootPath}")
        Logger.d(TAG, "matrix mobile config yaml path = ${Directories.matrixMobileConfigYamlPath}")
        Logger.d(TAG, "matrix mobile plugins dir = ${Directories.matrixMobilePluginsDir}")

        // Creates the "matrixMobile" extension that holds all parsed configuration; apply fills
        // its fields and the task closures below capture the same instance.
        val matrixMobile = target.extensions.create("matrixMobile", BuilderExtension::class.java)
        // The loader receives the extension itself, so it works with the same object that
        // preBuildAssetLoader later reads localResourcesChecksum and wsEngineVersions from.
        assetLoader = AssetsLoaderImpl(target, TAG, matrixMobile)

        // Fails fast when the main config is absent; everything below depends on it.
        val matrixMobileConfigYamlFile = File(Directories.matrixMobileConfigYamlPath)
        if(matrixMobileConfigYamlFile.exists()) {
            matrixMobile.matrixMobileConfigYamlFile = matrixMobileConfigYamlFile
        } else {
            throw FileNotFoundException("MatrixMobileConfig.yaml file is not found. please check project config directory. (${Directories.matrixMobileConfigYamlPath})")
        }

        // SnakeYAML loads the whole document into insertion-ordered maps, so profile keys keep
        // their file order, which later shows up in getAllProfiles output.
        val yaml = Yaml()
        // The stream is closed by use even if parsing throws; a parse error here is not inside the
        // try below and surfaces as the raw SnakeYAML exception.
        matrixMobile.matrixMobileConfigYamlObj = FileInputStream(matrixMobile.matrixMobileConfigYamlFile!!).use { yaml.loadAs(it, LinkedHashMap::class.java) }
        // Each cast and !! below throws on a missing key or a wrong type; the catch turns all of
        // them into one IllegalArgumentException that names the active profile.
        try {
            // The JSON copy of the YAML is what preBuildAssetLoader walks with JsonParser, so both
            // views must come from the same loaded object.
            matrixMobile.matrixMobileConfigJson = gson.toJson(matrixMobile.matrixMobileConfigYamlObj, LinkedHashMap::class.java)
            Logger.d(TAG, "matrixMobileConfigJson >> ${matrixMobile.matrixMobileConfigJson}")

            // Expected shape: a top-level "matrixMobile" map containing "version" (optional),
            // "active" (required) and "profiles" (a map from profile name to profile map).
            matrixMobile.matrixMobileConfig = matrixMobile.matrixMobileConfigYamlObj!!["matrixMobile"] as LinkedHashMap<*, *>
            // A missing version becomes the empty string, which getMatrixMobileVersion treats as
            // "print nothing".
            matrixMobile.matrixMobileVersion = matrixMobile.matrixMobileConfig!!["version"] as String? ?: ""

            // If "active" names a key that is absent from profiles, the lookup returns null and
            // the cast to LinkedHashMap throws, which lands in the catch below.
            val profiles = matrixMobile.matrixMobileConfig!!["profiles"] as LinkedHashMap<*, *>
            matrixMobile.active = matrixMobile.matrixMobileConfig!!["active"] as String
            matrixMobile.activeProfile = profiles[matrixMobile.active] as LinkedHashMap<*, *>

            // appVersion must load as a YAML string; a bare number such as 1.0 loads as a Double
            // and fails the String cast.
            matrixMobile.releaseVersion = matrixMobile.activeProfile!!["appVersion"] as String
            // appVersionCode must be a plain YAML integer; a quoted value loads as a String and
            // fails the Int cast.
            matrixMobile.releaseVersionCode = matrixMobile.activeProfile!!["appVersionCode"] as Int
            matrixMobile.applicationName = matrixMobile.activeProfile!!["appName"] as String
            // Example: appName "demo", appVersion "1.2.0", active "dev" gives
            // "demo_v1.2.0_<yyyyMMddHHmm>-dev". The timestamp is taken while the plugin is
            // applied, not when a build task runs.
            matrixMobile.matrixMobileOutputFileName = "${matrixMobile.applicationName}_v${matrixMobile.releaseVersion}_${getDateTime("yyyyMMddHHmm")}-${matrixMobile.active}"

            // Runs during configuration, so the asset loader's unzip and copy work happens on
            // every Gradle invocation that applies this plugin, whichever task is requested.
            preBuildAssetLoader(matrixMobile, matrixMobile.active!!, matrixMobile.matrixMobileConfigJson!!)
        } catch (e: Exception) {
            // The original stack trace is printed because the rethrown exception does not carry it
            // as its cause.
            e.printStackTrace()
            throw IllegalArgumentException("${matrixMobile.active} profile is not valid. please check MatrixMobileConfig.yaml file.")
        }


        // Same existence check as for the main config; the path comes from
        // Directories.getPluginConfigYamlPath, which is built from the root path set above.
        File(Directories.getPluginConfigYamlPath()).apply { // 1. 파일 있는지 확인
            if(exists()) matrixMobile.pluginConfigYamlFile = this // 2. 파일 있으면 파일 지정
            else throw FileNotFoundException("PluginConfig.yaml file is not found. please check project config directory. (${Directories.getPluginConfigYamlPath()})")
        }
        // Only the JSON string form of PluginConfig.yaml is kept on the extension; the loaded map
        // is discarded after conversion.
        try {
            val pluginConfigYamlObj = FileInputStream(matrixMobile.pluginConfigYamlFile!!).use { Yaml().loadAs(it, LinkedHashMap::class.java) }
            matrixMobile.pluginConfigJson = gson.toJson(pluginConfigYamlObj, LinkedHashMap::class.java)
            Logger.d(TAG, "pluginConfigJson >> ${matrixMobile.pluginConfigJson}")
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalArgumentException("PluginConfig.yaml file is not valid. please check PluginConfig.yaml file.")
        }


        // Read during configuration from -P properties; a value supplied any other way after apply
        // has run is not seen by the build tasks below.
        val buildType: String? = if (target.hasProperty("buildType")) target.property("buildType") as String? else null
        val flavor: String? = if (target.hasProperty("flavor")) target.property("flavor") as String? else null
        val profile: String? = if (target.hasProperty("profile")) target.property("profile") as String? else null

        // matrixAssembleBuild Task
        // buildType, flavor 입력 필요
        val assembleTask = target.task("matrixAssembleBuild")
        // When buildType is absent or empty, this task is registered with no dependency and no
        // action, so running it does nothing.
        assembleTask.group = TaskGroup.MATRIX_MOBILE_STUDIO
        val assembleTag = assembleTask.name
        if (!buildType.isNullOrEmpty()) {
            // Builds the Android Gradle task name from buildType: "RELEASE" is lowercased to
            // "release", its first letter is uppercased, giving "assembleRelease".
            val taskName = "assemble${buildType.replaceFirstCharUpperCase()}"
            // Written in afterEvaluate and read in doLast; afterEvaluate finishes before any task
            // action runs, so doLast sees the final value.
            var isValidTask = false
            // Flavor only affects the source and destination folders of the copy; it is not part
            // of the dependency task name.
            val useFlavor = !flavor.isNullOrEmpty()

            // flavor 사용하지 않으면 flavor 입력값 무시
            target.afterEvaluate {
                // The scan has to wait until after evaluation because tasks such as
                // assembleRelease are only registered once the Android plugin has configured the
                // project.
                for(i in it.tasks) {
                    if(taskName == i.name) {
                        isValidTask = true
                        break
                    }
                }
                // An unknown buildType falls back to depending on assembleDebug instead of
                // failing, and doLast then copies from the debug output folder.
                if (isValidTask) assembleTask.dependsOn(taskName)
                else assembleTask.dependsOn("assembleDebug")
            }

            // Copies the APK output into a versioned folder under APK and then checks that at
            // least one .apk file arrived there.
            assembleTask.doLast {
                if(!isValidTask) {
                    Logger.d(assembleTag, ">> gradle task ($taskName) is not found. (Reason = buildType ($buildType) is not defined.)")
                    Logger.d(assembleTag, ">> executed assembleDebug")
                }
                // Computed once, so the copy destination and the directory checked afterwards use
                // the same timestamp. Example: appVersion "1.2.0", code 12 gives
                // "1.2.0_12_<yyyyMMddHHmm>".
                val fileName = "${matrixMobile.releaseVersion}_${matrixMobile.releaseVersionCode}_${getDateTime("yyyyMMddHHmm")}"
                val fileExtension = "apk"
                // Example: flavor "free" gives "FREE/<fileName>"; with no flavor and buildType
                // "release" it gives "RELEASE/<fileName>". In the debug fallback the folder is
                // still named after buildType or flavor, not "debug".
                val outputDir: String = if(useFlavor) { "${flavor?.uppercase()}${File.separator}$fileName" } else { "${buildType.uppercase()}${File.separator}$fileName"}
                Logger.d(assembleTag, "taskName: $taskName, useFlavor: $useFlavor")
                Logger.d(assembleTag, "buildMode: $fileExtension, buildType: ${if(isValidTask) buildType else "debug"}, flavor: $flavor")


                Logger.d(">>> ${matrixMobile.active} APK")
                // assembleBuild Task 내부에서 copy 명령 추가
                target.copy {
                    if (isValidTask) {
                        if (useFlavor) {
                            it.from("build/outputs/apk/${flavor}/$buildType").include("*").into("../APK/$outputDir")
                        } else {
                            it.from("build/outputs/apk/$buildType").include("*").into("../APK/$outputDir")
                        }
                    } else {
                        // Fallback source for an unknown buildType: build/outputs/apk/debug, or
                        // build/outputs/apk/<flavor>/debug when a flavor was given.
                        it.from("build/outputs/apk/${if (useFlavor) "$flavor/" else ""}debug").include("*").into("../APK/$outputDir")
                    }
                }

                // 생성된 파일 체크
                // 결과 로깅
                val platformBuildFilePath = "${File.separator}APK${File.separator}$outputDir"
                // The result is checked under the root project path, not relative to the project
                // directory used by the copy above.
                val platformFileDir = File("${Directories.projectRootPath}$platformBuildFilePath")

                // A missing destination directory means the copy found nothing to copy, so the
                // task fails with "file not found".
                if(platformFileDir.isDirectory) {
                    var setupFile = ""
                    // If several .apk files are present, setupFile keeps the last one listFiles
                    // returns; listFiles gives no guaranteed order.
                    platformFileDir.listFiles()?.forEach { file ->
                        Logger.d(assembleTask.name, "fileName = ${file.name}")

                        if(file.name.endsWith(".apk")) {
                            setupFile = file.name
                        }
                    }

                    // The directory exists but holds no .apk file, so the build task is failed
                    // rather than reporting an empty file name.
                    if(setupFile.isEmpty()) throw GradleException("Build Failed. (apk file is empty)")
                    else {
                        // The two Logger lines between the markers together form one JSON object
                        // holding the relative output folder and the APK file name.
                        Logger.d("//!!--##")
                        Logger.d("{\"platform_build_file_path\": \"$platformBuildFilePath\" ")
                        Logger.d(",\"platform_build_file_name\": \"$setupFile\" }")
                        Logger.d("##--!!//")

                        Logger.d(">>> ${matrixMobile.active} APK(END)")
                    }
                } else throw GradleException("Build Failed. (file not found)")
            }
        }


        // matrixBundleBuild Task
        // buildType, flavor 입력 필요
        val bundleTask = target.task("matrixBundleBuild")
        bundleTask.group = TaskGroup.MATRIX_MOBILE_STUDIO
        val bundleTag = bundleTask.name
        // Same flow as matrixAssembleBuild, using bundle<BuildType>, bundleDebug,
        // build/outputs/bundle and an AAB destination folder; with no buildType the task is empty.
        if (!buildType.isNullOrEmpty()) {
            // Example: buildType "release" gives "bundleRelease".
            val taskName = "bundle${buildType.replaceFirstCharUpperCase()}"
            var isValidTask = false
            val useFlavor = !flavor.isNullOrEmpty()

            // Runs after evaluation so that the Android bundle tasks already exist when the task
            // list is scanned.
            target.afterEvaluate {
                for(i in it.tasks) {
                    if(taskName == i.name) {
                        isValidTask = true
                        break
                    }
                }
                if (isValidTask) bundleTask.dependsOn(taskName)
                else bundleTask.dependsOn("bundleDebug")
            }

            // Copies the AAB output into a versioned folder under AAB and checks that at least one
            // .aab file arrived there.
            bundleTask.doLast {
                if(!isValidTask) {
                    Logger.d(bundleTag, ">> gradle task ($taskName) is not found. (Reason = buildType ($buildType) is not defined.)")
                    Logger.d(bundleTag, ">> execute bundleDebug")
                }
                val fileName = "${matrixMobile.releaseVersion}_${matrixMobile.releaseVersionCode}_${getDateTime("yyyyMMddHHmm")}"
                val fileExtension = "aab"
                // Uses the same folder naming as the APK task, such as "FREE/<fileName>" or
                // "RELEASE/<fileName>", under AAB instead of APK.
                val outputDir: String = if(useFlavor) { "${flavor?.uppercase()}${File.separator}$fileName" } else { "${buildType.uppercase()}${File.separator}$fileName"}
                Logger.d(bundleTag, "taskName: $taskName, useFlavor: $useFlavor")
                Logger.d(bundleTag, "buildMode: $fileExtension, buildType: ${if(isValidTask) buildType else "debug"}")

                Logger.d(">>> ${matrixMobile.active} AAB")
                // bundleBuild Task 내부에서 copy 명령 추가
                target.copy {
                    if (isValidTask) {
                        if (useFlavor) {
                            it.from("build/outputs/bundle/${flavor}/$buildType").include("*").into("../AAB/$outputDir")
                        } else {
                            it.from("build/outputs/bundle/$buildType").include("*").into("../AAB/$outputDir")
                        }
                    } else {
                        // Fallback for an unknown buildType copies from the debug bundle folder,
                        // adding the flavor segment when a flavor was given.
                        it.from("build/outputs/bundle/${if (useFlavor) "$flavor/" else ""}debug").include("*").into("../AAB/$outputDir")
                    }
                }

                // 생성된 파일 체크
                // 결과 로깅
                val platformBuildFilePath = "${File.separator}AAB${File.separator}$outputDir"
                // As with the APK check, the directory is looked up under the root project path.
                val platformFileDir = File("${Directories.projectRootPath}$platformBuildFilePath")

                if(platformFileDir.isDirectory) {
                    var setupFile = ""
                    // When more than one .aab exists, the last one seen is reported; listing order
                    // is not defined.
                    platformFileDir.listFiles()?.forEach { file ->
                        Logger.d(bundleTask.name, "fileName = ${file.name}")

                        if(file.name.endsWith(".aab")) {
                            setupFile = file.name
                        }
                    }

                    // Fails the task when the folder exists but contains no .aab file.
                    if(setupFile.isEmpty()) throw GradleException("Build Failed. (aab file is empty)")
                    else {
                        Logger.d("//!!--##")
                        Logger.d("{\"platform_build_file_path\": \"$platformBuildFilePath\" ")
                        Logger.d(",\"platform_build_file_name\": \"$setupFile\" }")
                        Logger.d("##--!!//")

                        Logger.d(">>> ${matrixMobile.active} AAB(END)")
                    }
                } else throw GradleException("Build Failed. (file not found)")
            }
        }

        // getAllProfilesTask
        // 전체 프로파일을 보여준다.
        val getAllProfilesTask = target.task("getAllProfiles")
        getAllProfilesTask.group = TaskGroup.MATRIX_MOBILE_STUDIO
        // Prints the comma-separated profile names between the output markers.
        getAllProfilesTask.doLast {
            Logger.d("//!!--##")
            // Uses the profiles parsed when the plugin was applied, not a fresh read of the file.
            Logger.d(generateProfiles(matrixMobile))
            Logger.d("##--!!//")
        }


        // setActiveProfile
        // profile 인자로 받은 값을 MatrixMobileConfig.yaml의 active에 기록한다.
        val setActiveProfileTask = target.task("setActiveProfile")
        setActiveProfileTask.group = TaskGroup.MATRIX_MOBILE_STUDIO
        // Rewrites the "active" key in MatrixMobileConfig.yaml to the -P profile value; the new
        // profile takes effect the next time the plugin is applied.
        setActiveProfileTask.doLast {
            val yaml = Yaml()

            // set 1.Read MatrixMobileConfig.yaml to config
            val configData = FileInputStream(File(Directories.matrixMobileConfigYamlPath)).use { yaml.loadAs(it, Map::class.java) }
            Logger.d(setActiveProfileTask.name, "matrixMobileConfigYamlPath: ${Directories.matrixMobileConfigYamlPath}")

            // set 2.Get matrixMobile config from config
            val matrixMobileConfig: MutableMap<String, Any?> = configData!!["matrixMobile"] as MutableMap<String, Any?>

            // set 3.Get active profile from config
            val before = matrixMobileConfig["active"] as String?
            if(profile.isNullOrEmpty()) throw GradleException("Invalid argument. (profile is empty)")
            else matrixMobileConfig.put("active", profile)
            // Any non-empty profile name is written without checking the profiles keys; an unknown
            // name makes the next apply fail with the IllegalArgumentException above.
            Logger.d(setActiveProfileTask.name, "before active = $before, applied active = ${matrixMobileConfig["active"]}")

            // set 4.Write MatrixMobileConfig.yaml
            val options = DumperOptions()
            // Block style, plain scalars and two-space indentation write the file back as ordinary
            // indented YAML rather than inline {…} mappings. Comments in the original file are not
            // preserved, because only the loaded data is dumped.
            options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            options.defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
            options.indent = 2
            options.isPrettyFlow = true
            options.splitLines = true
            // The representer carries the dump options; registering Map with the standard map tag
            // keeps map nodes as plain YAML mappings instead of class-tagged objects.
            val representer = Representer(options)
            representer.addClassTag(MutableMap::class.java, Tag.MAP)
            val outputYaml = Yaml(representer)
            // FileWriter truncates the file before dumping, so a failure during dump can leave the
            // config partially written.
            FileWriter(Directories.matrixMobileConfigYamlPath).use { outputWriter -> outputYaml.dump(configData, outputWriter) }
        }

        // appIconGenerator Task
        // app icon을 자동 생성한다
        val appIconGenerator = target.tasks.create("appIconGenerator", IconGenerator::class.java).apply {
            // description and group are set on the IconGenerator task itself through the apply
            // receiver, as are the generate calls below.
            description = "App icon generator."
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            // Source and destination come from -P s and -P d at execution time; both must be
            // non-empty.
            doLast {
                // An explicitly set but null property stays null here, and the empty check below
                // treats it the same as an absent one.
                val source: String? = if(target.hasProperty("s")) target.property("s") as String? else null
                val destination: String? = if(target.hasProperty("d")) target.property("d") as String? else null

                // Missing arguments throw FileNotFoundException, which fails the task.
                if(!source.isNullOrEmpty() && !destination.isNullOrEmpty()) {
                    try {
                        // Errors are logged and then rethrown, so Gradle still reports the task as
                        // failed.
                        generate(source, destination)
                        println("[appIconGenerator] image generate is complete.")
                    } catch(e: Throwable) {
                        println("[appIconGenerator] image generate is fail.")
                        e.printStackTrace()
                        throw e
                    }
                } else throw FileNotFoundException("source or destination path is invalid.")
            }
        }

        // ------------------------------ Plugin 관련 함수 Start -------------------------------
        // CreatePlugin Task
        val createPluginTask = target.tasks.create("CreatePlugin", CreatePlugin::class.java).apply {
            // This and the other plugin-management tasks go into the MATRIX_MOBILE group, while
            // the studio tasks use MATRIX_MOBILE_STUDIO.
            description = "Create Plugin"
            group = TaskGroup.MATRIX_MOBILE
            // Expects -P data as a JSON object with "moduleName" and "className"; a moduleName
            // such as "MyModule" is lowercased to "mymodule" before use.
            doLast {
                println("createPlugin")
                // Invalid JSON, or JSON that is not an object, becomes null, so the task prints
                // "Parameter is not valid." instead of failing.
                val paramData = if (target.hasProperty("data")) {
                    try {
                        val jsonStr = target.property("data") as String
                        JsonParser.parseString(jsonStr).asJsonObject
                    } catch (e: Exception) {
                        null
                    }
                } else { null }

                // Both keys must be present: a missing key makes get return null and the asString
                // call throws.
                paramData?.let{
                    // The lowercased module name and the unchanged class name are passed to all
                    // three generators in the order XML, JS, then class.
                    val moduleName = it.get("moduleName").asString.lowercase()
                    val className = it.get("className").asString
                    generateXML(moduleName, className)
                    generateJS(moduleName, className)
                    generateClass(moduleName, className)

                } ?: run { println("Parameter is not valid.") }

            }
        }



        // AddPlugin Task
        val addPluginTask = target.tasks.create("AddPlugin", AddPlugin::class.java).apply {
            // Accepts one or more module names separated by commas.
            description = "Add Plugin"
            group = TaskGroup.MATRIX_MOBILE
            doLast {
                // Without a moduleName property the task prints usage; assert(false) only throws
                // when JVM assertions are enabled.
                val moduleParam: String = if(target.hasProperty("moduleName")) target.property("moduleName") as String else ""

                println("addPlugin")
                // Example: "a,,b" splits into ["a", "", "b"], and the empty entry is dropped
                // before init runs.
                if (moduleParam != "") {

                    // Uses -P matrixMobilePluginsDir when it is given, otherwise the default
                    // directory from Directories.
                    val matrixMobilePluginsDir = getPluginsDir(target)

                    // Each non-empty name is handed to init together with the plugins directory
                    // and the project.
                    val plugins = moduleParam.split(",")
                    plugins.filter { it.isNotEmpty() }.forEach { fileName ->
                        init(fileName, matrixMobilePluginsDir, target)
                    }
                    println("#######  add Plugin Finish  ##########")
                    println("##############################")

                } else {
                    println("## Module String is empty")
                    println("## Please run with args as below")
                    println("## gradle AddPlugin -P moduleName=\$args(Module Name)")
                    assert(false)
                }
            }
        }



        // RemovePlugin Task
        val removePluginTask = target.tasks.create("RemovePlugin", RemovePlugin::class.java).apply {
            // Mirrors AddPlugin in argument handling: comma-separated names, empty entries
            // skipped, and a plugins directory that can be overridden.
            description = "Remove Plugin"
            group = TaskGroup.MATRIX_MOBILE
            doLast {
                // Same parsing and usage message as AddPlugin, with RemovePlugin in the printed
                // command.
                val moduleName: String = if(target.hasProperty("moduleName")) target.property("moduleName") as String else ""

                println("removePlugin")
                if (moduleName != "") {

                    // Resolved the same way as in AddPlugin, so an override applies to both tasks
                    // alike.
                    val matrixMobilePluginsDir = getPluginsDir(target)

                    // Empty entries between commas are skipped before init runs.
                    val plugins = moduleName.split(",")
                    plugins.filter { it.isNotEmpty() }.forEach { plugin ->
                        init(plugin, matrixMobilePluginsDir, target)
                    }

                    println("#######  remove Plugin All Finish  ##########")
                    println("##############################")


                } else {
                    println("## Module String is empty")
                    println("## Please run with args as below")
                    println("## gradle RemovePlugin -P moduleName=\$args(Module Name)")
                    assert(false)
                }
            }
        }


        // AddAllPlugin Task
        val addAllPluginTask = target.tasks.create("AddAllPlugin", AddPlugin::class.java).apply {
            // Applies init to every entry in the plugins directory whose name starts with
            // "matrixMobile".
            description = "Add All Plugin"
            group = TaskGroup.MATRIX_MOBILE
            doLast {
                println("addAllPlugin")

                // The directory path comes from the same override-or-default rule as the
                // single-plugin tasks.
                val matrixMobilePluginsDir = getPluginsDir(target)
                val pluginsDir: File = File(matrixMobilePluginsDir)
                println("Plugins DIR Path :: $pluginsDir")
                // listFiles returns null for a missing or unreadable directory, in which case
                // nothing is processed but the finish message still prints.
                pluginsDir.listFiles()?.let { files ->
                    files.filter { it.name.startsWith("matrixMobile") }.forEach { plugin ->
                        init(plugin.name, matrixMobilePluginsDir, target)
                    }
                }


                println("#######  add All Plugin Finish  ##########")
                println("##############################")

            }
        }


        // RemoveAllPlugin Task
        val removeAllPluginTask = target.tasks.create("RemoveAllPlugin", RemovePlugin::class.java).apply {
            // Same selection as AddAllPlugin, performed on a RemovePlugin task.
            description = "Remove All Plugin"
            group = TaskGroup.MATRIX_MOBILE
            doLast {
                println("removeAllPlugin")

                // The same directory resolution applies as for AddAllPlugin.
                val matrixMobilePluginsDir = getPluginsDir(target)
                val pluginsDir: File = File(matrixMobilePluginsDir)
                println("Plugins DIR Path :: $pluginsDir")
                // Only names beginning with "matrixMobile" are processed; a missing directory
                // yields null and nothing runs.
                pluginsDir.listFiles()?.let { files ->
                    files.filter { it.name.startsWith("matrixMobile") }.forEach { plugin ->
                        init(plugin.name, matrixMobilePluginsDir, target)
                    }
                }


                println("#######  remove All Plugin Finish  ##########")
                println("##############################")


            }
        }

        // ------------------------------ Plugin 관련 함수 End -------------------------------


        // SetConfig Task
        val setConfigTask = target.tasks.create("SetConfig", SetConfig::class.java).apply {
            // Expects -P data holding Base64-encoded JSON.
            description = "Set MatrixMobile Config from data string (JSON)"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            // Decodes, parses and hands the result to SetConfig.applyConfig.
            doLast {
                println("SetConfig")
                // Any exception is printed and swallowed, so the task still reports success when
                // decoding or applying fails.
                try {
                    val dataObj: JsonObject? =
                        if (target.hasProperty("data")) {
                            println("osName: $osName")
                            val dataParams = target.property("data") as String
                            println(dataParams)
                            // The property must be Base64 text; the decoded string is then parsed
                            // by Gson as a JSON object.
                            val decodedData = dataParams.base64Decode()
                            println("decoded data: $decodedData")
                            gson.fromJson(decodedData, JsonObject::class.java)
                        } else {
                            null
                        }

                    // When no data property exists, applyConfig receives null.
                    SetConfig.applyConfig(dataObj)
                } catch (e: Exception) {
                    // Because the exception is not rethrown, a failed decode or apply leaves the
                    // build green.
                    e.printStackTrace()
                }
            }
        }


        // GetConfig Task
        val getConfigTask = target.tasks.create("GetConfig", GetConfig::class.java).apply {
            // Prints a single JSON object of the form {"plugin": {"installedPlugin": …,
            // "availablePlugin": …}, "config": …} between the output markers.
            description = "Get MatrixMobile Config from MatrixMobileConfig.yaml"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            // All lookups use the plugins directory resolved from the override or the default.
            doLast {
                println("GetConfig")

                // The directory is resolved once and reused for all three GetInformation calls.
                val matrixMobilePluginsDir = getPluginsDir(target)


                // Called with getAllPlugin = false, and this result is reported as
                // availablePlugin.
                val availablePlugins = GetInformation.getAvailablePlugin(
                    getAllPlugin = false,
                    matrixMobilePluginsDir = matrixMobilePluginsDir
                )
                // showMetaLog = true lets getInstalledPlugin print its own metadata log before the
                // marked output.
                val installedPlugins =
                    GetInformation.getInstalledPlugin(
                        showMetaLog = true,
                        matrixMobilePluginsDir = matrixMobilePluginsDir
                    )
                // The installed list is passed through setType together with the full available
                // list (getAllPlugin = true), and that result is reported as installedPlugin.
                val finalInstalledPlugins =
                    GetInformation.setType(
                        installedPlugins,
                        GetInformation.getAvailablePlugin(
                            getAllPlugin = true,
                            matrixMobilePluginsDir = matrixMobilePluginsDir
                        )
                    )

                // installedPlugin and availablePlugin are grouped under the "plugin" key.
                val pluginObj = JsonObject()
                pluginObj.add("installedPlugin", finalInstalledPlugins)
                pluginObj.add("availablePlugin", availablePlugins)

                // getConfigJson is resolved on the GetConfig task receiver.
                val returnObj = JsonObject()
                returnObj.add("plugin", pluginObj)
                returnObj.add("config", getConfigJson())
                // The whole object is printed on one line by Gson between the markers.
                println("//!!--##")
                println(gson.toJson(returnObj))
                println("##--!!//")
            }
        }


        // GitClone Task
        // 원격 저장소를 clone 하는 Task
        val gitCloneTask = target.tasks.create("gitClone", GitClone::class.java).apply {
            // Requires -P destDir and -P url; id and pin are optional and are passed on as null
            // when absent.
            description = "Clone git repository from remote."
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            // When an argument is missing the task only prints usage and still succeeds.
            doLast {
                // git clone command option
                // =====================================================
                // url: 클론할 레포지토리 경로
                // destDir: 루트디렉토리 패스 (여기에 .git 디렉토리)
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // A missing url becomes the empty string, which fails the isNotBlank check.
                val repositoryURL: String = if(target.hasProperty("url")) target.property("url") as String else ""
                val userID: String? = if(target.hasProperty("id")) target.property("id") as String? else null
                val userPIN: String? = if(target.hasProperty("pin")) target.property("pin") as String? else null

                // Blank values count as missing, just like absent properties.
                if(destDirectory.isNotBlank() && repositoryURL.isNotBlank()) {
                    println("gitClone")
                    // Clones into destDirectory and forwards the credentials unchanged.
                    GitClone.clone(destDirectory, repositoryURL, userID, userPIN)
                } else {
                    println("## destDir or url is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitClone -P destDir=/Users/test/app/ -P url=https://github.com/app.git -P id=test -P pin=testpin")
                }
            }
        }


        // gitAddAll Task
        val gitAddAllTask = target.tasks.create("gitAddAll", GitAdd::class.java).apply {
            // Stages all files in the repository at -P destDir.
            description = "add all files for git vcs"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            doLast {
                // destDir must point at the directory that contains the .git directory.
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // A missing destDir only prints usage and does not fail the task.
                if(destDirectory.isNotBlank()) {
                    println("gitAddAll")
                    GitAdd.addAll(destDirectory)
                } else {
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitAddAll -P destDir=/Users/test/app/")
                }
            }
        }


        // gitAdd Task
        // add provided files (path) to indexer
        val gitAddTask = target.tasks.create("gitAdd", GitAdd::class.java).apply {
            // Stages only the files listed in -P files.
            description = "add provided files for git vcs"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            doLast {
                // git add 를 위한 argument
                // =======================================================
                // destDir: 루트디렉토리 경로 (.git 디렉토리가 위치한 경로)
                // files: 인덱서 추가할 파일을 한 단위로 입력 (3개의 파일을 추가한다면, 각 파일마다 세미콜론으로 구분하여 넘겨줌. 예. file path;file path;file path ...)
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // The files value is a single semicolon-separated string.
                val addFiles: String = if(target.hasProperty("files")) target.property("files") as String else ""
                // Both destDir and files must be non-blank; otherwise usage is printed and the
                // task succeeds.
                if(addFiles.isNotBlank() && destDirectory.isNotBlank()) {
                    println("gitAdd")
                    // A trailing semicolon is removed first so that no empty path results.
                    // Example: "a.kt;b.kt;" becomes ["a.kt", "b.kt"]. Empty segments in the
                    // middle, as in "a;;b", are kept.
                    val filesArr = ArrayList(addFiles.removeSuffix(";").split(";"))
                    GitAdd.addFiles(destDirectory, filesArr)
                } else {
                    println("## destDir or files is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitAdd -P destDir=/Users/test/app/ -P files=/Users/test/app/main.kt;/Users/test/app/sub.kt")
                }
            }
        }


        // gitPull Task
        // pull with provided repository path
        val gitPullTask = target.tasks.create("gitPull", GitPull::class.java).apply {
            // Pulls in the repository at -P destDir; id and pin are optional.
            description = "git pull with provided repository"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            doLast {
                // git pull 간 필요 인자값
                // =======================================================
                // destDir: 루트디렉토리 경로 (.git 디렉토리가 위치한 경로)
                // id: git 플랫폼 인증을 위한 ID
                // pin: git 플랫폼 인증을 위한 발급받은 인증토큰 (password)
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // Absent credentials are passed as null rather than as empty strings.
                val userID: String? = if(target.hasProperty("id")) target.property("id") as String? else null
                val userPIN: String? = if(target.hasProperty("pin")) target.property("pin") as String? else null
                // Only destDir is required.
                if(destDirectory.isNotBlank()) {
                    println("gitPull")
                    GitPull.pull(destDirectory, userID, userPIN)
                } else {
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitPull -P destDir=/Users/test/app/ -P id=test -P pin=testpin")
                }
            }
        }


        // gitPush Task
        val gitPushTask = target.tasks.create("gitPush", GitPush::class.java).apply {
            // Pushes the repository at -P destDir through GitPush.pushAll; id and pin are
            // optional.
            description = "git push with provided repository"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            doLast {
                // git push 간 필요 인자값
                // =======================================================
                // destDir: 루트디렉토리 경로 (.git 디렉토리가 위치한 경로)
                // id: git 플랫폼 인증을 위한 ID
                // pin: git 플랫폼 인증을 위한 발급받은 인증토큰 (password)
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // Absent credentials are forwarded as null.
                val userID: String? = if(target.hasProperty("id")) target.property("id") as String? else null
                val userPIN: String? = if(target.hasProperty("pin")) target.property("pin") as String? else null
                // Without destDir the task only prints usage.
                if(destDirectory.isNotBlank()) {
                    println("gitPush")
                    GitPush.pushAll(destDirectory, userID, userPIN)
                } else {
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitPush -P destDir=/Users/test/app/ -P id=test -P pin=testpin")
                }
            }
        }


        // gitCommitAll Task
        val gitCommitAllTask = target.tasks.create("gitCommitAll", GitCommit::class.java).apply {
            // Commits all changes in the repository at -P destDir.
            description = "commit all files for git vcs"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            doLast {
                // git commit 간 필요 인자값
                // =======================================================
                // destDir: 루트디렉토리 경로 (.git 디렉토리가 위치한 경로)
                // message: 커밋 수행시 남길 메세지
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // A missing message becomes the empty string and is still passed to commitAll.
                val message: String = if(target.hasProperty("message")) target.property("message") as String else ""
                // Only destDir is required; the message is not checked.
                if (destDirectory.isNotBlank()) {
                    println("gitCommitAll")
                    // The commit message may be empty here; what commitAll does with an empty
                    // message depends on GitCommit.
                    GitCommit.commitAll(destDirectory, message)
                } else {
                    println("## destDir is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitCommitAll -P destDir=/Users/test/app/ -P message=commit message")
                }
            }
        }


        // gitCommit Task
        val gitCommitTask = target.tasks.create("gitCommit", GitCommit::class.java).apply {
            // Commits only the files listed in -P files, together with the -P message text.
            description = "commit files for git vcs"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            doLast {
                // git commit 수행간 필요한 인자값
                // =======================================================
                // destDir: 루트디렉토리 경로 (.git 디렉토리가 위치한 경로)
                // message: 커밋 수행시 남길 메세지
                // files: 커밋할 파일을 한 단위로 입력 (3개의 파일을 커밋한다면, 각 파일마다 세미콜론으로 구분하여 넘겨줌. 예. file path;file path;file path ...)
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
                // The message is optional and defaults to the empty string.
                val message: String = if(target.hasProperty("message")) target.property("message") as String else ""
                val commitFiles: String = if(target.hasProperty("files")) target.property("files") as String else ""
                // Both files and destDir must be non-blank.
                if(commitFiles.isNotBlank() && destDirectory.isNotBlank()) {
                    println("gitCommit")
                    // Uses the same semicolon parsing as gitAdd: a single trailing ";" is dropped
                    // and the rest is split on ";".
                    val filesArr = ArrayList(commitFiles.removeSuffix(";").split(";"))
                    GitCommit.commitFiles(destDirectory, message, filesArr)
                } else {
                    println("## destDir or files is empty")
                    println("## Please run with args as below")
                    println("## ./gradlew gitCommit -P destDir=/Users/test/app/ -P files=/Users/test/app/main.kt;/Users/test/app/sub.kt")
                }
            }
        }

        // editview Task
        // edit splash Screen Task
        val editViewTask = target.tasks.create("editview", EditView::class.java).apply {
            // Updates the splash screen from up to three optional properties.
            description = "edit splash screen"
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            // Each property defaults to the empty string when it is not supplied.
            doLast {
                // Values are read at execution time from -P properties.
                val imageSource: String = if(target.hasProperty("imageSource")) target.property("imageSource") as String else ""
                val bgColor: String = if(target.hasProperty("bgColor")) target.property("bgColor") as String else ""
                val progressColor: String = if(target.hasProperty("progressColor")) target.property("progressColor") as String else ""
                // The task does nothing only when all three values are blank.
                if(imageSource.isBlank() && bgColor.isBlank() && progressColor.isBlank()){
                    println("imageSource and bgColor and progressColor is empty!!")
                }else{
                    // If at least one value is given, blank values are passed as empty strings
                    // alongside it.
                    editSplashScreenView(imageSource, bgColor, progressColor)
                }
            }
        }

        // getMatrixMobileVersion Gradle Task
        // getVersion
        val getVersionTask = target.tasks.create("getMatrixMobileVersion").apply {
            // Prints the version from MatrixMobileConfig.yaml between the output markers.
            group = TaskGroup.MATRIX_MOBILE_STUDIO
            // Reads the value parsed while the plugin was applied.
            doLast {
                // A missing or blank version prints nothing at all, not even the markers.
                if (matrixMobile.matrixMobileVersion.isNotBlank()) {
                    println("//!!--##")
                    println(matrixMobile.matrixMobileVersion)
                    println("##--!!//")
                }
            }
        }
    }

    /**
     * Joins the profile names in the order of the YAML file, because the config was loaded into a
     * LinkedHashMap. Example: keys dev and prod give "dev, prod".
     */
    @Suppress("UNCHECKED_CAST")
    private fun generateProfiles(matrixMobile: BuilderExtension): String {
        // Each name is appended followed by ", ", and the final separator is removed afterwards.
        val profiles = StringBuilder()
        // Reads from the map parsed while the plugin was applied; a missing profiles key makes the
        // non-null cast throw.
        val profileMap = matrixMobile.matrixMobileConfig?.get("profiles") as Map<*, *>

        // Every key is cast to String, so non-string profile names would throw a
        // ClassCastException.
        val iter = profileMap.keys.iterator()
        // apply runs on the builder returned by append, so the separator goes onto the same
        // StringBuilder.
        while(iter.hasNext()) profiles.append(iter.next() as String).apply { this.append(", ") }
        // Removes everything from the last comma to the end, which strips the trailing ", ".
        profiles.deleteRange(profiles.lastIndexOf(','), profiles.length)

        // The template converts the builder to a String.
        return "$profiles"
    }

    /**
     * Lowercases the whole string before uppercasing the first character, so "RELEASE" and
     * "release" both become "Release".
     */
    private fun String.replaceFirstCharUpperCase() : String = lowercase().replaceFirstChar {
        it.uppercase()
    }

    /**
     * Builds a new formatter on each call using the default locale and time zone, so two calls in
     * different minutes give different stamps.
     */
    private fun getDateTime(dateFormat: String): String = SimpleDateFormat(dateFormat).format(Date())

    /**
     * Returns the -P matrixMobilePluginsDir override without a trailing "/" (so "plugins/" becomes
     * "plugins"), or the default from Directories.
     */
    private fun getPluginsDir(target: Project): String {

        // Only one trailing slash is removed; "plugins//" becomes "plugins/".
        return if(target.hasProperty("matrixMobilePluginsDir")) {
            // A property that is present but not a String fails this cast.
            val path =  target.property("matrixMobilePluginsDir") as String
            // removeSuffix strips a single trailing "/" and leaves the rest of the path unchanged.
            path.removeSuffix("/")
        }else{
            // Default location derived from the project root path.
            Directories.matrixMobilePluginsDir
        }
    }

    /**
     * Walks matrixMobile.profiles.<active>.server in the JSON copy of the config, where server is
     * an array of groups and each group has a "data" array of objects with "appId". It collects
     * every appId in order, with duplicates kept, runs the asset loader with the list, then stores
     * a build-config JSON on the extension.
     */
    private fun preBuildAssetLoader(matrixMobile: BuilderExtension, active: String, matrixMobileConfigJson: String) {
        // 1. 전체 서버 정보 추출 [ID 값만]
        val activeProfileInfo = JsonParser.parseString(matrixMobileConfigJson).asJsonObject.get("matrixMobile")
            .asJsonObject.get("profiles").asJsonObject.get(active).asJsonObject
        // A missing "server" key gives null here, and the forEach below then throws, which apply
        // reports as an invalid profile.
        val serverGroupList = activeProfileInfo.getAsJsonArray("server")
        Logger.d(TAG, "serverGroupList: $serverGroupList")


        // 2. 서버 그룹별 ID 값 리스트화
        val appIdList = mutableListOf<String>()
        // The nested loops flatten all groups into one list. Example: groups [[a, b], [c]] give
        // [a, b, c].
        serverGroupList.forEach { serverGroup ->
            val dataJsonArr = serverGroup.asJsonObject.getAsJsonArray("data")
            // 3. 각 그룹에 속해있는 서버 정보를 추출
            dataJsonArr.forEach { serverData ->
                serverData.asJsonObject.get("appId").asString?.let {
                    // Each ID is both collected and logged.
                    appIdList.add(it)
                    Logger.d(TAG, "appId: $it")
                }
            }
        }
        // 3.5 websquare engine 압축 풀기
        this.assetLoader.unzipWebsquareEngine(appIdList)
        // Runs after unzipWebsquareEngine, with the same ID list.
        this.assetLoader.copyLocalResource(appIdList)

        // 4. 로컬 리소스 체크섬과 엔진 버전 정보로 build config JSON 생성
        val buildConfigMap = mutableMapOf(
            "localResources" to matrixMobile.localResourcesChecksum,
            "wsEngineVersionInfo" to matrixMobile.wsEngineVersions
        )
        // Serialized after both loader calls, so it holds the extension's localResourcesChecksum
        // and wsEngineVersions values as they are after that work, under the keys "localResources"
        // and "wsEngineVersionInfo".
        matrixMobile.buildConfigJson = gson.toJson(buildConfigMap)
        Logger.d(TAG, "matrixMobile buildConfigJson: ${matrixMobile.buildConfigJson}")

    }

}
