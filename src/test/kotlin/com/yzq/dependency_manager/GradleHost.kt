// Gradle's part, because no Gradle distribution is on these machines: builds the projects with
// Gradle's ProjectBuilder and runs the named tasks' actions as Gradle's command line would.
package com.yzq.dependency_manager

import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Gradle finds its modules by jar name on the class path; the Maven copy is one jar holding them
 * all, so each module and runtime jar name becomes a link to it.
 */
private val gradleModulesLinked: Unit by lazy {
    // This is the gradle-api-X.jar holding ProjectBuilder; X below becomes its version.
    val api = File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())
    val version = api.name.removePrefix("gradle-api-").removeSuffix(".jar")
    val names = mutableSetOf<String>()
    ZipFile(api).use { zip ->
        zip.entries().asSequence().filter { '/' !in it.name && it.name.endsWith("-classpath.properties") }
            .forEach { entry ->
                names += entry.name.removeSuffix("-classpath.properties") + "-$version.jar"
                val properties = Properties().apply { zip.getInputStream(entry).use { load(it) } }
                // runtime is a comma-separated list; blanks are dropped, so an empty value adds
                // nothing.
                names += properties.getProperty("runtime", "").split(',').filter { it.isNotBlank() }
            }
    }
    val dir = Files.createTempDirectory("gradle-modules")
    // Every link points at the same jar.
    val links = names.map { Files.createSymbolicLink(dir.resolve(it), api.toPath()).toString() }
    System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + links).joinToString(File.pathSeparator))
    Unit
}

/** Builds the root project [folder] and its child `app`, applies `app/build.gradle` and evaluates it. */
fun buildApp(folder: File): Project {
    // Forces the lazy block, so the links are made once per JVM.
    gradleModulesLinked
    val root = ProjectBuilder.builder().withName(folder.name).withProjectDir(folder)
        .withGradleUserHomeDir(File(folder, "build/gradle-user-home")).build()
    val app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(File(folder, "app")).build()
    app.apply(mapOf("from" to "build.gradle"))
    (app as ProjectInternal).evaluate()
    return app
}

/** Runs each task's actions, then those of the tasks that finalize it. */
fun runTasks(app: Project, taskNames: List<String>) {
    for (name in taskNames) {
        val task = app.tasks.getByName(name)
        // Tasks named by dependsOn are not run, only the task and its finalizers.
        for (each in listOf(task) + task.finalizedBy.getDependencies(task)) {
            println("> Task ${each.path}")
            each.actions.forEach { it.execute(each) }
        }
    }
}

fun main(args: Array<String>) {
    runTasks(buildApp(File(args[0]).absoluteFile), args.drop(1))
    // Ends the JVM even if threads the build started are still alive.
    exitProcess(0)
}
