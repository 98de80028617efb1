/*
 * Loads brand settings for a web activity on the IO dispatcher, then passes them and the page URL
 * back to the activity. A failure is logged and ignored, so the page still loads, just without
 * brand settings.
 */
package com.soltavio.wsl.sdk.core

import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 先在 IO 线程加载启动品牌配置，再加载 H5 页面。
 */
internal class BootstrapPageLoader(
    private val activity: WSLWebActivity,
    private val url: String,
    private val token: String
) {

    /**
     * 1）先在 IO 线程调用 BootstrapBrandLoader（避免阻塞主线程）。
     * 2）成功就把品牌配置交给 Activity。
     * 3）Activity 仍存活时，无论成败都去 loadH5(url)。
     */
    suspend fun load() {
        val brand = runCatching {
            // withContext returns to the caller's dispatcher, so the activity calls below run on
            // it.
            withContext(Dispatchers.IO) { BootstrapBrandLoader(token).load() }
        }.onFailure {
            WslLog.logInfo("WSL-Web", "bootstrap brand fail ${it.message}")
        }.getOrNull()
        if (!activity.isFinishing && !activity.isDestroyed) {  // 防止 Activity 已销毁还去更新 UI。
            if (brand != null) activity.applyBootstrapBrand(brand)
            activity.loadH5(url)
        }
    }


}
