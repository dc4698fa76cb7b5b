/*
 * Checks adding, removing, creating and listing hybrid plugins from start to finish on the
 * sample's plugin packages. Each test starts from a fresh copy, and start holds a whitespace-free
 * snapshot of every app file and the plugin list. Remove tests compare the whole project against
 * that snapshot, while add tests read single files under app/src/main. The git test turns the copy
 * itself into a repository with a bare origin, to check that vcsPush commits and pushes.
 */
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.URIish
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hybrid plugin management, run through the host example on the sample's plugin packages. */
class PluginJobsTest {
    private val root = Host.sample()
    private val main = File(root, "app/src/main")
    /**
     * Taken while the instance is built, before any task runs. It must come after root, because
     * property initializers run in order and files reads root.
     */
    private val start = files()

    /** Every file of the app and its plugin list, with white space left out. */
    private fun files() = (File(root, "app").walk() + File(root, "plugins/pluginConfig.json")).filter { it.isFile }
        .associate { it.relativeTo(root).path to it.readText().replace(Regex("\\s"), "") }

    private fun text(path: String) = File(main, path).readText()

    @Test
    fun addPluginPutsEveryPartOfThePluginIntoTheApp() {
        // moduleName selects the plugin package. The checks cover sources, resources, assets, libs
        // and the JavaScript wrapper, whose define id is the lowercased module name followed by
        // the file name.
        assertEquals(0, Host.run(root, "AddPlugin", "moduleName=matrixMobileAlpha").exitCode)
        assertTrue(File(main, "java/com/example/alpha/AlphaPlugin.kt").isFile)
        assertTrue(File(main, "res/values/alpha_strings.xml").isFile)
        assertTrue(File(main, "assets/alpha/alpha.txt").isFile && File(main, "assets/alphaDir/two.txt").isFile)
        assertTrue(File(root, "app/libs/alpha-lib.aar").isFile && File(root, "app/libs/alpha-core.jar").isFile)
        assertTrue(text("assets/www/plugins/matrixmobilealpha/www/alphaNative.js").startsWith("matrixMobile.define(\"matrixmobilealpha.alphaNative\""))

        // Every license text of the plugin must be added to the license page.
        val license = text("assets/www/license.html")
        assertTrue(license, license.contains("Alpha license one") && license.contains("Alpha license two"))
        val yaml = File(root, "app/config/PluginConfig.yaml").readText()
        // Each feature gets its own PluginConfig.yaml entry with its onLoad flag and class.
        assertTrue(yaml, yaml.contains("- name: Alpha\n  onLoad: true\n  pluginClass: com.example.alpha.AlphaPlugin\n") &&
            yaml.contains("- name: AlphaExtra\n  onLoad: false\n  pluginClass: com.example.alpha.AlphaExtra\n"))
        val manifest = text("AndroidManifest.xml")
        listOf("<application", "AlphaActivity", "android.permission.CAMERA", "<queries>").forEach { assertTrue(manifest, manifest.contains(it)) }
        assertTrue(text("res/values/strings.xml").contains("alpha_title"))
        val gradle = File(root, "app/build.gradle").readText()
        // The dependency goes into the file's body, while the apply plugin line must be the very
        // last text.
        assertTrue(gradle, gradle.contains("implementation 'com.example:alpha-sdk:1.2.3'") && gradle.endsWith("apply plugin: 'com.example.alpha-gradle'"))
        val activity = text("java/com/example/app/MainActivity.kt")
        assertTrue(activity, activity.startsWith("package com.example.app\n") && activity.contains("\nimport com.example.alpha.Alpha\n"))
        // the code goes after the builder call, not after the last parenthesis of the file
        assertTrue(activity, activity.contains("MatrixMobile(this).start()\n\nAlpha.keys += \"secret-key\"\n    }\n\n    override fun onResume"))

        val js = text("assets/www/matrix-mobile-plugins.js")
        // The module list is the JSON array between the "// TOP OF MODULE" marker and the first
        // semicolon. Its second entry must carry both clobbers, in order.
        val modules = JsonParser.parseString(js.substringAfter("// TOP OF MODULE").substringBefore(";")).asJsonArray
        assertEquals(listOf("alpha.native", "alpha.extra"), modules[1].asJsonObject["clobbers"].asJsonArray.map { it.asString })
        assertTrue(js, js.contains("\"matrixMobileAlpha\": \"1.0.0\""))
    }

    @Test
    fun removePluginReturnsTheAppToItsStartState() {
        Host.run(root, "AddPlugin", "moduleName=matrixMobileAlpha")
        assertEquals(0, Host.run(root, "RemovePlugin", "moduleName=matrixMobileAlpha").exitCode)
        // Removing must undo every change the add made, file for file.
        assertEquals(start, files())
    }

    @Test
    fun addPluginAndRemovePluginWithVcsPushCommitAndPushWhatTheyChange() {
        val remote = Files.createTempDirectory("remote").toFile()
        Git.init().setBare(true).setDirectory(remote).call().close()
        Git.init().setDirectory(root).call().use {
            it.add().addFilepattern(".").call()
            it.commit().setMessage("start").call()
            it.remoteAdd().setName("origin").setUri(URIish(remote.toURI().toString())).call()
        }
        // uncommittedChanges is empty only when nothing is staged or modified, so each task must
        // commit all of its own edits.
        fun uncommitted() = Git.open(root).use { it.status().call().uncommittedChanges }
        Host.run(root, "AddPlugin", "moduleName=matrixMobileAlpha", "vcsPush=true")
        assertEquals(emptySet<String>(), uncommitted())
        Host.run(root, "RemovePlugin", "moduleName=matrixMobileAlpha", "vcsPush=true", "commitMessage=alpha out")
        // Without commitMessage, the add commit uses the default text. Both commits must reach the
        // remote, newest first.
        Git.open(remote).use { git -> assertEquals(listOf("alpha out", "matrixMobileAlpha is Added.", "start"), git.log().call().map { it.fullMessage }) }
        assertEquals(emptySet<String>(), uncommitted())
    }

    @Test
    fun addPluginAndRemovePluginWithoutLicensePageAndPluginList() {
        // With no license page or plugin list, the add creates both. After the remove, the page is
        // left empty rather than deleted.
        val license = File(main, "assets/www/license.html").apply { delete() }
        File(root, "plugins/pluginConfig.json").delete()
        assertEquals(0, Host.run(root, "AddPlugin", "moduleName=matrixMobileAlpha").exitCode)
        assertTrue(license.readText().contains("Alpha license one"))
        assertTrue(File(root, "plugins/pluginConfig.json").readText().contains("android.permission.CAMERA"))
        assertEquals(0, Host.run(root, "RemovePlugin", "moduleName=matrixMobileAlpha").exitCode)
        assertEquals("", license.readText())
    }

    @Test
    fun addPluginAndRemovePluginWriteKotlinDslToABuildGradleKts() {
        val kts = File(root, "app/build.gradle.kts")
        // Turns every single-quoted string into a parenthesised double-quoted one, giving a
        // build.gradle.kts written in Kotlin DSL call syntax.
        File(root, "app/build.gradle").run { kts.writeText(readText().replace(Regex("'([^']*)'"), "(\"$1\")")); delete() }
        val before = kts.readText().replace(Regex("\\s"), "")
        Host.run(root, "AddPlugin", "moduleName=matrixMobileAlpha")
        val added = kts.readText()
        assertTrue(added, added.contains("implementation (\"com.example:alpha-sdk:1.2.3\")") && added.endsWith("apply(plugin = \"com.example.alpha-gradle\")"))
        Host.run(root, "RemovePlugin", "moduleName=matrixMobileAlpha")
        // The remove must restore the kts file, ignoring whitespace.
        assertEquals(before, kts.readText().replace(Regex("\\s"), ""))
    }

    @Test
    fun addAllPluginAndRemoveAllPluginTakeEveryMatrixMobilePlugin() {
        assertEquals(0, Host.run(root, "AddAllPlugin").exitCode)
        val js = text("assets/www/matrix-mobile-plugins.js")
        // Beta's betaInit module must get runs true, and the version map must list both modules in
        // order.
        assertTrue(js, js.contains("\"id\": \"matrixMobileBeta.betaInit\",\n    \"runs\": true"))
        assertTrue(js, js.contains("\"matrixMobileAlpha\": \"1.0.0\",\n  \"matrixMobileBeta\": \"1.0.0\""))
        assertEquals(0, Host.run(root, "RemoveAllPlugin").exitCode)
        assertEquals(start, files())
        // the module list is empty again, and a plugin can be added to it
        assertEquals(0, Host.run(root, "AddPlugin", "moduleName=matrixMobileBeta").exitCode)
        assertTrue(text("assets/www/matrix-mobile-plugins.js").contains("matrixMobileBeta.betaInit"))
    }

    @Test
    fun removePluginKeepsAPermissionAnotherPluginUsesAndRemovesItsOtherElements() {
        Host.run(root, "AddAllPlugin")
        Host.run(root, "RemovePlugin", "moduleName=matrixMobileAlpha")
        val manifest = text("AndroidManifest.xml")
        assertTrue(manifest, manifest.contains("android.permission.CAMERA") && manifest.contains("<application"))
        // Alpha's activity and queries must go, while CAMERA stays because beta still declares it.
        assertFalse(manifest, manifest.contains("AlphaActivity") || manifest.contains("<queries>"))
        // Beta's entry must stay in the plugin list, while alpha's entries leave
        // PluginConfig.yaml.
        assertTrue(File(root, "plugins/pluginConfig.json").readText().contains("matrixMobileBeta"))
        assertFalse(File(root, "app/config/PluginConfig.yaml").readText().contains("Alpha"))
    }

    @Test
    fun createPluginWritesAPluginPackage() {
        // data is raw JSON here. The module name is lowercased for the folder and the plugin id.
        // The class name gives the feature name and the source path. The dash is dropped from the
        // JavaScript file name, so Echo-Tool becomes echotool.js.
        assertEquals(0, Host.run(root, "CreatePlugin", """data={"moduleName": "Echo-Tool", "className": "com.example.echo.EchoPlugin"}""").exitCode)
        val plugin = File(root, "plugins/echo-tool/1.0.0")
        val xml = File(plugin, "plugin.xml").readText()
        assertTrue(xml, xml.contains("<plugin id=\"echo-tool\" version=\"1.0.0\">") && xml.contains("<feature name=\"EchoPlugin\">") &&
            xml.contains("<source-file src=\"src/android/com/example/echo/EchoPlugin.kt\" target-dir=\"src/com/example/echo\"/>"))
        assertTrue(File(plugin, "www/echotool.js").readText().contains("exec(callback,\"EchoPlugin\",\"echo\", data);"))
        assertTrue(File(plugin, "src/android/com/example/echo/EchoPlugin.kt").readText().startsWith("package com.example.echo\n"))
    }

    @Test
    fun getConfigListsAnAddedCreatedPluginWithoutTypeAndTheAvailableOnes() {
        // A plugin made by CreatePlugin has no type, so GetConfig must leave out the key rather
        // than print an empty value.
        Host.run(root, "CreatePlugin", """data={"moduleName": "echo", "className": "com.example.echo.EchoPlugin"}""")
        Host.run(root, "AddPlugin", "moduleName=echo")
        val result = Host.run(root, "GetConfig")
        assertEquals(result.output, 0, result.exitCode)
        val json = JsonParser.parseString(result.block).asJsonObject
        val installed = json["plugin"].asJsonObject["installedPlugin"].asJsonArray.single().asJsonObject
        assertEquals("echo", installed["module"].asString)
        assertFalse(installed.has("type"))
        val available = json["plugin"].asJsonObject["availablePlugin"].asJsonArray.map { it.asJsonObject }
        // The available plugins are sorted before comparing, so the order GetConfig prints them in
        // does not matter.
        assertEquals(listOf("matrixMobileAlpha" to "device", "matrixMobileBeta" to "ui"), available.map { it["module"].asString to it["type"].asString }.sortedBy { it.first })
        assertEquals("dev", json["config"].asJsonObject["matrixMobile"].asJsonObject["active"].asString)
    }

    @Test
    fun pluginTasksReportWrongInput() {
        // An unknown module fails with exit code 1. The other three calls only log their messages,
        // and none of the four may change any file.
        val unknown = Host.run(root, "AddPlugin", "moduleName=matrixMobileNone")
        assertEquals(1, unknown.exitCode)
        assertTrue(unknown.output.contains("not found plugin."))
        assertTrue(Host.run(root, "AddPlugin").output.contains("## Module String is empty"))
        assertTrue(Host.run(root, "CreatePlugin", "data={not json").output.contains("Parameter is not valid."))
        assertTrue(Host.run(root, "RemovePlugin", "moduleName=matrixMobileBeta").output.contains("## matrixMobileBeta is not added in your project."))
        assertEquals(start, files())
    }
}
