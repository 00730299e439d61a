/*
 * Mutable aggregate for one dependency; count and totalSize are plain fields, not computed from
 * modules.
 */
package com.yzq.dependency_manager.data

class DependencyInfo {
    var origin: String = ""      // 依赖的原始描述，例如 "com.example:library:1.0"
    var count: Int = 0           // 依赖的数量
    var totalSize: Long = 0L     // 依赖总大小
    var modules: MutableList<ModuleInfo> = mutableListOf()  // 依赖的模块信息列表
}
