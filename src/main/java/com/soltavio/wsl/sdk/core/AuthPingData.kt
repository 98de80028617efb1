/*
 * Has the same defaulted fields as AuthMetaData, minus the URL and brand fields.
 */
package com.soltavio.wsl.sdk.core

data class AuthPingData(
    val mediaId: Long = 0, val mediaName: String? = null, val status: Int = 0, val authMode: String = "weak",
    val withdrawMode: String? = null, val integrate: IntegrateFlags? = null,
)
