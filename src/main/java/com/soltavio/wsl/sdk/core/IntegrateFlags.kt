/*
 * Holds four independent integration switches for Android, iOS, H5 and API, each false unless set.
 */
package com.soltavio.wsl.sdk.core

data class IntegrateFlags(
    val android: Boolean = false,
    val ios: Boolean = false,
    val h5: Boolean = false,
    val api: Boolean = false
)
