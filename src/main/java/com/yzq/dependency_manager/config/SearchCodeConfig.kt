/*
 * Serializable code-search settings: a flag, search strings and library filter strings.
 */
package com.yzq.dependency_manager.config

import java.io.Serializable

open class SearchCodeConfig : Serializable {
    var enable: Boolean = false
    var searchStrings: List<String> = emptyList()
    var libFilters: List<String> = emptyList()
}
