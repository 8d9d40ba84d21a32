/*
 * Grades a blow as not applicable, acceptable, or not acceptable.
 */
package com.zalsaren.spirobanksmartsdk

enum class AcceptabilityStatus {
    NOT_APPLICABLE,
    ACCEPTABLE,
    NOT_ACCEPTABLE_BUT_USABLE,
    NOT_ACCEPTABLE_AND_NOT_USABLE,
    NOT_ACCEPTABLE
}
