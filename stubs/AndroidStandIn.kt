/*
 * Stand-in for the Android Gradle Plugin, which can't be had here. It only registers the build
 * tasks the matrix mobile plugin hands on to (assembleDebug, assembleRelease, bundleDebug,
 * bundleRelease); each writes a placeholder file where the real build writes its output:
 * build/outputs/apk|bundle/[<flavor>/]<buildType>/, the flavor taken from the `flavor` property.
 * It builds nothing.
 */
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

class AndroidStandIn : Plugin<Project> {
    override fun apply(project: Project) {
        val flavor = (project.findProperty("flavor") as String?)?.ifEmpty { null }
        for (buildType in listOf("debug", "release")) {
            for ((kind, folder, extension) in listOf(Triple("assemble", "apk", "apk"), Triple("bundle", "bundle", "aab"))) {
                // Task names omit the flavor; the Android Gradle Plugin also registers
                // assemble<Flavor><BuildType>.
                project.tasks.register(kind + buildType.replaceFirstChar { it.uppercase() }) { task ->
                    task.doLast {
                        val dir = project.file(listOfNotNull("build/outputs/$folder", flavor, buildType).joinToString("/"))
                        dir.mkdirs()
                        val name = listOfNotNull(project.name, flavor, buildType).joinToString("-")
                        File(dir, "$name.$extension").writeText("placeholder $extension ($buildType)\n")
                    }
                }
            }
        }
    }
}
