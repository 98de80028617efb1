/*
 * XOR-decodes byte arrays with a key byte that depends only on each byte's position. The same
 * input therefore always gives the same output, and running decrypt twice gives back the original
 * bytes.
 */
package com.soltavio.wsl.sdk.core

/**
 * 简单的 XOR 模式加解密。
 */
internal object XorCodec {
    /** 将密文字节数组解密为明文字节数组。 */
    fun decrypt(enc: ByteArray): ByteArray {
        val out = ByteArray(enc.size)
        for (i in enc.indices) {
            // 逐字节与 keyByte(i+1) 异或
            val k = keyByte(i + 1)
            out[i] = (enc[i].toInt() xor k).toByte()
        }
        return out
    }
    /** 将密文字节数组解密并转为字符串（UTF-8）。 */
    fun decryptToString(enc: ByteArray): String = decrypt(enc).toString(Charsets.UTF_8)

    /**
     * 生成第 i 个字节的 XOR 密钥。
     *
     * @param i 下标（从 1 起）
     * @return 用于异或的密钥字节（取低 8 位）
     */
    private fun keyByte(i: Int): Int {
        // 32 位整型乘法与移位扰动
        var x = (i * 0x9E3779B9).toInt()
        x = x xor (x ushr 16)   // 扰动
        // Int multiplications wrap on overflow without error.
        x = x * 0x85EBCA6B.toInt()
        x = x xor (x ushr 13)
        return x and 0xFF       // 取低 8 位
    }
}
