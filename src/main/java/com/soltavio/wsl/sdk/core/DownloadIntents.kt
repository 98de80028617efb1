/*
 * Builds the Intent that opens WSLDownloadWebActivity for one download, carrying the URL, task id,
 * record id and package name as extras under fixed string keys.
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import android.content.Intent

import com.soltavio.wsl.sdk.internal.web.WSLDownloadWebActivity

internal object DownloadIntents {
    fun createDownloadIntent(taskId: Long, recordId: Long, context: Context, url: String, packageName: String): Intent =
        Intent(context, WSLDownloadWebActivity::class.java).apply {
            putExtra("extra_url", url)
            putExtra("extra_task_id", taskId)
            putExtra("extra_record_id", recordId)
            putExtra("extra_package_name", packageName)
        }
}
