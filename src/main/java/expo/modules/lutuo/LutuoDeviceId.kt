/*
 * Fetches the device OAID on one shared background thread and reports at most one outcome on the
 * main thread. That outcome is the trimmed identifier, a library error, an unavailable-identifier
 * error, a ten-second timeout or a cancellation. An atomic flag decides which outcome wins, and
 * the pending timeout is removed once an outcome is posted.
 */
package expo.modules.lutuo

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter

import expo.modules.kotlin.exception.CodedException

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 获取设备 OAID 的工具。 */
internal object LutuoDeviceId {

  private val executor = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  /**
   * Rejects blank, "unknown" and "null" values in any case, and strings made only of zeros and
   * dashes. For example, "0000-0000" fails, while " a1 " passes after trimming.
   */
  fun isValidIdentifier(value: String?): Boolean {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed.equals("unknown", ignoreCase = true) || trimmed.equals("null", ignoreCase = true)) {
      return false
    }
    return trimmed.any { it != '0' && it != '-' }
  }

  /**
   * 在后台线程获取 OAID，10 秒未返回即按超时处理；结果只回调一次，且在主线程回调。
   * 返回的函数用于取消获取。
   */
  fun getOaid(context: Context, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit): () -> Unit {
    val settled = AtomicBoolean(false)
    var timeout: Runnable? = null

    fun finish(value: String? = null, error: Throwable? = null) {
      // The first of success, error, timeout or cancel claims the flag. Later calls return without
      // posting anything.
      if (!settled.compareAndSet(false, true)) return
      main.post {
        timeout?.let { main.removeCallbacks(it) }
        val clean = value?.trim().orEmpty()
        if (error == null && isValidIdentifier(clean)) {
          onSuccess(clean)
        } else {
          onError(error ?: CodedException("ERR_OAID_UNAVAILABLE", "设备未提供有效广告标识", null))
        }
      }
    }

    timeout = Runnable {
      finish(error = CodedException("ERR_OAID_TIMEOUT", "设备广告标识获取超时", null))
    }
    main.postDelayed(timeout, 10_000)
    val appContext = context.applicationContext
    executor.execute {
      // Skips the library call when a timeout or cancellation has already settled the request
      // before this task ran.
      if (settled.get()) return@execute
      try {
        DeviceID.getOAID(
          appContext,
          object : IGetter {
            override fun onOAIDGetComplete(result: String?) = finish(result)
            override fun onOAIDGetError(error: Exception) = finish(error = error)
          },
        )
      } catch (error: Exception) {
        finish(error = error)
      }
    }
    return { finish(error = CodedException("ERR_OAID_CANCELLED", "已取消进入任务大厅", null)) }
  }
}
