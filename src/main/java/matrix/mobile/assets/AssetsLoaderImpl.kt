/*
 * Prepares per-app web assets for the Gradle build. Init resolves a resource root and an unzip
 * path from matrix-mobile-build.properties in the root project, or falls back to the defaults. For
 * each app id, one method unpacks the single engine zip from root/appId/websquare into unzip/appId
 * and overlays its engineJs files. The other copies the single localResource zip into
 * unzip/appId/localResource. Results go back through the shared BuilderExtension as per-app engine
 * versions and MD5 checksums. The engine step wipes unzip/appId first, so it must run before
 * copyLocalResource or it deletes the copied zip.
 */
package matrix.mobile.assets

import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Properties
import matrix.mobile.BuilderExtension
import matrix.mobile.Logger
import matrix.mobile.getWebsquareEngineVersion
import org.gradle.api.GradleException
import org.gradle.api.Project

class AssetsLoaderImpl(
    private val project: Project,
    private val tag: String,
    private val matrixMobile: BuilderExtension
) : AssetsLoaderInterface {

    companion object {
        private const val DEFAULT_RESOURCE_ROOT_PATH = "/app/matrixMobileResource"
        private const val DEFAULT_RESOURCE_UNZIP_PATH = "/app/src/main/assets/www/local"
    }

    /**
     * Resolved against the root project's directory, so every module shares one file.
     */
    private val propertiesFile: File = project.rootProject.file("matrix-mobile-build.properties")
    private var props: Properties? = null

    private var resourceRootPath = DEFAULT_RESOURCE_ROOT_PATH
    private var resourceUnzipPath = DEFAULT_RESOURCE_UNZIP_PATH
    init {
        if (propertiesFile.exists()) {
            val properties = Properties()
            FileInputStream(propertiesFile).use { properties.load(it) }
            props = properties

            // trimIndent strips shared indentation and blank edge lines from the value. The result
            // is appended straight after rootDir's absolute path, so it needs a leading separator:
            // "/app/matrixMobileResource" gives "<root>/app/matrixMobileResource".
            resourceRootPath = (props?.getProperty("matrix.mobile.build.web.resource.root.path") ?: resourceRootPath).trimIndent()
            resourceUnzipPath = (props?.getProperty("matrix.mobile.build.web.resource.unzip.path") ?: resourceUnzipPath).trimIndent()
        } else {
            Logger.e(tag, "matrix-mobile-build.properties is not found. execute default path.")
        }

        Logger.d(tag, "resourceRootPath: $resourceRootPath")
        Logger.d(tag, "resourceUnzipPath: $resourceUnzipPath")
    }

    override fun unzipWebsquareEngine(appIdList: List<String>) {

        // linkedMapOf keeps insertion order, so the JSON lists apps in appIdList order.
        val engineVersionMap = linkedMapOf<String, String>()

        try {
            if (resourceRootPath.isNotEmpty() && resourceUnzipPath.isNotEmpty()) {
                // 멀티 앱 처리
                if (appIdList.size > 1) {
                    // With several apps a missing zip only skips that app, but GradleException for
                    // duplicate zips escapes this loop to the outer catch, which rethrows it.
                    for (appId in appIdList) {
                        try {
                            val engineVersion = unzipWebsquareEngine(resourceRootPath, resourceUnzipPath, appId)
                            // An app whose websquare folder is missing or holds no zip still gets
                            // an entry with an empty version, because the helper returns "" rather
                            // than throwing.
                            engineVersionMap[appId] = engineVersion
                        } catch (e: FileNotFoundException) {
                            Logger.e(tag, "unzipWebsquareEngine [multi] error: ${e.message}")
                        }
                    }
                }
                // 단일 앱 처리
                else {
                    // An empty list throws IndexOutOfBoundsException here, which the outer catch
                    // logs and rethrows.
                    val appId = appIdList[0]
                    val engineVersion = unzipWebsquareEngine(resourceRootPath, resourceUnzipPath, appId)
                    engineVersionMap[appId] = engineVersion
                }

                // appId 별 엔진 버전을 json 형태로 저장
                matrixMobile.wsEngineVersionJson = Gson().toJson(engineVersionMap)

                Logger.d(tag, "wsEngineVersion: ${matrixMobile.wsEngineVersionJson}")
            }
        }
        catch (e: Exception) {
            Logger.e(tag, "error: ${e.message}")
            throw e
        }

        // Reached only when nothing was rethrown above.
        matrixMobile.wsEngineVersions = engineVersionMap
    }

    /**
     * Returns the version parsed from the zip's file name, or "" when the folder is absent or has
     * no zip. Example: rootDir "/p", root path "/app/matrixMobileResource" and appId "a1" give
     * "/p/app/matrixMobileResource/a1/websquare".
     */
    private fun unzipWebsquareEngine(resourceRootPath: String, resourceUnzipPath: String, appId: String): String {

        var webSquareEngineVersion = ""

        val engineFilePath = "${project.rootDir.absolutePath}${resourceRootPath}${File.separator}${appId}${File.separator}websquare"
        val engineFileDir = File(engineFilePath)

        // listFiles returns null when the path is not a readable directory.
        val files = engineFileDir.listFiles()
        if (files != null) {
            val zipFiles = files.filter {
                it.name.endsWith(".zip")
            }

            if (zipFiles.isEmpty()) {
                Logger.e(tag, "Not Found websquareEngine File. Skip local engine copy")
            } else {
                // Two or more zips fail the whole build even in multi-app mode, since only
                // FileNotFoundException is caught per app.
                if (zipFiles.size > 1) {
                    throw GradleException("There should be only one Websquare Engine zip file.")
                } else {
                    val engineFile = zipFiles[0].name
                    Logger.d(tag, "engineFile: $engineFile")
                    webSquareEngineVersion = engineFile.getWebsquareEngineVersion()
                    Logger.d(tag, "WebsquareEngineVersion: $webSquareEngineVersion, appId: $appId")

                    val zipFilePath = File("$engineFilePath${File.separator}${engineFile}")
                    Logger.d(tag, "zipFilePath: $zipFilePath")

                    if (!zipFilePath.exists()) {
                        throw FileNotFoundException("Websquare Engine zip file is not exists. ($engineFilePath)")
                    } else {
                        val unzipDir = File("${project.rootDir.absolutePath}${resourceUnzipPath}${File.separator}${appId}")
                        Logger.d(tag, "unzipDir: $unzipDir")
                        // listFiles is non-null only for an existing directory. Wiping it keeps
                        // files dropped from a newer zip from lingering, and it also removes the
                        // localResource subfolder.
                        if (unzipDir.listFiles() != null) {
                            unzipDir.deleteRecursively()
                            Logger.d(tag, "deleted old engine resource. ($unzipDir)")
                        }

                        ZipManager.unzip(zipFilePath.absolutePath, unzipDir.absolutePath)
                        Logger.d(tag, "unzip complete.")

                        // Runs after unzipping so the engineJs files overwrite same-named files
                        // from the zip.
                        copyEngineJs(engineFilePath, unzipDir.absolutePath) // engineJs 안의 내용물을 unzip 한 디렉토리의 websquare/_websquare_ 안으로 복사한다.
                    }
                }
            }
        }
        else {
            Logger.d(tag, "websquareEngine is empty.")
        }

        return webSquareEngineVersion
    }

    /**
     * Copies each entry of sourcePath/engineJs, file or folder, to
     * destPath/websquare/_websquare_/<name>. A missing engineJs folder only logs.
     */
    private fun copyEngineJs(sourcePath: String, destPath: String) {
        Logger.d(tag, "copyEngineJs start.")

        val sourceDir = File(sourcePath, "engineJs")
        Logger.d(tag, "copyEngineJs sourceDir: ${sourceDir.absolutePath}")

        // copyEngineJs destDir
        val destDir = "websquare${File.separator}_websquare_${File.separator}"

        val files = sourceDir.listFiles()
        if (files != null) {

            for (file in files) {
                val destFile = File(destPath, "${destDir}${file.name}")
                Logger.d(tag, "copyEngineJs destFile: ${destFile.absolutePath}")

                // Overwrites existing targets; a failed copy is logged and thrown.
                file.copyRecursively(destFile, true) { errorFile, ioException ->
                    Logger.e(tag, "copyEngineJs Failed: ${ioException.message} (${errorFile.absolutePath})")
                    ioException.printStackTrace()
                    throw ioException
                }

            }
        }
        else {
            Logger.d(tag, "copyEngineJs HybridPluginAll.js file is empty.")
        }

        Logger.d(tag, "copyEngineJs complete.")
    }

    /**
     * Mirrors unzipWebsquareEngine. With several apps, a FileNotFoundException skips that app, and
     * any other error propagates. A single or empty list reads the first element, so an empty list
     * throws IndexOutOfBoundsException. Apps without a zip map to "".
     */
    override fun copyLocalResource(appIdList: List<String>) {

        val localResourceInfoMap = linkedMapOf<String, String>()

        // 멀티 앱 처리
        if (appIdList.size > 1) {
            for (appId in appIdList) {
                try {
                    val checksum = copyLocalResource(appId)
                    localResourceInfoMap[appId] = checksum
                } catch (e: FileNotFoundException) {
                    Logger.e(tag, "copyLocalResource [multi] error: ${e.message}")
                }
            }
        }
        // 단일 앱 처리
        else {
            val appId = appIdList[0]
            val checksum = copyLocalResource(appId)
            localResourceInfoMap[appId] = checksum
        }

        // Replaces the previous map on each call rather than merging.
        matrixMobile.localResourcesChecksum = localResourceInfoMap
    }

   /**
    * Returns the MD5 of the source zip, or "" when the folder is missing or holds no zip. Example
    * destination: "<root>/app/src/main/assets/www/local/a1/localResource/localResource.zip".
    */
   private fun copyLocalResource(appId: String): String {
        var checksum = ""

        Logger.d(tag, "copyLocalResource start.")

        val sourceDir = File("${project.rootDir.absolutePath}${resourceRootPath}${File.separator}${appId}${File.separator}localResource")
        Logger.d(tag, "copyLocalResource sourceDir: ${sourceDir.absolutePath}")

        val destDir = File(
            project.rootDir.absolutePath + resourceUnzipPath,
            "${appId}${File.separator}localResource"
        )
        Logger.d(tag, "copyLocalResource destDir: ${destDir.absolutePath}")

        val files = sourceDir.listFiles()
        if (files != null) {
            val zipFiles = files.filter {
                it.name.endsWith(".zip")
            }

            if (zipFiles.isEmpty()) {
                Logger.e(tag, "Not Found copyLocalResource File. Skip LocalUpdate")
            } else {
                if (zipFiles.size > 1) {
                    // As with the engine zip, this GradleException is not caught per app.
                    throw GradleException("There must be only one localResource.zip file.")
                } else {
                    // The list holds exactly one zip here, so this body runs once.
                    for (file in zipFiles) {
                        val destFile = File(destDir, file.name)
                        Logger.d(tag, "copyLocalResource destFile: ${destFile.absolutePath}")

                        file.copyRecursively(destFile, true) { errorFile, ioException ->
                            Logger.e(tag, "copyLocalResource failed: ${ioException.message} (${errorFile.absolutePath})")
                            ioException.printStackTrace()
                            throw ioException
                        }

                        // A failed copy has thrown above, so the checksum, taken from the source
                        // zip, is set only for a delivered resource.
                        checksum = file.readBytes().makeChecksum()
                        Logger.d(tag, "copyLocalResource checksum: $checksum")
                    }
                }
            }
        } else {
            Logger.d(tag, "copyLocalResource is empty.")
        }

        Logger.d(tag, "copyLocalResource complete.")

        return checksum
    }

    /**
     * The MD5 digest is 16 bytes. "%02x" renders a negative byte unsigned, so -1 becomes "ff" and
     * the result is always 32 lowercase hex characters.
     */
    private fun ByteArray.makeChecksum(): String {
        val digest = MessageDigest.getInstance("MD5").digest(this)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
