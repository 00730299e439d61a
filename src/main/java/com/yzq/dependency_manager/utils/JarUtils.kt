/*
 * Runs the CFR tool, bundled as a classpath resource, on a jar and writes its source output to a
 * folder. The tool is copied to a temp file once, and its path is cached for later calls. That
 * file stays until deleteCachedCfrJarFile removes it or the JVM exits.
 */
package com.yzq.dependency_manager.utils

import com.yzq.dependency_manager.ext.printError
import com.yzq.dependency_manager.ext.printlnNormal
import java.io.File
import java.io.FileOutputStream

object JarUtils {

    private var cachedCfrJarPath: String? = null

    /**
     * 使用CFR对指定Jar包反汇编获取到对应的源码
     * */
    fun decompileJar(jarFile: File, outputDir: File): Boolean {
        // Returns false for a missing path or a file whose extension is not exactly jar, and does
        // so before outputDir is touched.
        if (!jarFile.exists() || jarFile.extension != "jar") return false

        // Clears earlier output so the folder holds only this run's files.
        outputDir.deleteRecursively()
        outputDir.mkdirs()

        val tempCfrJarFile = getOrCreateCfrJarFile() ?: run {
            println("cfr-0.152.jar不存在")
            return false
        }

        val processBuilder = ProcessBuilder(
            "java",
            "-jar",
            tempCfrJarFile.absolutePath,
            jarFile.absolutePath,
            "--outputdir",
            outputDir.absolutePath
        )

        val process = processBuilder.start()

        // Blocks until the child java process ends, and only its exit code decides the result.
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            "CFR反编译失败,exitCode:$exitCode".printError()
            return false
        }
        return true
    }

    private fun getOrCreateCfrJarFile(): File? {
        val cachedJarFile = cachedCfrJarPath
        if (cachedJarFile != null) {
            val cfrJarFile = File(cachedJarFile)
            if (cfrJarFile.exists()) return cfrJarFile
        }

        // This point is reached when nothing is cached or the cached file is gone. It returns null
        // if the resource is absent.
        val cfrJarInputStream = this::class.java.classLoader.getResourceAsStream("libs/cfr-0.152.jar")
        if (cfrJarInputStream == null) return null

        val tempCfrJarFile = File.createTempFile("cfr-0.152", ".jar")
        tempCfrJarFile.deleteOnExit()

        FileOutputStream(tempCfrJarFile).use { cfrJarInputStream.copyTo(it) }

        cachedCfrJarPath = tempCfrJarFile.absolutePath

        return tempCfrJarFile
    }

    fun deleteCachedCfrJarFile() {
        val cachedJarFile = cachedCfrJarPath ?: return
        val cfrJarFile = File(cachedJarFile)
        if (!cfrJarFile.exists()) return
        val deleteSuccess = cfrJarFile.delete()
        if (deleteSuccess) {
            "临时文件${cfrJarFile.name}已删除".printlnNormal()
            // The path is cleared only when the delete succeeds, so a failed delete is tried again
            // on the next call.
            cachedCfrJarPath = null
        } else {
            "无法删除临时文件${cfrJarFile.name}".printError()
        }
    }
}
