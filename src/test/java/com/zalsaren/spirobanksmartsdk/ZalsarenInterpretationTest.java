/*
 * Unit tests of ZalsarenInterpretation's static session-grading functions, which take an age,
 * trial counts and four values, and return a GradingReport that names its standard. The ATS 2019
 * function grades FVC and FEV1 separately, comparing the first value with the third and the second
 * with the fourth, and leaves the trial grade NOT_APPLICABLE. The ATS 2015 function gives only a
 * trial grade. Both throw IllegalArgumentException for inputs out of range.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ZalsarenInterpretationTest {

    @Test
    public void gradesAnAts2019Session() {
        // The first and third values differ by 0.15 and the second and fourth by 0.2: with these
        // counts FVC grades A but FEV1 only C.
        ZalsarenInterpretation.GradingReport report = ZalsarenInterpretation.getAts2019SessionQualityGrade(
                40, 3, 3, 2, 2, 4.0f, 3.0f, 3.85f, 2.8f);
        assertEquals(AtsStandard.ATS_2019, report.getAtsStandard());
        assertEquals(QualityGrade.A, report.getFvcGrade());
        assertEquals(QualityGrade.C, report.getFev1Grade());
        assertEquals(QualityGrade.NOT_APPLICABLE, report.getTrialGrade());

        // With 0 as the first count, FVC is U while the second count is 1, and F once that count
        // is 0 too.
        assertEquals(QualityGrade.U, ZalsarenInterpretation.getAts2019SessionQualityGrade(
                40, 0, 1, 1, 1, 4.0f, 3.0f, 3.9f, 2.9f).getFvcGrade());
        assertEquals(QualityGrade.F, ZalsarenInterpretation.getAts2019SessionQualityGrade(
                40, 0, 0, 1, 1, 4.0f, 3.0f, 3.9f, 2.9f).getFvcGrade());
        // With the first two counts at 1, FVC grades E although its values are only 0.1 apart, and
        // FEV1, 0.3 apart, is E as well.
        assertEquals(QualityGrade.E, ZalsarenInterpretation.getAts2019SessionQualityGrade(
                40, 1, 1, 2, 2, 4.0f, 3.0f, 3.9f, 2.7f).getFvcGrade());
        assertEquals(QualityGrade.E, ZalsarenInterpretation.getAts2019SessionQualityGrade(
                40, 1, 1, 2, 2, 4.0f, 3.0f, 3.9f, 2.7f).getFev1Grade());
        // Up to 6 years the limits grow with 10 % of the largest value.
        assertEquals(QualityGrade.B, ZalsarenInterpretation.getAts2019SessionQualityGrade(
                5, 2, 2, 2, 2, 1.2f, 1.0f, 1.08f, 0.95f).getFvcGrade());
        // Values 0.22 apart grade FVC D, even though the FEV1 values are only 0.05 apart.
        assertEquals(QualityGrade.D, ZalsarenInterpretation.getAts2019SessionQualityGrade(
                40, 2, 2, 2, 2, 4.0f, 3.0f, 3.78f, 2.95f).getFvcGrade());
    }

    @Test
    public void gradesAnAts2015Session() {
        // The ATS 2015 variant takes a single trial count before the same four values.
        ZalsarenInterpretation.GradingReport report =
                ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 3, 4.0f, 3.0f, 3.95f, 2.95f);
        assertEquals(AtsStandard.ATS_2015, report.getAtsStandard());
        assertEquals(QualityGrade.A, report.getTrialGrade());
        assertEquals(QualityGrade.NOT_APPLICABLE, report.getFvcGrade());
        // Two trials whose values are 0.2 and 0.12 apart grade B.
        assertEquals(QualityGrade.B, ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 2, 4.0f, 3.0f, 3.8f, 2.88f).getTrialGrade());
        // Grade A needs a third acceptable trial.
        assertEquals(QualityGrade.B, ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 2, 4.0f, 3.0f, 3.95f, 2.95f).getTrialGrade());
        // One trial gives D and none gives F, with the same close values.
        assertEquals(QualityGrade.D, ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 1, 4.0f, 3.0f, 3.95f, 2.95f).getTrialGrade());
        assertEquals(QualityGrade.F, ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 0, 4.0f, 3.0f, 3.95f, 2.95f).getTrialGrade());
        // Three trials still drop to D when the second and fourth values are 0.3 apart.
        assertEquals(QualityGrade.D, ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 3, 4.0f, 3.0f, 3.95f, 2.7f).getTrialGrade());
    }

    @Test
    public void refusesArgumentsOutOfRange() {
        // Age 0 is refused; the 2015 variant below refuses 101.
        assertThrows(IllegalArgumentException.class, () ->
                ZalsarenInterpretation.getAts2019SessionQualityGrade(0, 3, 3, 3, 3, 4f, 3f, 3.9f, 2.9f));
        // A negative count is refused.
        assertThrows(IllegalArgumentException.class, () ->
                ZalsarenInterpretation.getAts2019SessionQualityGrade(40, -1, 3, 3, 3, 4f, 3f, 3.9f, 2.9f));
        // A first value below the third (3.8 against 3.9) is refused.
        assertThrows(IllegalArgumentException.class, () ->
                ZalsarenInterpretation.getAts2019SessionQualityGrade(40, 3, 3, 3, 3, 3.8f, 3f, 3.9f, 2.9f));
        assertThrows(IllegalArgumentException.class, () ->
                ZalsarenInterpretation.getAts2015SessionQualityGrade(101, 3, 4f, 3f, 3.9f, 2.9f));
        // A zero value is refused.
        assertThrows(IllegalArgumentException.class, () ->
                ZalsarenInterpretation.getAts2015SessionQualityGrade(40, 3, 4f, 3f, 3.9f, 0f));
    }
}
