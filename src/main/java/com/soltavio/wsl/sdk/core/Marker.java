package com.soltavio.wsl.sdk.core;

/**
 * 标记接口。
 */
public interface Marker {
}
