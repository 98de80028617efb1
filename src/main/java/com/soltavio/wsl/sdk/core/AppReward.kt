/*
 * Holds optional reward unit and exchange ratio, with rounding defaulting to 1.
 */
package com.soltavio.wsl.sdk.core

data class AppReward(
    private val unit: String? = null,
    private val exchangeRatio: String? = null,
    private val rounding: Int = 1
)
