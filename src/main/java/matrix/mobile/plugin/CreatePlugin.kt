/*
 * Scaffolds a new plugin under the plugins directory at the fixed version 1.0.0. It writes three
 * files: a plugin.xml manifest, a JavaScript bridge in www, and a Kotlin class that answers an
 * "echo" action. getClassInfo splits a dotted class path such as com.example.Foo into a directory
 * (com/example), a simple name (Foo) and a package (com.example), and all three generators use
 * these parts to place and name their output. generateModuleName strips hyphens to form the
 * identifier that both the XML and the JS file use, so the two stay in agreement. The three
 * generate methods are independent, and each creates its own parent directories.
 */
package matrix.mobile.plugin

import java.io.File

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import matrix.mobile.Directories

import org.gradle.api.DefaultTask

open class CreatePlugin : DefaultTask() {

    fun generateXML(moduleName: String, classPath: String) {
        val generatedModuleName = generateModuleName(moduleName)
        // Only the simple class name is needed here; the directory part is looked up again when
        // the source-file element is built.
        val (_, className, _) = getClassInfo(classPath)

        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val doc = builder.newDocument()
        val rootElement = doc.createElement("plugin")
        rootElement.setAttribute("id", moduleName)
        // The version is fixed at 1.0.0 and matches the directory the files are written to below,
        // so changing one without the other separates the manifest from its files.
        rootElement.setAttribute("version", "1.0.0")

        val name = doc.createElement("name")
        name.appendChild(doc.createTextNode(moduleName))
        rootElement.appendChild(name)

        val description = doc.createElement("description")
        description.appendChild(doc.createTextNode("$moduleName Plugin"))
        rootElement.appendChild(description)

        val platform = doc.createElement("platform")
        platform.setAttribute("name", "android")

        val jsModule = doc.createElement("js-module")
        // Points at the file generateJS writes; for example, module my-plugin gives
        // www/myplugin.js.
        jsModule.setAttribute("src", "www${File.separator}$generatedModuleName.js")
        jsModule.setAttribute("name", generatedModuleName)

        val clobbers = doc.createElement("clobbers")
        // The clobbers target is the hyphen-free name, which is also the variable the generated JS
        // exports.
        clobbers.setAttribute("target", generatedModuleName)
        jsModule.appendChild(clobbers)

        platform.appendChild(jsModule)
        rootElement.appendChild(platform)

        val configFile = doc.createElement("config-file")
        configFile.setAttribute("target", "PluginConfig.yaml")
        val feature = doc.createElement("feature")
        feature.setAttribute("name", className)
        val param = doc.createElement("param")
        param.setAttribute("name", "android-package")
        // The value is the full dotted path, e.g. com.example.Foo, while the feature is named by
        // the simple name Foo.
        param.setAttribute("value", classPath)
        feature.appendChild(param)
        configFile.appendChild(feature)
        platform.appendChild(configFile)

        val sourceFile = doc.createElement("source-file")
        // Path of the Kotlin file generateClass writes, relative to the version directory:
        // src/android/com/example/Foo.kt for com.example.Foo.
        sourceFile.setAttribute(
            "src",
            "src${File.separator}android${File.separator}${getClassInfo(classPath).first}${File.separator}${getClassInfo(
                classPath
            ).second}.kt"
        )
        sourceFile.setAttribute(
            "target-dir",
            "src${File.separator}${getClassInfo(classPath).first}"
        )
        platform.appendChild(sourceFile)
        // platform is already attached above; appending the same node again moves it to the end
        // of the root rather than duplicating it.
        rootElement.appendChild(platform)

        doc.appendChild(rootElement)

        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty("indent", "yes")
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")

        // Written to <plugins dir>/<module>/1.0.0/plugin.xml; mkdirs creates the module and
        // version directories when they are absent.
        val destFile =
            File(Directories.matrixMobilePluginsDir + "${File.separator}$moduleName${File.separator}1.0.0${File.separator}" + "plugin.xml")
        destFile.parentFile.mkdirs()

        transformer.transform(DOMSource(doc), StreamResult(destFile))
    }

    fun generateJS(moduleName: String, classPath: String) {
        val generatedModuleName = generateModuleName(moduleName)
        // The exported echo function forwards to exec with the simple class name as service and
        // "echo" as action, which is the action the generated Kotlin class handles.
        val base = "\n" +
                "var ${generatedModuleName}Export = {};\n" +
                "\n" +
                "var exec = require('matrixMobile/exec');\n" +
                "\n" +
                "${generatedModuleName}Export.echo = function (callback, data){\n" +
                "    exec(callback,\"${getClassInfo(classPath).second}\",\"echo\", data);\n" +
                "}\n" +
                "\n" +
                "module.exports = ${generatedModuleName}Export;\n" +
                "\n"

        val destFile =
            File(Directories.matrixMobilePluginsDir + "${File.separator}$moduleName${File.separator}1.0.0${File.separator}www${File.separator}", "$generatedModuleName.js")
        destFile.parentFile.mkdirs()
        destFile.writeText(base)
    }

    fun generateClass(moduleName: String, classPath: String) {
        val (classDestDir, className) = getClassInfo(classPath)
        // The generated class returns true for every action but calls success only for echo,
        // passing the raw arguments back unchanged.
        val base =
            "package ${getClassInfo(classPath).third}\n" +
                    "\n" +
                    "import matrix.mobile.base.plugin.MatrixMobilePlugin\n" +
                    "import matrix.mobile.view.core.CallbackContext\n" +
                    "\n" +
                    "class $className : MatrixMobilePlugin(){\n" +
                    "    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {\n" +
                    "        when (action){\n" +
                    "            \"echo\" -> {\n" +
                    "                callbackContext.success(rawArgs)\n" +
                    "            }\n" +
                    "        }\n" +
                    "        return true\n" +
                    "    }\n" +
                    "}"

        // Mirrors the source-file src path declared in plugin.xml, so the manifest finds this
        // file.
        val destFile =
            File(Directories.matrixMobilePluginsDir + "${File.separator}$moduleName${File.separator}1.0.0${File.separator}src${File.separator}android${File.separator}$classDestDir", "$className.kt")
        destFile.parentFile.mkdirs()
        destFile.writeText(base)
    }

    /**
     * Splits on dots. Every part but the last goes into the directory (joined by the separator)
     * and the package (joined by dots), and the last part becomes the class name. For a path with
     * no dot, such as Foo, the directory and package are both empty.
     */
    private fun getClassInfo(classPath: String): Triple<String, String, String> {
        val classArray = classPath.split(".")
        var classDestDir = ""
        var classPackage = ""
        classArray.subList(0, classArray.size - 1).forEach { s ->
            classDestDir += s + File.separator
            classPackage += "$s."
        }
        classDestDir = classDestDir.removeSuffix(File.separator)
        classPackage = classPackage.removeSuffix(".")
        val className = classArray.last()
        return Triple(classDestDir, className, classPackage)
    }

    /**
     * Removes every hyphen, so a-b-c becomes abc, by concatenating the split parts in order; names
     * without a hyphen are returned unchanged.
     */
    private fun generateModuleName(moduleName: String): String {
        return if (moduleName.contains("-")) {
            val nameParts = moduleName.split("-")
            var joinedModuleName = nameParts[0]
            for (i in 1 until nameParts.size) {
                joinedModuleName += nameParts[i]
            }
            joinedModuleName
        } else {
            moduleName
        }
    }
}
