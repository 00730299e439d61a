/*
 * Acts as a Gradle plugin that, once the Android application plugin is applied, creates a
 * "dependencyManager" extension, rewrites dependencies from its replace settings, and registers a
 * code search task and a dependency analysis task for each application variant. The extension is
 * read only inside afterEvaluate callbacks, so settings from the build script are in place before
 * they are used.
 */
package com.yzq.dependency_manager

import com.android.build.gradle.AppExtension
import com.yzq.dependency_manager.config.AnalysisConfig
import com.yzq.dependency_manager.config.DependencyManagerExtension
import com.yzq.dependency_manager.config.SearchCodeConfig
import com.yzq.dependency_manager.ext.appModule
import com.yzq.dependency_manager.ext.logEnable
import com.yzq.dependency_manager.task.DependecnyAnalysisTask
import com.yzq.dependency_manager.task.SearchCodeTask
import com.yzq.dependency_manager.utils.DependencyUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class DependencyManagerPlugin : Plugin<Project> {

    companion object {
        const val TAG = "DependencyManagerPlugin"
        private val EXTENSION_NAME = "dependencyManager"
        private const val taskGroup = "dependencyManager"
    }

    override fun apply(project: Project) {
        project.subprojects {
            // Every subproject other than ":app" declares that it depends on ":app" being
            // evaluated first.
            if (it.path != ":app") {
                it.evaluationDependsOn(":app")
            }
        }

        val extension =
            project.extensions.create(EXTENSION_NAME, DependencyManagerExtension::class.java)
        extension.logEnable(true)
        println("logEnable:$logEnable")

        project.pluginManager.withPlugin(appModule) {

            // Deferred until the project is evaluated so that replaceConfig holds what the build
            // script set.
            project.afterEvaluate {
                //config replaceDependencies
                DependencyUtils.configDependencies(project, extension.replaceConfig)
            }

            configSearchCodeTask(extension.searchCodeConfig, project)
            configAnaysisTask(extension.analysisConfig, project)
        }
    }

    /**
     * 注册查找代码的task
     */
    private fun configSearchCodeTask(config: SearchCodeConfig, project: Project) {
        // The caller already runs inside withPlugin for the same plugin, so this action runs at
        // once.
        project.pluginManager.withPlugin(appModule) {
            project.afterEvaluate {
                val android = project.extensions.getByName("android") as AppExtension
                // all() also covers variants added later; a variant named "debug" yields a task
                // named "debugSearchCode".
                android.applicationVariants.all { variant ->

                    project.tasks.register(
                        "${variant.name}SearchCode",
                        SearchCodeTask::class.java
                    ) {
                        it.group = taskGroup
                        // Each task gets its own variant name but the same config object from the
                        // extension.
                        it.variantName.set(variant.name)
                        it.config.set(config)
                    }
                }
            }
        }
    }

    /**
     * 注册依赖分析task
     */
    private fun configAnaysisTask(config: AnalysisConfig, project: Project) {

        project.pluginManager.withPlugin(appModule) {
            project.afterEvaluate {
                val android = project.extensions.getByName("android") as AppExtension
                android.applicationVariants.all { variant ->

                    val task = project.tasks.register(
                        "${variant.name}DependencyAnalysis",
                        DependecnyAnalysisTask::class.java
                    ) {
                        it.group = taskGroup
                        it.variantName.set(variant.name)
                        it.config.set(config)
                    }

                    // 在 assemble 完成后执行依赖分析
                    val assemble = variant.assembleProvider.get()
                    assemble.finalizedBy(task)

                }
            }
        }
    }


}
