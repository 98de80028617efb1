/*
 * The bootstrap's customer-service contact block; nothing in the SDK reads its fields.
 */
package com.soltavio.wsl.sdk.core

class CustomerServiceConfig
