package com.yzq.dependency_manager.data

/**
 * One file inside a library's jar or aar; Jackson writes the list into modules/<id>.json.
 */
class FileItem {
    /**
     * Initial values keep a no-arg constructor, which Jackson needs to create the object.
     */
    var name: String = ""      // 文件名称
    var size: Long = 0L        // 文件大小
}
