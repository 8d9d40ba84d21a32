package com.zalsaren.spirobanksmartsdk

/**
 * Contains an enum which represents an ATS standard.
 * @param value Int associated to the ATS standard.
 */
enum class AtsStandard(val value: Int) {
    UNKNOWN(0),
    ATS_2015(1),
    ATS_2019(2);

    companion object {
        /**
         * Method to obtain the ATS standard with the value included in [value].
         * @param value Index associated to the ATS standard which will be returned.
         * @return [AtsStandard] associated to [value].
         */
        @JvmStatic
        fun fromInt(value: Int): AtsStandard {
            // Unmatched ints fall back to UNKNOWN instead of throwing; 0 also maps to UNKNOWN.
            return values().firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
