/*
 * Wraps an untyped list of apps, which is empty by default.
 */
package com.soltavio.wsl.sdk.core

data class AppListPayload(
    val apps: List<Any> = emptyList(),
)
