/*
 * Keeps one shared Jackson mapper for Kotlin types and uses it both to write and to read JSON.
 * customizeMapper changes that same instance, so the change affects every later call.
 */
package com.yzq.dependency_manager.utils

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object JacksonUtil {

    /**
     * Unknown or ignored JSON properties are skipped instead of failing, and null fields are left
     * out of the output.
     */
    val jacksonMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)

    fun customizeMapper(customizations: ObjectMapper.() -> Unit) {
        jacksonMapper.customizations()
    }

    fun <T> toJson(src: T, prettyPrinter: Boolean = false): String {
        return if (prettyPrinter) {
            jacksonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(src)
        } else {
            jacksonMapper.writeValueAsString(src)
        }
    }


    /**
     * The reified T is captured in a TypeReference, so generic targets such as List<Foo> keep
     * their element type.
     */
    inline fun <reified T> fromJson(jsonStr: String): T {
        return jacksonMapper.readValue(jsonStr, object : TypeReference<T>() {})
    }
}
