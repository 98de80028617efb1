/*
 * Static holder of six byte buffers of 32 or 16 bytes each, plus one lazily computed value.
 */
package com.soltavio.wsl.sdk.core;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class EncodedData {

    public static final byte[] encodedBlobA = new byte[32];

    public static final byte[] encodedBlobB = new byte[16];

    public static final byte[] encodedBlobC = new byte[32];

    public static final byte[] encodedBlobD = new byte[16];

    public static final byte[] encodedBlobE = new byte[32];

    public static final byte[] encodedBlobF = new byte[16];

    public static final Lazy lazyValue;

    static {
        LazyKt.lazy(PrimaryPairSupplier.INSTANCE);
        LazyKt.lazy(SecondaryPairSupplier.INSTANCE);
        // The fallback supplier runs once, on the first getValue() call, not when the class loads.
        lazyValue = LazyKt.lazy(FallbackPairSupplier.INSTANCE);
    }
}
