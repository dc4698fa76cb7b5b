/*
 * Reads the matrix and plugin YAML config files into insertion-ordered maps, using one shared
 * SnakeYAML setup with block-style, two-space-indented output. Both file paths are fixed once,
 * when the object is first initialised, from Directories. The yaml getter builds a new Yaml on
 * each access. Each config getter reopens and reparses its file on every read, so nothing is
 * cached between calls.
 */
package matrix.mobile.plugin

import matrix.mobile.Directories
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer
import java.io.File
import java.io.FileInputStream
import java.util.LinkedHashMap

object YamlProvider {

    private val dumperOptions = DumperOptions().apply {
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
        indent = 2
        isPrettyFlow = true
        splitLines = true
    }

    val yaml: Yaml
        get() = Yaml(
            Representer(dumperOptions).apply {
                addClassTag(Map::class.java, Tag.MAP)
            }
        )

    val matrixConfigYamlPath: String = Directories.matrixMobileConfigYamlPath

    private val matrixConfigFile: File = File(matrixConfigYamlPath)

    val matrixConfigFileAbsolutePath: String = matrixConfigFile.absolutePath

    /**
     * Throws FileNotFoundException if the file is missing, and an empty file yields null.
     */
    val matrixConfigYaml: LinkedHashMap<*, *>?
        get() = FileInputStream(matrixConfigFile).use { yaml.loadAs(it, LinkedHashMap::class.java) }

    val pluginConfigYamlPath: String = Directories.getPluginConfigYamlPath()

    private val pluginConfigFile: File = File(pluginConfigYamlPath)

    val pluginConfigFileAbsolutePath: String = pluginConfigFile.absolutePath

    val pluginConfigYaml: LinkedHashMap<*, *>?
        get() = FileInputStream(pluginConfigFile).use { yaml.loadAs(it, LinkedHashMap::class.java) }

}
