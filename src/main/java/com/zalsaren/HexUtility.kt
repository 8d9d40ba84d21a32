/*
 * Converts between byte arrays and hexadecimal strings, two digits to a byte, through a shared
 * digit table.
 */
package com.zalsaren

object HexUtility {
    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    /**
     * Two upper-case hex digits a byte, with no separator: {0x0A, 0xFF} gives "0AFF".
     */
    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String {
        val hex = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF turns a negative byte into 0..255. For example, 0xAB is -85 as a
            // byte, becomes 171, and gives digits 10 and 11, "AB". Unmasked, ushr 4 would index
            // far past the table.
            val value = bytes[i].toInt() and 0xFF
            hex[i * 2] = HEX_DIGITS[value ushr 4]
            hex[i * 2 + 1] = HEX_DIGITS[value and 0x0F]
        }
        return String(hex)
    }

    /**
     * The reverse of [bytesToHex]; either case is read, so "0aff" gives {0x0A, 0xFF}.
     */
    @JvmStatic
    fun hexStringToByteArray(hex: String): ByteArray {
        // An odd length leaves the last character unread, since the size is length / 2.
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            bytes[i] = ((Character.digit(hex[i * 2], 16) shl 4) + Character.digit(hex[i * 2 + 1], 16)).toByte()
        }
        return bytes
    }
}
