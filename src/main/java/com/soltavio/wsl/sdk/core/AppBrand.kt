/*
 * Brand data with an optional name, logo URL and colors.
 */
package com.soltavio.wsl.sdk.core

data class AppBrand(
    val displayName: String? = null,
    val logoUrl: String? = null,
    val colors: AppBrandColors? = null,
)
