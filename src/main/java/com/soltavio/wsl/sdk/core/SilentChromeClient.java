/*
 * WebChromeClient that changes only onConsoleMessage; every other callback keeps the default
 * WebChromeClient behavior.
 */
package com.soltavio.wsl.sdk.core;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * 静默 ChromeClient：吞掉 H5 的 console 输出。
 *
 */
public final class SilentChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // 返回 true 表示此条日志已被处理，不再输出。
        return true;
    }
}
