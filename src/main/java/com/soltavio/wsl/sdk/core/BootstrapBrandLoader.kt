/*
 * Fetches app bootstrap data with the given token; on failure it logs the code and message and
 * returns null.
 */
package com.soltavio.wsl.sdk.core

internal class BootstrapBrandLoader(
    private val token: String,
) {
    suspend fun load(): AppBootstrapData? {
        val result = ApiRequester.request("app/bootstrap") { appBootstrapCall(token) }
        return if (result.isSuccess) {
            result.data
        } else {
            WslLog.logInfo("WSL-Web", "bootstrap brand skip code=${result.code} msg=${result.msg}")
            null
        }
    }
}
