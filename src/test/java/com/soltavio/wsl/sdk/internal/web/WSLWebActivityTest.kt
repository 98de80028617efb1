/*
 * Robolectric tests of WSLWebActivity and its AppBridge. launch puts a WSLSession into
 * WSLWebActivity.pendingSessions under a key, starts the activity with that key and waits until
 * its WebView has a URL. Bridge calls are then made the way the page's script makes them, and
 * replies are read back from the last JavaScript the WebView evaluated. The tests cover routing,
 * sync and async bridge methods, closing, image saving, download routing and landing-page capture,
 * postMessage actions, config injection, navigation trust, the loading overlay, package
 * broadcasts, a missing session and file input.
 */
package com.soltavio.wsl.sdk.internal.web

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.soltavio.wsl.sdk.WSLCallback
import com.soltavio.wsl.sdk.WSLChromeTheme
import com.soltavio.wsl.sdk.WSLConfig
import com.soltavio.wsl.sdk.WSLScene
import com.soltavio.wsl.sdk.core.DownloadSessionStore
import com.soltavio.wsl.sdk.core.LoadingDotsView
import com.soltavio.wsl.sdk.core.MediaSaver
import com.soltavio.wsl.sdk.core.SdkContext
import com.soltavio.wsl.sdk.core.WSLSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WSLWebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = Build.VERSION.SDK_INT
    private val entry = "https://h5.example.com/index.html"
    /**
     * Numbers each async callback name, so a reply can never be mistaken for one sent to an
     * earlier call.
     */
    private var calls = 0

    /**
     * Undoes the shared state tests change: the forced SDK level, the active download session and
     * the SDK config.
     */
    @After fun reset() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        DownloadSessionStore.activeSession = null
        SdkContext.config = null
    }

    /**
     * By default this is a hall session with token tok-1; tests change only the token, scene, item
     * or task.
     */
    private fun session(token: String = "tok-1", scene: WSLScene = WSLScene.HALL, itemId: Long = 0, taskId: Long = 0) =
        WSLSession(
            accessToken = token, refreshToken = "", h5EntryUrl = entry, apiBase = "", deviceUuid = "uuid-1",
            hostAppVersion = "1.0", itemId = itemId, taskId = taskId, scene = scene, extra = emptyMap(),
            oaid = "oaid-1", imei = null, deviceIdentification = null, skipWaitNative = false,
            chrome = WSLChromeTheme(), mediaId = null, showWallet = true, displayName = "Hall", logoUrl = null,
        )

    private fun launch(s: WSLSession = session()): ActivityController<WSLWebActivity> {
        WSLWebActivity.pendingSessions["k"] = s
        val intent = Intent(app, WSLWebActivity::class.java).putExtra("wsl_session_key", "k")
        val controller = Robolectric.buildActivity(WSLWebActivity::class.java, intent).setup()
        // The page loads once the bootstrap call (off the main thread) has come back.
        repeat(200) { if (webView(controller.get()).url == null) { idle(); Thread.sleep(10) } }
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search that returns the first view of the type, checking the root before its
     * children.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    private fun webView(a: Activity): WebView = find(a.window.decorView, WebView::class.java)!!
    /**
     * orEmpty makes a WebView that has evaluated nothing read as "no reply yet" instead of null.
     */
    private fun js(a: Activity): String = shadowOf(webView(a)).lastEvaluatedJavascript.orEmpty()

    /** Calls the bridge as the page does and returns the reply the named callback receives. */
    private fun callAsync(a: WSLWebActivity, method: String, payload: JSONObject = JSONObject()): JSONObject {
        val cb = "cb_${method}_${++calls}"
        // Async calls return null at once; the answer comes later as a script that calls
        // window[cb] with the reply.
        assertNull(AppBridge(a).call(method, JSONObject().put("callback", cb).put("payload", payload).toString()))
        // Waits up to about 200 rounds of 10 ms for a script that names this callback.
        repeat(200) { if (!js(a).contains("\"$cb\"")) { idle(); Thread.sleep(10) } }
        val script = js(a)
        // Ensures the last script is this call's reply wrapper and not an event that arrived
        // afterwards.
        assertTrue(script, script.startsWith("try{window[\"$cb\"]("))
        return JSONObject(script.substringAfter("](").substringBeforeLast(")}catch"))
    }

    /**
     * A GET request with gesture, no redirect and no headers; each check varies only its url and
     * main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun hallOpensSceneRouteAndWaitsForNativeConfig() {
        val a = launch(session(scene = WSLScene.TASK, itemId = 7, taskId = 9)).get()
        // Under the TASK scene, item 7 and task 9 give the route #/tasks/7?taskId=9, and
        // wait_native=1 goes in the query before the fragment.
        assertEquals("$entry?wait_native=1#/tasks/7?taskId=9", webView(a).url)
    }

    @Test fun syncCallRepliesEnvAuthCodeAndClientParams() {
        SdkContext.config = WSLConfig(appKey = "k")
        val bridge = AppBridge(launch().get())
        // Sync methods return their reply JSON directly, with code 0 on success.
        val env = JSONObject(bridge.call("getEnv", "{}")!!)
        assertEquals(0, env.getInt("code"))
        assertEquals("android", env.getJSONObject("data").getString("platform"))
        // getAuthCode answers with the session's access token and accepts a null body.
        assertEquals("tok-1", JSONObject(bridge.call("getAuthCode", null)!!).getJSONObject("data").getString("code"))
        // A blank method name is read from the body.
        val params = JSONObject(bridge.call("", "{\"method\":\"getClientParams\"}")!!).getJSONObject("data")
        assertEquals(1, params.getInt("os_type"))
        // Client params report Android as os_type 1 along with the SDK version.
        assertEquals("1.2.0", params.getString("sdk_version"))
    }

    @Test fun asyncCallsAnswerThroughTheNamedCallback() {
        val a = launch().get()
        // The test app's own package counts as installed.
        assertTrue(callAsync(a, "isInstalled", JSONObject().put("packageName", app.packageName))
            .getJSONObject("data").getBoolean("installed"))
        callAsync(a, "setTitle", JSONObject().put("title", "Tasks"))
        assertEquals("Tasks", a.title)
        // openExternal starts a VIEW intent on the given URL and reports started.
        assertTrue(callAsync(a, "openExternal", JSONObject().put("url", "https://x.example/p")).getJSONObject("data").getBoolean("started"))
        assertEquals(Uri.parse("https://x.example/p"), shadowOf(a).nextStartedActivity.data)
        // openApp refuses a file: scheme and answers opened false.
        assertFalse(callAsync(a, "openApp", JSONObject().put("scheme", "file:///sdcard/a")).getJSONObject("data").getBoolean("opened"))
        callAsync(a, "uninstallApp", JSONObject().put("packageName", "com.x"))
        assertEquals(Intent.ACTION_DELETE, shadowOf(a).nextStartedActivity.action)
        // The app-list permission setting opens the app's details page in system settings.
        assertTrue(callAsync(a, "openAppListPermissionSettings").getJSONObject("data").getBoolean("opened"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        val apps = callAsync(a, "getAppList").getJSONObject("data")
        // count always matches the length of the apps array.
        assertEquals(apps.getJSONArray("apps").length(), apps.getInt("count"))
        val unknown = callAsync(a, "noSuchMethod")
        // An unknown method still gets an answer through its callback: code 1 and message
        // unsupported.
        assertEquals(1, unknown.getInt("code"))
        assertEquals("unsupported", unknown.getString("message"))
    }

    @Test fun closeWebViewFinishesAndReportsOnClose() {
        var closed = 0
        SdkContext.config = WSLConfig(appKey = "k", callback = object : WSLCallback { override fun onClose() { closed++ } })
        val controller = launch()
        callAsync(controller.get(), "closeWebView")
        // closeWebView finishes the activity; onClose is counted only after the controller has
        // taken it through destroy.
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertEquals(1, closed)
    }

    @Test fun saveImageWritesDataUrlAndWordsItsFailures() {
        val a = launch().get()
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYPj/HwADAgH/eLeJGwAAAABJRU5ErkJggg=="
        val resolver = shadowOf(app.contentResolver)
        val gallery = ByteArrayOutputStream()
        // A stream is registered for row 1 of the primary external images collection, where the
        // single insert is expected to land, so the written bytes can be captured.
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        resolver.registerOutputStream(ContentUris.withAppendedId(images, 1), gallery)
        val saved = callAsync(a, "saveImage", JSONObject().put("url", png).put("fileName", "a.png"))
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"))
        val row = resolver.insertStatements.single()
        assertEquals(images, row.uri)
        // The image goes into the images collection under DCIM/WSL through RELATIVE_PATH.
        assertEquals("DCIM/WSL", row.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The bytes written equal the decoded payload of the data URL.
        assertEquals(Base64.decode(png.substringAfter(','), Base64.DEFAULT).toList(), gallery.toByteArray().toList())
        // Only supported URL schemes are saved; ftp is answered with invalid_url.
        assertEquals("invalid_url", callAsync(a, "saveImage", JSONObject().put("url", "ftp://x/a.png")).getString("message"))
        // A server that cannot be reached is reported as a code too.
        val closedPort = ServerSocket(0).use { it.localPort }
        // MediaSaver signals failure by throwing IllegalStateException with the reply code as its
        // message.
        val unreachable = assertThrows(IllegalStateException::class.java) { MediaSaver.saveFromUrl(app, "http://127.0.0.1:$closedPort/a.png", null) }
        assertEquals("native_error", unreachable.message)
        // Android 9 without the storage permission asks for it; a denial answers "permission".
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        AppBridge(a).call("saveImage", JSONObject().put("callback", "cb_p").put("payload", JSONObject().put("url", png)).toString())
        idle()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        // -1 is PackageManager.PERMISSION_DENIED; the pending callback cb_p is then answered with
        // message permission.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertTrue(js(a), js(a).contains("\"cb_p\"") && js(a).contains("\"message\":\"permission\""))
    }

    @Test fun downloadAppRoutesByType() {
        val a = launch().get()
        fun started(p: JSONObject) = callAsync(a, "downloadApp", p).getJSONObject("data").getBoolean("started")
        // This APK link carries no packageName and starts nothing; the later APK call that does
        // start includes one.
        assertFalse(started(JSONObject().put("downloadType", 0).put("url", "https://cdn.example.com/a.apk")))
        // Type 1 with only a package opens the store details link for it.
        assertTrue(started(JSONObject().put("downloadType", 1).put("packageName", "com.game")))
        assertEquals("market://details?id=com.game", shadowOf(a).nextStartedActivity.dataString)
        // A mini program without the WeChat SDK falls back to WeChat's link for its original id.
        assertTrue(started(JSONObject().put("downloadType", 3).put("packageName", "gh_abc|wx123")))
        // The id after the bar becomes the link's appid: "gh_abc|wx123" gives appid=wx123.
        assertEquals("weixin://dl/business/?appid=wx123", shadowOf(a).nextStartedActivity.dataString)
        // Alipay and Douyin mini programs open by their own links.
        assertTrue(started(JSONObject().put("downloadType", 3).put("appType", 6).put("packageName", "2021001")))
        assertEquals("alipays://platformapi/startapp?appId=2021001", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(started(JSONObject().put("downloadType", 3).put("appType", 7).put("packageName", "tt01")))
        assertEquals("snssdk1128://microapp?app_id=tt01", shadowOf(a).nextStartedActivity.dataString)
        // A direct APK link starts a download session whatever the type.
        assertTrue(started(JSONObject().put("downloadType", 1).put("url", "https://cdn.example.com/a.apk").put("packageName", "com.game")))
        // A session start reaches the download service with the APK URL as its url extra.
        assertEquals("https://cdn.example.com/a.apk", shadowOf(app).nextStartedService.getStringExtra("url"))
    }

    @Test fun landingPageReturnsFirstApkAndHallStartsSession() {
        val hall = launch().get()
        val landing = "https://a.app.qq.com/o/simple.jsp?pkgname=com.game"
        val payload = JSONObject().put("downloadType", 2).put("url", landing).put("packageName", "com.game").put("taskId", 3).put("recordId", 4)
        // Type 2 with a landing page reports started and opens WSLDownloadWebActivity with the
        // page URL as extra_url.
        assertTrue(callAsync(hall, "downloadApp", payload).getJSONObject("data").getBoolean("started"))
        val opened = shadowOf(hall).nextStartedActivity
        assertEquals(landing, opened.getStringExtra("extra_url"))

        val page = Robolectric.buildActivity(WSLDownloadWebActivity::class.java, opened).setup().get()
        val client = shadowOf(webView(page)).webViewClient
        val apk = "https://imtt.dd.qq.com/16891/apk/game.apk"
        // A plain page loads; a report link carries the APK; later links are no longer taken.
        assertFalse(client.shouldOverrideUrlLoading(webView(page), request("https://a.app.qq.com/o/next.jsp", true)))
        // The encoded url parameter of a report link is decoded into the APK link, captured, and
        // the load is stopped.
        assertTrue(client.shouldOverrideUrlLoading(webView(page), request("https://a.app.qq.com/o/report?url=" + Uri.encode(apk), true)))
        // After the capture, a later APK link is not taken again and the activity is already
        // finishing.
        assertFalse(client.shouldOverrideUrlLoading(webView(page), request("https://cdn.example.com/other.apk", true)))
        assertTrue(page.isFinishing)
        val result = shadowOf(page).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The captured APK goes back to the hall as extra_detected_url with RESULT_OK.
        assertEquals(apk, result.getStringExtra("extra_detected_url"))

        // Fed back to the hall, the result sends landingApkCaptured with an id built from task,
        // record and package. Task 3, record 4 and com.game give task_3_rec_4_com.game, and the
        // service starts on the captured URL.
        shadowOf(hall).receiveResult(opened, Activity.RESULT_OK, result)
        idle()
        val event = js(hall)
        assertTrue(event, event.contains("landingApkCaptured") && event.contains("task_3_rec_4_com.game"))
        assertEquals(apk, shadowOf(app).nextStartedService.getStringExtra("url"))
    }

    @Test fun postMessageActions() {
        val a = launch().get()
        val bridge = AppBridge(a)
        // postMessage takes an action plus a data object; copy puts the text on the primary clip.
        bridge.postMessage("{\"action\":\"copy\",\"data\":{\"text\":\"code-42\"}}")
        assertEquals("code-42", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        bridge.postMessage("{\"action\":\"setTitleBar\",\"data\":{\"title\":\"Mine\"}}")
        assertEquals("Mine", a.title)
        bridge.postMessage("{\"action\":\"openUrl\",\"data\":{\"url\":\"https://x.example/\"}}")
        assertEquals("https://x.example/", shadowOf(a).nextStartedActivity.dataString)
        // The back action finishes the activity.
        bridge.postMessage("{\"action\":\"back\"}")
        assertTrue(a.isFinishing)
    }

    @Test fun nativeConfigOnlyForTrustedPagesAndUntrustedMainFrameGoesOutside() {
        val a = launch().get()
        val web = webView(a)
        val client = shadowOf(web).webViewClient
        // Config is injected only for pages on the entry's origin; a foreign URL gets no token.
        client.onPageFinished(web, "https://evil.example/")
        assertFalse(js(a).contains("__TOKEN__"))
        // The entry with a fragment counts as trusted and gets both the token and the NativeBridge
        // object.
        client.onPageFinished(web, "$entry#/hall")
        assertTrue(js(a).contains("window.__TOKEN__='tok-1'") && js(a).contains("window.NativeBridge"))

        // A trusted main frame loads in place, and a sub-frame always loads whatever its host.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$entry#/mine", true)))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)))
        // An untrusted main frame is stopped and handed to an outside VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/x", true)))
        assertEquals("https://evil.example/x", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test fun loadingOverlayHidesWhenPagePaintsOrAfterFailsafe() {
        val painted = launch().get()
        // The overlay is the parent view of the LoadingDotsView.
        val overlay = find(painted.window.decorView, LoadingDotsView::class.java)!!.parent as View
        assertEquals(View.VISIBLE, overlay.visibility)
        shadowOf(webView(painted)).webViewClient.onPageFinished(webView(painted), entry)
        // The first 100 ms let the paint check post its script; answering it with "wsl-painted"
        // tells the activity the page has drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shadowOf(webView(painted)).lastEvaluatedJavascriptCallback.onReceiveValue("\"wsl-painted\"")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After the paint signal, the overlay is hidden within the next 500 ms.
        assertEquals(View.GONE, overlay.visibility)

        val blank = launch().get()
        val blankOverlay = find(blank.window.decorView, LoadingDotsView::class.java)!!.parent as View
        // With no page finish at all, the failsafe hides the overlay within 13 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertEquals(View.GONE, blankOverlay.visibility)
    }

    @Test fun packageBroadcastReachesPage() {
        val a = launch().get()
        // A new package install reaches the page as a packageInstalled event with the package
        // name.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game")))
        idle()
        assertTrue(js(a), js(a).contains("\"event\":\"packageInstalled\"") && js(a).contains("com.game"))
        // An update's removed and added broadcasts flagged as replacing are not events; replaced is.
        for (action in listOf(Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED)) {
            app.sendBroadcast(Intent(action, Uri.parse("package:com.update")).putExtra(Intent.EXTRA_REPLACING, true))
        }
        // Neither flagged broadcast produced an event for com.update.
        idle()
        assertFalse(js(a), js(a).contains("com.update"))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.update")))
        idle()
        // The replaced broadcast alone reports the update as packageInstalled.
        assertTrue(js(a), js(a).contains("\"event\":\"packageInstalled\"") && js(a).contains("com.update"))
    }

    @Test fun launchWithoutPendingSessionFinishesAndIsDestroyedCleanly() {
        val intent = Intent(app, WSLWebActivity::class.java).putExtra("wsl_session_key", "gone")
        // Only create runs: the key has no pending session, so the activity finishes in onCreate,
        // and destroy must still complete on this partly built activity.
        val controller = Robolectric.buildActivity(WSLWebActivity::class.java, intent).create()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test fun fileInputOpensPickerAndIsAnsweredOnce() {
        val controller = launch()
        val a = controller.get()
        val answers = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // true means the chrome client kept the callback and will answer it.
        assertTrue(shadowOf(webView(a)).webChromeClient.onShowFileChooser(webView(a), ValueCallback { answers.add(it) }, params))
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The picker keeps the params' action and takes the accept type as its mime type.
        assertEquals("application/pdf", picker.type)
        val picked = Uri.parse("content://docs/1")
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        // Teardown after the result must not answer the callback a second time, for example with
        // null.
        controller.pause().stop().destroy()
        assertEquals(1, answers.size)
        // The single answer carries the picked URI.
        assertEquals(picked, answers[0]!![0])
    }
}
