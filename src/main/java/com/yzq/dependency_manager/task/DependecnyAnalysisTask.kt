/*
 * Resolves one build variant's runtime classpath and records each resolved module that has a jar
 * or aar artifact. It then writes text and JSON reports under
 * build/outputs/dependencyAnalysis/<variant>. Control runs from collectDependencies to
 * collectDependencyInfo, which fills dependencyInfo and, when collectFileDetail is on,
 * componentArtifactMap. It then moves to outputResults, which wipes the output directory and
 * writes the reports. Each level wraps its work in runCatching and logs failures, so an error in
 * one module drops that module instead of failing the task.
 */
package com.yzq.dependency_manager.task

import com.yzq.dependency_manager.config.AnalysisConfig
import com.yzq.dependency_manager.data.DependencyInfo
import com.yzq.dependency_manager.data.FileItem
import com.yzq.dependency_manager.data.ModuleInfo
import com.yzq.dependency_manager.ext.printError
import com.yzq.dependency_manager.ext.printSuccess
import com.yzq.dependency_manager.ext.printlnNormal
import com.yzq.dependency_manager.ext.toStr
import com.yzq.dependency_manager.utils.JacksonUtil
import java.io.File
import java.util.jar.JarFile
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.ResolvedDependency
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class DependecnyAnalysisTask : DefaultTask() {
    /**
     * Assigned only in collectDependencyInfo; every output method reads it, so they must run after
     * collection or the lateinit access throws.
     */
    private lateinit var dependencyInfo: DependencyInfo

    @get:Input
    val variantName: Property<String> = project.objects.property(String::class.java)

    @get:Input
    val config: Property<AnalysisConfig> = project.objects.property(AnalysisConfig::class.java)

    private val componentArtifactMap: MutableMap<String, MutableList<FileItem>> =
        LinkedHashMap()

    /**
     * 保存依赖库路径
     */
    @get:OutputDirectory
    val outputDir: File by lazy {
        // Built on first access from variantName, which must already be set; for variant "debug"
        // this gives build/outputs/dependencyAnalysis/debug/.
        File(
            project.buildDir,
            "outputs${File.separator}dependencyAnalysis${File.separator}" +
                    (variantName.get()) +
                    File.separator
        )
    }


    /**
     * 收集不同变体的应用打包依赖信息
     */
    @TaskAction
    fun collectDependencies() {
        runCatching {
            // Because runCatching is inline, this return leaves collectDependencies itself, so a
            // disabled config produces no files and does not clear old ones.
            if (!config.get().enable) return
            collectDependencyInfo()
            outputResults()
        }.onFailure {
            "收集依赖信息异常: ${it.message}".printError()
        }
    }


    /**
     * 保存各种信息
     */
    private fun outputResults() {
        clearFileCache()
        saveDependencyInfo()
        saveJsonToFile("DependencyOverview.json")
        if (config.get().collectFileDetail) {
            saveDetailInfo()
        }
    }

    /**
     * 保存简易依赖库信息
     */
    private fun saveDependencyInfo() {
        // Classification is a plain startsWith test on the identifier string, so each entry is a
        // prefix of the group part.
        val officialLibGroup = listOf("com.android", "androidx", "android.arch", "com.google", "org.jetbrains")
        val resultFile = File(outputDir, "dependencyInfo.txt")
        if (!resultFile.exists()) {
            resultFile.parentFile.mkdirs()
        }
        val stringBuilder = StringBuilder()
        stringBuilder.appendLine("依赖库来源: ${dependencyInfo.origin}")
        stringBuilder.appendLine("依赖库总数: ${dependencyInfo.count}")
        stringBuilder.appendLine()

        // 官方库
        stringBuilder.appendLine("======================================")
        stringBuilder.appendLine("官方库")
        val officialLib =
            dependencyInfo.modules.filter { module -> officialLibGroup.any { module.identifier.startsWith(it) } }
        stringBuilder.appendLine("官方库数量: ${officialLib.size}")
        officialLib.forEach {
            stringBuilder.appendLine(it.identifier)
        }
        stringBuilder.appendLine()
        stringBuilder.appendLine("======================================")

        // 二方库
        stringBuilder.appendLine()
        stringBuilder.appendLine("二方库")
        // A module matching both an official and a second-party prefix is listed in both sections,
        // so the section counts can add up to more than the total.
        val secondLib =
            dependencyInfo.modules.filter { module -> config.get().secondLibGroup.any { module.identifier.startsWith(it) } }
        stringBuilder.appendLine("二方库数量: ${secondLib.size}")
        secondLib.forEach {
            stringBuilder.appendLine(it.identifier)
        }
        stringBuilder.appendLine()
        stringBuilder.appendLine("======================================")

        // 三方库
        stringBuilder.appendLine()
        stringBuilder.appendLine("三方库")
        // Third-party is exactly the modules matching neither prefix list, so every module lands
        // in at least one section.
        val thirdLib =
            dependencyInfo.modules.filter { module ->
                !officialLibGroup.any { module.identifier.startsWith(it) } &&
                        !config.get().secondLibGroup.any { module.identifier.startsWith(it) }
            }
        stringBuilder.appendLine("三方库数量: ${thirdLib.size}")
        thirdLib.forEach {
            stringBuilder.appendLine(it.identifier)
        }
        stringBuilder.appendLine()
        stringBuilder.appendLine("======================================")
        resultFile.writeText(stringBuilder.toString())
        "依赖库信息生成完成:${resultFile.absolutePath}".printSuccess()
    }

    /**
     * 收集项目的所有依赖信息
     */
    private fun collectDependencyInfo() {
        dependencyInfo = DependencyInfo()
        "outputDir: ${outputDir.absolutePath}".printlnNormal()
        val configurationsName = variantName.get() + "RuntimeClasspath"
        val configurations = project.configurations.getByName(configurationsName)
        "开始收集 ${configurations.name} 依赖信息".printlnNormal()
        dependencyInfo.origin = configurations.name
        // The lenient configuration does not throw on dependencies that fail to resolve, and
        // allModuleDependencies flattens transitive dependencies into one set.
        for (dependency in configurations.resolvedConfiguration.lenientConfiguration.allModuleDependencies) {
            dependency.toStr().printlnNormal()
            // Dependencies whose version equals Project.DEFAULT_VERSION are skipped and never
            // reach any report.
            if (dependency.moduleVersion != Project.DEFAULT_VERSION) {
                collectDependencyModule(dependency)
            }
        }
    }

    /**
     * 清除文件所有缓存
     */
    private fun clearFileCache() {
        if (outputDir.exists()) {
            outputDir.deleteRecursively()
            "清除历史数据".printlnNormal()
        }
    }

    /**
     * 保存具体信息
     */
    private fun saveDetailInfo() {
        // Writes each module's entry list to its own file and attaches it to the matching
        // ModuleInfo. That attachment must happen before DependencyInfo.json is written, and it is
        // why that file carries file lists while DependencyOverview.json, written earlier, does
        // not.
        if (componentArtifactMap.size > 0) {
            componentArtifactMap.forEach {
                val resultFile =
                    File(
                        outputDir,
                        "modules${File.separator}${it.key}.json"
                    )
                if (!resultFile.exists()) {
                    resultFile.parentFile.mkdirs()
                }
                val jsonString = JacksonUtil.toJson(it.value)
                resultFile.writeText(jsonString)
                val module = dependencyInfo.modules.firstOrNull { module ->
                    module.identifier == it.key
                }
                module?.files = it.value
            }
            "依赖库明细生成完成:${outputDir.absolutePath}${File.separator}modules${File.separator}".printSuccess()
        }
        saveJsonToFile("DependencyInfo.json")
    }

    private fun saveJsonToFile(fielName: String) {
        val resultFile =
            File(
                outputDir,
                fielName
            )
        if (!resultFile.exists()) {
            resultFile.parentFile.mkdirs()
        }
        val jsonString = JacksonUtil.toJson(dependencyInfo)
        resultFile.writeText(jsonString)
        "$fielName 生成完成：${resultFile.absolutePath}".printSuccess()
    }

    /**
     * 收集依赖库信息
     */
    private fun collectDependencyModule(moduleDependency: ResolvedDependency) {
        runCatching {
            val module = ModuleInfo()
            module.identifier = moduleDependency.module.id.toString()
            val collected = collectModuleArtifactInfo(moduleDependency, module)
            if (collected) {
                dependencyInfo.modules.add(module)
                // count and totalSize are recomputed after every add, so they always match the
                // modules list, even if a later module fails.
                dependencyInfo.count = dependencyInfo.modules.size
                dependencyInfo.totalSize = dependencyInfo.modules.sumOf { it.size }
            }
        }.onFailure {
            "收集依赖库概览信息异常: ${it.message}".printError()
        }
    }

    /**
     * 收集库下的文件信息
     */
    private fun collectModuleArtifactInfo(
        moduleDependency: ResolvedDependency,
        module: ModuleInfo
    ):Boolean {
        // Returns false, so the module is left out of the reports, when the dependency has no
        // artifacts or when anything inside throws.
        runCatching {
            if (moduleDependency.moduleArtifacts.size > 0) {
                // first throws NoSuchElementException when no artifact is a jar or aar (for
                // example, a pom-only module); runCatching catches it and the method returns
                // false.
                val artifact =
                    moduleDependency.moduleArtifacts.distinctBy {
                        it.name
                    }.first {
                         it.extension == "jar" || it.extension == "aar"
                    }
                module.artifactFileName = artifact.file.name
                // Adds to the module's starting size, and only the one selected artifact is
                // counted.
                module.size += artifact.file.length()
                if (config.get().collectArtifactFilePath) {
                    module.filePath = artifact.file.absolutePath
                }
                if (config.get().collectFileDetail){
                    collectModuleArtifactFilesInfo(module.identifier, artifact.file)
                }
                // A non-local return from the inline lambda, so true is returned only when an
                // artifact was found and processed.
                return true
            }
        }.onFailure {
            "收集依赖库下的一级文件信息异常: ${it.message}".printError()
        }
        return false
    }

    /**
     * 收集库下的具体文件信息
     */
    private fun collectModuleArtifactFilesInfo(
        identifier: String,
        file: File
    ){
        runCatching{
            "$identifier 依赖库下的文件：${file.absolutePath}".printlnNormal()
            if(file.name.endsWith(".jar") ||
                file.name.endsWith(".aar")){
                // Reuses the existing list if the same identifier is collected twice, so entries
                // would be appended to it rather than replaced.
                val fileItems = componentArtifactMap.getOrPut(identifier) { mutableListOf() }
                processFileEntries(file, fileItems)
            }
        }.onFailure {
            "收集依赖库下的文件信息异常: ${it.message}".printError()
        }
    }

    /**
     * 处理 集合中的文件数据（按照扩展名拆解）
     */
    private fun processFileEntries(file: File, fileItems: MutableList<FileItem>) {
        runCatching {
            when (file.extension) {
                "jar" -> processJarFile(file, fileItems)
                "aar" -> processAarFile(file, fileItems)
                else -> "不支持的文件类型".printError()
            }
        }.onFailure {
            "收集依赖文件明细异常,${file.name}: ${it.message}".printError()
        }

    }

    /**
     * 收集jar文件信息
     */
    private fun processJarFile(jarFile: File, fileItems: MutableList<FileItem>) {
        // Nested .jar entries are skipped so that an aar's classes.jar is not listed as one opaque
        // item; its contents are listed separately by processAarFile.
        JarFile(jarFile).use { jar ->
            jar.entries().asSequence().forEach { entry ->
                if (!entry.isDirectory && !entry.name.endsWith(".jar")) {
                    fileItems.add(FileItem().apply {
                        name = entry.realName
                        // ZipEntry.getSize returns -1 when the size is not recorded in the
                        // archive, so a size can be -1.
                        size = entry.size
                    })
                }
            }
        }
    }

    /**
     * 收集aar文件信息
     */
    private fun processAarFile(aarFile: File, fileItems: MutableList<FileItem>) {
        // An aar is a zip, so JarFile can list its top-level entries. classes.jar is then copied
        // to a temp file because JarFile needs a File, and its class entries go into the same
        // list.
        runCatching {
            // 先处理aar中的文件明细
            processJarFile(aarFile, fileItems)
            ZipFile(aarFile).use { zip ->
                // 查找 classes.jar
                zip.getEntry("classes.jar")?.let { jarEntry ->
                    zip.getInputStream(jarEntry).use { jarStream ->
                        // 创建临时文件存储 jar
                        val tempJar = File.createTempFile("classesTemp", ".jar")
                        try {
                            tempJar.outputStream().use { output ->
                                jarStream.copyTo(output)
                            }
                            processJarFile(tempJar, fileItems)
                        } finally {
                            // In finally, so the temp copy is removed even if listing its entries
                            // throws.
                            tempJar.delete()
                        }
                    }
                }
            }
        }.onFailure {
            "处理 AAR 文件时发生异常: ${aarFile.name}. 异常信息: ${it.localizedMessage}".printError()
        }
    }
}
