/*
 * Where the OEM "get installed apps" permission stands for this app.
 */
package com.soltavio.wsl.sdk.core

internal enum class AppListPermissionState {
    /** No OEM permission on this device, or it is granted. */
    OK,
    /** Denied, and the system may still show its request dialog. */
    DENIED_CAN_ASK,
    /** Denied after a request with no rationale left: only the settings page can change it. */
    DENIED_PERMANENT,
}
