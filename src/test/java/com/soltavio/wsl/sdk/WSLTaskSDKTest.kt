/*
 * End-to-end tests of WSLTaskSDK's public entry points against a local TaskBackend. Each test
 * starts the SDK from a plain host activity, then waits for either a started WSLWebActivity intent
 * or an error code on the callback. It then checks the URL the page's WebView loaded or the code
 * that was reported. setUp registers three media keys: weak auth, strong auth that expects a host
 * session header, and one not integrated for Android. It also points the SDK at the backend
 * through application meta-data and clears the identifiers cached in the static SDK.
 */
package com.soltavio.wsl.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.backend.TaskBackend

@RunWith(RobolectricTestRunner::class)
class WSLTaskSDKTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend = TaskBackend()
    private lateinit var host: Activity
    private lateinit var base: String
    /**
     * Filled by the callback below; together with opened and needLogin these are the only record
     * of which outcome the SDK reported.
     */
    private val errors = mutableListOf<Int>()
    private var opened = 0
    private var needLogin = 0
    private val callback = object : WSLCallback {
        override fun onOpen() { opened++ }
        override fun onNeedHostLogin() { needLogin++ }
        override fun onError(code: Int, message: String) { errors += code }
    }

    @Before
    fun setUp() {
        base = backend.start()
        backend.addMedia("weak-key")
        backend.addMedia("strong-key", authMode = "strong", hostAuthHeaders = mapOf("X-Host-Session" to "s-1"))
        backend.addMedia(TaskBackend.Media(appKey = "no-android-key", integrateAndroid = false))
        // The SDK reads its API base from manifest meta-data, so the base is patched into the
        // package info before any SDK call.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.soltavio.wsl.sdk.API_BASE", base) }
        // Identifiers set through the static API persist between tests; clearing them leaves each
        // test's config as the only source.
        WSLTaskSDK.setMediaUserId(null).setOaid(null).setImei(null)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The defaults supply both a user id and an OAID, so each error test removes just the one
     * input it is about.
     */
    private fun config(appKey: String, userId: String? = "u-1", oaid: String? = "oaid-1", headers: Map<String, String> = emptyMap()) =
        WSLConfig.Builder().appKey(appKey).mediaUserId(userId).oaid(oaid).hostAuthHeadersProvider { headers }.callback(callback).build()

    /**
     * Polls for up to 10 seconds, draining the main looper between checks because the SDK's
     * replies are posted back to it. On timeout it returns without failing and leaves the next
     * asserts to report the problem.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Plays Android's part for the started page and returns the URL its WebView loaded. */
    private fun openedPageUrl(): String {
        var started: android.content.Intent? = null
        // Also stops waiting when an error arrives, so a failed start shows up in the errors
        // assert instead of as a timeout.
        await { started = shadowOf(app).nextStartedActivity; started != null || errors.isNotEmpty() }
        assertEquals(emptyList<Int>(), errors)
        assertEquals(WSLWebActivity::class.java.name, started!!.component!!.className)
        // The session handed over through pendingSessions, keyed by the intent extra, must carry
        // the backend base with its trailing slash removed.
        assertEquals(base.trimEnd('/'), WSLWebActivity.pendingSessions[started!!.getStringExtra("wsl_session_key")]!!.apiBase)
        val page = Robolectric.buildActivity(WSLWebActivity::class.java, started).setup().get()
        val webView = findWebView(page.window.decorView)!!
        await { shadowOf(webView).lastLoadedUrl != null }
        return shadowOf(webView).lastLoadedUrl
    }

    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun startAndOpenMineInWeakModeOpenTheHallAndMine() {
        WSLTaskSDK.start(host, config("weak-key"))
        // Weak mode opens the hall route, and wait_native=1 in the query makes the page wait for
        // the injected native config.
        assertEquals(backend.h5EntryUrl() + "?wait_native=1#/hall", openedPageUrl())
        WSLTaskSDK.openMine(host)
        assertEquals(backend.h5EntryUrl() + "?wait_native=1#/mine", openedPageUrl())
        // onOpen fires once for each opened page: once for the hall and once for mine.
        assertEquals(2, opened)
    }

    @Test
    fun openTaskInStrongModeRedeemsTheMediaAuthCode() {
        WSLTaskSDK.init(host, config("strong-key", headers = mapOf("X-Host-Session" to "s-1"))).setOaid("oaid-1")
        WSLTaskSDK.openTask(host, 7L, 42L)
        assertEquals(backend.h5EntryUrl() + "?wait_native=1#/tasks/7?taskId=42", openedPageUrl())
        // Strong mode must go through the redeem endpoint to exchange the media auth code.
        assertTrue(backend.requests.any { it.startsWith("/v1/sdk/auth/redeem") })
        // The media call's debug log hides the PKCE challenge it sends and the auth code it gets.
        val logged = ShadowLog.getLogsForTag("").map { it.msg }.filter { it.startsWith("postAbsolute") }
        assertTrue(logged.toString(), logged[0].contains("\"code_challenge\":\"***\"") && logged[1].contains("\"authCode\":\"***\""))
    }

    /**
     * Besides collecting codes, this asserts that no page was started. A returned list of one code
     * also proves that only a single error was reported.
     */
    private fun errorsOf(cfg: WSLConfig): List<Int> {
        WSLTaskSDK.start(host, cfg)
        await { errors.isNotEmpty() }
        assertEquals(null, shadowOf(app).nextStartedActivity)
        return errors
    }

    @Test
    fun androidNotIntegratedReports18006() = assertEquals(listOf(18006), errorsOf(config("no-android-key")))

    @Test
    fun missingUserAsksHostLoginAndReports18009() {
        assertEquals(listOf(18009), errorsOf(config("weak-key", userId = null)))
        assertEquals(1, needLogin)
    }

    @Test
    fun missingOaidAndImeiReports18015() = assertEquals(listOf(18015), errorsOf(config("weak-key", oaid = null)))

    /**
     * The backend's own code for an unknown app key reaches onError unchanged.
     */
    @Test
    fun unknownAppKeyReportsTheBackendCode() = assertEquals(listOf(18001), errorsOf(config("other-key")))

    @Test
    fun hostAuthRejectedByMediaReportsItsCode() =
        assertEquals(listOf(18013), errorsOf(config("strong-key", headers = mapOf("X-Host-Session" to "bad"))))
}
