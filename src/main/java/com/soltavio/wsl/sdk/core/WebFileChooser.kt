/*
 * Connects a WebView file-input request to activity-result pickers. onShowFileChooser stores the
 * WebView's callback and derives one MIME type from the accept types. It then launches the photo
 * picker for image-only requests, or the generic content picker otherwise. The result handlers or
 * cancelFileChooser answer the stored callback once and clear it. The launchers are registered in
 * the constructor, so the object must be created before the activity reaches STARTED.
 */
package com.soltavio.wsl.sdk.core

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class WebFileChooser(activity: ComponentActivity) {
    /**
     * Only one request can be pending at a time, and null means none is open. Each path clears
     * this field before calling onReceiveValue, so a callback fires at most once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val pickMediaLauncher = activity.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        onPickVisualMediaResult(uri)
    }

    private val getContentLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        onGetContentResult(uri)
    }

    private fun onPickVisualMediaResult(uri: Uri?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        // A dismissed picker gives a null uri, which is passed on as null rather than as an empty
        // array.
        callback.onReceiveValue(uri?.let { arrayOf(it) })
    }

    private fun onGetContentResult(uri: Uri?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        callback.onReceiveValue(uri?.let { arrayOf(it) })
    }

    fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        val currentCallback = this.filePathCallback
        if (currentCallback != null) {
            // A chooser is already open; reject the new request
            filePathCallback.onReceiveValue(null)
            return true
        }
        this.filePathCallback = filePathCallback

        // Blank entries are dropped before and after trimming. For example, [" Image/PNG ", ""]
        // becomes ["image/png"].
        val acceptTypes = fileChooserParams.acceptTypes
            ?.filter { it.isNotBlank() }
            .orEmpty()
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }

        val mimeType = when {
            acceptTypes.isEmpty() -> "*/*"
            acceptTypes.all { it == "image/*" || it.startsWith("image/") } -> "image/*"
            acceptTypes.all { it == "video/*" || it.startsWith("video/") } -> "video/*"
            acceptTypes.size == 1 && acceptTypes[0].contains('/') && !acceptTypes[0].startsWith(".") -> acceptTypes[0]
            else -> "*/*"
        }

        return try {
            if (mimeType == "image/*" && acceptTypes.all { it == "image/*" || it.startsWith("image/") }) {
                pickMediaLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            } else {
                getContentLauncher.launch(mimeType)
            }
            true
        } catch (e: Exception) {
            // If no activity can handle the request, or any other launch error occurs, the callback
            // gets null and true is returned, so the WebView does not answer it again.
            cancelFileChooser()
            true
        }
    }

    fun cancelFileChooser() {
        val callback = filePathCallback ?: return
        filePathCallback = null
        callback.onReceiveValue(null)
    }
}
