/*
 * Pairs a business payload with a common map; common defaults to empty and injectCommon to true.
 */
package com.soltavio.wsl.sdk.core

data class RequestWrapper(
    val business: Any?,
    val common: Map<String, Any?> = emptyMap(),
    val isInjectCommon: Boolean = true,
)
