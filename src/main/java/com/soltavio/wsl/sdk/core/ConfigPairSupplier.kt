/*
 * Builds an AesKey from two blobs passed through XorCodec.decrypt, decoding them again on every
 * call.
 */
package com.soltavio.wsl.sdk.core

object SecondaryPairSupplier : () -> AesKey {
    override fun invoke(): AesKey {
        return AesKey(
            XorCodec.decrypt(EncodedData.encodedBlobC),
            XorCodec.decrypt(EncodedData.encodedBlobD)
        )
    }
}
