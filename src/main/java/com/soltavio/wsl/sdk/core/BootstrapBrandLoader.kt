package com.soltavio.wsl.sdk.core

internal class BootstrapBrandLoader(
    private val brandName: String,
) {
    suspend fun load(): AppBootstrapData? {
        val result = ApiCallWrapper.executeCall<AppBootstrapData>(
            "app/bootstrap",
            AppBootstrapCall(brandName = brandName, packageName = null),
        )
        return if (result.isSuccess) {
            result.data
        } else {
            WslLog.logInfo("WSL-Web", "bootstrap brand skip code=${result.code} msg=${result.msg}")
            null
        }
    }
}
