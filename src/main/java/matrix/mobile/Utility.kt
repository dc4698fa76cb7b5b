/*
 * Packs a directory tree into a zip archive, maps plugin file paths onto a target directory, lists
 * files recursively, detects the OS family, formats the current time, runs an external command
 * with a timeout, builds an XML parser and resolves a plugin's version. The helpers keep no shared
 * state and can be called in any order. Only two call chains exist: zipDirectory recurses through
 * zipSubDirectory, and getPluginVersion falls back to getLatestVersion, which sorts with
 * getLatestVersionCompare. A plugin's version comes either from a name@version argument or from
 * the highest four-part version directory on disk.
 */
package matrix.mobile

import groovy.util.XmlParser

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Utility {

    /**
     * Entry names are relative to dir, and dir itself gets no entry of its own; both streams are
     * closed by use even when writing throws.
     */
    fun zipDirectory(dir: File, zipFile: File) {
        FileOutputStream(zipFile).use { fos ->
            ZipOutputStream(fos).use { zout ->
                zipSubDirectory("", dir, zout)
            }
        }
    }

    /**
     * basePath is the prefix built so far and always ends in "/" below the top level, so
     * dir/a/b.txt becomes the entry "a/b.txt".
     */
    private fun zipSubDirectory(basePath: String, dir: File, zout: ZipOutputStream) {
        val buffer = ByteArray(4096)
        val files = dir.listFiles()
        for (file in files) {
            if (file.isDirectory) {
                // The trailing "/" is what marks a zip entry as a directory rather than an empty
                // file.
                val path = basePath + file.name + "/"
                zout.putNextEntry(ZipEntry(path))
                zipSubDirectory(path, file, zout)
                zout.closeEntry()
            } else {
                FileInputStream(file).use { fin ->
                    val entry = ZipEntry(basePath + file.name)
                    zout.putNextEntry(entry)
                    var length: Int
                    // The also block stores each read count before the comparison, and copying
                    // stops when read returns -1 at end of file.
                    while (fin.read(buffer).also { length = it } > 0) {
                        zout.write(buffer, 0, length)
                    }
                    zout.closeEntry()
                }
            }
        }
    }

    fun getPluginFilePath(src: String, targetDir: String): String {
        // Only the last path segment of src is kept: src "/x/y/p.jar" with targetDir "/t/" gives
        // "/t/p.jar", because the trailing separator is removed before one is appended.
        val fileName = src.split(File.separator).last()
        return "${targetDir.removeSuffix(File.separator)}${File.separator}$fileName"
    }

    fun getPluginDirectoryPath(
        src: String,
        targetDir: String,
        fileArray: ArrayList<String>
    ): ArrayList<String> {
        val srcDirectory = File(src)
        if (srcDirectory.isDirectory) {
            // Subdirectories are flattened, so files anywhere below src map straight into
            // targetDir, and two same-named files give two equal paths; a missing or unreadable
            // src adds nothing.
            srcDirectory.listFiles()?.forEach {
                if (it.isDirectory) {
                    getPluginDirectoryPath(it.absolutePath, targetDir, fileArray)
                } else {
                    val fileName = it.absolutePath.split(File.separator).last()
                    val filePath =
                        "${targetDir.removeSuffix(File.separator)}${File.separator}$fileName"
                    fileArray.add(filePath)
                }
            }
        }
        return fileArray
    }

    /**
     * Appends the absolute path of every regular file found depth-first, using the same list at
     * each level of recursion.
     */
    fun getFileListRecursively(src: File, fileArray: ArrayList<String>) {
        src.listFiles()?.forEach {
            if (it.isDirectory) {
                getFileListRecursively(it, fileArray)
            } else {
                fileArray.add(it.absolutePath)
            }
        }
    }

    fun getOsType(): String {
        // Matching is by substring on the lowercased name, so "Mac OS X" yields "macos", and any
        // name matching neither check falls back to "linux".
        val osName = System.getProperty("os.name").lowercase(Locale.getDefault())
        return when {
            osName.contains("win") -> "windows"
            osName.contains("mac") -> "macos"
            else -> "linux"
        }
    }

    /**
     * The time is the local clock; a pattern such as "yyyy-MM-dd" gives a value like "2024-01-31",
     * and ofPattern throws IllegalArgumentException on an invalid pattern.
     */
    fun getDate(pattern: String): String {
        val current = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern(pattern)
        return current.format(formatter)
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun exec(workingDir: File, cmd: String, stdIn: String = ""): Boolean {
        try {
            // Each whitespace character separates arguments and quotes are not interpreted, so
            // "git commit -m x" becomes four arguments.
            val commandArgs = cmd.split("\\s".toRegex()).toTypedArray()
            // stdout is never read, so it is discarded; stderr is read while the command runs, so
            // neither pipe can fill up and block it.
            val process = ProcessBuilder(*commandArgs)
                .directory(workingDir)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()
            // stderr is drained on a pooled thread, and the text is complete once the process
            // closes the stream.
            val errorText = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
            if (stdIn != "") {
                // Closing the writer through use signals end of input to the command.
                process.outputStream.bufferedWriter().use {
                    it.write(stdIn)
                    it.flush()
                }
            }

            // A process still running after the 60-second wait is ended, and the timeout surfaces
            // as IllegalThreadStateException rather than false.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw IllegalThreadStateException("process has not exited: $cmd")
            }
            // Success is the only path that returns a value; a nonzero exit throws an Exception
            // carrying stderr, so the function never returns false.
            if (process.exitValue() == 0) {
                return true
            }

            throw Exception(errorText.get())
        } catch (e: IOException) {
            throw e
        }
    }

    fun getXMLParser(): XmlParser {
        // Validation is on and namespace awareness is off.
        val xmlParser = XmlParser(true, false)
        xmlParser.setErrorHandler(null)
        return xmlParser
    }

    fun getPluginVersion(moduleParam: String, matrixMobilePluginsDir: String): Pair<String, String> {
        // Module given with an explicit version as name@version
        if (moduleParam.contains("@")) {
            // Only the first two @-separated parts are used, so "a@b@c" yields ("a", "b").
            val name = moduleParam.split("@")[0]
            val version = moduleParam.split("@")[1]
            return Pair(name, version)
        }

        // Version candidates are subdirectories of pluginsDir/moduleParam whose names contain a
        // dot; if that directory is missing, listFiles returns null and the version is "".
        val filteredList =
            File("$matrixMobilePluginsDir/$moduleParam").listFiles()?.filter { it.isDirectory && it.name.contains(".") }

        if (filteredList != null) {
            val versionList = ArrayList<String>()
            filteredList.forEach { versionList.add(it.name) }
            val version = if (versionList.size == 1) {
                versionList.first()
            } else {
                getLatestVersion(versionList)
            }
            return Pair(moduleParam, version)
        }
        return Pair(moduleParam, "")
    }

    /**
     * Each name must have at least four dot-separated integer parts, or toInt or the index access
     * throws; any parts after the fourth are ignored.
     */
    fun getLatestVersion(versionList: ArrayList<String>): String {
        val versionArray = arrayListOf<Quadruple<Int, Int, Int, Int>>()
        versionList.forEach { version ->
            val versionSplit = version.split(".")
            versionArray.add(
                Quadruple(
                    versionSplit[0].toInt(), versionSplit[1].toInt(),
                    versionSplit[2].toInt(), versionSplit[3].toInt()
                )
            )
        }

        // The sort is ascending, so the last element is the highest version.
        versionArray.sortWith(Comparator { p0, p1 -> getLatestVersionCompare(p0, p1) })
        val recentVersion = versionArray.last()
        println("Latest Version = ${recentVersion.first}.${recentVersion.second}.${recentVersion.third}.${recentVersion.fourth}")
        return "${recentVersion.first}.${recentVersion.second}.${recentVersion.third}.${recentVersion.fourth}"
    }

    private fun getLatestVersionCompare(
        version1: Quadruple<Int, Int, Int, Int>,
        version2: Quadruple<Int, Int, Int, Int>
    ): Int {
        when {
            version1.first > version2.first -> return 1
            version1.first == version2.first -> {
                when {
                    version1.second > version2.second -> return 1
                    version1.second == version2.second -> {
                        when {
                            version1.third > version2.third -> return 1
                            version1.third == version2.third -> {
                                when {
                                    version1.fourth > version2.fourth -> return 1
                                    version1.fourth == version2.fourth -> return 0
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1
    }
}
