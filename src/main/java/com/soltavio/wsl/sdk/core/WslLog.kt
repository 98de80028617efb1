/*
 * The SDK's log helper over android.util.Log: logDebug writes at debug level, logInfo at info
 * level, w at warning level, each under the given tag.
 */
package com.soltavio.wsl.sdk.core

import android.util.Log

internal object WslLog {
    fun logDebug(tag: String, message: String) { Log.d(tag, message) }
    fun logInfo(tag: String, message: String) { Log.i(tag, message) }
    fun w(tag: String, message: String) { Log.w(tag, message) }
}
