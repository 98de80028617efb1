/*
 * A saveImage request from the page that waits for the storage permission answer.
 */
package com.soltavio.wsl.sdk.core

internal data class PendingSaveImage(
    val callbackId: String,
    val url: String,
    val fileName: String,
)
