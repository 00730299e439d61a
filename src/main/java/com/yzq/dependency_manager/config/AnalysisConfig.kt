/*
 * Plain serializable settings for the analysis step, filled in through
 * DependencyManagerExtension.analysis.
 */
package com.yzq.dependency_manager.config

import java.io.Serializable

open class AnalysisConfig : Serializable {
    var enable: Boolean = false
    var secondLibGroup: List<String> = emptyList()
    var collectArtifactFilePath: Boolean = false
    var collectFileDetail: Boolean = false
}
