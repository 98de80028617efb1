/*
 * Opens the web screen for a session. The session is stored in pendingSessions under a random
 * UUID, and only that key travels in the intent. Finishing or destroyed activities are skipped.
 */
package com.soltavio.wsl.sdk.core

import android.app.Activity
import android.content.Intent
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import java.util.UUID

internal object SessionLauncher {
    fun launch(activity: Activity, session: WSLSession) {
        if (activity.isFinishing || activity.isDestroyed) return
        val key = UUID.randomUUID().toString()
        WSLWebActivity.pendingSessions[key] = session
        activity.startActivity(
            Intent(activity, WSLWebActivity::class.java)
                .putExtra(WSLWebActivity.EXTRA_SESSION_KEY, key)
        )
    }
}
