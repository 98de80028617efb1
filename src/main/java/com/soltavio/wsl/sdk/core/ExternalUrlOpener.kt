/*
 * Opens a URL outside the SDK through WSLWebActivity's scheme allow-list; true when an activity
 * was started.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.internal.web.WSLWebActivity

internal class ExternalUrlOpener(private val activity: WSLWebActivity) : (String) -> Boolean {
    override fun invoke(url: String): Boolean = activity.openExternalUrl(url)
}
