/*
 * Keeps a config number as its raw text and converts it to Int only when asked, so a JSON number
 * and a non-numeric string both still parse.
 */
package com.melteno.common.model.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * One value of a dynamic event config list, written in the JSON as a number or a numeric string.
 */
@JsonAdapter(DynamicValue.Deserializer::class)
data class DynamicValue(val value: String) {

    /** A value that is not a number reads as 0; decimals are truncated. */
    fun asInt(): Int = value.trim().toDoubleOrNull()?.toInt() ?: 0

    class Deserializer : JsonDeserializer<DynamicValue> {
        /**
         * asString gives the text of a JSON number or string, so 5 and "5" both become "5".
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DynamicValue =
            DynamicValue(json.asString)
    }
}

/**
 * Converts each value in order through asInt, so ["3", "x", "4.7"] gives [3, 0, 4].
 */
fun List<DynamicValue>.toIntArray(): List<Int> = map { it.asInt() }
