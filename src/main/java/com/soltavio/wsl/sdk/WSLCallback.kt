/*
 * Defines SDK open, close, host login and error callbacks with empty default bodies, so
 * implementers override only the events they handle.
 */
package com.soltavio.wsl.sdk

import android.app.Activity

/**
 * SDK 回调。
 */
interface WSLCallback {
    fun onOpen() {}

    /**
     * 触发宿主登录。
     */
    fun onNeedHostLogin() {}

    /**
     * onNeedHostLogin 的扩展版本：携带页面 activity，默认转交无参版本。
     */
    fun onNeedHostLogin(activity: Activity) {
        onNeedHostLogin()
    }

    fun onError(code: Int, message: String) {}
    fun onClose() {}
}
