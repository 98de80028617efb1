/*
 * The start command (README): under Robolectric, launches MainActivity from its launcher intent,
 * then plays the JavaScript side once: asks DiandianLutuoSdk for the OAID and opens the task hall
 * with it against the stand-in backend, printing each step's result. Run with
 * `mvn -B -q test -Dtest=StartApp`.
 */
package start

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.jalnodor.diandian.MainActivity
import com.soltavio.wsl.sdk.internal.web.WSLWebActivity
import expo.modules.kotlin.ModuleHolder
import expo.modules.lutuo.LutuoSdkModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.TaskBackend

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Polls done, idling the main looper between 10 ms sleeps so results posted there get
     * delivered. After 15 seconds of wall-clock time, check throws IllegalStateException naming
     * what it waited for.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null if there is none.
     */
    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun start() {
        val app: Application = RuntimeEnvironment.getApplication()
        val backend = TaskBackend()
        val base = backend.start()
        backend.addMedia("demo-app-key")
        // Set before MainActivity launches, so every SDK call in this run reads this backend
        // address.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.soltavio.wsl.sdk.API_BASE", base) }
        // The OAID that getOaid is expected to resolve in step 2.
        Settings.Secure.putString(app.contentResolver, "oaid", "a1b2c3d4-oaid-demo")
        println("backend: $base")
        try {
            // Throws a NullPointerException if the manifest declares no launcher activity for this
            // package.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            // ReactActivityDelegate.onCreate tags the content root with the main component name,
            // so this prints the component MainActivity names.
            println("1. launched ${main.javaClass.name} hosting component \"${main.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0).tag}\"")

            // The calls below run in the order JavaScript would make them: OAID, then openHall
            // using it, then closeHall.
            val module = ModuleHolder(LutuoSdkModule(), app, main)
            val oaid = module.callAsync("getOaid", "owner-1", true, app.packageName)
            waitFor("getOaid") { oaid.isSettled }
            println("2. DiandianLutuoSdk.getOaid -> ${if (oaid.isResolved) "resolved ${oaid.value}" else "rejected ${oaid.code}: ${oaid.message}"}")

            // Passes the resolved OAID on. If getOaid rejected, oaid.value is null and openHall
            // receives a null oaid.
            val hall = module.callAsync(
                "openHall",
                mapOf(
                    "consent" to true, "owner" to "owner-1", "userId" to "user1001", "mediaId" to "1001",
                    "appKey" to "demo-app-key", "registeredPackage" to app.packageName, "oaid" to oaid.value,
                ),
            )
            var started: Intent? = null
            // Records the first started Intent inside the condition. The wait also stops if
            // openHall settles without starting a page.
            waitFor("the hall page") { hall.isSettled || shadowOf(app).nextStartedActivity?.also { started = it } != null }
            val page = Robolectric.buildActivity(WSLWebActivity::class.java, started).setup().get()
            val webView = findWebView(page.window.decorView)!!
            // Waits for the WebView's first recorded load, so the URL printed below is the one the
            // page loaded.
            waitFor("the page load") { shadowOf(webView).lastLoadedUrl != null }
            println("3. DiandianLutuoSdk.openHall -> opened ${started!!.component!!.className}")
            println("   hall page URL: ${shadowOf(webView).lastLoadedUrl}")

            // Same owner as the open, so this closes the hall page and lets openHall settle.
            module.callAsync("closeHall", "owner-1")
            waitFor("the hall promise") { hall.isSettled }
            println("4. DiandianLutuoSdk.closeHall -> openHall ${if (hall.isResolved) "resolved" else "rejected ${hall.code}: ${hall.message}"}")
            module.destroy()
        } finally {
            // Runs even when a step throws or a wait times out, so the backend is always stopped.
            backend.stop()
        }
    }
}
