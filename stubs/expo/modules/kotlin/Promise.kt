/*
 * Stand-in for Expo's expo.modules.kotlin.Promise: how a module settles a JavaScript promise.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any? = null)
  fun reject(code: String, message: String?, cause: Throwable?)
}
