/*
 * Turns a network interface into a MAC string through deviceInfo.normalizeMac, for interfaces
 * named wlan* or eth* only.
 */
package com.soltavio.wsl.sdk.core

import java.net.NetworkInterface

internal class MacAddressMapper(
    private val deviceInfo: DeviceInfo,
) : (NetworkInterface) -> String? {
    override fun invoke(ni: NetworkInterface): String? {
        val name = ni.name.orEmpty().lowercase()
        if (!name.startsWith("wlan") && !name.startsWith("eth")) return null
        // Needs at least 6 bytes and writes the first 6 as lowercase hex, such as
        // "0a:1b:2c:3d:4e:5f"; otherwise null goes to normalizeMac.
        val addr = ni.hardwareAddress
            ?.takeIf { it.size >= 6 }
            ?.take(6)
            ?.joinToString(":") { "%02x".format(it) }
        return deviceInfo.normalizeMac(addr)
    }
}
