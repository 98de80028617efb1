/*
 * The task a landing download page was opened for; the APK link it returns starts a download
 * session for this task.
 */
package com.soltavio.wsl.sdk.core

internal data class LandingLaunchMeta(
    val taskId: Long,
    val recordId: Long,
    val packageName: String,
)
