/*
 * ANSI escapes: each color pairs a white background (47) with foreground 31–36; RESET clears the
 * styling.
 */
package com.yzq.dependency_manager.ext

object AnsiColor {
    const val RESET = "\u001B[0m"
    const val RED = "\u001B[47;31m"
    const val GREEN = "\u001B[47;32m"
    const val YELLOW = "\u001B[47;33m"
    const val BLUE = "\u001B[47;34m"
    const val PURPLE = "\u001B[47;35m"
    const val CYAN = "\u001B[47;36m"
}
