package com.soltavio.wsl.sdk.core;

/**
 * 字符串哈希工具。
 */
public abstract class HashUtils {

    /**
     * Adds seed to text.hashCode(), then multiplies; int overflow wraps, and null text throws.
     */
    public static int hashMix(String text, int seed, int multiplier) {
        return (text.hashCode() + seed) * multiplier;
    }
}
