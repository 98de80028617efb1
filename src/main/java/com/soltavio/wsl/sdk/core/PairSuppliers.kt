/*
 * The other two key/IV suppliers beside SecondaryPairSupplier, built the same way from blob pairs
 * A/B and E/F through XorCodec.decrypt.
 */
package com.soltavio.wsl.sdk.core

object PrimaryPairSupplier : () -> AesKey {
    override fun invoke(): AesKey = AesKey(XorCodec.decrypt(EncodedData.encodedBlobA), XorCodec.decrypt(EncodedData.encodedBlobB))
}

object FallbackPairSupplier : () -> AesKey {
    override fun invoke(): AesKey = AesKey(XorCodec.decrypt(EncodedData.encodedBlobE), XorCodec.decrypt(EncodedData.encodedBlobF))
}
