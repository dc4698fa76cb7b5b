/*
 * A Gradle task that turns one source image into launcher icons for every density and shape, then
 * points the app manifest at them. generate walks each IconSize entry, maps its ordinal to a
 * mipmap folder through getIconParentDirectory, deletes any same-named webp, and writes a png
 * built by resizeImage. Only after all fifteen images are written does syncAndroidManifest set the
 * icon attributes of each application element in the app module's AndroidManifest.xml. The folder
 * mapping depends on IconSize entries staying grouped by density in declaration order.
 */
package matrix.mobile.generator

import groovy.namespace.QName
import groovy.util.Node
import groovy.util.XmlNodePrinter

import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.awt.geom.RoundRectangle2D
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.PrintWriter

import javax.imageio.ImageIO

import matrix.mobile.Directories
import matrix.mobile.Utility

import org.gradle.api.DefaultTask

open class IconGenerator: DefaultTask() {
    companion object {
        private const val IMAGE_FORMAT = "png"
    }

    fun generate(source: String, dest: String) {
        // One trailing separator is dropped unless dest is a single character, so "out/res/"
        // becomes "out/res" while "/" stays as is; this keeps the joined paths free of a doubled
        // separator.
        val destDirectory = if (dest.length > 1 && dest.endsWith(File.separator)) dest.removeSuffix(File.separator) else dest

        IconSize.values().forEach { type ->
            // mdpi/hdpi/xhdpi ..
            val parentDir = getIconParentDirectory(type.ordinal)
            // With the current IconSize entries every ordinal falls in some range, so this fires
            // only if entries are added past the mapped ones.
            if (parentDir.isEmpty()) throw FileNotFoundException("invalid directory. ($dest)")

            val pathName = destDirectory + File.separator + parentDir

            // Only the density folder is created; the png itself is written by ImageIO below.
            val outputFile = File(pathName + File.separator + type.fileName).apply {
                if (!exists()) {
                    parentFile.mkdirs()
                }
            }

            // Android treats a png and a webp with the same base name as one resource, so a
            // leftover webp would clash with the new png.
            val imageNameWebP = type.fileName.removeSuffix(".png") + ".webp"
            File(pathName + File.separator + imageNameWebP).apply {
                if (exists()) {
                    delete()
                }
            }

            // The source file is opened and decoded again for each entry.
            val outputImage = resizeImage(source, type.width, type.height, type.arcWidth, type.arcHeight)
            ImageIO.write(outputImage, IMAGE_FORMAT, outputFile)

            println("[appIconGenerator] outputFile = ${outputFile.absolutePath}")
        }

        // Runs once, after every image exists, so the manifest never points at names not yet
        // written.
        syncAndroidManifest()
    }

    private fun syncAndroidManifest() {
        val androidManifestFile = File(Directories.getAppModulePath() + File.separator + "src" + File.separator + "main" + File.separator + "AndroidManifest.xml")
        val androidManifestNode = Utility.getXMLParser().parse(androidManifestFile)
        // Selects the application children of the manifest root; a manifest without one is written
        // back with no icon change.
        val applicationIter = androidManifestNode.getAt(QName.valueOf("application")).iterator()

        while (applicationIter.hasNext()) {
            val applicationNode = applicationIter.next() as Node
            val attributes = applicationNode.attributes()
            attributes.apply {
                val beforeIcon = get("android:icon")
                val beforeRoundIcon = get("android:roundIcon")

                remove("android:icon")
                remove("android:roundIcon")

                // These names match the DEFAULT and ROUND file names written into each mipmap
                // folder above.
                put("android:icon", "@mipmap/ic_launcher")
                put("android:roundIcon", "@mipmap/ic_launcher_round")

                println("[appIconGenerator] icon before[$beforeIcon] after[${get("android:icon")}]")
                println("[appIconGenerator] roundIcon before[$beforeRoundIcon] after[${get("android:roundIcon")}]")
            }
        }

        // The whole manifest is overwritten with the re-printed tree; preserving whitespace keeps
        // text content as parsed.
        PrintWriter(FileWriter(androidManifestFile)).use {
            XmlNodePrinter(it).apply {
                isPreserveWhitespace = true
            }.print(androidManifestNode)
        }
    }

    /**
     * Ranges are inclusive and span DEFAULT through ROUND, so FOREGROUND is covered too; for
     * example ordinal 4 (HDPI_FOREGROUND) falls in 3..5 and maps to mipmap-hdpi.
     */
    private fun getIconParentDirectory(ordinal: Int): String {
        return when {
            ordinal >= IconSize.MDPI_DEFAULT.ordinal && ordinal <= IconSize.MDPI_ROUND.ordinal -> IconDirectory.MIPMAP_MDPI.path
            ordinal >= IconSize.HDPI_DEFAULT.ordinal && ordinal <= IconSize.HDPI_ROUND.ordinal -> IconDirectory.MIPMAP_HDPI.path
            ordinal >= IconSize.XHDPI_DEFAULT.ordinal && ordinal <= IconSize.XHDPI_ROUND.ordinal -> IconDirectory.MIPMAP_XHDPI.path
            ordinal >= IconSize.XXHDPI_DEFAULT.ordinal && ordinal <= IconSize.XXHDPI_ROUND.ordinal -> IconDirectory.MIPMAP_XXHDPI.path
            ordinal >= IconSize.XXXHDPI_DEFAULT.ordinal && ordinal <= IconSize.XXXHDPI_ROUND.ordinal -> IconDirectory.MIPMAP_XXXHDPI.path
            else -> ""
        }
    }

    /**
     * Float sizes are truncated to whole pixels, so 72f gives a 72 px image.
     */
    private fun resizeImage(source: String, width: Float, height: Float, arcWidth: Float, arcHeight: Float): BufferedImage {
        return FileInputStream(source).use {
            val inputImage = ImageIO.read(it)

            // An image with alpha, whatever the source type, so the area outside the rounded
            // rectangle stays transparent.
            BufferedImage(width.toInt(), height.toInt(), BufferedImage.TYPE_INT_ARGB).apply {
                createGraphics().apply {
                    // The filled rounded rectangle acts as an opaque mask; Java2D clamps an arc to
                    // the side length, so a 100f arc on a 48 px square draws a circle, and 0f arcs
                    // fill the whole square.
                    fill(RoundRectangle2D.Float(0f, 0f, width, height, arcWidth, arcHeight))
                    // SrcAtop paints the source only where the mask is already opaque, so the
                    // stretched image takes the mask's shape.
                    composite = AlphaComposite.SrcAtop
                    drawImage(inputImage, 0, 0, width.toInt(), height.toInt(), null)
                    dispose()
                }
            }
        }
    }
}
