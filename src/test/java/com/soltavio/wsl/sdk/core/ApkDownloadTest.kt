/*
 * Robolectric tests of the APK download path that the page drives through AppBridge.
 * downloadAppSession records a session in DownloadSessionStore and sends a start intent to
 * ApkDownloadForegroundService, which each test builds and starts itself. Progress, completion,
 * failure and cancellation come back to the page as event scripts. getDownloadStatus,
 * pauseDownload, resumeDownload, cancelDownload and installApp act on that session by its id.
 * setUp seeds a pending WSLSession under a key, launches WSLWebActivity with it and swaps the
 * bridge's WebView for one that records event scripts, while call replies still land on the page's
 * real WebView.
 */
package com.soltavio.wsl.sdk.core

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.soltavio.wsl.sdk.WSLChromeTheme
import com.soltavio.wsl.sdk.WSLScene
import com.soltavio.wsl.sdk.internal.download.ApkDownloadForegroundService
import com.soltavio.wsl.sdk.internal.web.AppBridge
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.TaskBackend

/** The page's download jobs against an APK served by the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ApkDownloadTest {
    private val backend = TaskBackend()
    private lateinit var app: Application
    private lateinit var page: WSLWebActivity
    private lateinit var pageWebView: WebView
    private val scripts = mutableListOf<String>()

    @Before
    fun setUp() {
        backend.start()
        app = RuntimeEnvironment.getApplication()
        // Only one session is active at a time, and a second start is refused as busy, so the
        // store is emptied to keep tests independent.
        DownloadSessionStore.activeSession = null
        val key = "k"
        // A minimal session whose H5 entry is on the reserved .invalid domain; the activity is
        // needed only to host the bridge.
        WSLWebActivity.pendingSessions[key] = WSLSession(
            "", "", "https://h5.invalid/", "", "uuid", "1.0", 0L, 0L, WSLScene.HALL, emptyMap(),
            null, null, null, true, WSLChromeTheme(), null, false, null, null,
        )
        page = Robolectric.buildActivity(WSLWebActivity::class.java, Intent(app, WSLWebActivity::class.java).putExtra("wsl_session_key", key))
            .setup().get()
        // The real WebView is kept because bridge call replies are read from its shadow, while
        // events go to the recording WebView set next.
        pageWebView = page.apkDownloadBridge.webView!!
        // Records every event script the bridge sends to the page.
        page.apkDownloadBridge.webView = object : WebView(page) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        }
    }

    @After
    fun tearDown() = backend.stop()

    /** Calls the bridge as the page's JS does and returns the callback's {code,message,data}. */
    private fun call(method: String, payload: JSONObject): JSONObject {
        // The bridge object registered under "appBridge" on the real WebView, as the page's script
        // sees it.
        val bridge = shadowOf(pageWebView).getJavascriptInterface("appBridge") as AppBridge
        bridge.call(method, JSONObject().put("callback", "cb").put("payload", payload).toString())
        val script = shadowOf(pageWebView).lastEvaluatedJavascript
        // The reply arrives as try{window["cb"](json)}catch…, so the text after the callback's
        // opening bracket and before ")}catch" is the reply object.
        return JSONObject(script.substringAfter("window[\"cb\"](").substringBeforeLast(")}catch"))
    }

    private fun status(sessionId: String) =
        call("getDownloadStatus", JSONObject().put("sessionId", sessionId)).getJSONObject("data")

    /** Plays Android's part: starts the service with the last start intent the SDK sent. */
    private fun runStartedService() {
        // Skips any other service intents and takes the first start intent; first throws if the
        // SDK sent none.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.action == ApkDownloadForegroundService.ACTION_START }
        // startCommand runs the service's start handling, which begins the transfer; results
        // arrive asynchronously, which is why the tests poll with await.
        Robolectric.buildService(ApkDownloadForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    private fun await(what: String, cond: () -> Boolean) {
        // Unlike the SDK test's helper, this one throws on timeout and names what it was waiting
        // for.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun events(name: String) = scripts.filter { it.contains("\"event\":\"$name\"") }

    /**
     * A zip with a manifest entry and about 2 MB of seeded random bytes. Random data barely
     * compresses, so the file stays large enough for a pause to land mid-transfer, and the seed
     * makes every run identical.
     */
    private fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(ByteArray(64)); zip.closeEntry()
            zip.putNextEntry(ZipEntry("classes.dex")); zip.write(Random(1).nextBytes(2_000_000)); zip.closeEntry()
        }
    }.toByteArray()

    /**
     * With no fileNameHint, these values name the saved file: task 7, record 9 and com.demo.app
     * give wsl_t7_r9_com.demo.app.apk in cacheDir.
     */
    private fun sessionPayload(url: String, taskId: Long) =
        JSONObject().put("url", url).put("packageName", "com.demo.app").put("taskId", taskId).put("recordId", 9)

    @Test
    fun sessionDownloadsToCompletionAndOpensInstaller() {
        val bytes = apk()
        val reply = call("downloadAppSession", sessionPayload(backend.putFile("a.apk", bytes), 7)).getJSONObject("data")
        // The reply is sent before any byte is fetched, so the first status reported is
        // connecting.
        assertEquals("connecting", reply.getString("status"))
        val sessionId = reply.getString("sessionId")
        runStartedService()

        // The completion event goes to the page first, then the installer opens on its own.
        await("auto-install") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("completed", status(sessionId).getString("status"))
        assertTrue(status(sessionId).getBoolean("hasLocalApk"))
        // The last progress event must report 100, and completion is announced exactly once.
        assertTrue(events("downloadProgress").last().contains("\"progress\":100"))
        assertEquals(1, events("downloadCompleted").size)
        val file = File(app.cacheDir, "wsl_t7_r9_com.demo.app.apk")
        assertArrayEquals(bytes, file.readBytes())
        // Auto-install, then the page's installApp, both open the installer on the provider's URI.
        for (install in listOf(shadowOf(app).nextStartedActivity, run {
            call("installApp", JSONObject().put("sessionId", sessionId))
            shadowOf(app).nextStartedActivity
        })) {
            // Both paths use a VIEW intent with the APK mime type on a content URI from the SDK's
            // FileProvider under wsl_apk, not a file URI.
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.jalnodor.diandian.wsl.fileprovider/wsl_apk/${file.name}", install.data.toString())
        }
    }

    @Test
    fun pauseKeepsPartialFileResumeAppendsByRangeAndCancelRemovesIt() {
        val bytes = apk()
        // A partial file from an earlier run; one byte is marked so that only a Range append keeps it.
        val partial = bytes.copyOf(bytes.size / 2).also { it[100_000] = (it[100_000] + 1).toByte() }
        // fileNameHint points the download at this existing partial file, so it resumes onto it.
        val file = File(app.cacheDir, "demo.apk").apply { writeBytes(partial) }
        val payload = sessionPayload(backend.putFile("b.apk", bytes), 8).put("fileNameHint", "demo.apk")
        val sessionId = call("downloadAppSession", payload).getJSONObject("data").getString("sessionId")
        runStartedService()
        val paused = call("pauseDownload", JSONObject().put("sessionId", sessionId)).getJSONObject("data")
        assertTrue(paused.getBoolean("paused"))
        // The session's downloadTask is cleared once the transfer stops; only after that is the
        // file length stable enough to check.
        await("download stopped") { DownloadSessionStore.activeSession?.downloadTask == null }
        // Bytes were appended to the partial file but the file is still short of the full APK, so
        // the pause cut the transfer midway.
        assertTrue(file.length() in partial.size until bytes.size)
        assertEquals("paused", status(sessionId).getString("status"))

        assertEquals("running", call("resumeDownload", JSONObject().put("sessionId", sessionId)).getJSONObject("data").getString("status"))
        runStartedService()
        await("completed") { events("downloadCompleted").isNotEmpty() }
        assertEquals("completed", status(sessionId).getString("status"))
        // The result equals the full APK except at the marked byte. A fresh download would have
        // overwritten that byte, so this proves the earlier bytes were kept and only the rest was
        // fetched by Range.
        assertArrayEquals(bytes.copyOf().also { it[100_000] = partial[100_000] }, file.readBytes())
        assertTrue(ApkDownloader.isValidApk(file))

        // With deleteFile false the file stays on disk; the second cancel uses the default and
        // removes it.
        call("cancelDownload", JSONObject().put("sessionId", sessionId).put("deleteFile", false))
        assertTrue(file.exists())
        assertEquals("cancelled", status(sessionId).getString("status"))
        call("cancelDownload", JSONObject().put("sessionId", sessionId))
        assertFalse(file.exists())
        // Each cancel sends its own downloadCancelled event, even on a session that is already
        // cancelled.
        assertEquals(2, events("downloadCancelled").size)
    }

    @Test
    fun lateCompletionOfAnOlderDownloadLeavesTheActiveSessionAlone() {
        // A running session with id "new" is active while a completion for id "old" arrives.
        val active = DownloadSession("new", "https://cdn.example.com/n.apk", "n.apk", "com.n", 1, 2, null, 40, false, 800, 2000, DownloadState.RUNNING, null, null)
        DownloadSessionStore.activeSession = active
        val old = File(app.cacheDir, "old.apk").apply { writeBytes(apk()) }
        // The completion handler is keyed by session id; because "old" does not match the active
        // session, it must leave that session alone.
        DownloadCompletedLambda("old", Robolectric.buildService(ApkDownloadForegroundService::class.java).get()).invoke(old)
        assertEquals(DownloadState.RUNNING, active.status)
        // installApp on the still-running active session is refused with not_completed at the top
        // level of the reply.
        assertEquals("not_completed", call("installApp", JSONObject().put("sessionId", "new")).getString("message"))
    }

    @Test
    fun missingAndNonApkDownloadsFailAndClearTheStoredUrl() {
        // Registers an empty file, then swaps "gone" for "none" in its URL, so the request asks
        // for a path the backend doesn't serve and gets a 404.
        val missing = call("downloadAppSession", sessionPayload(backend.putFile("gone.apk", ByteArray(0)).replace("gone", "none"), 1))
            .getJSONObject("data").getString("sessionId")
        runStartedService()
        // While it is still connecting it cannot be paused, and another session is refused as busy.
        assertEquals("connecting", status(missing).getString("status"))
        // A connecting session cannot be paused yet, and the single-session rule refuses a second
        // start as busy.
        assertFalse(call("pauseDownload", JSONObject().put("sessionId", missing)).getJSONObject("data").getBoolean("paused"))
        assertEquals("busy", call("downloadAppSession", sessionPayload(backend.putFile("x.apk", apk()), 2)).getString("message"))
        await("404 failed") { events("downloadFailed").isNotEmpty() }
        assertEquals("failed", status(missing).getString("status"))
        // The failure event carries the HTTP status text.
        assertTrue(events("downloadFailed").single().contains("HTTP 404"))

        val junk = call("downloadAppSession", sessionPayload(backend.putFile("junk.apk", "not a zip".toByteArray()), 3))
            .getJSONObject("data").getString("sessionId")
        runStartedService()
        await("non-apk failed") { events("downloadFailed").size == 2 }
        assertEquals("failed", status(junk).getString("status"))
        // A body that is not a zip fails the APK check after download, and the event carries the
        // invalid-APK message.
        assertTrue(events("downloadFailed").last().contains("不是有效 APK"))
        for (sessionId in listOf(missing, junk)) {
            // A failed session keeps its id but its stored url is reset to empty, so
            // resumeDownload has nothing to resume and answers not_found.
            assertEquals("", DownloadSessionStore.resolveSession(0, 0, page, sessionId, null).url)
            assertEquals("not_found", call("resumeDownload", JSONObject().put("sessionId", sessionId)).getString("message"))
        }
    }
}
