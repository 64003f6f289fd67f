/*
 * Lets Gson turn a JSON null, or text that is empty or only spaces, into a null Double.
 */
package com.melteno.common.global.model.event

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a config number that may be written as "" (meaning unset) as null.
 */
class EmptyStringToNullDeserializer : JsonDeserializer<Double?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Double? {
        if (json.isJsonNull) return null
        val text = json.asString
        // Surrounding spaces are dropped, so " 2.5 " reads as 2.5; text that isn't a number throws
        // NumberFormatException.
        return if (text.isBlank()) null else text.trim().toDouble()
    }
}
