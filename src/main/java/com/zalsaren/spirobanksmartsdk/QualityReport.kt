/*
 * Builds a breath-quality verdict for one spirometry trial from a device quality code. Each
 * constructor records the patient, test type and standard, then dispatches to an SVC, ATS 2015 or
 * ATS 2019 decoder. That decoder fills the acceptability fields and an ordered, deduplicated list
 * of indications. The ATS 2015 path turns one parsed QualityMessage into a single status copied to
 * every parameter. The ATS 2019 path tests quality-code bits one at a time, narrowing
 * per-parameter acceptable and usable flags before combining them into trial acceptability.
 */
package com.zalsaren.spirobanksmartsdk

import com.zalsaren.BitUtility

/**
 * QualityReport contains a detailed report on the current quality messages: a description of what might be
 * wrong with the breath and an associated instruction on how to correct for that error. It also holds the
 * patient, the test type and the ATS standard used by the device.
 */
class QualityReport {
    /**
     * Set once by initializeCommonValues. Its age then steers every age-dependent ATS 2019 rule.
     */
    lateinit var patient: Patient
        private set

    lateinit var testType: Device.TestType
        private set

    /**
     * Read by the when blocks in the constructors and initializeFvcValues, so
     * initializeCommonValues must run before them; reading a lateinit property before it is
     * assigned throws.
     */
    lateinit var standardUsedByCurrentDevice: AtsStandard
        private set

    /**
     * For ATS 2019 this is combined from the per-parameter statuses below; for ATS 2015 and SVC it
     * is set directly.
     */
    lateinit var trialAcceptability: AcceptabilityStatus
        private set

    lateinit var fvcAcceptability: AcceptabilityStatus
        private set

    lateinit var fev1Acceptability: AcceptabilityStatus
        private set

    /**
     * Meaningful under ATS 2019 only for patients younger than 7. Otherwise it is NOT_APPLICABLE,
     * or under ATS 2015 a copy of the trial status.
     */
    lateinit var fev075Acceptability: AcceptabilityStatus
        private set

    /**
     * Pairs a quality message with the instruction shown to the user; instruction is recomputed
     * from the message on every read.
     */
    inner class Indication(val qualityMessage: QualityMessage) {
        val instruction: AcceptabilityInstruction
            get() {
                // There is no else branch, so every QualityMessage value needs a case here for
                // this to compile. GOOD_BLOW, DONT_START_TOO_EARLY and NOT_AVAILABLE give NONE.
                return when (qualityMessage) {
                    QualityMessage.DONT_HESITATE                   -> AcceptabilityInstruction.BLAST_OUT_IMMEDIATELY_WHEN_COMPLETELY_FULL
                    QualityMessage.BLOW_OUT_FASTER                 -> AcceptabilityInstruction.BLAST_OUT_IMMEDIATELY_WHEN_COMPLETELY_FULL
                    QualityMessage.BLOW_OUT_LONGER                 -> AcceptabilityInstruction.KEEP_GOING_UNTIL_COMPLETELY_EMPTY
                    QualityMessage.ABRUPT_END                      -> AcceptabilityInstruction.RELAX_BUT_KEEP_PUSHING
                    QualityMessage.GOOD_BLOW                       -> AcceptabilityInstruction.NONE
                    QualityMessage.DONT_START_TOO_EARLY            -> AcceptabilityInstruction.NONE
                    QualityMessage.AVOID_COUGHING                  -> AcceptabilityInstruction.DRINK_WATER_BEFORE_NEXT_BLOW
                    QualityMessage.HESITATION_AT_MAX_VOLUME        -> AcceptabilityInstruction.BLAST_OUT_WHEN_COMPLETELY_FULL
                    QualityMessage.SLOW_FILLING                    -> AcceptabilityInstruction.BREATHE_IN_FASTER_BEFORE_BLASTING_OUT
                    QualityMessage.LOW_FINAL_INSPIRATION           -> AcceptabilityInstruction.BREATH_IN_AFTER_EMPTYING_YOUR_LUNGS
                    QualityMessage.INCOMPLETE_INSPIRATION_PRIOR_TO_FVC -> AcceptabilityInstruction.FILL_LUNGS_COMPLETELY_BEFORE_BLASTING_OUT
                    QualityMessage.NOT_AVAILABLE                   -> AcceptabilityInstruction.NONE
                }
            }
    }

    /**
     * These are the indications that should be reported to the user in a visual fashion.
     */
    private val _indications: ArrayList<Indication> = ArrayList()
    /**
     * Returns a fresh copy on each access, so callers cannot add to or reorder the internal list.
     * The order is the order in which messages were first added.
     */
    val indications: List<Indication>
        get() = _indications.toList()

    /**
     * Used to construct a Forced Vital Capacity (FVC) trial quality report
     */
    internal constructor(
        resultsFvc: ResultsFvc,
        patient: Patient,
        largestPriorObservedFvc_L: Float? = null
    ) {
        // The standard comes from the results' device info, unlike the VC constructors, which
        // always use ATS 2019.
        val standard = resultsFvc.deviceInfo.atsStandard

        initializeCommonValues(standard, patient, Device.TestType.Fvc)
        when (standardUsedByCurrentDevice) {
            AtsStandard.ATS_2015 -> {
                // ATS 2015 yields one message from the code and age, not a bit-by-bit breakdown.
                val msgFvc = Parser.parseAts2015FvcQualityMessage(resultsFvc.qualityCode, patient.age)
                initializeAts2015Values(msgFvc)
            }
            AtsStandard.ATS_2019 -> {
                // FVC is converted from centilitres to litres, so 350 cL becomes 3.5 L. No FIVC is
                // passed, so the inspiration checks for bits 9 and 13 never fire on this path.
                initializeAts2019QualityMessages(
                        resultsFvc.qualityCode,
                        patient.age,
                        Device.TestType.Fvc,
                        resultsFvc.fvc_cL / 100f,
                        null,
                        largestPriorObservedFvc_L
                )
            }
            else -> { }
        }
    }

    /**
     * FVC Plus results already carry litres and an FIVC, so initializeFvcValues handles both
     * standards.
     */
    internal constructor(
        resultsFvc: ResultsFvcPlus,
        patient: Patient,
        largestPriorObservedFvc_L: Float? = null
    ) {
        val standard = resultsFvc.deviceInfo.atsStandard
        initializeCommonValues(standard, patient, Device.TestType.FvcPlus)

        initializeFvcValues(
            resultsFvc.qualityCode,
            patient.age,
            resultsFvc.fvc_L,
            largestPriorObservedFvc_L,
            resultsFvc.fivc_L
        )
    }

    /**
     * VC trials are always judged by the SVC rule under ATS 2019, whatever the device reports.
     */
    internal constructor(resultsVc: ResultsVc, patient: Patient) {
        initializeCommonValues(AtsStandard.ATS_2019, patient, Device.TestType.Vc)
        initializeSvcValues(resultsVc.qualityCode)
    }

    /**
     * Same as the ResultsVc constructor, but it takes the raw quality code directly.
     */
    internal constructor(svcQualityCode: Int, patient: Patient) {
        initializeCommonValues(AtsStandard.ATS_2019, patient, Device.TestType.Vc)
        initializeSvcValues(svcQualityCode)
    }

    /**
     * Builds an FVC Plus report from loose values. measuredFivc_L must be above zero for the bit 9
     * and bit 13 indications to appear.
     */
    internal constructor(
            atsStandard: AtsStandard,
            patient: Patient,
            qualityCode: Int,
            measuredFvc_L: Float,
            measuredFivc_L: Float,
            largestPriorObservedFvc_L: Float?
    ) {
        initializeCommonValues(atsStandard, patient, Device.TestType.FvcPlus)
        initializeFvcValues(qualityCode, patient.age, measuredFvc_L, largestPriorObservedFvc_L, measuredFivc_L)
    }

    /**
     * Used to construct a PefFev1 trial quality report
     */
    internal constructor(
            atsStandard: AtsStandard,
            patient: Patient,
            qualityCode: Int,
            pef_cLs: Int,
            fev1_cL: Int,
            eVol_mL: Int,
            pefTime_mSec: Int
    ) {
        // PEF/FEV1 trials carry no FVC, so under ATS 2019 only the checks not restricted to FVC
        // tests apply, and trial acceptability follows FEV1.
        initializeCommonValues(atsStandard, patient, Device.TestType.PefFev1)
        when (standardUsedByCurrentDevice) {
            AtsStandard.ATS_2015 -> {
                // Besides the code and age, the ATS 2015 parser also takes FEV1, extrapolated
                // volume and time to peak flow.
                val msgs = Parser.parseAts2015PefFev1QualityMessage(
                        qualityCode,
                        fev1_cL,
                        eVol_mL,
                        pefTime_mSec,
                        patient.age
                )
                initializeAts2015Values(msgs)
            }
            AtsStandard.ATS_2019 -> {
                initializeAts2019QualityMessages(
                        qualityCode,
                        patient.age,
                        Device.TestType.PefFev1,
                        null,
                        null,
                        null
                )
            }
            else -> { }
        }
    }

    /**
     * Delegates to the loose-value PefFev1 constructor, pulling each argument from the results
     * object.
     */
    internal constructor(resultsPefFev1: ResultsPefFev1, patient: Patient) : this(
            resultsPefFev1.deviceInfo.atsStandard,
            patient,
            resultsPefFev1.qualityCode,
            resultsPefFev1.pef_cLs,
            resultsPefFev1.fev1_cL,
            resultsPefFev1.geteVol_mL(),
            resultsPefFev1.pefTime_msec
    )

    private fun initializeCommonValues(atsStandard: AtsStandard, patient: Patient, testType: Device.TestType) {
        this.standardUsedByCurrentDevice = atsStandard
        this.patient = patient
        this.testType = testType
    }

    /**
     * Shared by both FVC Plus constructors. The ATS 2019 branch passes TestType.Fvc, which the
     * decoder treats exactly like FvcPlus.
     */
    private fun initializeFvcValues(
            qualityCode: Int,
            patientAge: Double,
            measuredFvc: Float,
            largestPriorObservedFvc_L: Float?,
            measuredFivc_L: Float?
    ) {
        when (standardUsedByCurrentDevice) {
            AtsStandard.ATS_2015 -> {
                val msgFvc = Parser.parseAts2015FvcQualityMessage(qualityCode, patientAge)
                initializeAts2015Values(msgFvc)
            }
            AtsStandard.ATS_2019 -> {
                initializeAts2019QualityMessages(
                        qualityCode,
                        patientAge,
                        Device.TestType.Fvc,
                        measuredFvc,
                        measuredFivc_L,
                        largestPriorObservedFvc_L
                )
            }
            else -> { }
        }
    }

    /**
     * The trial is acceptable unless both the FET bit and the plateau bit are zero. Quality code 0
     * gives BLOW_OUT_LONGER and NOT_ACCEPTABLE, while 16 (bit 4 set) gives GOOD_BLOW and
     * ACCEPTABLE. Only the trial is judged, so all parameter statuses are NOT_APPLICABLE.
     */
    private fun initializeSvcValues(qualityCode: Int) {
        if (BitUtility.isBitZero(qualityCode, BIT_4_FET)
                && BitUtility.isBitZero(qualityCode, BIT_11_PLATEAU)) {
            this.addIndication(QualityMessage.BLOW_OUT_LONGER)
            this.trialAcceptability = AcceptabilityStatus.NOT_ACCEPTABLE
        } else { // else it's acceptable
            this.addIndication(QualityMessage.GOOD_BLOW)
            this.trialAcceptability = AcceptabilityStatus.ACCEPTABLE
        }

        this.fev075Acceptability = AcceptabilityStatus.NOT_APPLICABLE
        this.fev1Acceptability = AcceptabilityStatus.NOT_APPLICABLE
        this.fvcAcceptability = AcceptabilityStatus.NOT_APPLICABLE
    }

    private fun initializeAts2015Values(qualityMessage: QualityMessage) {
        // Besides GOOD_BLOW, only DONT_START_TOO_EARLY and AVOID_COUGHING count as acceptable.
        // Messages with no rule here, such as SLOW_FILLING or NOT_AVAILABLE, yield NOT_APPLICABLE.
        this.trialAcceptability = when (qualityMessage) {
            QualityMessage.DONT_HESITATE -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.BLOW_OUT_FASTER -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.BLOW_OUT_LONGER -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.ABRUPT_END -> AcceptabilityStatus.NOT_ACCEPTABLE
            QualityMessage.GOOD_BLOW -> AcceptabilityStatus.ACCEPTABLE
            QualityMessage.DONT_START_TOO_EARLY -> AcceptabilityStatus.ACCEPTABLE
            QualityMessage.AVOID_COUGHING -> AcceptabilityStatus.ACCEPTABLE
            else -> AcceptabilityStatus.NOT_APPLICABLE
        }

        // ATS 2015 gives one verdict for the whole trial, so every parameter mirrors it.
        this.fvcAcceptability = this.trialAcceptability
        this.fev1Acceptability = this.trialAcceptability
        this.fev075Acceptability = this.trialAcceptability
        addIndication(qualityMessage)
    }

    /**
     * Decodes an ATS 2019 quality code bit by bit into indications and acceptability statuses.
     */
    private fun initializeAts2019QualityMessages(
        quality: Int,
        patientAge: Double,
        testType: Device.TestType,
        measuredFvc: Float?,
        measuredFivc: Float?,
        bestSessionMeasuredFvc: Float?
    ) {
        // ----------- BEGIN helper functions used for less redundancy when setting multiple values

        var isFev1Acceptable = true
        // These flags start true and can only be cleared. The order of the bit checks below
        // therefore does not change the final statuses, only the order of the indications.
        var isFvcAcceptable = true
        var isFev1Usable = true
        var isFvcUsable = true
        var isFev075AcceptableAndUsable = true // (ATS 2019: for patients under 7 y/o)

        // ANDs each argument into its flag. Passing true leaves that flag unchanged, so each call
        // names only what a bit invalidates.
        fun setAcceptableUsableValues(
            fev1Acceptable: Boolean,
            fvcAcceptable: Boolean,
            fev1Usable: Boolean,
            fvcUsable: Boolean
        ) {
            isFev1Acceptable = isFev1Acceptable && fev1Acceptable
            isFvcAcceptable = isFvcAcceptable && fvcAcceptable
            isFev1Usable = isFev1Usable && fev1Usable
            isFvcUsable = isFvcUsable && fvcUsable
        }

        // once cleared, fev0.75 stays not acceptable
        fun setFev075Acceptability(isAcceptableAndUsable: Boolean) {
            isFev075AcceptableAndUsable = isFev075AcceptableAndUsable && isAcceptableAndUsable
        }

        // ------------ END helper functions

        // each zero bit clears the flags it affects
        if (BitUtility.isBitZero(quality, BIT_0_GLOTTIG_075)) {
            // A zero bit 0 makes every parameter unacceptable and unusable.
            setAcceptableUsableValues(false, false, false, false)
            addIndication(QualityMessage.ABRUPT_END)

            if (patientAge < 7) setFev075Acceptability(false)
        }
        // Bit 1 is checked only for patients aged 7 or over.
        if (BitUtility.isBitZero(quality, BIT_1_GLOTTIG_100) && patientAge >= 7) {
            setAcceptableUsableValues(false, false, false, false)
            addIndication(QualityMessage.ABRUPT_END)
        }
        // Only FVC acceptability is cleared here; FVC stays usable and FEV1 is untouched. For ages
        // 7 and up, a trial failing only this bit ends NOT_ACCEPTABLE_BUT_USABLE.
        if ((testType == Device.TestType.Fvc || testType == Device.TestType.FvcPlus)
                && BitUtility.isBitZero(quality, BIT_2_GLOTTIG_DOPO_100)) {
            setAcceptableUsableValues(true, false, true, true)
            addIndication(QualityMessage.ABRUPT_END)
        }
        // Bit 3 makes FEV1 unacceptable and unusable but leaves FVC alone. For patients under 7 it
        // also clears FEV0.75.
        if (BitUtility.isBitZero(quality, BIT_3_MF_DROP50_075)) {
            setAcceptableUsableValues(false, true, false, true)
            addIndication(QualityMessage.AVOID_COUGHING)

            if (patientAge < 7) setFev075Acceptability(false)
        }
        if (patientAge >= 7 && BitUtility.isBitZero(quality, BIT_5_DROP50)) {
            setAcceptableUsableValues(false, true, false, true)
            addIndication(QualityMessage.AVOID_COUGHING)
        }

        // This check needs both end-of-test bits zero, a known measured FVC and a larger prior
        // best. A null prior, the default in the ResultsFvc and ResultsFvcPlus constructors, skips
        // it entirely.
        if ((testType == Device.TestType.Fvc || testType == Device.TestType.FvcPlus)
                && BitUtility.isBitZero(quality, BIT_4_FET)
                && BitUtility.isBitZero(quality, BIT_11_PLATEAU)
                && measuredFvc != null
                && bestSessionMeasuredFvc != null
                && measuredFvc < bestSessionMeasuredFvc
        ) {
            val fvcDifference = bestSessionMeasuredFvc - measuredFvc
            val fvcRatio = bestSessionMeasuredFvc / measuredFvc

            // Two worked examples. Age 5 with a best of 1.2 L and a measurement of 1.05 L gives a
            // difference of 0.15 (over 0.1) and a ratio of about 1.14 (over 1.1), so it triggers.
            // Age 30 with a best of 3.0 L and a measurement of 2.8 L gives a difference of 0.2
            // (over 0.15), so it triggers. Either way, FVC becomes unacceptable but stays usable.
            if (patientAge < 7 && fvcDifference > 0.1 && fvcRatio > 1.1) {
                setAcceptableUsableValues(true, false, true, true)
                addIndication(QualityMessage.BLOW_OUT_LONGER)
            } else if (patientAge >= 7 && fvcDifference > 0.15) {
                setAcceptableUsableValues(true, false, true, true)
                addIndication(QualityMessage.BLOW_OUT_LONGER)
            }
        }
        // Bits 6 and 8 add an indication but leave every acceptability flag as it is.
        if (BitUtility.isBitZero(quality, BIT_6_PEF_TIME)) {
            addIndication(QualityMessage.BLOW_OUT_FASTER)
        }
        // Like bit 0, a zero bit 7 marks every parameter unacceptable and unusable.
        if (BitUtility.isBitZero(quality, BIT_7_EXTRAP_VOL)) {
            addIndication(QualityMessage.DONT_HESITATE)
            setAcceptableUsableValues(false, false, false, false)
        }
        if (BitUtility.isBitZero(quality, BIT_8_MF_ESITATION)) {
            addIndication(QualityMessage.HESITATION_AT_MAX_VOLUME)
        }

        // FIVC is null on the ResultsFvc path and may be zero. Either way, the bit 9 and bit 13
        // messages are suppressed.
        val hasPerformedInspiration = (measuredFivc != null) && (measuredFivc > 0f)
        if (testType == Device.TestType.Fvc || testType == Device.TestType.FvcPlus) {
            if (BitUtility.isBitZero(quality, BIT_9_MF_INSP_LOW) && hasPerformedInspiration) {
                addIndication(QualityMessage.SLOW_FILLING)
            }
            if (BitUtility.isBitZero(quality, BIT_13_MF_FIVC_90) && hasPerformedInspiration) {
                addIndication(QualityMessage.LOW_FINAL_INSPIRATION)
            }
            // Bit 14 makes FEV1 and FVC unacceptable while keeping both usable.
            if (BitUtility.isBitZero(quality, BIT_14_MF_FIVC_100ML)) {
                addIndication(QualityMessage.INCOMPLETE_INSPIRATION_PRIOR_TO_FVC)
                setAcceptableUsableValues(false, false, true, true)
            }
        }

        // derive each parameter's status from its acceptable and usable flags
        fev1Acceptability = getParameterStatusForAcceptability(isFev1Acceptable, isFev1Usable)
        fvcAcceptability = getParameterStatusForAcceptability(isFvcAcceptable, isFvcUsable)
        // FEV0.75 has no usable-but-not-acceptable state: under 7 it is either ACCEPTABLE or
        // NOT_ACCEPTABLE_AND_NOT_USABLE.
        fev075Acceptability = if (patientAge >= 7) {
            AcceptabilityStatus.NOT_APPLICABLE // fev0.75 not applicable to age
        } else if (isFev075AcceptableAndUsable) {
            AcceptabilityStatus.ACCEPTABLE
        } else {
            AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
        }

        // set trial acceptability
        trialAcceptability = when (testType) {
            // PEF/FEV1 trials simply take the FEV1 status.
            Device.TestType.PefFev1 -> fev1Acceptability
            Device.TestType.Fvc, Device.TestType.FvcPlus -> {
                 // ACCEPTABLE needs both parameters acceptable. If neither is unusable, the trial
                 // is still usable. A single unusable parameter makes the whole trial unusable.
                 if (patientAge >= 7) { // ATS 2019 FVC algorithm
                    if (fev1Acceptability == AcceptabilityStatus.ACCEPTABLE
                            && fvcAcceptability == AcceptabilityStatus.ACCEPTABLE) {
                        AcceptabilityStatus.ACCEPTABLE

                    } else if (fev1Acceptability != AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
                            && fvcAcceptability != AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE) {
                        AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE

                    } else {
                        AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
                    }
                 } else { // testing patient under 7 y/o, ATS 2019 FVC algorithm
                     // Same rule with FEV0.75 in place of FEV1. Because FEV0.75 is never
                     // NOT_ACCEPTABLE_BUT_USABLE, any FEV0.75 failure makes the trial unusable.
                     if (fev075Acceptability == AcceptabilityStatus.ACCEPTABLE
                            && fvcAcceptability == AcceptabilityStatus.ACCEPTABLE) {
                        AcceptabilityStatus.ACCEPTABLE

                    } else if (fev075Acceptability != AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
                            && fvcAcceptability != AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE) {
                        AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE

                    } else {
                        AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
                    }
                 }
            }
            else -> AcceptabilityStatus.NOT_APPLICABLE
        }

        // Every flag change above comes with an indication, so an empty list here means no flag
        // was cleared. In that case GOOD_BLOW is added directly; the list is empty, so there is
        // nothing to duplicate.
        if (_indications.size == 0) _indications.add(Indication(QualityMessage.GOOD_BLOW))
    }

    /**
     * Maps the two flags to a status. For example, acceptable false with usable true gives
     * NOT_ACCEPTABLE_BUT_USABLE.
     */
    private fun getParameterStatusForAcceptability(isAcceptable: Boolean, isUsable: Boolean): AcceptabilityStatus {
        return if (isAcceptable && isUsable) {
            AcceptabilityStatus.ACCEPTABLE
        } else if (!isAcceptable && !isUsable) {
            AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE
        } else if (!isAcceptable && isUsable) {
            AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE
        } else { // (isAcceptable && !isUsable)
            // An acceptable-but-unusable pair also maps to ACCEPTABLE. The ATS 2019 decoder never
            // produces that pair, since each call clearing a usable flag also clears the matching
            // acceptable flag.
            AcceptabilityStatus.ACCEPTABLE
        }
    }

    /**
     * Ignores a message already in the list. For example, bits 0 and 1 both yielding ABRUPT_END
     * produce a single indication at its first position.
     */
    private fun addIndication(qualityMessage: QualityMessage) {
        if (!_indications.any { it.qualityMessage == qualityMessage }) {
            _indications.add(Indication(qualityMessage))
        }
    }

    /**
     * Bit positions in the quality code passed to BitUtility.isBitZero. In the decoders above, a
     * zero bit is what triggers the associated message.
     */
    companion object {
        // bit index definitions for the ATS 2019 quality codes

        private const val BIT_0_GLOTTIG_075     = 0
        private const val BIT_1_GLOTTIG_100     = 1 // for age 7 and over
        private const val BIT_2_GLOTTIG_DOPO_100 = 2 // for all ages

        /**
         * IMPORTANT: for BIT_3_MF_DROP50_075 and BIT_5_DROP50, the boolean logic of this bit's value
         * depends on context (patient age).
         */
        private const val BIT_3_MF_DROP50_075   = 3
        private const val BIT_4_FET             = 4
        private const val BIT_5_DROP50          = 5 // for age 7 and over
        private const val BIT_6_PEF_TIME        = 6
        private const val BIT_7_EXTRAP_VOL      = 7
        private const val BIT_8_MF_ESITATION    = 8
        private const val BIT_9_MF_INSP_LOW     = 9
        private const val BIT_11_PLATEAU        = 11
        private const val BIT_13_MF_FIVC_90  = 13
        private const val BIT_14_MF_FIVC_100ML  = 14
    }
}
