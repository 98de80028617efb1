package com.soltavio.wsl.sdk.core;

/**
 * 空持有者占位。
 */
public final class EmptyHolder {
}
