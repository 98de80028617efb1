/*
 * Groups a verifier, a challenge and a method name into one immutable value.
 */
package com.soltavio.wsl.sdk.core

internal data class PkcePair(
    val verifier: String,
    val challenge: String,
    val method: String,
)
