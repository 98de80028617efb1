/*
 * Pairs an authCode with a codeVerifier as one immutable value.
 */
package com.soltavio.wsl.sdk.core

data class RedeemBusiness(val authCode: String, val codeVerifier: String)
