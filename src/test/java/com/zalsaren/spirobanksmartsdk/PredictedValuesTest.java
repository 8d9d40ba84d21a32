/*
 * Checks the predicted values, limits and z-scores that Patient and SpiroParameter derive from
 * age, height, gender and ethnicity. Expected numbers are worked out by hand from the equations in
 * the comments. Every patient gets the same test year, so age depends only on the birth year
 * passed in.
 */
package com.zalsaren.spirobanksmartsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PredictedValuesTest {

    private static Date date(int year) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields, so two dates built this way differ by whole years
        // and the age is exact.
        calendar.clear();
        calendar.set(year, Calendar.JUNE, 15);
        return calendar.getTime();
    }

    private static Patient patient(int age, Gender gender, Ethnicity ethnicity) {
        // Height 175 enters the equations as 1.75, weight is 70, and the test year is always 2020.
        return new Patient(date(2020 - age), date(2020), 175f, 70f, gender, ethnicity);
    }

    @Test
    public void givesPredictedLlnUlnAndZScore() {
        Patient patient = patient(40, Gender.MALE, Ethnicity.CAUCASIAN);
        SpiroParameter fvc = new SpiroParameter(patient, ParameterCode.FVC, 4.09f);
        // 5.76 x 1.75 - 0.026 x 40 - 4.34
        assertEquals(4.70, fvc.getPredictedValue(), 1e-6);
        // The limits sit 1.645 residual deviations of 0.61 L on either side: 4.70 ± 1.0035.
        assertEquals(4.70 - 1.645 * 0.61, fvc.getLlnValue(), 1e-6);
        assertEquals(4.70 + 1.645 * 0.61, fvc.getUlnValue(), 1e-6);
        // z = (4.09 - 4.70) / 0.61 = -1.0.
        assertEquals(-1.0, fvc.getzScoreValue(), 1e-5);
        assertEquals(4.70, patient.getFvcPredicted_L(), 1e-6);
        // The L/min copy of PEF is the L/s one times 60.
        assertEquals(patient.getPefPredicted_Ls() * 60, patient.getPefPredicted_Lm(), 1e-6);

        fvc.setMeasuredValue(5.31f);
        // (5.31 - 4.70) / 0.61 = +1.0, so changing the measured value recomputes the z-score.
        assertEquals(1.0, fvc.getzScoreValue(), 1e-5);
    }

    @Test
    public void genderAgeAndEthnicityChooseTheEquation() {
        Patient woman = patient(40, Gender.FEMALE, Ethnicity.CAUCASIAN);
        // 3.95 × 1.75 - 1.0 - 2.60 = 3.3125 L.
        assertEquals(3.95 * 1.75 - 0.025 * 40 - 2.60, woman.getFev1Predicted_L(), 1e-6);
        // Below 25 years the equations take 25.
        assertEquals(patient(25, Gender.MALE, Ethnicity.CAUCASIAN).getFvcPredicted_L(),
                patient(18, Gender.MALE, Ethnicity.CAUCASIAN).getFvcPredicted_L(), 1e-9);
        Patient african = patient(40, Gender.MALE, Ethnicity.AFRICAN_AMERICAN);
        // For African-American patients both the prediction and the spread are scaled by 0.88, so
        // the LLN is 0.88 times the Caucasian one.
        assertEquals(4.70 * 0.88, african.getFvcPredicted_L(), 1e-6);
        assertEquals(4.70 * 0.88 - 1.645 * 0.61 * 0.88, african.getFvcParameter().getLlnValue(), 1e-6);
        // The ratio is not scaled, and not-defined counts as Caucasian.
        assertEquals(87.21 - 0.18 * 40, african.getFev1_FvcPredicted_perc(), 1e-6);
        assertEquals(4.70, patient(40, Gender.MALE, Ethnicity.NOT_DEFINED).getFvcPredicted_L(), 1e-6);
        // No equation for FEV6: left at zero.
        assertEquals(0.0, african.getFev6Predicted_L(), 0.0);
    }

    @Test
    public void curvesFollowTheLimits() {
        Patient patient = patient(40, Gender.MALE, Ethnicity.CAUCASIAN);
        List<FvPoint> lln = patient.getLlnCurve();
        List<FvPoint> uln = patient.getUlnCurve();
        // Six points: point 1 carries the PEF limit as flow, and point 5 the FVC limit as volume.
        assertEquals(6, lln.size());
        assertEquals((float) patient.getPefParameter_Ls().getLlnValue(), lln.get(1).getFlow_Ls(), 1e-5);
        assertEquals((float) patient.getFvcParameter().getLlnValue(), lln.get(5).getVolume_L(), 1e-5);
        assertEquals((float) patient.getFvcParameter().getUlnValue(), uln.get(5).getVolume_L(), 1e-5);
    }

    @Test
    public void anUnknownGenderCodeIsRefused() {
        // 7 is no gender code, so the int constructor throws.
        assertThrows(IllegalArgumentException.class,
                () -> new Patient(date(1980), date(2020), 175f, 70f, 7, Patient.ETHNICITY_CAUCASIAN));
        // A SpiroParameter needs a patient; null is refused.
        assertThrows(IllegalArgumentException.class,
                () -> new SpiroParameter(null, ParameterCode.FVC));
    }
}
