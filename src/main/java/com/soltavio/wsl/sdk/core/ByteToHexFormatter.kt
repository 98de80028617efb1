/*
 * Turns one byte into two uppercase hex digits, so -1 gives FF.
 */
package com.soltavio.wsl.sdk.core

object ByteToHexFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String {
        // Masking with 0xFF keeps negative bytes unsigned before formatting.
        return String.format("%02X", value.toInt() and 0xFF)
    }
}
