/*
 * Turns a Retrofit request argument into a JSON body shaped as {"common": ..., "business": ...}
 * and sends it as UTF-8 JSON. A RequestWrapper supplies both parts directly. Any other value is
 * first serialized with Gson. If the result already has both keys, it is split into them.
 * Otherwise the whole value becomes the business part, and fresh common parameters are added.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Converter
import com.soltavio.wsl.sdk.core.SdkContext.cachedMediaUserId

/**
 * Wraps every request body into a `{"common": ..., "business": ...}` envelope,
 * filling in the common parameters when the caller did not supply them.
 */
class EnvelopeRequestBodyConverter(
    private val context: Context,
    private val gson: Gson,
    delegateAdapter: TypeAdapter<*>
) : Converter<Any, RequestBody> {
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    override fun convert(value: Any): RequestBody {
        val (common, business) = when (value) {
            is RequestWrapper -> {
                // With injection on, a non-empty caller map wins. An empty one is replaced by
                // DeviceInfo common params built from StringCache.mediaUserId, or from
                // cachedMediaUserId when that is null.
                val common = if (value.isInjectCommon) {
                    value.common.takeIf { it.isNotEmpty() }
                        ?: DeviceInfo.getCommonParams(context, StringCache.mediaUserId ?: cachedMediaUserId.orEmpty())
                } else value.common
                // A business object that itself serializes to an envelope is unwrapped to its
                // inner business part, so envelopes never nest. A null business becomes an empty
                // object.
                val business = value.business?.let { gson.toJsonTree(it) }?.let { tree ->
                    if (tree is JsonObject && tree.has("common") && tree.has("business")) {
                        tree.get("business")
                    } else tree
                } ?: JsonObject()
                common to business
            }
            else -> {
                val treeElement = gson.toJsonTree(value)
                val element = treeElement as? JsonObject
                if (element != null && element.has("common") && element.has("business")) {
                    // Already an envelope: reuse its common map and business part
                    val rawCommon = gson.fromJson<Map<String, String>>(
                        element.get("common"),
                        object : TypeToken<Map<String, String>>() {}.type
                    )
                    // A JSON null under "common" decodes to null, so it falls back to an empty
                    // map.
                    val common = rawCommon ?: emptyMap()
                    val business: JsonElement = element.get("business") ?: JsonObject()
                    common to business
                } else {
                    // Primitives, arrays and objects lacking either key go out unchanged as the
                    // business part.
                    DeviceInfo.getCommonParams(context, StringCache.mediaUserId ?: cachedMediaUserId.orEmpty()) to treeElement
                }
            }
        }
        // The output always has exactly these two members, whatever shape the input had.
        val body = JsonObject().apply {
            add("common", gson.toJsonTree(common))
            add("business", business)
        }
        return gson.toJson(body).toRequestBody(mediaType)
    }
}
