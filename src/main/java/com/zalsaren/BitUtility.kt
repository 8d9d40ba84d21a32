package com.zalsaren

object BitUtility {
    /**
     * This method allows to know if the bit in the position [position] is set to '1' in [value] or not.
     * @param value Integer which will be analyzed.
     * @param position Integer with the position of the bit which will be analyzed.
     * @return [Boolean] with true if it's true and false in other case.
     */
    @JvmStatic
    fun isBitSet(value: Int, position: Int): Boolean {
        // Positions outside 0..31 throw IllegalArgumentException with no message; 31 is the sign
        // bit.
        if (position < 0 ||position > 31) {
            throw IllegalArgumentException()
        }
        // Example: value 5 (binary 101) gives true for position 2 and false for position 1.
        return value and (1 shl position) != 0
    }

    /**
     * This method allows to know if the bit in the position [position] is set to '0' in [value] or not.
     * @param value Integer which will be analyzed.
     * @param position Integer with the position of the bit which will be analyzed.
     * @return [Boolean] with true if it's true and false in other case.
     */
    @JvmStatic
    fun isBitZero(value: Int, position: Int): Boolean {
        // Relies on isBitSet for the range check, so a bad position throws here too.
        return !isBitSet(value, position)
    }

    /**
     * This method allows to set a specific bit to '1' or '0' depending on [shouldSetToOne] in [value] in a specific [position].
     * @param value Integer in which the [position] in nth bit will be set to '1' or '0' depending on [shouldSetToOne].
     * @param position The position to set, from 0 to 31.
     * @param shouldSetToOne Boolean indicating whether [position] should be set to '1' or '0'.
     * @return [value] with bit [position] set to '1' or '0' depending on [shouldSetToOne].
     */
    @JvmStatic
    fun setBit(value: Int, position: Int, shouldSetToOne: Boolean): Int {
        // Example: setBit(5, 1, true) returns 7, and setBit(5, 0, false) returns 4.
        val mask = 1 shl position
        return if (shouldSetToOne) value or mask
        else value and mask.inv()
    }
}
