/*
 * Requests bootstrap data with a Bearer token and an empty request body flagged for encryption.
 */
package com.soltavio.wsl.sdk.core

suspend fun appBootstrapCall(token: String) = ApiClient.apiService.appBootstrap("Bearer $token", RequestWrapper(EmptyHolder()))
