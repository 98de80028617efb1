/*
 * Immutable auth metadata where every field has a default, so an empty constructor gives mediaId
 * 0, status 0 and authMode "weak".
 */
package com.soltavio.wsl.sdk.core

data class AuthMetaData(
    val mediaId: Long = 0, val mediaName: String? = null, val status: Int = 0, val authMode: String = "weak",
    val withdrawMode: String? = null, val h5EntryUrl: String? = null, val mediaAuthUrl: String? = null,
    val brand: AppBrand? = null, val integrate: IntegrateFlags? = null,
)
