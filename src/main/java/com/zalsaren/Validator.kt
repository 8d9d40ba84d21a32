/*
 * A static null check for arguments; @JvmStatic lets Java call it as
 * Validator.ensureNotNull(value, name).
 */
package com.zalsaren

object Validator {
    /**
     * Throws [IllegalArgumentException] naming the argument when [value] is null.
     */
    @JvmStatic
    fun ensureNotNull(value: Any?, name: String) {
        if (value == null) {
            throw IllegalArgumentException("$name cannot be null")
        }
    }
}
