/*
 * Maps each blow-quality feedback message to an integer code: NOT_AVAILABLE is -1, and the others
 * run from 0 to 10 in declared order.
 */
package com.zalsaren.spirobanksmartsdk

enum class QualityMessage(val value: Int) {
    NOT_AVAILABLE(-1),
    DONT_HESITATE(0),
    BLOW_OUT_FASTER(1),
    BLOW_OUT_LONGER(2),
    ABRUPT_END(3),
    GOOD_BLOW(4),
    DONT_START_TOO_EARLY(5),
    AVOID_COUGHING(6),
    HESITATION_AT_MAX_VOLUME(7),
    SLOW_FILLING(8),
    LOW_FINAL_INSPIRATION(9),
    INCOMPLETE_INSPIRATION_PRIOR_TO_FVC(10)
}
