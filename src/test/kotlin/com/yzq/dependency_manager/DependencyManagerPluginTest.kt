/*
 * Exercises the dependency-manager plugin end to end on throwaway Android app projects. The app
 * helper compiles a small Java class, packs it into a jar and an aar, and publishes four modules
 * to a local file repository, three of which the app declares. Each test builds the project
 * through buildApp and runs task actions with runTasks. It then reads the reports under
 * app/build/outputs, or the resolved classpath. Several tests change the extension's config on the
 * already evaluated project and rerun tasks, so each toggle is checked against the same build.
 */
package com.yzq.dependency_manager

import com.yzq.dependency_manager.config.DependencyManagerExtension
import com.yzq.dependency_manager.data.FileItem
import com.yzq.dependency_manager.ext.getAssembleVariantName
import com.yzq.dependency_manager.ext.isAssembleCommand
import com.yzq.dependency_manager.utils.JacksonUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import org.gradle.StartParameter
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DependencyManagerPluginTest {
    /**
     * A fresh folder per test; app builds into it by default and the assertions read reports from
     * it.
     */
    @TempDir
    lateinit var dir: File

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        // Entries are written in argument order, and closing the stream in use finishes the
        // archive; reading the bytes inside this block would give an incomplete zip.
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, content) -> zip.putNextEntry(ZipEntry(name)); zip.write(content) }
        }
        return bytes.toByteArray()
    }

    /**
     * Builds [folder] as an app using a file repository it makes: a jar for each library section, an
     * aar whose class holds "NEEDLE", and org.other:tools, which nothing asks for.
     */
    private fun app(dependencyManager: String, plugin: String = "com.android.application", folder: File = dir): Project {
        val source = File(folder, "lib/demo/Widget.java")
        source.parentFile.mkdirs()
        source.writeText("package demo;\n\npublic class Widget {\n    public String text() {\n        return \"NEEDLE\";\n    }\n}\n")
        // The package demo line puts the class at lib/demo/Widget.class; getSystemJavaCompiler is
        // null on a runtime without a JDK.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", File(folder, "lib").path, source.path)
        val jar = zip("demo/Widget.class" to File(folder, "lib/demo/Widget.class").readBytes())
        // The aar wraps the same jar as classes.jar beside a manifest.
        val aar = zip("AndroidManifest.xml" to "<manifest package=\"demo\"/>".toByteArray(), "classes.jar" to jar)
        listOf("com.google.demo:base:jar", "com.example:widget:aar", "org.other:util:jar", "org.other:tools:jar").forEach {
            val (group, name, type) = it.split(':')
            // For com.google.demo:base:jar this is repo/com/google/demo/base/1.0/base-1.0, to
            // which .pom and .jar are appended.
            val base = File(folder, "repo/${group.replace('.', '/')}/$name/1.0/$name-1.0")
            base.parentFile.mkdirs()
            // The packaging matches the file extension, so widget resolves to its aar.
            File("$base.pom").writeText("<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$name</artifactId><version>1.0</version><packaging>$type</packaging></project>")
            File("$base.$type").writeBytes(if (type == "aar") aar else jar)
        }
        File(folder, "app").mkdirs()
        File(folder, "app/build.gradle").writeText(
            """
            apply plugin: '$plugin'
            apply plugin: 'com.yzq.dependency-manager'
            android { namespace 'demo'; compileSdk 34 }
            repositories { maven { url '${File(folder, "repo").toURI()}' } }
            dependencies {
                implementation 'com.google.demo:base:1.0'
                implementation 'com.example:widget:1.0'
                implementation 'org.other:util:1.0'
            }
            dependencyManager { $dependencyManager }
            """.trimIndent()
        )
        // Evaluation has run the dependencyManager block, so config() already holds the values
        // written above.
        return buildApp(folder)
    }

    private fun Project.config() = extensions.getByType(DependencyManagerExtension::class.java)

    @Test
    fun `analysis runs after assembleDebug and writes its reports`() {
        val app = app("analysis { it.enable = true; it.secondLibGroup = ['com.example']; it.collectFileDetail = true }")
        runTasks(app, listOf("assembleDebug"))
        val out = File(dir, "app/build/outputs/dependencyAnalysis/debug")
        val info = File(out, "dependencyInfo.txt").readText()
        // Each declared library appears in exactly one section with a count of 1; org.other:tools
        // is not declared and appears in none.
        assertTrue(info.contains("官方库数量: 1\ncom.google.demo:base:1.0\n"), info)
        assertTrue(info.contains("二方库数量: 1\ncom.example:widget:1.0\n"), info)
        assertTrue(info.contains("三方库数量: 1\norg.other:util:1.0\n"), info)
        val files = JacksonUtil.fromJson<List<Map<String, Any>>>(File(out, "modules/com.example:widget:1.0.json").readText())
        // The aar's classes.jar is expected to be listed by its inner entry, in place of the jar
        // itself.
        assertEquals(listOf("AndroidManifest.xml", "demo/Widget.class"), files.map { it["name"] })
        // Reading must tolerate the unknown crc property.
        assertEquals("a.class", JacksonUtil.fromJson<FileItem>("{\"name\":\"a.class\",\"size\":1,\"crc\":7}").name)
        val overview = File(out, "DependencyOverview.json").readText()
        // By default the overview carries neither file lists nor artifact paths, while
        // DependencyInfo.json keeps the files.
        assertFalse(overview.contains("\"files\"") || overview.contains("\"filePath\""), overview)
        assertTrue(File(out, "DependencyInfo.json").readText().contains("\"files\""))

        // Config set after evaluation takes effect because the task actions run again on the same
        // project.
        app.config().analysisConfig.collectArtifactFilePath = true
        runTasks(app, listOf("debugDependencyAnalysis"))
        assertTrue(File(out, "DependencyOverview.json").readText().contains("\"filePath\""))

        app.config().analysisConfig.enable = false
        // Deleting first ensures that stale reports cannot satisfy the check that nothing is
        // written.
        out.deleteRecursively()
        runTasks(app, listOf("assembleDebug"))
        assertFalse(out.exists())
    }

    @Test
    fun `search finds a string in the app's sources and in a decompiled aar`() {
        // The filter 'nothing' matches no library, so only the app's own sources are searched.
        val app = app("searchCode { it.enable = true; it.searchStrings = ['NEEDLE']; it.libFilters = ['nothing'] }")
        File(dir, "app/src/main/java/demo").mkdirs()
        File(dir, "app/src/main/java/demo/App.java").writeText("package demo;\n\nclass App { String s = \"NEEDLE\"; }\n")
        val report = File(dir, "app/build/outputs/searchCode/debug/searchCodeResults.txt")
        val appHit = "   |--来源: app\n      |--文件: src/main/java/demo/App.java\n            |--行号 3: class App"
        runTasks(app, listOf("debugSearchCode"))
        assertTrue(report.readText().contains(appHit), report.readText())
        assertFalse(report.readText().contains("com.example:widget"))

        app.config().searchCodeConfig.libFilters = listOf("com.example")
        runTasks(app, listOf("debugSearchCode"))
        val libraryHit = Regex("\\|--来源: com.example:widget\n.*\\|--文件: com.example:widget/demo/Widget.java\n.*\\|--行号 \\d+: return \"NEEDLE\";")
        assertTrue(libraryHit.containsMatchIn(report.readText()), report.readText())

        app.config().searchCodeConfig.searchStrings = emptyList()
        report.delete()
        // With no search strings the task is expected to write no report at all.
        runTasks(app, listOf("debugSearchCode"))
        assertFalse(report.exists())
    }

    @Test
    fun `replace swaps a module in the resolved classpath only when enabled`() {
        // %s becomes true or false; the key names a module by group and name, and the value is the
        // full replacement coordinate.
        val replace = "replace { it.enable = %s; it.replaceMap = ['org.other:util': 'org.other:tools:1.0'] }"
        fun resolved(app: Project) = app.configurations.getByName("debugRuntimeClasspath")
            .resolvedConfiguration.firstLevelModuleDependencies.map { it.moduleName }
        // Separate folders keep the two builds and repositories apart.
        assertEquals(listOf("base", "widget", "tools"), resolved(app(replace.format("true"), folder = File(dir, "on"))))
        assertEquals(listOf("base", "widget", "util"), resolved(app(replace.format("false"), folder = File(dir, "off"))))
    }

    @Test
    fun `a project without the application plugin gets no tasks`() {
        // A library module still gets assembleDebug but none of the plugin's tasks.
        val app = app("analysis { it.enable = true }", plugin = "com.android.library")
        assertTrue(app.tasks.names.contains("assembleDebug"))
        assertFalse(app.tasks.names.any { it.endsWith("DependencyAnalysis") || it.endsWith("SearchCode") })
    }

    @Test
    fun `start parameter names the assemble variant`() {
        // The other task names around assembleDebug must not stop detection; the variant is the
        // name after assemble.
        val parameter = StartParameter().apply { setTaskNames(listOf("clean", "assembleDebug", "test")) }
        assertTrue(parameter.isAssembleCommand())
        assertEquals("Debug", parameter.getAssembleVariantName())
    }
}
