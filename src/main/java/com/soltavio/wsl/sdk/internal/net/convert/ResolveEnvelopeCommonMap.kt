package com.soltavio.wsl.sdk.internal.net.convert

import com.google.gson.reflect.TypeToken

/**
 * Type token for a JSON object read as a string-keyed map.
 */
class ResolveEnvelopeCommonMap : TypeToken<Map<String, Any?>>()
