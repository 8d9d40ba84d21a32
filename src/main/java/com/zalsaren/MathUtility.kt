package com.zalsaren

import java.math.BigDecimal
import java.math.RoundingMode

object MathUtility {
    /**
     * @param list List from 0 to 255 with the values of volume in mL of the blows.
     * @return [Float] with the arithmetic mean of blows.
     */
    @JvmStatic
    fun calculateMean(list: List<Int>): Float {
        // An empty list averages to NaN, and the BigDecimal constructor below rejects that with
        // NumberFormatException.
        val mean = list.toIntArray().average()
        // Going through toString keeps the short decimal form; UP rounds away from zero, so 2.21
        // becomes 2.3.
        return BigDecimal(mean.toString()).setScale(1, RoundingMode.UP).toFloat()
    }

    /**
     * @param list List from 0 to 255 with the values of volume in mL of the blows.
     * @return [Int] number in the list with the biggest value.
     */
    @JvmStatic
    fun getMax(list: List<Int>): Int {
        // Starts at 0, so an empty list returns 0.
        var max = 0
        list.forEach {
            if (it > max) {
                max = it
            }
        }
        return max
    }

    /**
     * @param list List from 0 to 255 with the values of volume in mL of the blows.
     * @return [Int] number in the list with the lowest value.
     */
    @JvmStatic
    fun getMin(list: List<Int>?): Int {
        // Null and empty lists both return 0.
        if (list.isNullOrEmpty()) return 0
        var min = 500
        list.forEach {
            if (it < min) {
                min = it
            }
        }
        return min
    }
}
