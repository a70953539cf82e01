/*
 * Serializes a value into a JSON request body: the TypeAdapter writes through a Gson JsonWriter
 * into an in-memory okio Buffer as UTF-8 text, and the buffered bytes become a RequestBody tagged
 * with the application/json media type.
 */
package com.custom.baselib.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonWriter
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Converter
import java.io.OutputStreamWriter
import java.nio.charset.Charset

/**
 * 自定义RequestBodyConverter
 */
class GsonRequestBodyConverter<T>(
    private var gson: Gson,
    private var adapter: TypeAdapter<T>
) : Converter<T, RequestBody> {

    private val MEDIA_TYPE: MediaType? = MediaType.parse("application/json; charset=UTF-8")
    private val UTF_8: Charset = Charset.forName("UTF-8")

    override fun convert(value: T): RequestBody? {
        val buffer: Buffer = Buffer()
        val writer = OutputStreamWriter(buffer.outputStream(), UTF_8)
        val jsonWriter: JsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing flushes the OutputStreamWriter into the buffer, so the bytes must be read after
        // this call or characters still held by the writer would be missing.
        jsonWriter.close()
        val string = buffer.readByteString()
        return RequestBody.create(MEDIA_TYPE, string)
    }

}
