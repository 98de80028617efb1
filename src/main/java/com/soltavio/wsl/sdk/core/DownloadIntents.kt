/*
 * Builds the Intent that opens WSLDownloadWebActivity for one download, carrying the URL, task id,
 * record id and package name as extras under WSLDownloadWebActivity's EXTRA_* keys.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.content.Intent

import com.soltavio.wsl.sdk.internal.web.WSLDownloadWebActivity

internal object DownloadIntents {
    fun createDownloadIntent(taskId: Long, recordId: Long, context: Context, url: String, packageName: String): Intent =
        Intent(context, WSLDownloadWebActivity::class.java).apply {
            putExtra(WSLDownloadWebActivity.EXTRA_URL, url)
            putExtra(WSLDownloadWebActivity.EXTRA_TASK_ID, taskId)
            putExtra(WSLDownloadWebActivity.EXTRA_RECORD_ID, recordId)
            putExtra(WSLDownloadWebActivity.EXTRA_PACKAGE_NAME, packageName)
        }
}
