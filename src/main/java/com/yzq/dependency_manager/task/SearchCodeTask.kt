package com.yzq.dependency_manager.task

import com.yzq.dependency_manager.config.SearchCodeConfig
import com.yzq.dependency_manager.data.SearchCodeFileItem
import com.yzq.dependency_manager.ext.printlnNormal
import com.yzq.dependency_manager.utils.JarUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.ResolvedDependency
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class SearchCodeTask : DefaultTask() {
    @get:Input
    val variantName: Property<String> = project.objects.property(String::class.java)

    @get:Input
    val config: Property<SearchCodeConfig> = project.objects.property(SearchCodeConfig::class.java)

    @get:OutputDirectory
    val outputDir: File by lazy {
        File(
            project.buildDir,
            "outputs${File.separator}searchCode${File.separator}${variantName.get()}${File.separator}"
        )
    }

    /**
     * Keyed by search string, with one item per file that has at least one matching line;
     * mutableMapOf keeps insertion order, which becomes the report order.
     */
    private val codeSearchMap = mutableMapOf<String, MutableList<SearchCodeFileItem>>()

    /**
     * The indent unit and the branch marker below are combined to draw the report's tree levels.
     */
    private val space = "   "
    private val split = "|--"
    @TaskAction
    fun run() {
        // Any Throwable is printed and swallowed, so a failed search does not fail the build, and
        // cleanup is skipped.
        try {
            // A disabled config or an empty search list returns before anything is scanned or
            // written.
            if (config.get().enable.not()) return
            if (config.get().searchStrings.isEmpty()) return
            searchInProject()
            searchInLib()
            outputResults()
            clearSouce()
        }catch (e:Throwable){
           e.printStackTrace()
        }
    }


    private fun searchInProject() {
        // allprojects includes the root project itself, and each project's src folder is scanned.
        project.rootProject.allprojects.forEach {
            println("subproject:${it.name}")
            searchCodeInDirectory(it.projectDir.resolve("src"), it.name)
        }
    }

    private fun searchCodeInDirectory(directory: File, origin: String) {
        val searchStrings = config.get().searchStrings
        // 遍历目录下的所有 *.java 和 *.kt 文件
        directory.walkTopDown().filter { it.isFile && it.canRead() && (it.extension == "java" || it.extension == "kt") }
            .forEach { file ->
                file.bufferedReader().use { reader ->
                    val allLines = reader.lineSequence().toList()
                    // Every string is checked against the whole line list, so a file matching two
                    // strings is listed under both, and a line with several occurrences is
                    // recorded once.
                    searchStrings.forEach { searchString ->
                        val matchingLines = allLines.mapIndexedNotNull { index, line ->
                            if (line.contains(searchString)) {
                                SearchCodeFileItem.CodeDetail().apply { content = line.trim();lineNum = index+1 }
                            } else {
                                null // 行不包含字符串则忽略
                            }
                        }.toMutableList()

                        if (matchingLines.isNotEmpty()) {
                            val path = file.relativeTo(directory.parentFile).path
                            val searchCodeFileItem =
                                SearchCodeFileItem().apply {
                                    this.origin = origin
                                    this.name = path
                                    this.codeDetails = matchingLines
                                }
                            codeSearchMap.computeIfAbsent(searchString) { mutableListOf() }.add(searchCodeFileItem)
                        }
                    }
                }
            }
    }

    private fun searchInLib() {
        // Variant "debug" selects "debugRuntimeClasspath"; getByName throws if it is absent, which
        // run catches.
        val configurationName = "${variantName.get()}RuntimeClasspath" // 运行时classpath
        val configuration = project.configurations.getByName(configurationName)
        // The lenient view skips dependencies that fail to resolve, and allModuleDependencies
        // includes transitive ones.
        val allModuleDependencies = configuration.resolvedConfiguration.lenientConfiguration.allModuleDependencies
        val iterator = allModuleDependencies.iterator()
        while (iterator.hasNext()){
            val dependency = iterator.next()
            // Modules reporting Project.DEFAULT_VERSION ("unspecified") are not searched.
            if(dependency.moduleVersion != Project.DEFAULT_VERSION)  doSearch(dependency)
        }
    }

    private fun doSearch(it: ResolvedDependency) {
        val libFilters = config.get().libFilters
        val artifactId = "${it.module.id.group}:${it.module.id.name}"
        // Filters match as substrings of group:name, so "okhttp" matches
        // "com.squareup.okhttp3:okhttp"; an empty filter list searches every library.
        if (libFilters.isNotEmpty()&&!libFilters.any { artifactId.contains(it) })  return
        "开始查找依赖库: $artifactId".printlnNormal()
        it.moduleArtifacts.forEach { artifact ->
            val file = artifact.file
            if (file.isFile && (file.extension == "jar" || file.extension == "aar")) {
                val decompileOutputDir = File(outputDir, "decompiled/$artifactId")
                if (!decompileOutputDir.exists()) decompileOutputDir.mkdirs()
                processFile(file, decompileOutputDir,artifactId)
            }
        }
    }

    private fun processFile(
        file: File,
        decompileOutputDir: File,
        artifactId: String
    ) {
        when (file.extension) {
            "jar" -> searchCodeFromJar(file, decompileOutputDir,artifactId)
            "aar" -> {
                // Only the aar's classes.jar is searched; an aar without that entry is skipped.
                ZipFile(file).use { zipFile ->
                    zipFile.getEntry("classes.jar")?.let { entry ->
                        zipFile.getInputStream(entry).use { inputStream ->
                            val tempJar = File.createTempFile("classesTemp", ".jar")
                            try {
                                FileOutputStream(tempJar).use { out ->
                                    inputStream.copyTo(out)
                                }
                                searchCodeFromJar(tempJar, decompileOutputDir,artifactId)
                            } finally {
                                tempJar.delete()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun searchCodeFromJar(
        file: File, decompileOutputDir: File,
        artifactId: String
    ) {
        val success = JarUtils.decompileJar(file, decompileOutputDir)
        if (success) searchCodeInDirectory(decompileOutputDir,artifactId)
    }

    private fun outputResults() {
        if (!outputDir.exists()) outputDir.mkdirs()
        val reportFile = File(outputDir,"searchCodeResults.txt")
        if (reportFile.exists()) reportFile.delete()
        // Each block lists the string, then every origin, its file, and its numbered lines,
        // indented by level and followed by a blank line.
        BufferedWriter(FileWriter(reportFile)).use { writer ->
            codeSearchMap.forEach { (searchString, fileItems) ->
                writer.write("字符串: \"$searchString\"\n")
                writer.write("查找结果:\n")
                fileItems.forEach { fileItem ->
                    writer.write("$space${split}来源: ${fileItem.origin}\n")
                    writer.write("$space$space${split}文件: ${fileItem.name}\n")
                    fileItem.codeDetails.forEach { codeDetail ->
                        writer.write("$space$space$space$space${split}行号 ${codeDetail.lineNum}: ${codeDetail.content}\n")
                    }
                }
                writer.write("\n")
            }
        }
        "代码查找完成，结果已保存至:${reportFile.absolutePath}".printlnNormal()
    }

    private fun clearSouce(){
        JarUtils.deleteCachedCfrJarFile()
    }

}
