/*
 * Retrofit converter factory for enveloped APIs. Every request body goes through
 * EnvelopeRequestBodyConverter with the Gson adapter for its declared type. Responses declared as
 * BaseBean are read as text and handed to ApiClient.parseBaseBean together with a data type. Any
 * other response type gets a plain Gson converter.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.soltavio.wsl.sdk.internal.net.convert.EnvelopeData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * 信封转换工厂：把信封包装的响应还原为 BaseBean<T>，
 * 可通过 @EnvelopeData 指定 data 的类型。
 */
internal class EnvelopeConverterFactory(
    private val context: Context,
    private val gson: Gson,
) : Converter.Factory() {

    /**
     * No type is declined, so this factory converts every request body that reaches it.
     */
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit,
    ): Converter<*, RequestBody>? = EnvelopeRequestBodyConverter(
        context = context,
        gson = gson,
        delegateAdapter = gson.getAdapter(TypeToken.get(type)) as TypeAdapter<Any>,
    )

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit,
    ): Converter<ResponseBody, *>? {
        // For example, Call<User> is parsed directly by Gson, while Call<BaseBean<User>> takes the
        // envelope path.
        if (getRawType(type) != BaseBean::class.java) {
            return GsonResponseBodyConverter(gson.getAdapter(TypeToken.get(type)) as TypeAdapter<Any>)
        }
        // A method's @EnvelopeData value wins over the generic argument; a raw BaseBean with no
        // annotation passes null.
        val overrideType = annotations
            .filterIsInstance<EnvelopeData>()
            .firstOrNull()
            ?.value?.java
            ?: unwrapEnvelopeType(type)
        return Converter<ResponseBody, BaseBean<*>> { body -> parseEnvelope(overrideType, body) }
    }

    companion object {
        const val FLAG_NONE = 0

        private fun parseEnvelope(overrideType: Type?, body: ResponseBody): BaseBean<*> {
            // use closes the response body after reading it into a string, even when parsing
            // throws.
            return body.use {
                val text = it.string()
                ApiClient.parseBaseBean<Any?>(text, overrideType)
            }
        }

        /**
         * BaseBean<X> yields X, a wildcard is resolved through its first upper or else lower
         * bound, and any other type yields null.
         */
        private fun unwrapEnvelopeType(type: Type): Type? = when (type) {
            is ParameterizedType -> {
                if (getRawType(type) == BaseBean::class.java) {
                    type.actualTypeArguments.firstOrNull()
                } else {
                    null
                }
            }
            is WildcardType -> (type.upperBounds.firstOrNull() ?: type.lowerBounds.firstOrNull())
                ?.let(::unwrapEnvelopeType)
            else -> null
        }
    }
}
