/*
 * Runs one SDK API call and returns its BaseBean. A failure to reach the backend or read its reply
 * becomes a failed BaseBean (code -1) carrying the call's name and the error; cancellation is
 * rethrown.
 */
package com.soltavio.wsl.sdk.core

import kotlinx.coroutines.CancellationException

internal object ApiRequester {
    suspend fun <T> request(name: String, call: suspend () -> BaseBean<T>): BaseBean<T> = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        WslLog.w("WSL-HTTP", "$name failed: $e")
        BaseBean(code = -1, msg = "$name failed: ${e.message ?: e.javaClass.simpleName}")
    }
}
