/*
 * Redirects dependency resolution across the whole build, so that each module key in the replace
 * map is swapped for its mapped module.
 */
package com.yzq.dependency_manager.utils

import com.yzq.dependency_manager.config.ReplaceConfig
import org.gradle.api.Project

object DependencyUtils {

    /** 依赖替换*/
    fun configDependencies(project: Project, config: ReplaceConfig) {

        if (!config.enable) return

        if (config.replaceMap.isEmpty()) {
            return
        }


        val rootProject = project.rootProject

        // Starting from the root project means a call from any subproject still covers every
        // project in the build.
        rootProject.allprojects {
            it.configurations.all {
                it.resolutionStrategy.dependencySubstitution {
                    config.replaceMap.forEach { (k, v) ->
                        it.substitute(it.module(k)).using(it.module(v))
                    }
                }
            }
        }
    }

}
