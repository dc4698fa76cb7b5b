@file:JvmName("GradleHost")

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Plays Gradle's part for one run: GradleHost <project root> <task> [-Pname=value ...].
 * Builds the root project and its app module, applies the Android stand-in and the plugin by its
 * id in the app module, fires afterEvaluate, then runs the task's dependencies and the task.
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: GradleHost <project root> <task> [-Pname=value ...]")
        exitProcess(2)
    }
    val root = File(args[0]).canonicalFile
    // Gradle runs a build with the root as working directory; the plugin reads user.dir.
    System.setProperty("user.dir", root.path)
    // A fixed user home under the temp folder, shared by every run.
    val userHome = File(System.getProperty("java.io.tmpdir"), "gradle-host-user-home")
    val rootProject = ProjectBuilder.builder().withProjectDir(root).withName(root.name).withGradleUserHomeDir(userHome).build()
    val app = ProjectBuilder.builder().withParent(rootProject).withName("app").withProjectDir(File(root, "app")).build()
    args.drop(2).filter { it.startsWith("-P") }.forEach {
        // Appending "" always leaves two parts. For example, "-Pflag" gives ("flag", "") and
        // "-Pa=b=c" gives ("a", "b=c").
        val (name, value) = (it.removePrefix("-P").split("=", limit = 2) + "").take(2)
        app.extensions.extraProperties.set(name, value)
    }
    try {
        app.pluginManager.apply(AndroidStandIn::class.java)
        app.pluginManager.apply("matrix.mobile")
        val project = app as ProjectInternal
        // ProjectBuilder does not evaluate the project, so afterEvaluate actions would never run
        // otherwise.
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        val done = LinkedHashSet<Task>()
        // Depth first: dependencies run before the task, and a task reached twice runs once.
        fun run(task: Task) {
            if (task in done) return
            task.taskDependencies.getDependencies(task).forEach(::run)
            done.add(task)
            println("> Task ${task.path}")
            task.actions.forEach { it.execute(task) }
        }
        run(app.tasks.getByName(args[1]))
    } catch (e: Throwable) {
        e.printStackTrace()
        // Messages of the whole cause chain, without repeats, so a test can match the innermost
        // message.
        val messages = generateSequence(e) { it.cause }.mapNotNull { it.message }.distinct()
        System.err.println("FAILURE: " + messages.joinToString(" > "))
        exitProcess(1)
    }
    exitProcess(0)
}
