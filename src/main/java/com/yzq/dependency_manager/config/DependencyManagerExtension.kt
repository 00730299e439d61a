/*
 * Holds three settings objects; each block function passes the existing instance to the lambda,
 * which changes it in place.
 */
package com.yzq.dependency_manager.config

import com.yzq.dependency_manager.ext.logEnable

open class DependencyManagerExtension {
    var analysisConfig: AnalysisConfig = AnalysisConfig()
    var replaceConfig: ReplaceConfig = ReplaceConfig()
    var searchCodeConfig: SearchCodeConfig = SearchCodeConfig()

    /**
     * Sets the shared top-level flag that gates every log helper in Ext.kt.
     */
    fun logEnable(enable: Boolean) {
        logEnable = enable
    }

    fun replace(block: (ReplaceConfig) -> Unit) {
        block(replaceConfig)
    }

    fun analysis(block: (AnalysisConfig) -> Unit) {
        block(analysisConfig)
    }

    fun searchCode(block: (SearchCodeConfig) -> Unit) {
        block(searchCodeConfig)
    }
}
