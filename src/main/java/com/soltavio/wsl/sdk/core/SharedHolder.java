/*
 * Stateless eager singleton; the private constructor keeps INSTANCE the only instance.
 */
package com.soltavio.wsl.sdk.core;

/**
 * 单例持有者。
 */
public final class SharedHolder {

    public static final SharedHolder INSTANCE = new SharedHolder();

    private SharedHolder() {
    }
}
