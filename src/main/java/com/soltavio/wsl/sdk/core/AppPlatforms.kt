/*
 * Holds three optional platform identifiers, each null by default.
 */
package com.soltavio.wsl.sdk.core

data class AppPlatforms(
    private val androidPackage: String? = null,
    private val iosBundleId: String? = null,
    private val webDomain: String? = null,
)
