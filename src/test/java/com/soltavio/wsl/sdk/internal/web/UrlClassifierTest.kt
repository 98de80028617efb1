/*
 * Robolectric test of UrlClassifier. classify sorts links into direct APK files, a store's own
 * installer or page, and store detail pages. isDownloadApkUrl accepts APK links only over http or
 * https.
 */
package com.soltavio.wsl.sdk.internal.web

import com.soltavio.wsl.sdk.core.DownloadTargetType
import com.soltavio.wsl.sdk.core.UrlClassifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlClassifierTest {
    @Test fun sortsApkStoreInstallerAndMarketDetailLinks() {
        // Upper-case suffix, query and fragment do not hide the .apk ending.
        assertEquals(DownloadTargetType.TARGET_APK, UrlClassifier.classify("https://cdn.example.com/dl/Game.APK?sign=1#top"))
        // A store's own installer and an ordinary page both load as usual.
        assertEquals(DownloadTargetType.TARGET_APP_STORE, UrlClassifier.classify("https://imtt.dd.qq.com/MobileAssistant_1.apk"))
        // An ".apk" inside a store page's query still classifies as the store, not as an APK.
        assertEquals(DownloadTargetType.TARGET_APP_STORE, UrlClassifier.classify("https://a.app.qq.com/o/simple.jsp?pkgname=x.apk"))
        assertEquals(DownloadTargetType.TARGET_MARKET_DETAIL, UrlClassifier.classify("https://sj.qq.com/appdetail/com.game"))
        // Only http(s) APK links can start a download session.
        assertTrue(UrlClassifier.isDownloadApkUrl("http://cdn.example.com/a.apk"))
        assertFalse(UrlClassifier.isDownloadApkUrl("ftp://cdn.example.com/a.apk"))
    }
}
