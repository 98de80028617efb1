/*
 * Stand-in for Expo's expo.modules.kotlin.exception.CodedException: an exception carrying the
 * code JavaScript sees.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
