/*
 * Generic response envelope; both code 0 and code 200 count as success.
 */
package com.soltavio.wsl.sdk.core

data class BaseBean<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
    val status: Int = 0,
    val timestamp: Long = 0L,
) {
    val isSuccess: Boolean get() = code == 0 || code == 200
}
