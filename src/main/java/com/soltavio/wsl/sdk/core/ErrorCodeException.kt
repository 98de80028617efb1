/*
 * Pairs an integer error code with the exception message.
 */
package com.soltavio.wsl.sdk.core

internal class ErrorCodeException(
    val code: Int,
    message: String,
) : Exception(message)
