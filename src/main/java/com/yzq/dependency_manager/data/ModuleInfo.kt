package com.yzq.dependency_manager.data

/**
 * Only identifier and size are always set; the nullable fields stay null unless collection is
 * enabled.
 */
class ModuleInfo {
    var identifier: String = ""          // 依赖模块的唯一标识符，例如 "com.example:library:1.0"
    var size: Long = 0L                 // 依赖模块的大小
    var artifactFileName: String? = null            // 可选：依赖的 artifact 文件名
    var filePath: String? = null                // 可选：依赖的 artifact 文件路径
    var files: MutableList<FileItem>? = null     // 可选：依赖构建产物的文件列表
}
