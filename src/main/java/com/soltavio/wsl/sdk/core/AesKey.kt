/*
 * An AES key with its CBC initialisation vector, as EncodedData.lazyValue supplies it.
 */
package com.soltavio.wsl.sdk.core

class AesKey(val key: ByteArray, val iv: ByteArray)
