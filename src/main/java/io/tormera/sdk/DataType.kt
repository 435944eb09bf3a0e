package io.tormera.sdk

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Locale

/**
 * Kind of an ad's content, written in JSON as its lower-case name.
 */
enum class DataType {
    VIDEO,
    IMAGE,
    HTML,
}

/**
 * Reads a DataType from its name in any case; an unknown or null name reads as null.
 */
internal class DataTypeAdapter : TypeAdapter<DataType>() {
    override fun write(out: JsonWriter, value: DataType?) {
        if (value == null) out.nullValue() else out.value(value.name.lowercase(Locale.ENGLISH))
    }

    override fun read(reader: JsonReader): DataType? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val name = reader.nextString().uppercase(Locale.ENGLISH)
        return DataType.entries.firstOrNull { it.name == name }
    }
}
