/*
 * Checks the plugin's configuration and build-output jobs from start to finish. Each test copies
 * the sample project into a fresh temporary folder, edits files there, runs one task through Host
 * in a separate JVM, and then reads the files and the output the task leaves behind. Results come
 * either from the marker block or from plain substrings of the whole log, and exit code 1 marks a
 * failed task. JUnit 4 builds a new instance for each test, and root is a field, so every test
 * edits its own copy and nothing leaks between tests.
 */
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Applying the plugin, the build-output jobs, profiles and SetConfig, each run through the host example. */
class ConfigJobsTest {
    private val root = Host.sample()
    /**
     * This is the YAML the plugin reads when it is applied. Tests rewrite it by plain text
     * replacement, so each replace depends on the exact "key: value" spelling in the sample. A
     * replace that does not match changes nothing and raises no error.
     */
    private val config = File(root, "app/config/MatrixMobileConfig.yaml")

    /**
     * Gives the lowercase hex of the MD5 digest, two digits per byte. The %02x format keeps the
     * leading zero of bytes below 16. The result must equal the digest the plugin prints for each
     * local resource zip.
     */
    private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Lays out the engine zip, the engineJs folder and the local res.zip of one app id under
     * resourceRoot, and returns the res.zip whose digest the plugin should report. index.html
     * holds the app id, so each unpacked copy can be told apart. The tests expect the part of the
     * engine zip's name before "_<appId>", websquare_5.0, back as the engine version.
     */
    private fun engine(appId: String, resourceRoot: String = "app/matrixMobileResource"): File {
        val base = File(root, "$resourceRoot/$appId")
        Host.zip(File(base, "websquare/websquare_5.0_$appId.zip"), mapOf("index.html" to appId, "websquare/_websquare_/core.js" to "core"))
        // engineJs sits beside the zip, not inside it. The apply test expects its files to land in
        // websquare/_websquare_ of the unpacked copy.
        File(base, "websquare/engineJs").mkdirs()
        File(base, "websquare/engineJs/extra.js").writeText("extra")
        Host.zip(File(base, "localResource/res.zip"), mapOf("page.html" to appId))
        return File(base, "localResource/res.zip")
    }

    /** The one platform_build_file of the marker block, checked against the file it names. */
    private fun builtFile(result: Host.Result, folder: String): File {
        // The output is passed as the assertion message, so a failed run shows its whole log.
        assertEquals(result.output, 0, result.exitCode)
        val json = JsonParser.parseString(result.block).asJsonObject
        val path = json["platform_build_file_path"].asString
        // The path must be /<folder>/1.0.0_1_ followed by exactly twelve digits. The test does not
        // pin the value of those digits.
        assertTrue(path, path.matches(Regex("/$folder/1\\.0\\.0_1_\\d{12}")))
        // The name comes from a separate key and is joined to the path under root. A path starting
        // with a slash therefore resolves inside the project copy.
        return File(root, path + "/" + json["platform_build_file_name"].asString).also { assertTrue(it.path, it.isFile) }
    }

    @Test
    fun getAllProfilesPrintsTheProfileNames() {
        // Both profile names come back comma-separated, in the order dev, prod, inside the marker
        // block.
        assertEquals("dev, prod", Host.run(root, "getAllProfiles").block)
    }

    @Test
    fun applyUnzipsTheEngineAndCopiesTheLocalResource() {
        // The fixture files must exist before the run, because the test expects the unzip and copy
        // to happen when the plugin is applied, whatever task follows.
        val localZip = engine("app1")
        val result = Host.run(root, "getMatrixMobileVersion")
        val local = File(root, "app/src/main/assets/www/local/app1")
        assertEquals("app1", File(local, "index.html").readText())
        assertEquals("extra", File(local, "websquare/_websquare_/extra.js").readText())
        assertTrue(File(local, "websquare/_websquare_/core.js").isFile)
        assertTrue(File(local, "localResource/res.zip").isFile)
        // The buildConfigJson log line maps each app id both to the MD5 of its res.zip and to its
        // engine version.
        assertTrue(result.output, result.output.contains(
            "buildConfigJson: {\"localResources\":{\"app1\":\"${md5(localZip)}\"},\"wsEngineVersionInfo\":{\"app1\":\"websquare_5.0\"}}"))
        assertEquals("2.1.0", result.block)
    }

    @Test
    fun applyLoadsEveryAppIdOfTheActiveProfileFromTheFoldersOfTheBuildProperties() {
        // Switching to prod and setting both build properties moves the source folder and the
        // target folder. The /resources and /unzipped paths are resolved against the project root,
        // as the checks under root show.
        config.writeText(config.readText().replace("active: dev", "active: prod"))
        File(root, "matrix-mobile-build.properties").writeText(
            "matrix.mobile.build.web.resource.root.path=/resources\nmatrix.mobile.build.web.resource.unzip.path=/unzipped\n")
        val zips = listOf("app1", "app2").map { engine(it, "resources") }
        val result = Host.run(root, "getAllProfiles")
        listOf("app1", "app2").forEach { assertEquals(it, File(root, "unzipped/$it/index.html").readText()) }
        assertTrue(result.output, result.output.contains("\"localResources\":{\"app1\":\"${md5(zips[0])}\",\"app2\":\"${md5(zips[1])}\"}"))
        assertTrue(result.output.contains("\"wsEngineVersionInfo\":{\"app1\":\"websquare_5.0\",\"app2\":\"websquare_5.0\"}"))
        // The default local folder must not be created once the properties redirect the output.
        assertFalse(File(root, "app/src/main/assets/www/local").exists())
    }

    @Test
    fun applyFailsOnAMissingConfigAndOnAnInvalidProfile() {
        val text = config.readText()
        // With the config deleted, apply fails before any task runs, and the message must contain
        // the config's full path.
        config.delete()
        val missing = Host.run(root, "getAllProfiles")
        assertEquals(1, missing.exitCode)
        assertTrue(missing.output, missing.output.contains("MatrixMobileConfig.yaml file is not found") && missing.output.contains(config.path))

        // A non-numeric appVersionCode in the first profile, dev, must make validation of that
        // profile fail.
        config.writeText(text.replaceFirst("appVersionCode: 1", "appVersionCode: one"))
        val invalid = Host.run(root, "getAllProfiles")
        assertEquals(1, invalid.exitCode)
        assertTrue(invalid.output, invalid.output.contains("dev profile is not valid"))
    }

    @Test
    fun matrixAssembleBuildCopiesTheApkOfTheBuildTypeAndFlavor() {
        // A release build without a flavor lands in APK/RELEASE. With a flavor, the folder is
        // named after the flavor instead of the build type.
        assertEquals("app-release.apk", builtFile(Host.run(root, "matrixAssembleBuild", "buildType=release"), "APK/RELEASE").name)
        assertEquals("app-dev-release.apk", builtFile(Host.run(root, "matrixAssembleBuild", "buildType=release", "flavor=dev"), "APK/DEV").name)
    }

    @Test
    fun matrixBundleBuildCopiesTheAabOfTheBuildType() {
        assertEquals("app-release.aab", builtFile(Host.run(root, "matrixBundleBuild", "buildType=release"), "AAB/RELEASE").name)
    }

    @Test
    fun aBuildTypeWithoutTaskFallsBackToDebugWithAndWithoutFlavor() {
        // staging has no assemble task. The plugin is expected to log that, build the debug
        // output, and still use the STAGING folder, or the flavor folder when a flavor is given.
        val plain = Host.run(root, "matrixAssembleBuild", "buildType=staging")
        assertTrue(plain.output.contains("gradle task (assembleStaging) is not found"))
        assertEquals("app-debug.apk", builtFile(plain, "APK/STAGING").name)
        assertEquals("app-dev-debug.apk", builtFile(Host.run(root, "matrixAssembleBuild", "buildType=staging", "flavor=dev"), "APK/DEV").name)
        assertEquals("app-dev-debug.aab", builtFile(Host.run(root, "matrixBundleBuild", "buildType=staging", "flavor=dev"), "AAB/DEV").name)
    }

    @Test
    fun setActiveProfileRewritesActiveAndRefusesAnEmptyProfile() {
        // The later check for appVersionCode 2 shows the rewrite keeps the profiles themselves in
        // the file.
        assertEquals(0, Host.run(root, "setActiveProfile", "profile=prod").exitCode)
        assertTrue(config.readText().contains("active: prod"))
        assertTrue(config.readText().contains("appVersionCode: 2"))

        // An empty value arrives as -Pprofile=. The task must fail without touching the file.
        val empty = Host.run(root, "setActiveProfile", "profile=")
        assertEquals(1, empty.exitCode)
        assertTrue(empty.output.contains("Invalid argument. (profile is empty)"))
        assertTrue(config.readText().contains("active: prod"))
    }

    /**
     * SetConfig takes its JSON Base64-encoded in data, which keeps quotes, braces and spaces out
     * of the -P argument.
     */
    private fun setConfig(json: String) = Host.run(root, "SetConfig", "data=" + Base64.getEncoder().encodeToString(json.toByteArray()))

    @Test
    fun setConfigRewritesTheConfigWithIntegerVersions() {
        // appVersionCode arrives as the string "7" and must be written as the bare integer 7. Any
        // profile missing from the data, such as dev, is dropped from the file.
        setConfig("""{"matrixMobile": {"version": "3.0.0", "active": "prod", "profiles": {"prod": {"appName": "Shop", "appVersion": "2.0.0",
            "appVersionCode": "7", "minSdkVersion": 26, "server": [{"name": "main", "data": [{"appId": "app1"}]}]}}}}""")
        val text = config.readText()
        assertTrue(text, text.contains("appVersionCode: 7\n") && text.contains("minSdkVersion: 26\n") && text.contains("active: prod"))
        assertFalse(text.contains("dev:"))
        // The version given in the data becomes what getMatrixMobileVersion prints.
        assertEquals("3.0.0", Host.run(root, "getMatrixMobileVersion").block)
    }

    @Test
    fun setConfigReportsAMissingActiveAndKeepsTheConfig() {
        val before = config.readText()
        // Data with profiles but no active is refused, and the file must stay byte for byte the
        // same.
        val result = setConfig("""{"matrixMobile": {"profiles": {"dev": {"appVersionCode": 1, "minSdkVersion": 24}}}}""")
        assertTrue(result.output, result.output.contains("Invalid argument. please check data params (profiles or active)."))
        assertEquals(before, config.readText())
    }

    @Test
    fun setConfigPackageNameMovesTheSourcesAndRenamesThePackage() {
        // Renaming com.example.app to org.sample.shop must do five things: move the files to the
        // new directories, rewrite package lines and imports in subpackages, and update both the
        // namespace and the pluginClass entry.
        setConfig("""{"packageName": "org.sample.shop"}""")
        val java = File(root, "app/src/main/java")
        assertFalse(File(java, "com/example/app/MainActivity.kt").exists())
        assertTrue(File(java, "org/sample/shop/MainActivity.kt").readText().startsWith("package org.sample.shop\n"))
        val screen = File(java, "org/sample/shop/ui/Screen.kt").readText()
        assertTrue(screen, screen.startsWith("package org.sample.shop.ui\n") && screen.contains("import org.sample.shop.MainActivity"))
        assertTrue(File(root, "app/build.gradle").readText().contains("namespace \"org.sample.shop\""))
        assertTrue(File(root, "app/config/PluginConfig.yaml").readText().contains("pluginClass: org.sample.shop.AppPlugin"))
    }

    @Test
    fun setConfigPackageNameRewritesTheManifestPackageAndTheKotlinDslNamespace() {
        val manifest = File(root, "app/src/main/AndroidManifest.xml")
        // Adds a manifest package attribute and swaps build.gradle for a build.gradle.kts using
        // "namespace =", so both forms must be rewritten.
        manifest.writeText(manifest.readText().replace("<manifest ", "<manifest package=\"com.example.app\" "))
        val gradle = File(root, "app/build.gradle")
        File(root, "app/build.gradle.kts").writeText(gradle.readText().replace("namespace \"com.example.app\"", "namespace = \"com.example.app\""))
        gradle.delete()
        // This Java file checks that package and import lines ending in semicolons are rewritten
        // as well.
        File(root, "app/src/main/java/com/example/app/Util.java").writeText("package com.example.app;\n\nimport com.example.app.ui.Screen;\n")
        setConfig("""{"packageName": "org.sample.shop"}""")
        assertEquals("package org.sample.shop;\n\nimport org.sample.shop.ui.Screen;\n", File(root, "app/src/main/java/org/sample/shop/Util.java").readText())
        assertTrue(manifest.readText().contains("package=\"org.sample.shop\""))
        assertTrue(File(root, "app/build.gradle.kts").readText().contains("namespace = \"org.sample.shop\""))
        assertTrue(File(root, "app/src/main/java/org/sample/shop/MainActivity.kt").isFile)
    }

    @Test
    fun setConfigPackageNameWithoutAnOldNameMovesNothing() {
        val gradle = File(root, "app/build.gradle")
        // With both the namespace and applicationId removed, there is no old package to replace,
        // so the sources and PluginConfig.yaml must stay as they were.
        gradle.writeText(gradle.readText().replace("namespace \"com.example.app\"", ""))
        config.writeText(config.readText().replace(Regex(" *applicationId: .*\n"), ""))
        val yaml = File(root, "app/config/PluginConfig.yaml").readText()
        setConfig("""{"packageName": "org.sample.shop"}""")
        assertTrue(File(root, "app/src/main/java/com/example/app/MainActivity.kt").isFile)
        assertEquals(yaml, File(root, "app/config/PluginConfig.yaml").readText())
    }
}
