/*
 * Applies a JSON configuration to an Android project. A package name change is carried into the
 * source tree, the manifest, the app module's build file and the plugin YAML, and a matrixMobile
 * block is normalized and written out as the YAML config file. applyConfig is the entry point: it
 * runs the rename first and strips packageName from the same JsonObject, so the later YAML dump no
 * longer holds that key. The rename runs in a fixed order: source files are moved while the
 * manifest still names the old package, then the manifest is rewritten, then the build file's
 * namespace is compared and handled. Files are rewritten in place, and an exception stops all
 * later steps.
 */
package matrix.mobile.etc

import com.google.gson.Gson
import com.google.gson.JsonObject
import groovy.util.XmlNodePrinter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.PrintWriter
import matrix.mobile.Directories
import matrix.mobile.Logger
import matrix.mobile.Utility
import matrix.mobile.plugin.YamlProvider
import org.gradle.api.DefaultTask
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer

/**
 * Gradle task type with no members of its own; all the work sits in companion functions, which can
 * be called without a task instance.
 */
@Suppress("unused")
open class SetConfig : DefaultTask() {

    companion object {

        /**
         * A null object does nothing; the two keys are optional and checked independently of each
         * other.
         */
        fun applyConfig(jsonObject: JsonObject?) {
            jsonObject?.apply {
                // 패키지 명 변경되어야 하는 경우
                if (has("packageName")) {
                    val packageName = get("packageName").asString
                    applyPackageName(packageName)
                    // Removing the key mutates the caller's object, so the dump in
                    // setMatrixMobileYamlConfig writes every other top-level key but not
                    // packageName.
                    remove("packageName")
                }
                if (has("matrixMobile")) {
                    setMatrixMobileYamlConfig(this)
                }
            }
        }

        private fun setMatrixMobileYamlConfig(paramJsonObject: JsonObject) {
            runCatching {
                // Gson turns every JSON number into a Double, so a version code sent as 31 arrives
                // as 31.0. The whole object, not only matrixMobile, ends up in the YAML file.
                val setConfigData = Gson().fromJson(paramJsonObject, Map::class.java) as MutableMap<String, Any>
                val matrixMobileConfig = setConfigData["matrixMobile"] as MutableMap<String, Any?>
                val active = matrixMobileConfig["active"] as String?
                val profiles = matrixMobileConfig["profiles"] as MutableMap<String, Any>?
                if (profiles == null || active == null) {
                    // Both active and profiles must be present before any profile is looked at.
                    throw IllegalArgumentException("Invalid argument. please check data params (profiles or active).")
                }
                // Each profile must carry both numbers; a missing value reaches the Int cast as
                // null, fails there, and is reported as the same IllegalArgumentException as a bad
                // one.
                profiles.keys.forEach { key ->
                    val profile = profiles[key] as MutableMap<String, Any>
                    try {
                        // "31" is parsed to 31, 31.0 becomes 31, and 31.9 is truncated to 31; a
                        // non-numeric string such as "abc" throws and is reported below.
                        profile["appVersionCode"] = if (profile["appVersionCode"] is String) {
                            (profile["appVersionCode"] as String).toInt()
                        } else if (profile["appVersionCode"] is Double) {
                            (profile["appVersionCode"] as Double).toInt()
                        } else {
                            profile["appVersionCode"] as Int
                        }

                        profile["minSdkVersion"] = if (profile["minSdkVersion"] is String) {
                            (profile["minSdkVersion"] as String).toInt()
                        } else if (profile["minSdkVersion"] is Double) {
                            (profile["minSdkVersion"] as Double).toInt()
                        } else {
                            profile["minSdkVersion"] as Int
                        }
                        Logger.d("appVersionCode: ${profile["appVersionCode"] }, minSdkVersion: ${profile["minSdkVersion"]}")
                    } catch (e: Exception) {
                        // The underlying exception is dropped, so only this message reaches the
                        // caller.
                        throw IllegalArgumentException("Invalid argument. please check data params (appVersionCode or minSdkVersion).")
                    }
                }

                // Block style with a two-space indent writes nested maps and lists as indented
                // lines instead of inline braces.
                val options = DumperOptions().apply {
                    this.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                    this.defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
                    this.indent = 2
                    this.isPrettyFlow = true
                    this.splitLines = true
                }
                val representer = Representer(options).apply {
                    // Registers the standard map tag for the Map class so maps are written as
                    // ordinary YAML mappings.
                    this.addClassTag(Map::class.java, Tag.MAP)
                }

                // The file is overwritten as a whole; nothing of its previous contents is merged
                // in.
                FileWriter(configFilePath).use { outputWriter ->
                    Yaml(representer).dump(setConfigData, outputWriter) // 변경한 설정 값을 파일로 작성.
                }
            }.onFailure {
                // Rethrows the failure so the caller sees the original exception.
                throw it
            }

        }

        /**
         * The order matters: applyCodePackageName reads the old package from the manifest, which
         * applyAndroidManifest overwrites next.
         */
        private fun applyPackageName(packageName: String) {

            applyCodePackageName(packageName)

            applyAndroidManifest(packageName)

            applyBuildGradle(packageName)


        }


        /**
         * Finds the old package name, moves and rewrites the source files when it differs from the
         * new one, then replaces the old name in the plugin config YAML.
         */
        @Suppress("NestedBlockDepth")
        private fun applyCodePackageName(packageName: String) {
            Logger.d("applyCodePackageName", "packageName: $packageName")
            // AndroidManifest.xml 파일 읽기
            val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
            // Parsed here, before applyAndroidManifest rewrites the file, so the package attribute
            // still holds the old name.
            val manifestNode = Utility.getXMLParser().parse(manifestFile)
            // as-is 패키지 명
            var asIsPackageName =
                manifestNode.attribute("package") as String?

            Logger.d("applyCodePackageName", "package name from AndroidManifest.xml file: ${asIsPackageName != null}")
            // 패키지 명을 찾지 못한 경우 build.gradle의 namespace, 없으면 활성 프로필의 applicationId 를 기존 패키지 명으로 사용.
            if (asIsPackageName == null) {
                // Fallback chain: build file namespace, then the active profile's applicationId;
                // ifEmpty can yield null here, which the elvis turns into an empty string.
                val oldPackageName = getOldPackageName().ifEmpty {
                    val matrixMobile = YamlProvider.matrixConfigYaml?.get("matrixMobile") as MutableMap<String, Any?>?
                    val active = matrixMobile?.get("active") as String?
                    val profiles = matrixMobile?.get("profiles") as MutableMap<String, Any?>?
                    val profile = profiles?.get(active) as MutableMap<String, Any?>?
                    val applicationId = profile?.get("applicationId") as String?

                    Logger.d("applyCodePackageName", "current active profile: $active, applicationId: $applicationId")

                    applicationId

                } ?: ""
                Logger.d("applyCodePackageName", "old namespace: $oldPackageName, new namespace: $packageName")
                // With no old name anywhere there is no package to move or rename.
                if (oldPackageName.isEmpty()) return
                // An old name of "com.a.b" maps to srcJavaPath/com/a/b.
                val asIsPackageDir = File(Directories.srcJavaPath + File.separator + oldPackageName.replace(".", File.separator))

                if (packageName != oldPackageName) {
                    processPackageName(asIsPackageDir, packageName, oldPackageName)
                }
                // Lets the YAML replacement below use the same old name that the files were moved
                // from.
                asIsPackageName = oldPackageName
            } else {
                // When the names match, no file is touched and the YAML replacement below changes
                // nothing.
                if (packageName != asIsPackageName) {
                    val asIsPackageDir = File(Directories.srcJavaPath + File.separator + asIsPackageName.replace(".", File.separator))

                    processPackageName(asIsPackageDir, packageName, asIsPackageName)
                }
            }

            // 플러그인 설정 yaml 파일 업데이트
            File(YamlProvider.pluginConfigYamlPath).run {
                // The old name is replaced wherever it stands as a whole name or as the start of
                // a qualified one, not inside longer identifiers.
                writeText(this.readText(Charsets.UTF_8).replace(Regex("(?<![\\w.])" + Regex.escape(asIsPackageName) + "(?!\\w)"), packageName))
            }
        }

        /**
         * Walks the tree depth first. For each source file the package line and imports are
         * rewritten before the move, because replacePackageName derives the subpackage from the
         * file's current, old location.
         */
        private fun processPackageName(directory: File, packageName: String, asIsPackageName: String) {
            // listFiles returns null for a missing directory, so a missing old package directory
            // means nothing is changed.
            directory.listFiles()?.forEach { childFile ->
                // 하위 디렉토리 돌면서
                if (childFile.isDirectory) {
                    processPackageName(childFile, packageName, asIsPackageName)
                    // Directories are not moved themselves; only the source files inside them are.
                    return@forEach
                }

                // 소스코드 파일만 변경한다.
                if (!childFile.name.endsWith(".kt") && !childFile.name.endsWith(".java")) {
                    // Resources and other non-source files stay in the old directory.
                    return@forEach
                }

                // 패키지 명을 변경한다.
                replacePackageName(childFile, packageName, asIsPackageName)
                // import 패키지 명을 변경한다.
                replaceImport(childFile, packageName, asIsPackageName)
                // 패키지 경로를 변경한다.
                moveToPackageDir(childFile, packageName, asIsPackageName)

                Logger.d("processPackageName", "replace file: ${childFile.absolutePath}")
            }
        }

        /**
         * 기존 파일에서 as-is 패키지 명을 찾아서 변경
         * */
        private fun replacePackageName(originFile: File, packageName: String, asIsPackageName: String) {
            // For srcJavaPath/com/a/ui/Main.kt with old name com.a, this gives com/a/ui, and the
            // postfix becomes /ui, written as .ui, so the line reads "package org.b.ui" for new
            // name org.b.
            val originFilePath =
                originFile.parentFile.absolutePath.removePrefix(Directories.srcJavaPath + File.separator)
            val targetPackagePostFix = originFilePath.removePrefix(asIsPackageName.replace(".", File.separator))

            val fileContents: String = originFile.readText()
            // Only the first match is replaced, and because . does not cross a line break, the
            // rest of that line is replaced.
            val regStr = Regex("""package\s(.*)""") // 찾을 문자열
            val toBeStr: String // 대체할 문자열
            when {
                originFile.name.endsWith(".kt") -> {
                    toBeStr = "package $packageName${targetPackagePostFix.replace(File.separator, ".")}"
                }
                else -> {
                    // The whole old line, semicolon included, is replaced, so Java needs the
                    // semicolon added back.
                    toBeStr = "package $packageName${targetPackagePostFix.replace(File.separator, ".")};"
                }
            }
            Logger.d("replacePackageName", "originFile: $originFile, packageName: $packageName, asIsPackageName: $asIsPackageName, toBeStr: $toBeStr")
            originFile.writeText(regStr.replaceFirst(fileContents, toBeStr))
        }

        /**
         * import 구문 중에 기존 패키지 명과 매칭되는 import에 대해서 변경한다.
         * */
        private fun replaceImport(originFile: File, packageName: String, asIsPackageName: String) {
            // The old package name is matched literally and only as a whole name, so a longer
            // package such as "a.bc" is left alone when the old name is "a.b".
            val reg = """import\s${Regex.escape(asIsPackageName)}(?!\w)""" // \s 는 공백 1개를 표현

            // Only the matched prefix is swapped, so "import com.a.ui.View" becomes "import
            // org.b.ui.View"; the one whitespace character matched is written back as a single
            // space.
            val regStr: Regex = Regex(reg)
            val toBeStr = "import $packageName" // 대체할 문자열
            val fileContents: String = originFile.readText()
            originFile.writeText(regStr.replace(fileContents, toBeStr))
        }

        /**
         * 패키지 경로를 변경함
         * */
        private fun moveToPackageDir(originFile: File, packageName: String, asIsPackageName: String) {
            // srcJavaPath/com/a/ui/Main.kt gives com/a/ui/Main.kt, which becomes org/b/ui/Main.kt.
            val originFilePath =
                originFile.absolutePath.removePrefix(Directories.srcJavaPath + File.separator)
            // String.replace swaps every occurrence of the old directory sequence in the relative
            // path, not only the leading one.
            val targetFilePath =
                Directories.srcJavaPath + File.separator +
                originFilePath.replace(asIsPackageName.replace(".", File.separator), packageName.replace(".", File.separator))
            Logger.d("moveToPackageDir", "before copy originFile: $originFile, targetFilePath: $targetFilePath")
            // copyRecursively creates missing parent directories, and overwrite replaces a file
            // already at the target.
            val copied = originFile.copyRecursively(File(targetFilePath), overwrite = true)
            Logger.d("moveToPackageDir", "copied: $copied, originFile: $originFile, targetFilePath: $targetFilePath")
            // The original is deleted only when the copy reports success; the emptied old
            // directories remain.
            if (copied) {
                originFile.deleteRecursively()
            }
        }

        /**
         * Sets the manifest's package attribute to the new name and writes the manifest back.
         */
        private fun applyAndroidManifest(packageName: String) {
            // AndroidManifest.xml 파일 읽기
            val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
            // attributes().replace follows Map.replace, so it only changes a package attribute
            // that is already there; a manifest without one gets none added.
            val manifestNode = Utility.getXMLParser().parse(manifestFile)

            // AndroidManifest.xml 패키지 명 변경
            // 패키지 명 업데이트
            manifestNode.attributes().replace("package", packageName)

            // 업데이트된 XML을 파일에 저장
            PrintWriter(FileWriter(manifestFile)).use { manifestWriter ->
                val printer = XmlNodePrinter(manifestWriter)
                // Keeps the whitespace of text content as parsed instead of trimming it.
                printer.isPreserveWhitespace = true
                printer.print(manifestNode)
            }
        }

        /**
         * build.gradle, build.gradle.kts 파일내 패키지명(namespace) 변경
         */
        private fun applyBuildGradle(packageName: String) {
            // Does nothing without a quoted namespace or when it equals the new name. Otherwise it
            // moves sources under the old namespace and rebuilds the file as the trimmed text
            // before "namespace", the new namespace line, and the trimmed text after the old line,
            // joined by single newlines. The namespace line loses its indentation, and the file
            // loses its trailing newline.
            val gradleFileInfo = getBuildGradleFile()

            val buildFileContent = gradleFileInfo.gradleFile.readText(Charsets.UTF_8).trim()

            // Null when there is no namespace or no double-quoted value on its line.
            val namespaceInfo = getNamespaceInfo(buildFileContent) ?: return

            // 신규 namespace와 기존 namespace가 다른지 확인
            Logger.d("applyBuildGradle", "old namespace: ${namespaceInfo.oldPackageName}, new namespace: $packageName")
            Logger.d("applyBuildGradle", "change target: ${packageName != namespaceInfo.oldPackageName}")

            // 신규 namespace와 기존 namespace가 같다면 변경 스킵.
            if (packageName == namespaceInfo.oldPackageName) { return }

            val asIsPackageDir = File(Directories.srcJavaPath + File.separator + namespaceInfo.oldPackageName.replace(".", File.separator))

            // When applyCodePackageName already moved this same directory, only directories and
            // non-source files are left in it, so this pass changes nothing.
            processPackageName(asIsPackageDir, packageName, namespaceInfo.oldPackageName)

            // 신규 namespace로 대체할 문자열 생성
            val namespaceStr = when (gradleFileInfo.isKotlinDsl) {
                // Kotlin DSL uses assignment and Groovy a method-call form, so the written line
                // matches the file type.
                true -> """namespace = "$packageName""""
                false -> """namespace "$packageName""""
            }

            // namespace 문자열 앞부분
            val frontStr = buildFileContent.substring(0, namespaceInfo.namespaceStartIndex).trim()

            // namespace 문자열 뒷부분
            val endStr = namespaceInfo.namespaceToEnd.substring(
                namespaceInfo.namespaceEndLineIndex,
                namespaceInfo.namespaceToEnd.length
            ).trim()

            // namespace 문자열 신규 namespace로 교체한 내용 만들기
            val buildOutStr = frontStr + "\n" + namespaceStr + "\n" + endStr

            // namespace 문자열을 신규로 교체
            gradleFileInfo.gradleFile.writeText(buildOutStr, Charsets.UTF_8)

        }

        /**
         * Looks in the app module for build.gradle first and falls back to build.gradle.kts only
         * when the Groovy file is missing.
         */
        private fun getBuildGradleFile(): BuildGradleFileInfo {
            // gradle 파일 위치
            val buildGradleRootPath = Directories.getAppModulePath() + File.separator
            // 1. build gradle 파일 가져오기(groovy)
            var gradleFile = File(buildGradleRootPath + "build.gradle")
            // 2. build gradle.kts 파일 가져오기(kotlin)
            var isKotlinDsl = false
            if (!gradleFile.exists()) {
                gradleFile = File(buildGradleRootPath + "build.gradle.kts")
                isKotlinDsl = true
            }

            if (!gradleFile.exists()) {
                // The message shows the .kts path, the last one tried.
                throw FileNotFoundException("build.gradle or build.gradle.kts file is not exists. (${gradleFile.absolutePath})")
            }

            return BuildGradleFileInfo(gradleFile, isKotlinDsl)
        }

        /**
         * Returns the build file namespace, or an empty string when none is found; like
         * applyBuildGradle, it throws when the module has no build file.
         */
        private fun getOldPackageName(): String {
            val gradleFileInfo = getBuildGradleFile()

            // gradle 파일 읽기
            val buildFileContent = gradleFileInfo.gradleFile.readText(Charsets.UTF_8).trim()

            val namespaceInfo = getNamespaceInfo(buildFileContent)

            return namespaceInfo?.oldPackageName ?: ""
        }

        private fun getNamespaceInfo(buildFileContent: String): NamespaceInfo? {
            // namespace 시작 INDEX
            val namespaceStartIndex = buildFileContent.indexOf("namespace", 0, false)
            // Finds the first occurrence of "namespace" anywhere in the text, case-sensitively.
            if (namespaceStartIndex == -1) { return null }
            // "namespace" 문자열 부터 끝까지 모든 문자열
            val namespaceToEnd = buildFileContent.substring(namespaceStartIndex, buildFileContent.length).trim()

            // namespace 문자열 끝나는 라인 INDEX
            val namespaceEndLineIndex = namespaceToEnd.indexOf("\n", 0, false)
            // namespace 문자열
            val namespaceLineString = namespaceToEnd.substring(0, namespaceEndLineIndex)

            // 기존 namespace 문자열 시작 INDEX
            val namespaceLineStartIndex = namespaceLineString.indexOf("\"", 0, false)
            // 기존 namespace 문자열 끝 INDEX
            val namespaceLineEndIndex = namespaceLineString.lastIndexOf("\"", ignoreCase = false)

            // namespace에서 기존 패키지명 추출
            if (namespaceLineStartIndex > -1 && namespaceLineEndIndex > -1 && namespaceLineStartIndex < namespaceLineEndIndex) {
                // For `namespace = "com.a"` the text between the first and last double quote gives
                // com.a; a single-quoted Groovy value has no double quotes and yields null.
                val oldPackageName = namespaceLineString.substring(namespaceLineStartIndex + 1, namespaceLineEndIndex)

                // namespaceStartIndex refers to the trimmed build file text, and
                // namespaceEndLineIndex to namespaceToEnd; applyBuildGradle cuts the file with
                // both.
                return NamespaceInfo(
                    oldPackageName,
                    namespaceStartIndex,
                    namespaceToEnd,
                    namespaceEndLineIndex
                )
            }

            return null
        }

        /**
         * Resolved against the JVM working directory at class initialization, not against any
         * project path.
         */
        private val configFilePath =
            System.getProperty("user.dir") + File.separator + "app" + File.separator + "config" + File.separator + "MatrixMobileConfig.yaml"
    }
}
