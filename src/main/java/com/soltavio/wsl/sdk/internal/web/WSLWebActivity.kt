/*
 * Hosts an H5 page in a WebView for a session handed over through a static map, and connects that
 * page to native features. onCreate takes the session out of pendingSessions, styles the window,
 * and builds a view tree that holds the WebView under a loading overlay. It then installs two
 * JavaScript interfaces and the chrome and web clients, and loads the entry URL either directly or
 * through a bootstrap loader when an access token is present. Page calls arrive through
 * handleBridgeMessage, which acts without replying, and handleNativeBridgeCall, which replies
 * through invokeJsCallback; they reach app launching, image saving, app-list collection and APK
 * download control backed by DownloadSessionStore and ApkDownloadController. The overlay hides
 * once a polled script reports the page painted, after the poll limit, or after a failsafe delay.
 * Native config goes only to pages whose origin equals the entry URL's origin, as a document-start
 * script or by injection once the page is ready.
 */
package com.soltavio.wsl.sdk.internal.web

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.soltavio.wsl.sdk.WSLChromeTheme
import com.soltavio.wsl.sdk.WSLScene
import com.soltavio.wsl.sdk.WSLTitleBarMode
import com.soltavio.wsl.sdk.core.ApkDownloadController
import com.soltavio.wsl.sdk.core.LandingLaunchMeta
import com.soltavio.wsl.sdk.core.PendingSaveImage
import com.soltavio.wsl.sdk.core.DownloadSessionStore
import com.soltavio.wsl.sdk.core.DownloadState
import com.soltavio.wsl.sdk.core.LoadingDotsView
import com.soltavio.wsl.sdk.core.UrlClassifier
import com.soltavio.wsl.sdk.core.ExternalUrlOpener
import com.soltavio.wsl.sdk.core.AppBootstrapData
import com.soltavio.wsl.sdk.core.BootstrapPageLoader
import com.soltavio.wsl.sdk.core.DownloadBridge
import com.soltavio.wsl.sdk.core.DeviceInfo
import com.soltavio.wsl.sdk.core.DownloadIntents
import com.soltavio.wsl.sdk.core.invokeJsCallback
import com.soltavio.wsl.sdk.core.PackageChangeReceiver
import com.soltavio.wsl.sdk.core.H5PollRunnable
import com.soltavio.wsl.sdk.core.WslChromeClient
import com.soltavio.wsl.sdk.core.WebViewClientImpl
import com.soltavio.wsl.sdk.core.WslLog
import com.soltavio.wsl.sdk.core.WebFileChooser
import com.soltavio.wsl.sdk.core.WebViewConfigurator
import com.soltavio.wsl.sdk.core.MediaSaver
import com.soltavio.wsl.sdk.core.AppListCollector
import com.soltavio.wsl.sdk.core.AppListPermissionState
import com.soltavio.wsl.sdk.core.InstalledAppsPermission
import com.soltavio.wsl.sdk.core.SdkContext
import com.soltavio.wsl.sdk.core.WebViewConfigScripts
import com.soltavio.wsl.sdk.core.WSLSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Finishes at once in onCreate when the intent's key finds no pending session, so every member
 * below that reads session or webView assumes onCreate got past that check.
 */
class WSLWebActivity : AppCompatActivity() {

    /**
     * Replaced as a whole by copy() when brand data or a setTitle message changes it. Later reads
     * of chrome, displayName or logoUrl see the newest copy.
     */
    private lateinit var session: WSLSession
    private lateinit var webView: WebView
    private lateinit var rootView: ViewGroup
    private var toolbar: Toolbar? = null
    private var loadingOverlay: FrameLayout? = null
    private var bounceLoading: LoadingDotsView? = null

    /**
     * One-way latch. hideLoadingOverlay sets it, and from then on polls, poll callbacks and loader
     * colour updates do nothing.
     */
    private var h5Painted = false
    /**
     * Runs on the main thread without a dispatch hop when already there. The SupervisorJob keeps
     * one failed child from cancelling the others, and onDestroy cancels the whole scope.
     */
    private val loadingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Counts polls since the last startPaintCheck. pollH5Painted compares it against
     * MAX_PAINT_CHECKS.
     */
    private var paintChecks = 0

    /**
     * Has module visibility so the WebView clients built from this activity can use it. onDestroy
     * cancels any chooser still open.
     */
    internal val fileChooser = WebFileChooser(this)
    /**
     * onCreate gives it the WebView and makes it the global DownloadSessionStore listener;
     * onDestroy undoes both. dispatchNativeMethod reads its activity for store and controller
     * calls.
     */
    internal val apkDownloadBridge = DownloadBridge(this, ExternalUrlOpener(this))
    /**
     * Guards against registering or unregistering the package receiver twice.
     */
    private var packageReceiverRegistered = false
    /**
     * Each executor is single-threaded, so app-list builds run one at a time and never queue
     * behind image saves on the other executor. onDestroy shuts both down with shutdownNow.
     */
    private val appListExecutor = Executors.newSingleThreadExecutor()
    private val saveImageExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds the callback id while the permission dialog is open. The launcher result reads and
     * clears it, and a second request before that result replaces it.
     */
    private var pendingOpenAppListPermissionCallback: String? = null
    /**
     * Saves waiting for the legacy storage permission. The first entry starts the request, later
     * ones only join the queue, and the launcher result drains it.
     */
    private val pendingSaveImage = ArrayList<PendingSaveImage>()

    /**
     * Registered during construction, as registerForActivityResult requires before the activity is
     * started.
     */
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val toSave = ArrayList(pendingSaveImage)
            pendingSaveImage.clear()
            // On denial every queued save is answered with code 1 and message "permission";
            // nothing is written.
            if (!granted) {
                for (item in toSave) {
                    replySaveImage(item.callbackId, false, "permission")
                }
                return@registerForActivityResult
            }
            for (item in toSave) {
                executeSaveImage(item)
            }
        }

    /**
     * Resolves the dialog opened by handleOpenAppListPermissionSettings for the DENIED_CAN_ASK
     * state.
     */
    private val installedAppsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val callback = pendingOpenAppListPermissionCallback
            pendingOpenAppListPermissionCallback = null
            // The pending callback is cleared before this check, so a blank callback or a closing
            // activity drops the result without any reply.
            if (callback.isNullOrBlank() || isFinishing || isDestroyed) return@registerForActivityResult
            WslLog.logDebug("WSL-Web", "openAppListPermissionSettings.request granted=$granted")
            // When granted, the page is told opened=true and no settings screen is shown.
            if (granted) {
                webView.invokeJsCallback(
                    callback,
                    0,
                    "ok",
                    JSONObject().put("opened", true),
                )
                return@registerForActivityResult
            }
            // When denied, the app's system details screen is opened instead. The reply still uses
            // code 0 and "ok", and opened tells whether that screen started.
            val detailsOpened = try {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    },
                )
                true
            } catch (_: ActivityNotFoundException) {
                WslLog.logInfo("WSL-Web", "openAppDetailsSettings not_found")
                false
            } catch (error: Exception) {
                WslLog.logInfo("WSL-Web", "openAppDetailsSettings fail ${error.message}")
                false
            }
            webView.invokeJsCallback(
                callback,
                0,
                "ok",
                JSONObject().put("opened", detailsOpened),
            )
        }

    /**
     * Carries both the paint poll and the failsafe posted by loadH5 on the main looper.
     * removeCallbacksAndMessages(null) drops both.
     */
    private val paintCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Posted by startPaintCheck and rescheduled by pollH5Painted.
     */
    private val paintCheckRunnable = H5PollRunnable(this)

    /**
     * Resets the counter and replaces any queued poll, so repeated calls never run two poll
     * chains. The first poll runs 80 ms later, and the call does nothing once the overlay has been
     * hidden.
     */
    fun startPaintCheck() {
        if (h5Painted) return
        paintChecks = 0
        paintCheckHandler.removeCallbacks(paintCheckRunnable)
        paintCheckHandler.postDelayed(paintCheckRunnable, PAINT_CHECK_DELAY_MS)
    }

    /**
     * Each call counts one poll before running the script. The check after the script comes back
     * repeats the state test, because the activity may finish or the overlay may hide while the
     * script runs.
     */
    fun pollH5Painted() {
        if (h5Painted || isFinishing || isDestroyed) return
        // The pre-increment makes the 81st call the one that times out. At the fixed delays that
        // comes at least 80 + 80 × 160 = 12,880 ms after startPaintCheck, plus the time the
        // scripts take.
        if (++paintChecks > MAX_PAINT_CHECKS) {
            hideLoadingOverlay("timeout")
            return
        }
        webView.evaluateJavascript(H5_PAINTED_JS) { result ->
            if (h5Painted || isFinishing || isDestroyed) return@evaluateJavascript
            if (isPaintedResult(result)) {
                hideLoadingOverlay("painted")
                return@evaluateJavascript
            }
            // The next poll is posted only after the previous script's result, so polls never
            // overlap.
            paintCheckHandler.postDelayed(paintCheckRunnable, PAINT_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Idempotent. The latch is set first so callbacks already in flight stop, and clearing the
     * handler also cancels the loadH5 failsafe. The animation stops even while finishing; only the
     * fade is skipped.
     */
    fun hideLoadingOverlay(reason: String) {
        if (h5Painted) return
        h5Painted = true
        paintCheckHandler.removeCallbacksAndMessages(null)
        bounceLoading?.stopAnimation()
        if (isFinishing || isDestroyed) return
        val overlay = loadingOverlay ?: return
        // The overlay is clickable, so it is set to GONE after the 180 ms fade to stop it catching
        // touches over the page.
        overlay.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction { overlay.visibility = View.GONE }
            .start()
        WslLog.logDebug("WSL-Web", "h5 overlay hidden reason=$reason")
    }

    /**
     * evaluateJavascript returns a JSON-encoded value, so a string result arrives quoted; trimming
     * spaces and quotes turns "\"WSL-Painted\"" into "wsl-painted". A null result becomes "" and
     * counts as not painted.
     */
    private fun isPaintedResult(raw: String?): Boolean {
        val value = raw?.trim()?.trim('"')?.lowercase(Locale.ROOT).orEmpty()
        return value == "wsl-painted"
    }

    /**
     * Task, record and package for the landing page in flight. The landing launcher result reads
     * it once and clears it.
     */
    private var pendingLandingMeta: LandingLaunchMeta? = null

    /**
     * Reads the APK URL that WSLDownloadWebActivity reports through EXTRA_DETECTED_URL, trimmed,
     * with "" when absent.
     */
    private val landingDownloadLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val meta = pendingLandingMeta
            pendingLandingMeta = null
            val detectedUrl = result.data
                ?.getStringExtra(WSLDownloadWebActivity.EXTRA_DETECTED_URL)
                ?.trim()
                .orEmpty()
            // A session starts only with RESULT_OK, a non-blank URL and the stored meta. Any other
            // result is only logged, and the page gets no event from this path.
            if (result.resultCode == RESULT_OK && detectedUrl.isNotBlank() && meta != null) {
                startSessionAfterLandingCapture(detectedUrl, meta)
                return@registerForActivityResult
            }
            WslLog.logDebug(
                "WSL-Download",
                "landing.result ignore code=${result.resultCode} urlBlank=${detectedUrl.isBlank()}",
            )
        }

    /**
     * Starts a download session through the bridge and tells the page the APK URL was captured,
     * copying the session id, progress and status that the bridge returned. Returns false and
     * shows a toast when any step before the log throws.
     */
    private fun startSessionAfterLandingCapture(apkUrl: String, meta: LandingLaunchMeta): Boolean {
        WslLog.logDebug("WSL-Download", "landing.captured url=$apkUrl pkg=${meta.packageName}")
        return try {
            val payload = JSONObject()
                .put("url", apkUrl)
                .put("packageName", meta.packageName)
                .put("taskId", meta.taskId)
                .put("recordId", meta.recordId)
            val data = apkDownloadBridge.startSession(payload)
            val sessionId = data.optString("sessionId")
            // Progress defaults to 0 and status to "connecting" when the bridge's data leaves them
            // out.
            val progress = data.optInt("progress", 0)
            val status = data.optString("status", "connecting")
            apkDownloadBridge.emitLandingApkCaptured(
                url = apkUrl,
                packageName = meta.packageName,
                taskId = meta.taskId,
                recordId = meta.recordId,
                sessionId = sessionId,
                progress = progress,
                status = status,
            )
            // A session that is already completed goes straight to install. runCatching keeps an
            // install failure out of the outer catch, so it is only logged and the call still
            // returns true.
            if (status == "completed" && sessionId.isNotBlank()) {
                runCatching {
                    apkDownloadBridge.installApp(JSONObject().put("sessionId", sessionId))
                }.onFailure {
                    WslLog.logDebug("WSL-Download", "landing.autoInstall.fail sessionId=$sessionId")
                }
            }
            WslLog.logDebug("WSL-Download", "landing.session started=$data")
            true
        } catch (error: Exception) {
            WslLog.logDebug("WSL-Download", "landing.session fail")
            Toast.makeText(this, "下载启动失败", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Registered in onCreate for package added, replaced and removed broadcasts, and unregistered
     * in onDestroy.
     */
    private val packageReceiver = PackageChangeReceiver(this)

    /**
     * statusBarHeightPx is seeded from the fallback in onCreate and later taken from insets, so
     * the fallback is computed again only if it is still 0.
     */
    private fun resolvedStatusBarHeightPx(): Int =
        if (statusBarHeightPx > 0) statusBarHeightPx else fallbackStatusBarHeight()

    /**
     * Set from outside this class. While it is true, inset changes and brand updates re-inject the
     * native config into the current page.
     */
    var pageReady = false
    private var navigationBarHeightPx = 0
    private var statusBarHeightPx = 0

    /**
     * Order matters here. The window is styled before content is set, the WebView exists before
     * buildRoot wraps it, and the bridge is wired before the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra(EXTRA_SESSION_KEY)
        // remove() makes each key single-use. A recreated instance carrying the same intent finds
        // nothing and finishes.
        val pending = key?.let { pendingSessions.remove(it) }
        if (pending == null) {
            finish()
            return
        }
        session = pending
        // Runs before setContentView so decor fitting and bar colours apply to the first layout.
        applyChromeWindow()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Created before buildRoot because wrapWebViewWithOverlay adds this view to its container.
        webView = WebView(this).apply { setBackgroundColor(OVERLAY_BG) }
        rootView = buildRoot().apply { setBackgroundColor(OVERLAY_BG) }
        setContentView(rootView)
        // Seeds a height in case no inset pass ever reports a status bar top.
        statusBarHeightPx = fallbackStatusBarHeight()
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // A zero top inset keeps the last known height instead of clearing it.
            if (statusInsets.top > 0) {
                statusBarHeightPx = statusInsets.top
            }
            navigationBarHeightPx = maxOf(navInsets.bottom, 0)
            // The keyboard inset wins over the navigation bar. For example, ime 800 and nav 48 pad
            // 800 at the bottom; with the keyboard closed the padding is 48.
            val bottomPadding = if (imeInsets.bottom > 0) {
                imeInsets.bottom
            } else {
                navigationBarHeightPx
            }
            v.setPadding(0, 0, 0, bottomPadding)
            // Sends the new bar heights to the page only after it is ready; before that, the
            // document-start script or the first injection carries them.
            if (pageReady) {
                injectNativeConfig(webView.url)
            }
            // Returns the insets unconsumed so child views still receive them.
            insets
        }
        setupWebView()
        apkDownloadBridge.webView = webView
        // The store holds a single global listener. onDestroy clears it only if it still points at
        // this bridge.
        DownloadSessionStore.eventListener = apkDownloadBridge
        registerPackageReceiver()
        // The hash route and any wait_native parameter are settled before the bootstrap step, so
        // both load paths get the same URL.
        val entryUrl = resolveEntryUrl(session)
        fetchBootstrapBrandThenLoad(entryUrl)
    }

    /**
     * With a blank token the page loads at once. Otherwise BootstrapPageLoader is given the entry
     * URL and token inside loadingScope, and this method does not call loadH5 itself on that path.
     */
    private fun fetchBootstrapBrandThenLoad(entryUrl: String) {
        val token = session.accessToken.trim()
        if (token.isEmpty()) {
            loadH5(entryUrl)
            return
        }
        loadingScope.launch {
            BootstrapPageLoader(this@WSLWebActivity, entryUrl, token).load()
        }
    }

    /**
     * Compares normalized origins and returns false when either URL has no http(s) origin, so a
     * session with an unusable entry URL matches no page.
     */
    private fun isTrustedH5Url(pageUrl: String?): Boolean {
        val pageOrigin = h5OriginOf(pageUrl.orEmpty()) ?: return false
        val sessionOrigin = h5OriginOf(session.h5EntryUrl) ?: return false
        return pageOrigin == sessionOrigin
    }

    /**
     * Yields the one-entry origin set for addDocumentStartJavaScript, or an empty set when the
     * entry URL has no http(s) origin. Both installDocumentStartEnv and resolveEntryUrl test it
     * for emptiness.
     */
    private fun h5OriginRules(): Set<String> {
        val origin = h5OriginOf(session.h5EntryUrl) ?: return emptySet()
        return setOf(origin)
    }

    private fun h5OriginOf(url: String): String? {
        val uri = runCatching { url.trim().toUri() }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "https" && scheme != "http") return null
        val host = uri.host?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (host.isBlank()) return null
        val port = uri.port
        val portPart = when {
            port <= 0 -> ""
            scheme == "https" && port == 443 -> ""
            scheme == "http" && port == 80 -> ""
            else -> ":$port"
        }
        return "$scheme://$host$portPart"
    }

    /**
     * Returns true when the WebView must not load the URL itself. Blank and about: URLs load;
     * javascript: URLs are blocked without opening anything; a URL on the session origin loads;
     * anything else is handed to openUri and blocked whether or not an app took it.
     */
    fun interceptUntrustedMainFrame(rawUrl: String): Boolean {
        val url = rawUrl.trim()
        if (url.isEmpty()) return false
        val lower = url.lowercase(Locale.ROOT)
        if (lower.startsWith("about:")) return false
        if (lower.startsWith("javascript:")) return true
        if (isTrustedH5Url(url)) return false
        WslLog.logDebug("WSL-Web", "mainFrame leave h5 -> external ${url.take(160)}")
        openUri(url)
        return true
    }

    /**
     * In NATIVE mode the toolbar is stacked above the web frame in a vertical layout. In the other
     * modes the frame itself is the root.
     */
    private fun buildRoot(): ViewGroup {
        val webFrame = wrapWebViewWithOverlay()
        if (session.chrome.titleBarMode == WSLTitleBarMode.NATIVE) {
            val bar = Toolbar(this).apply {
                title = hallTitle()
                setTitleTextColor(Color.WHITE)
                background = themeGradient()
            }
            toolbar = bar
            setSupportActionBar(bar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // Goes through onBackPressed, so the toolbar's up arrow walks WebView history before
            // closing.
            bar.setNavigationOnClickListener { onBackPressed() }
            return LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
                // Height 0 with weight 1 makes the frame fill whatever the toolbar leaves.
                addView(webFrame, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ))
            }
        }
        return webFrame
    }

    /**
     * The overlay sits above the WebView in the same frame. Being clickable and focusable, it
     * keeps touches and focus from reaching the page until it is hidden.
     */
    private fun wrapWebViewWithOverlay(): FrameLayout {
        val container = FrameLayout(this)
        container.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        val dots = LoadingDotsView(this, null, 0).apply {
            updateColors(
                session.chrome.gradientStart,
                session.chrome.gradientMid,
                session.chrome.gradientEnd,
            )
        }
        bounceLoading = dots
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(OVERLAY_BG)
            isClickable = true
            isFocusable = true
            addView(dots, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
        loadingOverlay = overlay
        container.addView(overlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        dots.startAnimation()
        return container
    }

    /**
     * The navigation bar is white with dark icons in every mode; the status bar depends on the
     * title bar mode.
     */
    private fun applyChromeWindow() {
        val chrome = session.chrome
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = chrome.lightStatusBar
            isAppearanceLightNavigationBars = true
        }
        window.navigationBarColor = Color.WHITE
        // The contrast-enforcement setters exist only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // H5 draws its own title bar under a transparent status bar; the other modes get a tinted one.
        when (chrome.titleBarMode) {
            WSLTitleBarMode.H5 -> {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.statusBarColor = Color.TRANSPARENT
            }
            WSLTitleBarMode.NATIVE, WSLTitleBarMode.NONE -> {
                WindowCompat.setDecorFitsSystemWindows(window, true)
                // A null statusBarColor falls back to gradientStart, and an unparseable value
                // falls back to the default gradient start colour through parseColor.
                window.statusBarColor = parseColor(chrome.statusBarColor ?: chrome.gradientStart)
            }
        }
    }

    /**
     * A null or blank display name gives DEFAULT_HALL_TITLE.
     */
    private fun hallTitle(): String = session.displayName?.trim().orEmpty().ifBlank { DEFAULT_HALL_TITLE }

    /**
     * The default argument is read when the call is made. The config goes only to a page on the
     * session origin and carries the current bar heights and screen density.
     */
    fun injectNativeConfig(pageUrl: String? = webView.url) {
        if (!isTrustedH5Url(pageUrl)) return
        WebViewConfigScripts.injectConfig(
            webView = webView,
            session = session,
            navigationBarHeightPx = navigationBarHeightPx,
            statusBarHeightPx = resolvedStatusBarHeightPx(),
            density = resources.displayMetrics.density,
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        WebViewConfigurator.configure(webView)

        // The same bridge class is registered under two JavaScript names, each with its own
        // instance.
        webView.addJavascriptInterface(AppBridge(this), BRIDGE_NAME)
        webView.addJavascriptInterface(AppBridge(this), NATIVE_BRIDGE_NAME)
        webView.webChromeClient = WslChromeClient(this)
        webView.webViewClient = WebViewClientImpl(this)
    }

    /**
     * Result of the last install attempt; loadH5 logs it.
     */
    private var documentStartInstalled = false

    @SuppressLint("SetJavaScriptEnabled")
    private fun installDocumentStartEnv() {
        val script = WebViewConfigScripts.buildConfigScript(
            session = session,
            navigationBarHeightPx = navigationBarHeightPx,
            statusBarHeightPx = resolvedStatusBarHeightPx(),
            density = resources.displayMetrics.density,
            context = applicationContext,
        )
        val supported = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (!supported) {
            WslLog.logDebug("WSL-Web", "documentStart unsupported")
            return
        }
        val allowedOrigins = h5OriginRules()
        if (allowedOrigins.isEmpty()) {
            WslLog.logInfo("WSL-Web", "documentStart skip: h5 origin unresolved")
            return
        }
        // Any exception from the add call is logged and recorded as false.
        documentStartInstalled = runCatching {
            WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOrigins)
            true
        }.onFailure {
            WslLog.logInfo("WSL-Web", "documentStart add fail ${it.message}")
        }.getOrDefault(false)
        WslLog.logDebug("WSL-Web", "documentStart installed=$documentStartInstalled")
    }

    // Routes an entry URL without its own hash route to the scene's page, and asks the page to wait
    // for the native config when it cannot be injected at document start.
    private fun resolveEntryUrl(session: WSLSession): String {
        val itemId = session.itemId
        val taskId = session.taskId
        var base = session.h5EntryUrl.trim()
        if (base.isNotEmpty()) {
            val routeAnchor = base.indexOf('#')
            val path = if (routeAnchor >= 0) base.substring(0, routeAnchor) else base
            val route = if (routeAnchor >= 0) base.substring(routeAnchor) else ""
            // Only an empty, bare, root or hall hash is replaced; any other route in the entry URL
            // is kept as given.
            if (route.isEmpty() || route == "#" || route == "#/" || route == "#/hall") {
                val sceneRoute = when (session.scene) {
                    WSLScene.MINE -> "#/mine"
                    WSLScene.TASK ->
                        if (itemId <= 0L && taskId <= 0L) {
                            "#/hall"
                        } else {
                            "#/tasks/" + (if (itemId <= 0L) taskId else itemId) +
                                (if (taskId > 0L) "?taskId=$taskId" else "")
                        }
                    else -> "#/hall"
                }
                base = path + sceneRoute
            }
        }
        // loadH5 installs the document-start script later, so its own conditions decide here.
        val documentStartAvailable =
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) && h5OriginRules().isNotEmpty()
        // No wait_native is added when the session opts out or the document-start script can
        // deliver the config before page scripts run.
        if (session.skipWaitNative || documentStartAvailable) return base
        val anchor = base.indexOf('#')
        val withoutHash = if (anchor >= 0) base.substring(0, anchor) else base
        val hash = if (anchor >= 0) base.substring(anchor) else ""
        // The check is a plain substring test, so any existing parameter whose name ends in
        // "wait_native" counts and the URL is returned unchanged.
        if (withoutHash.contains("wait_native=")) return base
        return buildString {
            append(withoutHash)
            append(if (withoutHash.contains('?')) '&' else '?')
            append("wait_native=")
            append(Uri.encode("1"))
            append(hash)
        }
    }

    /**
     * Prefers the platform's status_bar_height dimension. Without it the height is 24 dp, for
     * example 66 px at density 2.75, and it is never below 1 px.
     */
    private fun fallbackStatusBarHeight(): Int {
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            val height = resources.getDimensionPixelSize(resId)
            if (height > 0) return height
        }
        return (resources.displayMetrics.density * 24).toInt().coerceAtLeast(1)
    }

    /**
     * The document-start script is added before loadUrl so it applies to the first document. The
     * 12 s failsafe then hides the overlay with reason "failsafe" unless an earlier hide has
     * already cleared the handler.
     */
    fun loadH5(entryUrl: String) {
        installDocumentStartEnv()
        WslLog.logDebug(
            "WSL-Web",
            "load urlLen=${entryUrl.length} hash=${entryUrl.contains('#')} waitNative=${entryUrl.contains("wait_native=")} documentStart=$documentStartInstalled displayName=${session.displayName}",
        )
        webView.loadUrl(entryUrl)
        paintCheckHandler.postDelayed({ hideLoadingOverlay("failsafe") }, OVERLAY_FAILSAFE_MS)
    }

    /**
     * The mid and end colours fall back to the parsed start colour when they fail to parse. When
     * both equal the start, a two-stop gradient of one colour is used instead of three stops.
     */
    private fun themeGradient(): GradientDrawable {
        val light = parseColor(session.chrome.gradientStart)
        val mid = parseColor(session.chrome.gradientMid, light)
        val deep = parseColor(session.chrome.gradientEnd, light)
        val colors = if (mid == light && deep == light) intArrayOf(light, deep) else intArrayOf(light, mid, deep)
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    /**
     * Folds bootstrap brand data into the session and pushes it to the visible UI. Nothing happens
     * when the resulting copy equals the current session, so repeated identical data causes no
     * redraw or re-injection.
     */
    fun applyBootstrapBrand(data: AppBootstrapData) {
        var nextChrome = session.chrome
        // mediaName is used only when brand is present and its displayName is blank or missing.
        val displayName = data.brand?.displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: (if (data.brand != null) data.mediaName else null)?.trim()?.takeIf { it.isNotEmpty() }
        val logoUrl = data.brand?.logoUrl?.trim()?.takeIf { it.isNotEmpty() }
        // Colours change only when the brand's colours yield a triple. The status bar colour is
        // then set to the light colour as well.
        val colorTriple = data.brand?.colors?.resolveColorTriple()
        if (colorTriple != null) {
            val (light, mid, deep) = colorTriple
            nextChrome = nextChrome.copy(
                gradientStart = light,
                gradientMid = mid,
                gradientEnd = deep,
                statusBarColor = light,
            )
        }
        val updated = session.copy(
            chrome = nextChrome,
            displayName = displayName ?: session.displayName,
            logoUrl = logoUrl ?: session.logoUrl,
        )
        if (updated == session) return
        session = updated
        // Title, toolbar gradient and status bar tint are refreshed from the new session. The
        // status bar is left alone in H5 mode, where it stays transparent.
        applyHallTitle()
        val light = nextChrome.gradientStart
        val mid = nextChrome.gradientMid
        val deep = nextChrome.gradientEnd
        toolbar?.background = themeGradient()
        if (session.chrome.titleBarMode != WSLTitleBarMode.H5) {
            window.statusBarColor = parseColor(session.chrome.statusBarColor ?: light)
        }
        // Loader colours are updated only while the overlay is still shown.
        if (!h5Painted) {
            bounceLoading?.updateColors(light, mid, deep)
        }
        if (pageReady) {
            injectNativeConfig(webView.url)
        }
        WslLog.logDebug(
            "WSL-Web",
            "bootstrap brand displayName=${session.displayName} light=$light mid=$mid deep=$deep",
        )
    }

    private fun applyHallTitle() {
        val title = hallTitle()
        this.title = title
        toolbar?.title = title
    }

    /**
     * The receiver filters on the package data scheme. From API 33 it uses the overload that takes
     * an export flag and registers the receiver as not exported.
     */
    private fun registerPackageReceiver() {
        if (packageReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(packageReceiver, filter)
        }
        packageReceiverRegistered = true
    }

    private fun unregisterPackageReceiver() {
        if (!packageReceiverRegistered) return
        // runCatching absorbs the exception unregisterReceiver throws for a receiver that is not
        // registered. The flag is cleared either way.
        runCatching { unregisterReceiver(packageReceiver) }
        packageReceiverRegistered = false
    }

    /**
     * statusBarIcon wins over statusBarStyle. "dark" means dark icons, so the bars' appearance is
     * set light, and "light" means the reverse. Without either keyword a lightStatusBar boolean is
     * used; with none of these the icons stay as they are.
     */
    private fun applyStatusBarIconStyle(data: JSONObject) {
        val icon = data.optString("statusBarIcon").ifBlank { data.optString("statusBarStyle") }
        val lightIcons = when {
            icon.equals("dark", ignoreCase = true) -> true
            icon.equals("light", ignoreCase = true) -> false
            data.has("lightStatusBar") -> data.optBoolean("lightStatusBar")
            else -> return
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightIcons
        }
    }

    /**
     * The default fallback is parsed again on each call from
     * WSLChromeTheme.DEFAULT_GRADIENT_START.
     */
    private fun parseColor(hex: String, fallback: Int = Color.parseColor(WSLChromeTheme.DEFAULT_GRADIENT_START)): Int =
        runCatching { Color.parseColor(hex) }.getOrDefault(fallback)

    fun openExternalUrl(raw: String): Boolean = openUri(raw)

    /**
     * Handles messages that expect no reply. Unparseable JSON and unknown actions are ignored, and
     * "method" is read when "action" is blank.
     */
    fun handleBridgeMessage(raw: String?) {
        val data = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return
        val action = data.optString("action").ifBlank { data.optString("method") }
        when (action) {
            "close" -> finish()
            "back" -> {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
            "openUrl" -> openSafeUrl(data)
            "openApp" -> openApp(data)
            "isInstalled" -> {
                // A nested data.packageName wins over the top-level one. The result is shown only
                // as a toast, and the page receives nothing.
                val pkg = data.optJSONObject("data")?.optString("packageName")
                    ?: data.optString("packageName")
                val installed = runCatching { packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
                Toast.makeText(this, if (installed) "installed" else "missing", Toast.LENGTH_SHORT).show()
            }
            "copy" -> {
                val text = data.optJSONObject("data")?.optString("text") ?: data.optString("text")
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("wsl", text))
            }
            "setTitle", "setTitleBar" -> {
                // Fields are read from a nested "data" object when present, otherwise from the
                // message itself.
                val payload = data.optJSONObject("data") ?: data
                val title = payload.optString("title")
                if (title.isNotBlank()) {
                    this.title = title
                    toolbar?.title = title
                }
                applyStatusBarIconStyle(payload)
                // Only a non-blank gradientStart changes colours. gradientEnd defaults to it,
                // gradientMid is kept, and the toolbar and non-H5 status bar are redrawn.
                val ts = payload.optString("gradientStart")
                if (ts.isNotBlank()) {
                    val te = payload.optString("gradientEnd").ifBlank { ts }
                    session = session.copy(
                        chrome = session.chrome.copy(gradientStart = ts, gradientEnd = te),
                    )
                    toolbar?.background = themeGradient()
                    if (session.chrome.titleBarMode != WSLTitleBarMode.H5) {
                        window.statusBarColor = parseColor(session.chrome.statusBarColor ?: ts)
                    }
                }
            }
        }
    }

    /**
     * Handles callback-based calls. A non-blank methodHint wins over the message's method, and bad
     * JSON becomes an empty object. getAppList, openAppListPermissionSettings and saveImage reply
     * later from their own handlers; every other method runs synchronously and is answered once
     * with code 0 and its result, or code 1 with an error.
     */
    fun handleNativeBridgeCall(methodHint: String, raw: String) {
        val data = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        val method = methodHint.ifBlank { data.optString("method") }
        val callback = data.optString("callback")
        // A payload that is neither an object nor null leaves the whole message as the payload.
        val payload = when (val value = data.opt("payload")) {
            is JSONObject -> value
            JSONObject.NULL, null -> JSONObject()
            else -> data
        }
        if (method == "getAppList") {
            replyGetAppListAsync(callback)
            return
        }
        if (method == "openAppListPermissionSettings") {
            handleOpenAppListPermissionSettings(callback)
            return
        }
        if (method == "saveImage") {
            handleSaveImage(callback, payload)
            return
        }
        // The download methods are logged on entry, success and failure; other methods are not.
        if (method in setOf("downloadApp", "downloadAppSession", "pauseDownload", "resumeDownload", "cancelDownload", "getDownloadStatus", "installApp")) {
            WslLog.logDebug("WSL-Download", "bridge.in method=$method callback=${callback.take(24)} payload=$payload rawLen=${raw.length}")
        }
        try {
            val result = dispatchNativeMethod(method, payload)
            if (method in setOf("downloadApp", "downloadAppSession", "pauseDownload", "resumeDownload", "cancelDownload", "getDownloadStatus", "installApp")) {
                WslLog.logDebug("WSL-Download", "bridge.ok method=$method data=$result")
            }
            // The result may be JSONObject.NULL for methods that only act, such as setTitle or
            // closeWebView.
            webView.invokeJsCallback(callback, 0, "ok", result)
        } catch (_: ActivityNotFoundException) {
            if (method in setOf("downloadApp", "downloadAppSession", "pauseDownload", "resumeDownload", "cancelDownload", "getDownloadStatus", "installApp")) {
                WslLog.logInfo("WSL-Download", "bridge.not_found method=$method")
            }
            // A missing target activity is reported as "not_found" with opened and started both
            // false, whichever method failed.
            webView.invokeJsCallback(
                callback,
                1,
                "not_found",
                JSONObject().put("opened", false).put("started", false),
            )
        } catch (error: Exception) {
            if (method in setOf("downloadApp", "downloadAppSession", "pauseDownload", "resumeDownload", "cancelDownload", "getDownloadStatus", "installApp")) {
                WslLog.logDebug("WSL-Download", "bridge.fail method=$method msg=${error.message}")
            }
            // Other exceptions send their message as the reply message, so
            // IllegalArgumentException("unsupported") reaches the page as code 1 with
            // "unsupported" and null data.
            webView.invokeJsCallback(
                callback,
                1,
                error.message ?: "native_error",
                JSONObject.NULL,
            )
        }
    }

    /**
     * Uses an empty user id when SdkContext has none cached.
     */
    private fun clientParamsJson(): JSONObject =
        DeviceInfo.toJsonPayload(
            applicationContext,
            SdkContext.cachedMediaUserId ?: "",
            session.hostAppVersion,
        )

    /**
     * Lists method names that the page can check before calling.
     */
    private fun envJson(): JSONObject =
        JSONObject()
            .put("channel", "android_app")
            .put("platform", "android")
            .put("appVersion", session.hostAppVersion)
            .put(
                "capabilities",
                JSONArray()
                    .put("getEnv")
                    .put("getAuthCode")
                    .put("getClientParams")
                    .put("getAppList")
                    .put("openAppListPermissionSettings")
                    .put("setTitle")
                    .put("closeWebView")
                    .put("openExternal")
                    .put("saveImage")
                    .put("isInstalled")
                    .put("openApp")
                    .put("uninstallApp")
                    .put("downloadApp")
                    .put("installApp")
                    .put("downloadAppSession")
                    .put("pauseDownload")
                    .put("resumeDownload")
                    .put("cancelDownload")
                    .put("getDownloadStatus"),
            )

    @Throws(JSONException::class)
    fun peekSyncBridgeReply(method: String): String? {
        val result = when (method) {
            "getEnv" -> envJson()
            "getAuthCode" -> JSONObject().put("token", session.accessToken).put("code", session.accessToken)
            "getClientParams" -> clientParamsJson()
            else -> return null
        }
        return JSONObject()
            .put("code", 0)
            .put("message", "ok")
            .put("data", result)
            .toString()
    }

    @Throws(JSONException::class)
    private fun dispatchNativeMethod(method: String, payload: JSONObject): Any {
        return when (method) {
            "getEnv" -> envJson()
            "getAuthCode" -> JSONObject().put("token", session.accessToken).put("code", session.accessToken)
            "getClientParams" -> clientParamsJson()
            "setTitle" -> {
                val title = payload.optString("title")
                if (title.isNotBlank()) {
                    this.title = title
                    toolbar?.title = title
                }
                JSONObject.NULL
            }
            "closeWebView" -> {
                finish()
                JSONObject.NULL
            }
            "openExternal" -> {
                // Goes through openUri, so schemes outside ALLOWED_URI_SCHEMES give started=false.
                val opened = openUri(payload.optString("url"))
                JSONObject().put("started", opened)
            }
            "isInstalled" -> {
                val pkg = payload.optString("packageName")
                JSONObject().put("installed", isPackageInstalled(pkg))
            }
            "openApp" -> {
                val pkg = payload.optString("packageName")
                // scheme falls back to url, and a non-blank package name is tried instead of
                // either. A package with no launch intent gives opened=false.
                val scheme = payload.optString("scheme").ifBlank { payload.optString("url") }
                val opened = when {
                    pkg.isNotBlank() -> openAppByPackage(pkg)
                    else -> openUri(scheme)
                }
                JSONObject().put("opened", opened)
            }
            "uninstallApp" -> {
                val pkg = payload.optString("packageName")
                val uri = Uri.parse("package:$pkg")
                // started=true only means the system uninstall screen was launched, not that the
                // package was removed.
                startActivity(Intent(Intent.ACTION_DELETE, uri))
                JSONObject().put("started", true)
            }
            "downloadApp" -> {
                val url = payload.optString("url")
                val packageName = payload.optString("packageName")
                val appType = payload.optInt("downloadType", -1)
                val taskId = payload.optLong("taskId", 0)
                val recordId = payload.optLong("recordId", 0)
                WslLog.logDebug("WSL-Download", "downloadApp type=$appType pkg=$packageName taskId=$taskId recordId=$recordId url=$url")
                // Branches are tried in order. downloadType 0 never starts anything, and a URL
                // that UrlClassifier sees as a direct APK starts a session whatever the type. So a
                // type 2 request with an APK URL skips the landing page.
                val started =
                    when {
                        appType == 0 ->
                            false
                        url.isNotBlank() && UrlClassifier.isDownloadApkUrl(url) -> {
                            startSessionAfterLandingCapture(
                                url,
                                LandingLaunchMeta(taskId = taskId, recordId = recordId, packageName = packageName),
                            )
                        }
                        appType == 2 && url.isNotBlank() ->
                            openLandingDownloadWeb(url, packageName, taskId, recordId)
                        appType == 3 -> {
                            // This payload field "appType" is separate from the "downloadType"
                            // read above.
                            val miniAppType = payload.optInt("appType", 0)
                            openMiniProgramTarget(miniAppType, packageName, url)
                        }
                        // For other types a URL is opened externally; with only a package name,
                        // its market details page is opened.
                        url.isNotBlank() -> openUri(url)
                        packageName.isNotBlank() -> openUri("market://details?id=$packageName")
                        else -> false
                    }
                WslLog.logDebug("WSL-Download", "downloadApp.started=$started")
                JSONObject().put("started", started)
            }
            "downloadAppSession" -> apkDownloadBridge.startSession(payload)
            "pauseDownload" -> {
                val sessionId = payload.optString("sessionId")
                if (sessionId.isBlank()) {
                    throw IllegalArgumentException("not_found")
                }
                val current = DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId }
                    ?: return JSONObject().put("paused", false).put("progress", 0)
                if (current.connecting) {
                    return JSONObject().put("paused", false).put("progress", current.progress)
                }
                // After a successful pause the session snapshot is saved and the download
                // controller is asked to stop. Progress is then re-read from the store, falling
                // back to the value from before the pause.
                val paused = DownloadSessionStore.pause()
                if (paused) {
                    DownloadSessionStore.activeSession?.let {
                        DownloadSessionStore.saveSnapshot(apkDownloadBridge.activity, it)
                    }
                    ApkDownloadController.requestStop(apkDownloadBridge.activity.applicationContext)
                }
                val latest = DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId }
                JSONObject().put("paused", paused).put("progress", latest?.progress ?: current.progress)
            }
            "resumeDownload" -> {
                val sessionId = payload.optString("sessionId")
                if (sessionId.isBlank()) {
                    throw IllegalArgumentException("not_found")
                }
                val snapshot = DownloadSessionStore.resolveSession(0L, 0L, apkDownloadBridge.activity, sessionId, null)
                if (snapshot.status == DownloadState.COMPLETED && snapshot.hasLocalApk) {
                    return DownloadBridge.buildSessionResult(false, sessionId, false, 100, "completed")
                }
                // URL and package name come from the snapshot, or from the active session with
                // this id when the snapshot lacks them; if either is still blank the call throws
                // "not_found".
                val url = snapshot.url.ifBlank {
                    DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId }?.url.orEmpty()
                }
                if (url.isBlank()) {
                    throw IllegalArgumentException("not_found")
                }
                val packageName = snapshot.packageName.ifBlank {
                    DownloadSessionStore.activeSession?.takeIf { it.sessionId == sessionId }?.packageName.orEmpty()
                }
                if (packageName.isBlank()) {
                    throw IllegalArgumentException("not_found")
                }
                // A different session that is running or connecting makes the call throw "busy".
                // The same session already running or connecting is reported as it stands, without
                // a second start.
                val current = DownloadSessionStore.activeSession
                if (current != null && current.sessionId != sessionId &&
                    (current.status == DownloadState.RUNNING || current.status == DownloadState.CONNECTING)
                ) {
                    throw IllegalStateException("busy")
                }
                if (current != null && current.sessionId == sessionId &&
                    (current.status == DownloadState.RUNNING || current.status == DownloadState.CONNECTING)
                ) {
                    return DownloadBridge.buildSessionResult(
                        true,
                        sessionId,
                        true,
                        current.progress,
                        if (current.connecting) "connecting" else "running",
                    )
                }
                // Otherwise the download restarts from the snapshot's values, and the reply
                // reports "running" with the snapshot's progress.
                ApkDownloadController.startDownload(
                    apkDownloadBridge.activity,
                    sessionId,
                    url,
                    snapshot.fileName,
                    packageName,
                    snapshot.taskId,
                    snapshot.recordId,
                )
                DownloadBridge.buildSessionResult(true, sessionId, true, snapshot.progress, "running")
            }
            "cancelDownload" -> {
                val sessionId = payload.optString("sessionId")
                if (sessionId.isBlank()) {
                    throw IllegalArgumentException("not_found")
                }
                val deleteFile = if (payload.has("deleteFile")) payload.optBoolean("deleteFile") else true
                val current = DownloadSessionStore.activeSession
                if (current != null && current.sessionId != sessionId) {
                    throw IllegalArgumentException("not_found")
                }
                DownloadSessionStore.cancel(deleteFile, apkDownloadBridge.activity)
                ApkDownloadController.requestStop(apkDownloadBridge.activity.applicationContext)
                apkDownloadBridge.emitEvent("downloadCancelled", JSONObject().put("sessionId", sessionId))
                JSONObject().put("cancelled", true)
            }
            "getDownloadStatus" -> {
                val sessionId = payload.optString("sessionId").takeIf { it.isNotBlank() }
                val packageName = payload.optString("packageName").takeIf { it.isNotBlank() }
                val snapshot = DownloadSessionStore.resolveSession(
                    payload.optLong("taskId", 0L),
                    payload.optLong("recordId", 0L),
                    apkDownloadBridge.activity,
                    sessionId,
                    packageName,
                )
                val status = when (snapshot.status) {
                    DownloadState.IDLE -> "idle"
                    DownloadState.CONNECTING -> "connecting"
                    DownloadState.RUNNING -> "running"
                    DownloadState.PAUSED -> "paused"
                    DownloadState.COMPLETED -> "completed"
                    DownloadState.FAILED -> "failed"
                    DownloadState.CANCELLED -> "cancelled"
                }
                JSONObject()
                    .put("sessionId", snapshot.sessionId ?: JSONObject.NULL)
                    .put("status", status)
                    .put("progress", snapshot.progress)
                    .put("downloadedBytes", snapshot.downloadedBytes)
                    .put("totalBytes", snapshot.totalBytes)
                    .put("hasLocalApk", snapshot.hasLocalApk)
            }
            "installApp" -> apkDownloadBridge.installApp(payload)
            else -> throw IllegalArgumentException("unsupported")
        }
    }

    /**
     * Returns false when the package has no launch intent. An ActivityNotFoundException from
     * startActivity propagates to the caller.
     */
    private fun openAppByPackage(packageName: String): Boolean {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return false
        startActivity(intent)
        return true
    }

    /**
     * getPackageInfo throws for an unknown package, which reads as false. From Android 11 on, a
     * package hidden by package-visibility rules also reads as not installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        if (packageName.isBlank()) return false
        return runCatching {
            packageManager.getPackageInfo(packageName, 0)
            true
        }.getOrDefault(false)
    }

    /**
     * Stores the meta before launching so the landing result can pick it up. Any exception from
     * building or launching the intent gives false.
     */
    private fun openLandingDownloadWeb(
        url: String,
        packageName: String,
        taskId: Long,
        recordId: Long,
    ): Boolean =
        runCatching {
            pendingLandingMeta = LandingLaunchMeta(taskId, recordId, packageName)
            landingDownloadLauncher.launch(
                DownloadIntents.createDownloadIntent(taskId, recordId, this, url, packageName),
            )
            true
        }.getOrDefault(false)

    /**
     * A non-blank explicit URL that does not start with "#" is tried first. packageName may carry
     * two parts split at "|": for "gh_abc|wx123", packagePart is "gh_abc" and originalPart is
     * "wx123".
     */
    private fun openMiniProgramTarget(appType: Int, packageName: String, url: String): Boolean {
        val explicitUrl = url.trim()
        if (explicitUrl.isNotBlank() && !explicitUrl.startsWith("#") && openUri(explicitUrl)) {
            return true
        }
        val packagePart = packageName.substringBefore('|').trim()
        val originalPart = packageName.substringAfter('|', "").trim()
        // Types 4, 6 and 7 are kept as given; otherwise a "gh_" package part or an original part
        // starting with "wx" selects 4. For example appType 0 with "gh_abc|wx123" resolves to 4.
        val type = when {
            appType == 4 ||
                appType == 6 ||
                appType == 7 -> appType
            packagePart.startsWith("gh_", ignoreCase = true) -> 4
            originalPart.startsWith("wx", ignoreCase = true) -> 4
            else -> appType
        }
        // Types 6 and 7 build a deep link from the original part, or the package part when it is
        // blank. Every other type tries the reflective launch with the package part first, then a
        // deep link built from the original part.
        return when (type) {
            6 -> {
                val id = originalPart.ifBlank { packagePart }
                id.isNotBlank() && openUri("alipays://platformapi/startapp?appId=$id")
            }
            7 -> {
                val id = originalPart.ifBlank { packagePart }
                id.isNotBlank() && openUri("snssdk1128://microapp?app_id=$id")
            }
            else -> {
                val id = packagePart.ifBlank { originalPart }
                if (id.isBlank()) {
                    return false
                }
                if (launchWxMiniProgram(id)) return true
                originalPart.isNotBlank() &&
                    openUri("weixin://dl/business/?appid=$originalPart")
            }
        }
    }

    /**
     * Reaches the SDK only through reflection, so when its classes are missing the call throws and
     * the result is false. The app id comes from this app's manifest meta-data under either key;
     * without it the result is false.
     */
    private fun launchWxMiniProgram(userName: String): Boolean =
        runCatching {
            val factory = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
            val createApi = factory.getMethod(
                "createWXAPI",
                Context::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
            )
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val appId = appInfo.metaData?.getString("com.tencent.mm.sdk.appId")
                ?: appInfo.metaData?.getString("WECHAT_APPID")
                ?: return false
            val api = createApi.invoke(null, applicationContext, appId, false) ?: return false
            val req = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram\$Req")
                .getDeclaredConstructor().newInstance()
            req.javaClass.getField("userName").set(req, userName)
            req.javaClass.getField("miniprogramType").setInt(req, 0)
            // Looks sendReq up by name and arity; the result is true only when the call returns
            // Boolean true.
            val sendReq = api.javaClass.methods.firstOrNull { it.name == "sendReq" && it.parameterTypes.size == 1 }
                ?: return false
            val ok = sendReq.invoke(api, req) as? Boolean
            ok == true
        }.getOrDefault(false)

    /**
     * Success replies with code 0 and saved=true. Failure replies with code 1, the given message
     * and saved=false.
     */
    private fun replySaveImage(callback: String, saved: Boolean, message: String) {
        if (saved) {
            webView.invokeJsCallback(
                callback,
                0,
                "ok",
                JSONObject().put("saved", true),
            )
        } else {
            webView.invokeJsCallback(
                callback,
                1,
                message,
                JSONObject().put("saved", false),
            )
        }
    }

    /**
     * A blank URL is rejected at once with "invalid_url". On legacy storage without the write
     * permission the save is queued and only the first queued item launches the request; otherwise
     * it runs straight away.
     */
    private fun handleSaveImage(callback: String, payload: JSONObject) {
        val url = payload.optString("url").trim()
        val fileName = payload.optString("fileName").trim()
        WslLog.logDebug("WSL-SaveImage", "saveImage.in url=${url.take(160)} fileName=$fileName")
        if (url.isBlank()) {
            replySaveImage(callback, false, "invalid_url")
            return
        }
        val pending = PendingSaveImage(callback, url, fileName)
        if (MediaSaver.isLegacyStorage() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingSaveImage.add(pending)
            if (pendingSaveImage.size == 1) {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            return
        }
        executeSaveImage(pending)
    }

    /**
     * Saves on the image executor and posts the outcome back to the main thread, where it is
     * dropped if the activity is finishing or destroyed.
     */
    private fun executeSaveImage(pending: PendingSaveImage) {
        val app = applicationContext
        saveImageExecutor.execute {
            val result = runCatching {
                MediaSaver.saveFromUrl(app, pending.url, pending.fileName.ifBlank { null })
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.fold(
                    onSuccess = { saved ->
                        if (saved) {
                            WslLog.logDebug("WSL-SaveImage", "saveImage.ok")
                            replySaveImage(pending.callbackId, true, "ok")
                        } else {
                            WslLog.logInfo("WSL-SaveImage", "saveImage.fail storage")
                            replySaveImage(pending.callbackId, false, "storage")
                        }
                    },
                    onFailure = { error ->
                        val code = error.message ?: "native_error"
                        val safeMessage = when (code) {
                            "invalid_url", "storage", "permission", "native_error" -> code
                            else -> "native_error"
                        }
                        WslLog.logDebug(
                            "WSL-SaveImage",
                            "saveImage.fail msg=$safeMessage",
                        )
                        replySaveImage(pending.callbackId, false, safeMessage)
                    },
                )
            }
        }
    }

    /**
     * A blank callback means no work is done and no reply is sent. The list is built on its own
     * executor and sent back on the main thread unless the activity is closing.
     */
    private fun replyGetAppListAsync(callback: String) {
        if (callback.isBlank()) return
        val app = applicationContext
        appListExecutor.execute {
            val result = runCatching { AppListCollector.buildAppList(app) }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.fold(
                    onSuccess = { data ->
                        WslLog.logDebug("WSL-Web", "getAppList count=${data.optInt("count")} callback=${callback.take(24)}")
                        webView.invokeJsCallback(
                            callback,
                            0,
                            "ok",
                            data,
                        )
                    },
                    onFailure = { error ->
                        webView.invokeJsCallback(
                            callback,
                            1,
                            error.message ?: "getAppList_failed",
                            JSONObject.NULL,
                        )
                    },
                )
            }
        }
    }

    /**
     * Works out the permission state. If the vendor permission is off or already granted, the
     * state is OK. If no rationale is due and a request was recorded in prefs, it is
     * DENIED_PERMANENT; otherwise it is DENIED_CAN_ASK.
     */
    private fun handleOpenAppListPermissionSettings(callback: String) {
        if (callback.isBlank()) return
        val state = when {
            !InstalledAppsPermission.isOemPermissionEnabled(this) -> AppListPermissionState.OK
            ContextCompat.checkSelfPermission(this, InstalledAppsPermission.PERMISSION) ==
                PackageManager.PERMISSION_GRANTED -> AppListPermissionState.OK
            !ActivityCompat.shouldShowRequestPermissionRationale(this, InstalledAppsPermission.PERMISSION) &&
                getSharedPreferences(InstalledAppsPermission.PREFS, Context.MODE_PRIVATE)
                    .getBoolean("requested", false) -> AppListPermissionState.DENIED_PERMANENT
            else -> AppListPermissionState.DENIED_CAN_ASK
        }
        when (state) {
            // Records the request and parks the callback; installedAppsPermissionLauncher sends
            // the reply.
            AppListPermissionState.DENIED_CAN_ASK -> {
                WslLog.logDebug("WSL-Web", "openAppListPermissionSettings.request")
                InstalledAppsPermission.markPermissionRequested(this)
                pendingOpenAppListPermissionCallback = callback
                installedAppsPermissionLauncher.launch(InstalledAppsPermission.PERMISSION)
            }
            // Opens the app's details screen and replies with code 0 and opened. The reason is
            // worked out again only for the log.
            AppListPermissionState.OK, AppListPermissionState.DENIED_PERMANENT -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                }
                val opened = try {
                    startActivity(intent)
                    true
                } catch (_: ActivityNotFoundException) {
                    WslLog.logInfo("WSL-Web", "openAppDetailsSettings not_found")
                    false
                } catch (error: Exception) {
                    WslLog.logInfo("WSL-Web", "openAppDetailsSettings fail ${error.message}")
                    false
                }
                val reason = when {
                    !InstalledAppsPermission.isOemPermissionEnabled(this) -> "oem_off"
                    ContextCompat.checkSelfPermission(this, InstalledAppsPermission.PERMISSION) ==
                        PackageManager.PERMISSION_GRANTED -> "granted"
                    else -> "denied"
                }
                WslLog.logDebug("WSL-Web", "openAppListPermissionSettings.details opened=$opened state=$reason")
                webView.invokeJsCallback(
                    callback,
                    0,
                    "ok",
                    JSONObject().put("opened", opened),
                )
            }
        }
    }

    /**
     * Tries the package first, then the scheme. The result is discarded and a missing activity is
     * swallowed, so the page learns nothing either way.
     */
    private fun openApp(payload: JSONObject) {
        val data = payload.optJSONObject("data") ?: payload
        val pkg = data.optString("packageName")
        val scheme = data.optString("scheme")
        try {
            when {
                pkg.isNotBlank() -> openAppByPackage(pkg)
                scheme.isNotBlank() -> openUri(scheme)
            }
        } catch (_: ActivityNotFoundException) {
        }
    }

    /**
     * Only schemes in ALLOWED_URI_SCHEMES are opened; a "file:" or "content:" URL, for example,
     * gives false. Any exception from parsing or starting the activity also gives false.
     */
    private fun openUri(raw: String): Boolean {
        val url = raw.trim()
        if (url.isBlank()) return false
        val uri = url.toUri()
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme !in ALLOWED_URI_SCHEMES) return false
        return try {
            // For intent: URIs, component and selector are cleared so the system resolves the
            // intent from its action, data and categories. The four URI-grant flags are cleared
            // from the parsed flags as well.
            val intent = if (scheme == "intent") {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    component = null
                    selector = null
                    flags = flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        ).inv()
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A nested data.url wins. If a data object exists without url, optString returns "" and the
     * top-level url is not consulted.
     */
    private fun openSafeUrl(payload: JSONObject) {
        val data = payload.optJSONObject("data")
        val url = data?.optString("url") ?: payload.optString("url")
        openUri(url)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Walks WebView history before letting the activity close.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Undoes onCreate's wiring: the receiver, the global listener (only if still this bridge)
        // and the bridge's WebView.
        unregisterPackageReceiver()
        if (DownloadSessionStore.eventListener === apkDownloadBridge) {
            DownloadSessionStore.eventListener = null
        }
        apkDownloadBridge.webView = null
        fileChooser.cancelFileChooser()
        paintCheckHandler.removeCallbacksAndMessages(null)
        bounceLoading?.stopAnimation()
        loadingScope.cancel()
        // shutdownNow interrupts running workers. Results they post afterwards are dropped by
        // their isFinishing and isDestroyed checks.
        appListExecutor.shutdownNow()
        saveImageExecutor.shutdownNow()
        pendingSaveImage.clear()
        // onClose runs only when the activity is really finishing, not on a configuration change.
        // A failure there is logged and does not stop teardown.
        if (isFinishing) {
            runCatching { SdkContext.config?.callback?.onClose() }
                .onFailure { WslLog.logDebug("WSL-HTTP", "onClose ${it.message}") }
        }
        // Destroyed last, and only if onCreate got far enough to create it.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra naming the key of the session in pendingSessions.
         */
        internal const val EXTRA_SESSION_KEY = "wsl_session_key"
        private const val BRIDGE_NAME = "appBridge"
        private const val NATIVE_BRIDGE_NAME = "NativeBridge"
        private const val DEFAULT_HALL_TITLE = "任务大厅"
        private const val PAINT_CHECK_DELAY_MS = 80L
        private const val PAINT_CHECK_INTERVAL_MS = 160L
        /**
         * With the 160 ms interval this caps polling at about 12.9 s plus script time, past the 12
         * s failsafe.
         */
        private const val MAX_PAINT_CHECKS = 80
        private const val OVERLAY_FAILSAFE_MS = 12_000L
        /**
         * Used for the WebView, the root and the overlay so the screen keeps one colour until the
         * page paints.
         */
        private val OVERLAY_BG = Color.parseColor("#F5F4F2")
        /**
         * Returns 'wsl-painted' when #app contains any of the listed shell selectors, and
         * 'wsl-empty' when it does not, when #app is missing, or when the query throws.
         */
        private const val H5_PAINTED_JS =
            "(function(){try{var r=document.querySelector('#app');if(!r)return 'wsl-empty';" +
                "if(r.querySelector('.app-shell,.hall,.van-nav-bar,.app-tabbar,.van-tabbar'))return 'wsl-painted';" +
                "return 'wsl-empty';}catch(e){return 'wsl-empty';}})();"
        /**
         * Sessions wait here under a key until onCreate removes them. The map is concurrent, so
         * entries may be added from any thread.
         */
        @JvmField internal val pendingSessions = ConcurrentHashMap<String, WSLSession>()

        /**
         * Every URL that openUri opens must use one of these schemes.
         */
        private val ALLOWED_URI_SCHEMES = setOf(
            "https",
            "http",
            "market",
            "intent",
            "weixin",
            "weixinminiprogram",
            "alipays",
            "snssdk1128",
        )
    }
}
