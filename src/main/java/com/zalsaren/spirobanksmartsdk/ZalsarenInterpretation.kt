package com.zalsaren.spirobanksmartsdk

import java.math.BigDecimal
import java.math.RoundingMode

object ZalsarenInterpretation {

    /**
     * atsStandard tells which grades are filled. ATS_2019 sets fvcGrade and fev1Grade, ATS_2015
     * sets only trialGrade, and the rest are NOT_APPLICABLE.
     */
    class GradingReport {
        val atsStandard: AtsStandard

        val fvcGrade: QualityGrade
        val fev1Grade: QualityGrade
        val trialGrade: QualityGrade

        /**
         * Used for grading report of the 2019 ATS standard, that provides FVC and FEV1 grades individually.
         */
        constructor(fvcGrade: QualityGrade, fev1Grade: QualityGrade) {
            atsStandard = AtsStandard.ATS_2019
            this.fvcGrade = fvcGrade
            this.fev1Grade = fev1Grade
            trialGrade = QualityGrade.NOT_APPLICABLE
        }

        /**
         * Used for grading report of the 2005/2015 ATS standard, that provides a single grade for the whole session of trials.
         */
        constructor(trialGrade: QualityGrade) {
            atsStandard = AtsStandard.ATS_2015
            this.fvcGrade = QualityGrade.NOT_APPLICABLE
            this.fev1Grade = QualityGrade.NOT_APPLICABLE
            this.trialGrade = trialGrade
        }
    }

    /****************************** Special methods of this facade ******************************/
    /**
     * NOTE: At the end, only a GradingReport for the whole SESSION is returned, in which
     * the parameter grading (corresponding to the FVC and FEV1) are filled in.
     */
    @JvmStatic
    /**
     * Computes the grading of a zalsaren session according to the ATS 2019 standard.
     */
    fun getAts2019SessionQualityGrade(patientAge: Double, numberOfAcceptableTrialsForFvc: Int,
                                      numberOfUsableTrialsForFvc: Int, numberOfAcceptableTrialsForFev1: Int,
                                      numberOfUsableTrialsForFev1: Int, largestFvc_L: Float, largestFev1_L: Float,
                                      secondLargestFvc_L: Float, secondLargestFev1_L: Float): GradingReport {
        // Check the range of the age
        if (patientAge <= 0 || patientAge > 100) {
            // Any age above 0 and up to 100 passes, including fractions such as 0.5.
            throw IllegalArgumentException("Age must be set between 1 and 100 years")
        }
        // Check the validity of the arguments
        if (numberOfAcceptableTrialsForFvc < 0 || numberOfAcceptableTrialsForFev1 < 0) {
            throw IllegalArgumentException("Number of acceptable trials can't be lower than zero")
        }
        if (numberOfUsableTrialsForFvc < 0 || numberOfUsableTrialsForFev1 < 0) {
            throw IllegalArgumentException("Number of usable trials can't be lower than zero")
        }
        // Equal largest and second largest values pass. Together with the next check, both values
        // must be above zero.
        if (largestFvc_L < secondLargestFvc_L || largestFvc_L <= 0) {
            throw IllegalArgumentException("Largest FVC must be a non-zero positive number and higher than the second largest FVC")
        }
        if (secondLargestFvc_L <= 0) {
            throw IllegalArgumentException("Second largest FVC can't be lower than zero")
        }
        if (largestFev1_L < secondLargestFev1_L || largestFev1_L <= 0) {
            throw IllegalArgumentException("Largest FEV1 must be a non-zero positive number and higher than the second largest FEV1")
        }
        if (secondLargestFev1_L <= 0) {
            throw IllegalArgumentException("Second largest FEV1 can't be lower than zero")
        }


        // Call the private method to compute the grade of each parameter and store the values in a grading report
        val fvcQualityGrade = getQualityGradeForSingleParameter(patientAge, numberOfAcceptableTrialsForFvc,
                numberOfUsableTrialsForFvc, largestFvc_L, secondLargestFvc_L)
        val fev1QualityGrade = getQualityGradeForSingleParameter(patientAge, numberOfAcceptableTrialsForFev1,
                numberOfUsableTrialsForFev1, largestFev1_L, secondLargestFev1_L)

        // Return the grading report
        return GradingReport(fvcQualityGrade, fev1QualityGrade)
    }

    // Grades a single parameter (FVC or FEV1) from its trial counts and its two largest values
    private fun getQualityGradeForSingleParameter(patientAge: Double, numberOfAcceptableTrials: Int,
                                                  numberOfUsableTrials: Int, largestValue: Float,
                                                  secondLargestValue: Float): QualityGrade {
        // The usable count is read only when there is no acceptable trial. With exactly one
        // acceptable trial the grade is E whatever the two values are.
        return when (numberOfAcceptableTrials) {
            // Grade F / U - Only if it doesn't exist any acceptable trial
            // If there cannot be an acceptable trial but it does exist a usable trial, then gets the grade U
            0 -> if (numberOfUsableTrials == 0) { QualityGrade.F } else { QualityGrade.U }
            // Grade E - Exists just one acceptable trial
            1 -> QualityGrade.E
            // Grade A, B, C, D or E - Otherwise (there are two or more acceptable trials) calculate the limit that makes the difference
            else -> {
                // Rounding to 4 decimals removes Float noise before comparing with the limits. For
                // example, 3.45f - 3.30f gives about 0.1500001, which rounds to 0.15 and still
                // passes the 0.15 limit.
                val repeatability = BigDecimal((largestValue - secondLargestValue).toDouble())
                        .setScale(4, RoundingMode.HALF_EVEN).toDouble()
                // Limits here are fixed, in litres: 0.15, 0.2 and 0.25. Age exactly 6 goes to the
                // other branch.
                if (patientAge > 6) {
                    if (repeatability <= 0.15) {
                        // Within the tightest limit, three or more acceptable trials give A and
                        // exactly two give B.
                        if (numberOfAcceptableTrials >= 3) QualityGrade.A else QualityGrade.B
                    } else when {
                        repeatability <= 0.2 -> QualityGrade.C
                        repeatability <= 0.25 -> QualityGrade.D
                        else -> QualityGrade.E
                    }
                } else {
                    // Patient age is up to 6 years
                    val largestValuePerc = largestValue * 0.1
                    // Each limit is the larger of a fixed value and 10% of the largest value.
                    // Largest 1.2 L gives 0.12, so the limits are 0.12, 0.15 and 0.2. Largest 2.5
                    // L gives 0.25 for all three, so C and D cannot occur.
                    if (repeatability <= Math.max(0.1, largestValuePerc)) {
                        if (numberOfAcceptableTrials >= 3) QualityGrade.A else QualityGrade.B
                    } else when {
                        repeatability <= Math.max(0.15, largestValuePerc) -> QualityGrade.C
                        repeatability <= Math.max(0.2, largestValuePerc) -> QualityGrade.D
                        else -> QualityGrade.E
                    }
                }
            }
        }
    }

    /**
     * Computes the grading of a zalsaren session according to the ATS 2005/2015 standards.
     */
    @JvmStatic
    fun getAts2015SessionQualityGrade(patientAge: Double, numberOfAcceptableTrials: Int,
                                      largestFev6_L: Float, largestFev1_L: Float, secondLargestFev6_L: Float,
                                      secondLargestFev1_L: Float): GradingReport {

        // Check the arguments first
        // Check the range of the age and if the number of acceptable trial is 0 or more
        if (patientAge <= 0 || patientAge > 100) {
            throw IllegalArgumentException("Age must be set between 1 and 100 years")
        }
        if (numberOfAcceptableTrials < 0) {
            throw IllegalArgumentException("Number of acceptable trials can't be lower than zero")
        }
        // Same rules as the 2019 checks, applied to the FEV6 values.
        if (largestFev6_L < secondLargestFev6_L || largestFev6_L <= 0) {
            throw IllegalArgumentException("Largest FVC must be a non-zero positive number and higher than the second largest FVC")
        }
        if (secondLargestFev6_L <= 0) {
            throw IllegalArgumentException("Second largest FVC can't be lower than zero")
        }
        if (largestFev1_L < secondLargestFev1_L || largestFev1_L <= 0) {
            throw IllegalArgumentException("Largest FEV1 must be a non-zero positive number and higher than the second largest FEV1")
        }
        if (secondLargestFev1_L <= 0) {
            throw IllegalArgumentException("Second largest FEV1 can't be lower than zero")
        }

        // Check the number of acceptable trials
        when (numberOfAcceptableTrials) {
            // Grade F
            0 -> return GradingReport(QualityGrade.F)
            // Grade D
            1 -> return GradingReport(QualityGrade.D)
            // If the method hasn't returned, that's because there are more than one acceptable trial
        }

        // Calculate the FEV1 repeatability (from the two greatest values) and store it with 4 decimal digits
        val fev1Repeatability =
                BigDecimal((largestFev1_L - secondLargestFev1_L).toDouble())
                        .setScale(4, RoundingMode.HALF_EVEN).toDouble()
        // Also calculate the FEV6 repeatability
        val fev6Repeatability =
                BigDecimal((largestFev6_L - secondLargestFev6_L).toDouble())
                        .setScale(4, RoundingMode.HALF_EVEN).toDouble()
        // Reached only with two or more acceptable trials, since 0 and 1 returned F and D above.
        // Calculate the session grading
        return when {
            // FEV6 repeatability only decides grade A, which needs three or more acceptable trials
            // and both within 0.1 L. B, C and D depend on FEV1 alone, and FEV1 above 0.2 gives D.
            numberOfAcceptableTrials >= 3 && fev1Repeatability <= 0.1 && fev6Repeatability <= 0.1 -> GradingReport(QualityGrade.A)
            fev1Repeatability <= 0.15 -> GradingReport(QualityGrade.B)
            fev1Repeatability <= 0.2 -> GradingReport(QualityGrade.C)
            else -> GradingReport(QualityGrade.D)
        }
    }
}
