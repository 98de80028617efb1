/*
 * The states of one APK download session.
 */
package com.soltavio.wsl.sdk.core

internal enum class DownloadState { IDLE, CONNECTING, RUNNING, PAUSED, COMPLETED, FAILED, CANCELLED }
