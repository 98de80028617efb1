/*
 * Holds the SDK's process-wide state in one object: the application, the configuration, a
 * main-thread supervisor scope, extras and explicitly set identifiers. Identifier lookups check
 * the explicitly set value first and then fall back to the configuration, treating blank strings
 * like null, so setting a cached value to blank brings the config value back. Errors reach the
 * integrator through reportError, which reads the current config on every call, so errors reported
 * before init are dropped without notice.
 */
package com.soltavio.wsl.sdk.core

import android.app.Application
import com.soltavio.wsl.sdk.WSLConfig
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SDK global state holder.
 *
 * ## Responsibilities
 * - Holds the [Application] instance and the [WSLConfig].
 * - Owns the [CoroutineScope] used for SDK-internal coroutines.
 * - Keeps explicitly set OAID / IMEI values, which take precedence over [WSLConfig].
 * - Exposes an [extras] map.
 */
internal object SdkContext {
    /** Application instance; null until set. */
    @Volatile var application: Application? = null

    /** SDK configuration passed by the integrator. Null before [WSLTaskSDK.init] is called. */
    @Volatile var config: WSLConfig? = null

    /**
     * Coroutine scope for SDK-internal work.
     *
     * Uses `Dispatchers.Main.immediate` so code executes on the main thread without an
     * extra dispatch hop when already on the main thread.
     * The [CoroutineExceptionHandler] logs uncaught exceptions of coroutines in this scope.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate +
            CoroutineExceptionHandler { _, e -> WslLog.w("WSL-SDK", "uncaught ${e.message}") }
    )

    /** Extra key/value data; empty until set. */
    @Volatile var extras: Map<String, Any?> = emptyMap()

    /**
     * Returns the current [WSLConfig] or throws with a clear developer message.
     *
     * @throws IllegalStateException if [WSLTaskSDK.init] has not been called yet.
     */
    fun requireConfig(): WSLConfig = config ?: throw IllegalStateException("Call WSLTaskSDK.init() first")

    /** Media user id set by the host through setMediaUserId or start. */
    @Volatile var cachedMediaUserId: String? = null
    /** Explicitly set OAID; takes precedence over [WSLConfig.oaid] when not blank. */
    @Volatile var cachedOaid: String? = null
    /** Explicitly set IMEI; takes precedence over [WSLConfig.imei] when not blank. */
    @Volatile var cachedImei: String? = null

    /**
     * Returns the device IMEI using a three-tier lookup:
     * 1. [cachedImei], if not blank.
     * 2. Static [WSLConfig.imei] value, if not blank.
     * 3. Dynamic [WSLConfig.imeiProvider] callback result, if not blank.
     *
     * Returns null if IMEI is unavailable.
     */
    fun resolveImei(): String? {
        // A non-blank cached IMEI returns at once, so the provider callback is never invoked while
        // one is set; a blank cached value such as "  " falls through to the config.
        cachedImei?.takeIf { it.isNotBlank() }?.let { return it }
        // Reads the volatile config once into a local, so both fallbacks use the same snapshot
        // even if config is replaced concurrently.
        val cfg = config
        return cfg?.imei?.takeIf { it.isNotBlank() }
            ?: cfg?.imeiProvider?.invoke()?.takeIf { it.isNotBlank() }
    }

    /** Returns the OAID from cache or config, or null if not configured. */
    fun resolveOaid(): String? {
        // Same precedence as resolveImei, but OAID has no provider callback, so with neither a
        // non-blank cached nor configured value the result is null.
        cachedOaid?.takeIf { it.isNotBlank() }?.let { return it }
        return config?.oaid?.takeIf { it.isNotBlank() }
    }

    /**
     * Delivers an error to the integrator's [com.soltavio.wsl.sdk.WSLCallback] if registered.
     * A failure inside the callback is logged and not rethrown.
     *
     * @param code    error code.
     * @param message error message forwarded to the callback.
     */
    fun reportError(code: Int, message: String) {
        // runCatching wraps the whole chain, so an exception thrown by onError is only logged with
        // its message and never reaches the SDK code that reported the error; with no config or no
        // callback the call does nothing.
        runCatching { config?.callback?.onError(code, message) }
            .onFailure { e -> WslLog.logDebug("WSL-HTTP", "onError ${e.message}") }
    }
}
