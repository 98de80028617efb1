/*
 * Stand-in for the part of Expo's runtime that hosts a module (expo.modules.kotlin.ModuleHolder
 * with the JS-value conversion and the promise implementation): creates the definition, gives the
 * module its context and current activity, calls an async function by name with JavaScript-style
 * arguments (a Map becomes the Record parameter through its @Field properties, a number the
 * parameter's number type), records how the promise settled, and destroys the module.
 *
 *   val holder = ModuleHolder(LutuoSdkModule(), reactContext = app, currentActivity = activity)
 *   val p = holder.callAsync("openHall", mapOf("consent" to true, "owner" to "u1", ...))
 *   shadowOf(Looper.getMainLooper()).idle(); p.isResolved / p.code / p.message
 *   holder.destroy()   // runs OnDestroy
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ModuleHolder<T : Module>(val module: T, reactContext: Context? = null, currentActivity: Activity? = null) {
  val appContext = AppContext(reactContext, currentActivity)
  val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    definition = module.definition()
  }

  val name: String get() = definition.name

  /** Calls the async function [name] as JavaScript would; MAIN-queue functions run on the main looper. */
  fun callAsync(name: String, vararg args: Any?): RecordingPromise {
    val function = requireNotNull(definition.asyncFunctions[name]) { "${definition.name} has no function $name" }
    val promise = RecordingPromise()
    val run = Runnable {
      try {
        val types = function.parameterTypes
        val takesPromise = types.lastOrNull() == Promise::class.java
        val count = if (takesPromise) types.size - 1 else types.size
        if (args.size != count) throw CodedException("ERR_INVALID_ARGS_NUMBER", "$name takes $count arguments, got ${args.size}", null)
        val values = Array(types.size) { i -> if (i == count) promise else convert(args[i], types[i]) }
        val result = function.call(values)
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: CodedException) {
        promise.reject(error.code, error.message, error)
      } catch (error: Exception) {
        promise.reject("ERR_UNEXPECTED", error.message, error)
      }
    }
    if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run.run()
    }
    return promise
  }

  /** Destroys the module as the runtime does when the app's JS context goes away: runs OnDestroy. */
  fun destroy() {
    definition.onDestroy?.invoke()
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    value is Map<*, *> && Record::class.java.isAssignableFrom(type) -> toRecord(value, type)
    value is Number -> when (type.kotlin.javaObjectType) {
      Int::class.javaObjectType -> value.toInt()
      Long::class.javaObjectType -> value.toLong()
      Float::class.javaObjectType -> value.toFloat()
      Double::class.javaObjectType -> value.toDouble()
      else -> value
    }
    else -> value
  }

  private fun toRecord(map: Map<*, *>, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    var current: Class<*>? = type
    while (current != null) {
      for (field in current.declaredFields) {
        val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
        if (!map.containsKey(key)) continue
        field.isAccessible = true
        field.set(record, convert(map[key], field.type))
      }
      current = current.superclass
    }
    return record
  }
}

/** The promise the host hands to a function: records the outcome (and how often it was settled). */
class RecordingPromise : Promise {
  var settleCount = 0
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set
  var cause: Throwable? = null
    private set

  val isSettled: Boolean get() = settleCount > 0
  val isResolved: Boolean get() = isSettled && code == null

  override fun resolve(value: Any?) {
    settleCount++
    if (settleCount == 1) this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settleCount++
    if (settleCount == 1) { this.code = code; this.message = message; this.cause = cause }
  }
}
