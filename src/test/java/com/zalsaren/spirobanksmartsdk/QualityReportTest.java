/*
 * Checks how Patient grades a blow into a QualityReport: an overall trial status, per-parameter
 * statuses, and indications carrying messages and instructions. A set check bit means that
 * criterion passed. Tests therefore start from ALL_BITS and clear the bit under test. Results
 * objects take the standard from their DeviceInfo, and the two constants pair an SM-005 name with
 * ATS 2015 and an SM-009 name with ATS 2019. The deprecated-message test relies on that pairing.
 * The get...QualityReport overloads take the standard directly.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class QualityReportTest {

    private static final DeviceInfo ATS_2015_DEVICE = new DeviceInfo("a", "SM-005 1");
    private static final DeviceInfo ATS_2019_DEVICE = new DeviceInfo("a", "SM-009 1");
    /**
     * Every check bit set: the baseline blow that passes all criteria.
     */
    private static final int ALL_BITS = 0xFFFF;

    private static Patient patient(int age) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2020, Calendar.JUNE, 15);
        Date test = calendar.getTime();
        calendar.set(2020 - age, Calendar.JUNE, 15);
        // Birth and test dates fall on the same day, exactly age years apart.
        return new Patient(calendar.getTime(), test, 175f, 70f, Patient.GENDER_MALE, Patient.ETHNICITY_CAUCASIAN);
    }

    private static List<QualityMessage> messages(QualityReport report) {
        // Flattens the report to its messages in indication order, so a whole report compares with
        // one List.of.
        List<QualityMessage> messages = new ArrayList<>();
        for (QualityReport.Indication indication : report.getIndications()) {
            messages.add(indication.getQualityMessage());
        }
        return messages;
    }

    @Test
    public void fvcUnderAts2015() {
        Patient patient = patient(40);
        QualityReport good = patient.getQualityReport(new ResultsFvc(500, 300, 400, ALL_BITS, 390, 300, ATS_2015_DEVICE));
        assertEquals(AcceptabilityStatus.ACCEPTABLE, good.getTrialAcceptability());
        // A good blow yields a single GOOD_BLOW indication with no instruction.
        assertEquals(List.of(QualityMessage.GOOD_BLOW), messages(good));
        assertEquals(AcceptabilityInstruction.NONE, good.getIndications().get(0).getInstruction());

        // PEFT (bit 6) clear: the peak came too late.
        QualityReport slow = patient.getQualityReport(new ResultsFvc(500, 300, 400, ALL_BITS & ~64, 390, 300, ATS_2015_DEVICE));
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE, slow.getTrialAcceptability());
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE, slow.getFvcAcceptability());
        assertEquals(List.of(QualityMessage.BLOW_OUT_FASTER), messages(slow));
    }

    @Test
    public void fvcUnderAts2019() {
        Patient patient = patient(40);
        QualityReport good = patient.getQualityReport(new ResultsFvc(500, 300, 400, ALL_BITS, 390, 300, ATS_2019_DEVICE));
        assertEquals(AcceptabilityStatus.ACCEPTABLE, good.getTrialAcceptability());
        // Under ATS 2019 a 40-year-old is not judged on FEV0.75, so that status is NOT_APPLICABLE.
        assertEquals(AcceptabilityStatus.NOT_APPLICABLE, good.getFev075Acceptability());
        assertEquals(List.of(QualityMessage.GOOD_BLOW), messages(good));

        // A late glottic closure (bit 2) leaves FEV1 acceptable and FVC only usable.
        QualityReport late = patient.getQualityReport(new ResultsFvc(500, 300, 400, ALL_BITS & ~4, 390, 300, ATS_2019_DEVICE));
        assertEquals(AcceptabilityStatus.ACCEPTABLE, late.getFev1Acceptability());
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE, late.getFvcAcceptability());
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE, late.getTrialAcceptability());
        // The trial follows the FVC status here, and the only message is ABRUPT_END.
        assertEquals(List.of(QualityMessage.ABRUPT_END), messages(late));

        // No FET nor plateau, and 0.2 L below the best of the session.
        int noEnd = ALL_BITS & ~(1 << 4) & ~(1 << 11);
        // The last argument is the session's best FVC. 280 against 3.0 L is 0.2 L short and gives
        // BLOW_OUT_LONGER. 290, only 0.1 L short, passes with the same missing bits.
        QualityReport shortBlow = patient.getQualityReport(new ResultsFvc(500, 300, 280, noEnd, 270, 300, ATS_2019_DEVICE), 3.0f);
        assertEquals(List.of(QualityMessage.BLOW_OUT_LONGER), messages(shortBlow));
        assertEquals(List.of(QualityMessage.GOOD_BLOW),
                messages(patient.getQualityReport(new ResultsFvc(500, 300, 290, noEnd, 270, 300, ATS_2019_DEVICE), 3.0f)));

        // Extrapolated volume too large: nothing is usable.
        QualityReport hesitant = patient.getFvcQualityReport(AtsStandard.ATS_2019, ALL_BITS & ~(1 << 7), 4f, 0f);
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE, hesitant.getTrialAcceptability());
        assertEquals(Device.TestType.FvcPlus, hesitant.getTestType());
    }

    @Test
    public void fvcPlusInspirationBitsNeedAnInspiration() {
        Patient patient = patient(40);
        int slowFilling = ALL_BITS & ~(1 << 9);
        assertEquals(List.of(QualityMessage.GOOD_BLOW),
                messages(patient.getFvcQualityReport(AtsStandard.ATS_2019, slowFilling, 4f, 0f)));
        assertEquals(List.of(QualityMessage.SLOW_FILLING),
                messages(patient.getFvcQualityReport(AtsStandard.ATS_2019, slowFilling, 4f, 3f)));
        QualityReport incomplete = patient.getFvcQualityReport(AtsStandard.ATS_2019, ALL_BITS & ~(1 << 14), 4f, 0f);
        // Clearing bit 14 gives a single message, and the trial drops only to usable.
        assertEquals(List.of(QualityMessage.INCOMPLETE_INSPIRATION_PRIOR_TO_FVC), messages(incomplete));
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE_BUT_USABLE, incomplete.getTrialAcceptability());
    }

    @Test
    public void youngChildrenAreJudgedOnFev075() {
        Patient child = patient(5);
        // A 5-year-old with bit 0 cleared fails FEV0.75 outright, and that failure carries over to
        // the trial.
        QualityReport report = child.getFvcQualityReport(AtsStandard.ATS_2019, ALL_BITS & ~1, 1f, 0f);
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE, report.getFev075Acceptability());
        assertEquals(AcceptabilityStatus.NOT_ACCEPTABLE_AND_NOT_USABLE, report.getTrialAcceptability());
        // Bit 5 counts only from 7 years on.
        assertEquals(AcceptabilityStatus.ACCEPTABLE,
                child.getFvcQualityReport(AtsStandard.ATS_2019, ALL_BITS & ~(1 << 5), 1f, 0f).getTrialAcceptability());
    }

    @Test
    public void pefFev1AndVc() {
        Patient patient = patient(40);
        // Only bits 13 and 5 are set; for PEF/FEV1 under ATS 2015 this is enough for GOOD_BLOW.
        int fet1AndDrop50 = 8192 | 32;
        QualityReport good = patient.getQualityReport(new ResultsPefFev1(500, 300, fet1AndDrop50, 100, 100, ATS_2015_DEVICE));
        assertEquals(List.of(QualityMessage.GOOD_BLOW), messages(good));
        assertEquals(Device.TestType.PefFev1, good.getTestType());
        // 200 mL is over 150 mL and 6 % of FEV1.
        assertEquals(List.of(QualityMessage.DONT_HESITATE), messages(
                patient.getPefFev1QualityReport(AtsStandard.ATS_2015, fet1AndDrop50, 500, 300, 200, 100)));
        // Under ATS 2019 with every bit set, a value of 100 stays acceptable.
        assertEquals(AcceptabilityStatus.ACCEPTABLE, patient.getPefFev1QualityReport(
                AtsStandard.ATS_2019, ALL_BITS, 500, 300, 100, 100).getTrialAcceptability());

        // With no bits set a VC blow is told to blow longer; bit 11 alone is enough for
        // ACCEPTABLE.
        assertEquals(List.of(QualityMessage.BLOW_OUT_LONGER), messages(patient.getVcQualityReport(0)));
        assertEquals(AcceptabilityStatus.ACCEPTABLE, patient.getQualityReport(
                new ResultsVc(ATS_2015_DEVICE, 4f, 4f, 3f, 1f, 1 << 11, new ArrayList<>())).getTrialAcceptability());
    }

    @Test
    public void deprecatedMessagesDecodeOnlyAts2015() {
        Patient patient = patient(40);
        // The deprecated single-message call decodes only ATS 2015 results. The same PEF/FEV1 blow
        // from the ATS 2019 device gives NOT_AVAILABLE.
        assertEquals(QualityMessage.BLOW_OUT_FASTER, patient.getQualityMessageFromResults(
                new ResultsPefFev1(500, 300, 8192 | 32, 100, 200, ATS_2015_DEVICE)));
        assertEquals(QualityMessage.NOT_AVAILABLE, patient.getQualityMessageFromResults(
                new ResultsPefFev1(500, 300, 8192 | 32, 100, 200, ATS_2019_DEVICE)));
        assertEquals(QualityMessage.GOOD_BLOW, patient.getQualityMessageFromResults(
                new ResultsFvc(500, 300, 400, ALL_BITS, 390, 300, ATS_2015_DEVICE)));
    }
}
