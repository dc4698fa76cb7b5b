/*
 * Checks the icon, splash and git tasks from start to finish on a fresh sample copy for each test
 * instance. Image tests draw a solid red 64 by 64 PNG, then check sizes, transparency and the
 * colour at chosen pixels of the output. Git tests create a bare repository in a temp folder and
 * seed it with one commit through a second clone. The plugin then clones it into work, and JGit
 * inspects the result.
 */
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.eclipse.jgit.api.Git
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** App icon, splash screen and git jobs, run through the host example; the git remote is a local bare repository. */
class IconViewGitJobsTest {
    private val root = Host.sample()
    private val res = File(root, "app/src/main/res")

    /**
     * Writes a fully opaque red square under the project root and returns the file. Every source
     * pixel is known, so any transparency in the output must come from the task.
     */
    private fun png(name: String) = File(root, name).also {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.RED; fillRect(0, 0, 64, 64); dispose() }
        ImageIO.write(image, "png", it)
    }

    @Test
    fun appIconGeneratorWritesEveryIconAndPointsTheManifestAtThem() {
        File(res, "mipmap-hdpi").mkdirs()
        // A stale webp icon in one density folder must be removed by the task.
        File(res, "mipmap-hdpi/ic_launcher.webp").writeText("old")
        val result = Host.run(root, "appIconGenerator", "s=" + png("icon.png").path, "d=" + res.path)
        assertEquals(result.output, 0, result.exitCode)
        // The expected width is the base size times the density factor. For example,
        // ic_launcher_foreground at xxhdpi is 108 × 3 = 324 pixels, and ic_launcher at hdpi is 48
        // × 1.5 = 72.
        val sizes = mapOf("mdpi" to 1f, "hdpi" to 1.5f, "xhdpi" to 2f, "xxhdpi" to 3f, "xxxhdpi" to 4f)
        sizes.forEach { (density, factor) ->
            val icons = mapOf("ic_launcher" to 48, "ic_launcher_foreground" to 108, "ic_launcher_round" to 48)
                .mapValues { ImageIO.read(File(res, "mipmap-$density/${it.key}.png")) }
            icons.forEach { (name, image) -> assertEquals(name, ((if (name.endsWith("foreground")) 108 else 48) * factor).toInt(), image.width) }
            val round = icons.getValue("ic_launcher_round")
            // a circle: transparent near the corner, where a rounded square would still be opaque
            assertEquals(density, 0, round.getRGB(round.width / 9, round.width / 9) ushr 24)
            // The centre keeps the source's opaque red, 0xFFFF0000.
            assertEquals(density, 0xFFFF0000.toInt(), round.getRGB(round.width / 2, round.width / 2))
            // The corner pixel of the square icon must be transparent, so it cannot be a plain
            // resize of the opaque source.
            assertEquals(density, 0, icons.getValue("ic_launcher").getRGB(0, 0) ushr 24)
        }
        assertFalse(File(res, "mipmap-hdpi/ic_launcher.webp").exists())
        val manifest = File(root, "app/src/main/AndroidManifest.xml").readText()
        // Both the icon and roundIcon attributes must point at the mipmap names written above.
        assertTrue(manifest, manifest.contains("android:icon=\"@mipmap/ic_launcher\"") && manifest.contains("android:roundIcon=\"@mipmap/ic_launcher_round\""))
    }

    @Test
    fun appIconGeneratorRefusesAMissingSourceOrDestination() {
        // Without d, the task exits with 1 and names the problem.
        val result = Host.run(root, "appIconGenerator", "s=" + png("icon.png").path)
        assertEquals(1, result.exitCode)
        assertTrue(result.output.contains("source or destination path is invalid."))
    }

    @Test
    fun editviewSetsTheSplashImageAndColors() {
        // The logo is copied into drawable and referenced as @drawable/logo, without its
        // extension. The two colours go into both the loading layout and the v31 splash theme.
        val result = Host.run(root, "editview", "imageSource=" + png("logo.png").path, "bgColor=#112233", "progressColor=#445566")
        assertEquals(result.output, 0, result.exitCode)
        assertTrue(File(res, "drawable/logo.png").isFile)
        val layout = File(res, "layout/loading_layout.xml").readText()
        listOf("android:src=\"@drawable/logo\"", "android:background=\"#112233\"", "android:indeterminateTint=\"#445566\"").forEach { assertTrue(layout, layout.contains(it)) }
        val themes = File(res, "values-v31/themes.xml").readText()
        assertTrue(themes, themes.contains("AnimatedIcon\">@drawable/logo<") && themes.contains("Background\">#112233<"))
        // The manifest must not gain a splash_screen_theme reference.
        assertFalse(File(root, "app/src/main/AndroidManifest.xml").readText().contains("splash_screen_theme"))
    }

    @Test
    fun editviewWithNothingGivenChangesNothing() {
        val layout = File(res, "layout/loading_layout.xml")
        val before = layout.readText()
        // With no argument at all, the task only logs the message and leaves the layout as it was.
        assertTrue(Host.run(root, "editview").output.contains("imageSource and bgColor and progressColor is empty!!"))
        assertEquals(before, layout.readText())
    }

    /**
     * Each test instance gets its own bare remote, seeded with one README commit so there is a
     * branch to clone.
     */
    private val remote = Files.createTempDirectory("remote").toFile().also { bare ->
        Git.init().setBare(true).setDirectory(bare).call().close()
        pushFromAnotherClone(bare, "README.md", "seed\n", "seed")
    }

    /**
     * Clones, commits and pushes from a throwaway folder, acting as a second user of the same
     * remote.
     */
    private fun pushFromAnotherClone(remote: File, file: String, text: String, message: String) {
        val clone = Files.createTempDirectory("other").toFile()
        Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(clone).call().use {
            File(clone, file).writeText(text)
            it.add().addFilepattern(file).call()
            it.commit().setMessage(message).call()
            it.push().call()
        }
    }
    /**
     * The clone folder does not exist yet. gitClone must create it, and the usage test checks that
     * it stays absent.
     */
    private val work = File(Files.createTempDirectory("work").toFile(), "clone")

    private fun clone() = Host.run(root, "gitClone", "destDir=" + work.path, "url=" + remote.toURI()).also { assertEquals(it.output, 0, it.exitCode) }

    private fun remoteLog() = Git.open(remote).use { git -> git.log().call().map { it.fullMessage } }

    @Test
    fun gitCloneChecksOutTheRemote() {
        clone()
        assertEquals("seed\n", File(work, "README.md").readText())
    }

    @Test
    fun gitAddAllAndGitCommitAllCommitEveryChange() {
        clone()
        File(work, "a.txt").writeText("a")
        File(work, "README.md").writeText("changed\n")
        Host.run(root, "gitAddAll", "destDir=" + work.path)
        // added covers new files and changed covers modified tracked files, so both files must end
        // up staged.
        Git.open(work).use { assertEquals(setOf("a.txt", "README.md"), it.status().call().run { added + changed }) }
        Host.run(root, "gitCommitAll", "destDir=" + work.path, "message=all of it")
        Git.open(work).use { git ->
            assertTrue(git.status().call().isClean)
            assertEquals("all of it", git.log().call().first().fullMessage)
        }
    }

    @Test
    fun gitAddAndGitCommitTakeOnlyTheListedFiles() {
        clone()
        listOf("a.txt", "b.txt", "c.txt").forEach { File(work, it).writeText(it) }
        // files takes ;-separated entries, either absolute or relative to destDir. The trailing
        // empty entry adds nothing, and c.txt stays unstaged.
        Host.run(root, "gitAdd", "destDir=" + work.path, "files=" + File(work, "a.txt").path + ";b.txt;")
        Git.open(work).use { assertEquals(setOf("a.txt", "b.txt"), it.status().call().added) }
        Host.run(root, "gitCommit", "destDir=" + work.path, "message=only a", "files=a.txt")
        Git.open(work).use { git ->
            assertEquals("only a", git.log().call().first().fullMessage)
            // Committing only a.txt must leave b.txt staged and c.txt untracked.
            assertEquals(setOf("b.txt"), git.status().call().added)
            assertEquals(setOf("c.txt"), git.status().call().untracked)
        }
    }

    @Test
    fun gitPushSendsTheCommitsToTheRemote() {
        clone()
        File(work, "a.txt").writeText("a")
        Git.open(work).use { it.add().addFilepattern("a.txt").call(); it.commit().setMessage("local").call() }
        assertEquals(0, Host.run(root, "gitPush", "destDir=" + work.path).exitCode)
        // The log lists the newest commit first, so local comes before seed.
        assertEquals(listOf("local", "seed"), remoteLog())
    }

    @Test
    fun gitPullBringsInACommitPushedFromAnotherClone() {
        clone()
        pushFromAnotherClone(remote, "b.txt", "from the other clone", "other")
        // The pull must bring the other clone's commit into the working tree.
        assertEquals(0, Host.run(root, "gitPull", "destDir=" + work.path).exitCode)
        assertEquals("from the other clone", File(work, "b.txt").readText())
    }

    @Test
    fun gitTasksPrintTheirUsageWithoutDestDirOrUrl() {
        // Usage errors still exit with 0; the task only prints a line starting with ##.
        val result = Host.run(root, "gitClone", "destDir=" + work.path)
        assertEquals(0, result.exitCode)
        assertTrue(result.output.contains("## destDir or url is empty"))
        assertFalse(work.exists())
        assertTrue(Host.run(root, "gitPush").output.contains("## destDir is empty"))
    }
}
