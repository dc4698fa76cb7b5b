/*
 * Packs a directory tree into a zip archive and extracts an archive into a folder. zip normalises
 * the destination path, stores the prefix to strip from absolute file paths in the object-level
 * parentPath field, then calls zipFile, which walks the tree recursively and writes one entry per
 * regular file. Because parentPath is shared by every caller of this singleton, concurrent zip
 * calls would overwrite each other's prefix. unzip resolves each entry's canonical path and
 * rejects any entry that lands outside the destination folder before writing.
 */
package matrix.mobile.assets

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ZipManager {
  private var parentPath: String = ""

  private const val BUFFER_SIZE: Int = 8192

  @Throws(IOException::class)
  private fun zipFile(
    zipOutputStream: ZipOutputStream,
    sourcePath: String,
    filter: FilenameFilter? = null
  ) {
    val files = File(sourcePath)
    // listFiles returns null when the path is not a directory or cannot be read, and then nothing
    // is written. A filter applies at every level, so a rejected directory is never descended
    // into.
    val fileList: Array<File>? = if (filter == null) files.listFiles() else files.listFiles(filter)
    fileList?.let {
      for (file in it) {
        if (file.isDirectory()) {
          zipFile(zipOutputStream, file.path, filter)
        } else {
          BufferedInputStream(FileInputStream(file.path)).use { input ->
            val absolutePath = file.absolutePath
            // Every occurrence of parentPath is removed from the absolute path, e.g. source /a/b
            // with includeParentFolder gives parent /a, so /a/b/c.txt becomes /b/c.txt; without it
            // the entry is /c.txt.
            val zipEntry = ZipEntry(absolutePath.replace(parentPath, ""))
            zipOutputStream.putNextEntry(zipEntry)
            input.copyTo(zipOutputStream, BUFFER_SIZE)
          }
        }
      }
    }
  }

  /**
   * Returns true when the archive is written and false after printing the message of any
   * IOException; an existing file with the same name is truncated and rewritten.
   */
  fun zip(
    sourcePath: String,
    destinationPath: String,
    destinationFileName: String,
    includeParentFolder: Boolean,
    filter: FilenameFilter? = null
  ): Boolean {
    val newDestinationPath = if (destinationPath.endsWith("/")) {
      destinationPath
    } else {
      "$destinationPath/"
    }

    File(newDestinationPath).mkdirs()

    try {
      val file = File(newDestinationPath + destinationFileName)
      if (!file.exists()) file.createNewFile()

      FileOutputStream(file).use { fileOutputStream ->
        ZipOutputStream(BufferedOutputStream(fileOutputStream)).use { zipOutputStream ->
          val parent: String = if (includeParentFolder) {
            File(sourcePath).parent ?: ""
          } else {
            sourcePath
          }
          parentPath = parent
          zipFile(zipOutputStream, sourcePath, filter)
        }
      }

      return true
    } catch (ioe: IOException) {
      println(ioe.message)
    }
    return false
  }

  fun unzip(sourceFilePath: String, destinationFolder: String) {
    // The ZipFile is closed when unzip returns or throws.
    ZipFile(File(sourceFilePath), Charsets.UTF_8).use { zip ->
      val basePath = File(destinationFolder, "").canonicalPath
      val basePrefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator

      for (entry in zip.entries()) {
        val destFilePath = File(destinationFolder, entry.name)
        val destCanonicalPath = destFilePath.canonicalPath
        // The separator-terminated prefix stops a sibling such as /dest-other from passing as
        // inside /dest, and it also catches entries like ../x.
        if (destCanonicalPath != basePath && !destCanonicalPath.startsWith(basePrefix)) {
          throw IOException("Zip entry is outside of the destination folder: ${entry.name}")
        }
        // Parent folders are created for every entry before its content is written.
        destFilePath.parentFile.mkdirs()

        if (entry.isDirectory) {
          continue
        } else {
          BufferedInputStream(zip.getInputStream(entry)).use { bufferedIs ->
            FileOutputStream(destFilePath).buffered().use { bos ->
              bufferedIs.copyTo(bos)
            }
          }
        }
      }
    }
  }
}
