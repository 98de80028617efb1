/*
 * Parses a Retrofit response body with the given Gson adapter by streaming its characters. `use`
 * closes the body even when parsing throws.
 */
package com.soltavio.wsl.sdk.core

import com.google.gson.TypeAdapter
import okhttp3.ResponseBody
import retrofit2.Converter

class GsonResponseBodyConverter(
    private val delegateAdapter: TypeAdapter<*>
) : Converter<ResponseBody, Any?> {
    override fun convert(value: ResponseBody): Any? {
        return value.use { body ->
            delegateAdapter.fromJson(body.charStream())
        }
    }
}
