/*
 * The states of one APK download session. WslState, DownloadTaskState and ApkDownloader.State
 * are this enum under other names.
 */
package com.soltavio.wsl.sdk.core

internal enum class DownloadState { IDLE, CONNECTING, RUNNING, PAUSED, COMPLETED, FAILED, CANCELLED }

internal typealias WslState = DownloadState
internal typealias DownloadTaskState = DownloadState
