package com.soltavio.wsl.sdk.core;

/**
 * 缓存。
 */
public abstract class StringCache {

    /**
     * Because the field is volatile, a write from one thread is visible to later reads on other
     * threads.
     */
    public static volatile String mediaUserId;
}
