/*
 * Serializable replacement settings: an on/off flag plus a string-to-string mapping.
 */
package com.yzq.dependency_manager.config

import java.io.Serializable

open class ReplaceConfig : Serializable {
    var enable: Boolean = false
    var replaceMap: Map<String, String> = mapOf()
}
