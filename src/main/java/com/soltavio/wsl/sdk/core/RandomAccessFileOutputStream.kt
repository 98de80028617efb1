/*
 * Adapts a RandomAccessFile to OutputStream, writing at the file's current position; closing the
 * stream closes the file.
 */
package com.soltavio.wsl.sdk.core

import java.io.OutputStream
import java.io.RandomAccessFile

internal class RandomAccessFileOutputStream(
    private val file: RandomAccessFile,
) : OutputStream() {
    override fun write(byteValue: Int) {
        file.write(byteValue)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        file.write(buffer, offset, length)
    }

    override fun close() {
        file.close()
    }
}
