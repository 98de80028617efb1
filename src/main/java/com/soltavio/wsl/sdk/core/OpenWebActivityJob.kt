/*
 * The open sequence launched by WSLTaskSDK.open: prepares the session through AuthRepository off
 * the main thread, then shows the page and tells the host, or reports the failure's code to the host.
 */
package com.soltavio.wsl.sdk.core

import android.app.Activity
import com.soltavio.wsl.sdk.WSLOpenRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OpenWebActivityJob(request: WSLOpenRequest, activity: Activity) {
    withContext(Dispatchers.IO) { AuthRepository.prepareOpen(activity.application, request) }
        .onSuccess { session ->
            SessionLauncher.launch(activity, session)
            SdkContext.config?.callback?.onOpen()
        }
        .onFailure { e -> SdkContext.reportError((e as? ErrorCodeException)?.code ?: -1, e.message.orEmpty()) }
}
