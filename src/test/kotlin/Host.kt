/*
 * Starts each task run as its own java process on the test class path, beginning at the GradleHost
 * main class, so every run gets fresh static state. sample gives each caller its own copy of the
 * project, and zip writes text entries for fixtures.
 */
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the host example in a fresh JVM, as one Gradle run is, on a copy of the sample project. */
object Host {
    class Result(val exitCode: Int, val output: String) {
        /** The text between the //!!--## and ##--!!// markers. */
        val block: String get() = output.substringAfter("//!!--##\n").substringBefore("##--!!//").trim()
    }

    fun sample(): File = Files.createTempDirectory("sample").toFile().also {
        File(Host::class.java.getResource("/sample")!!.toURI()).copyRecursively(it)
    }

    fun run(root: File, task: String, vararg properties: String): Result {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM gets --add-opens on java.lang, and each property is passed as a -P
        // argument.
        val command = listOf(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            "GradleHost", root.path, task) + properties.map { "-P$it" }
        // Stderr is merged into stdout. The output is read in full before waitFor, so a full pipe
        // cannot stall the child.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return Result(process.waitFor(), output).also { println(output) }
    }

    fun zip(file: File, entries: Map<String, String>) {
        file.parentFile.mkdirs()
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    }
}
