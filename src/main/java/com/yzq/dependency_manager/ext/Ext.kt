/*
 * Logging helpers gated by a global flag, plus helpers that check the Gradle start parameters for
 * an assemble task and format a resolved dependency.
 */
package com.yzq.dependency_manager.ext

import org.gradle.StartParameter
import org.gradle.api.artifacts.ResolvedDependency

val appModule = "com.android.application"
val libModule = "com.android.library"
private val packageCommand = "assemble"

/**
 * Global mutable switch; when false, all three print helpers output nothing.
 */
var logEnable = false


fun String.printlnNormal() {
    if (logEnable) {
        println("DependencyManagerPlugin: $this")
    }
}

fun String.printError() {
    if (logEnable) {
        println("${AnsiColor.RED}DependencyManagerPlugin: $this${AnsiColor.RESET}")
    }
}

fun String.printSuccess() {
    if (logEnable) {
        println("${AnsiColor.GREEN}DependencyManagerPlugin: $this${AnsiColor.RESET}")
    }
}

fun StartParameter.isAssembleCommand(): Boolean {
    val str = taskNames.joinToString(" ")
    "当前要执行的 Gradle 命令: $str".printlnNormal()
    // Substring match, so "assembleDebug" or ":app:assembleRelease" both count.
    return str.contains(packageCommand)
}

fun StartParameter.getAssembleVariantName(): String {
    val str = taskNames.joinToString(" ")
    val variantName = str.substringAfter(packageCommand).trim()
    // E.g. "assembleDebug lint" becomes "Debug"; plain "assemble" yields an empty string.
    val firstVariantName = variantName.split(" ").first()
    "assemble variant name : $firstVariantName".printlnNormal()
    return firstVariantName
}

fun ResolvedDependency.toStr(): String {
    return "moduleGroup: $moduleGroup, moduleName: $name, moduleVersion: $moduleVersion,module.id:${module.id}"
}
