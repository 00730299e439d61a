/*
 * Mutable search result per file; the nested CodeDetail pairs each matched snippet with its line.
 */
package com.yzq.dependency_manager.data

class SearchCodeFileItem {
    var origin: String = ""     // 来源
    var name: String = ""       // 文件名称
    var codeDetails: MutableList<CodeDetail> = mutableListOf() // 该文件中找到的代码片段以及相关的行号

    class CodeDetail {
        var content: String = ""    // 找到的代码片段的内容
        var lineNum: Int = 0       // 该代码片段所在的行号
    }
}
