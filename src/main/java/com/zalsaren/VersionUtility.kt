/*
 * Compares two version strings of the form "major.minor". Each part is compared as a string: the
 * longer part counts as greater, and parts of equal length are compared character by character
 * using their codes. The major parts decide first, and the minor parts are only compared when the
 * majors tie. The four public predicates all go through compareVersions, so any malformed input
 * yields INVALID and every predicate then returns false.
 */
package com.zalsaren

object VersionUtility {

    /**
     * INVALID matches none of the checks in the public predicates, so both a "greater" and a
     * "lower" question about a malformed version answer false.
     */
    private enum class VersionComparison {
        GREATER, LOWER, EQUAL, INVALID
    }

    @JvmStatic
    fun isVersionGreater(versionA: String, versionB: String): Boolean {
        return compareVersions(versionA, versionB) == VersionComparison.GREATER
    }

    @JvmStatic
    fun isVersionGreaterOrEqual(versionA: String, versionB: String): Boolean {
        val comparison = compareVersions(versionA, versionB)
        return comparison == VersionComparison.GREATER || comparison == VersionComparison.EQUAL
    }

    @JvmStatic
    fun isVersionLower(versionA: String, versionB: String): Boolean {
        return compareVersions(versionA, versionB) == VersionComparison.LOWER
    }

    @JvmStatic
    fun isVersionLowerOrEqual(versionA: String, versionB: String): Boolean {
        val comparison = compareVersions(versionA, versionB)
        return comparison == VersionComparison.LOWER || comparison == VersionComparison.EQUAL
    }

    /**
     * This method compares the first version against the second one.
     * @param versionA First version to compare against second. Example format: "1.2"
     * @param versionB Second version to compare against first. Example format: "1.5"
     * @return [VersionComparison] of the first version relative to the second, or INVALID if either is malformed.
     */
    private fun compareVersions(versionA: String, versionB: String): VersionComparison {
        // Both strings need a dot, so a bare "4" on either side is INVALID.
        if (versionA.contains(".") && versionB.contains(".")) {
            val firstVersionValues = versionA.split(".")
            val secondVersionValues = versionB.split(".")

            // Exactly two non-empty parts are required: "1.2.3" splits into three parts, and ".5"
            // or "1." leaves an empty part, so each of these falls to INVALID.
            if (firstVersionValues.size == 2
                && firstVersionValues[0].isNotEmpty() && firstVersionValues[1].isNotEmpty()
                && secondVersionValues.size == 2
                && secondVersionValues[0].isNotEmpty() && secondVersionValues[1].isNotEmpty()
            ) {
                val firstVersionMajor = firstVersionValues[0]
                val secondVersionMajor = secondVersionValues[0]
                // Length is checked before any character, so "10.0" against "9.9" is GREATER at
                // once, because 2 digits beat 1.
                if (firstVersionMajor.length > secondVersionMajor.length) {
                    return VersionComparison.GREATER
                }
                if (firstVersionMajor.length < secondVersionMajor.length) {
                    return VersionComparison.LOWER
                }
                // The lengths are equal here, so the first differing character decides. For
                // digits, code order matches numeric order: in "4.3" against "3.1", '4' (52) beats
                // '3' (51), so the result is GREATER.
                for (i in firstVersionMajor.indices) {
                    val firstVersionMajorAscii = firstVersionMajor[i].code
                    val secondVersionMajorAscii = secondVersionMajor[i].code
                    if (firstVersionMajorAscii > secondVersionMajorAscii) {
                        return VersionComparison.GREATER
                    }
                    if (firstVersionMajorAscii < secondVersionMajorAscii) {
                        return VersionComparison.LOWER
                    }
                }
                val firstVersionMinor = firstVersionValues[1]
                val secondVersionMinor = secondVersionValues[1]
                // The minor parts use the same length-then-characters rule: "1.10" against "1.9"
                // ties on the major, then the minor length 2 beats 1, so the result is GREATER.
                if (firstVersionMinor.length > secondVersionMinor.length) {
                    return VersionComparison.GREATER
                }
                if (firstVersionMinor.length < secondVersionMinor.length) {
                    return VersionComparison.LOWER
                }
                for (i in firstVersionMinor.indices) {
                    val firstVersionMinorAscii = firstVersionMinor[i].code
                    val secondVersionMinorAscii = secondVersionMinor[i].code
                    if (firstVersionMinorAscii > secondVersionMinorAscii) {
                        return VersionComparison.GREATER
                    }
                    if (firstVersionMinorAscii < secondVersionMinorAscii) {
                        return VersionComparison.LOWER
                    }
                }
                return VersionComparison.EQUAL
            }
            // The strings have a dot but the wrong number of parts or an empty part.
            return VersionComparison.INVALID
        }
        return VersionComparison.INVALID
    }
}
