/*
 * Computes, for one spirometry parameter and one patient, the predicted value, lower limit of
 * normal and z-score, and writes them back on the parameter. getValue picks the coefficient row by
 * parameter and gender and evaluates the linear equation. It then applies the ethnic factor to
 * every parameter except FEV1/FVC, and derives the limit and the z-score from the residual
 * deviation.
 */
package com.zalsaren.spirobanksmart.mirpredictedvalues;

import com.zalsaren.spirobanksmartsdk.Gender;
import com.zalsaren.spirobanksmartsdk.ParameterCode;
import com.zalsaren.spirobanksmartsdk.Patient;
import com.zalsaren.spirobanksmartsdk.SpiroParameter;

/**
 * Reference values from the ECCS/ERS 1993 adult equations: predicted = h x H + a x A + c, with
 * the height H in metres and the age A in years, and the residual standard deviation RSD.
 */
public class Predicted {

    private static final int MIN_AGE = 25;
    /**
     * 1.645 deviations below the prediction is the fifth percentile of a normal distribution, used
     * here as the lower limit.
     */
    private static final double LLN_Z = 1.645;

    /**
     * Sets on the parameter its predicted value, its lower limit of normal and its z-score. A
     * parameter without an equation is left untouched.
     */
    public static void getValue(int ethnicCode, Patient patient, SpiroParameter parameter) {
        // Rows: h, a, c and RSD for men, then the same for women.
        double[] equation = getEquation(parameter.getCode());
        if (equation == null) {
            return;
        }
        int offset = patient.getGenderEnum() == Gender.FEMALE ? 4 : 0;
        // getHeight is divided by 100 to give metres, so 175 becomes 1.75.
        double height = patient.getHeight() / 100.0;
        // The equations hold from 25 years on; younger adults take the value at 25.
        double age = Math.max(patient.getAge(), MIN_AGE);
        // Example for FVC, a man of 1.75 m aged 40: 5.76 × 1.75 − 0.026 × 40 − 4.34 = 4.70. With
        // an RSD of 0.61, the LLN is 4.70 − 1.645 × 0.61 ≈ 3.70.
        double predicted = equation[offset] * height + equation[offset + 1] * age + equation[offset + 2];
        double rsd = equation[offset + 3];
        // FEV1/FVC is a ratio, so the ethnic factor, which scales volumes and flows, leaves it.
        if (parameter.getCode() != ParameterCode.FEV1_FVC) {
            double factor = getEthnicFactor(ethnicCode);
            predicted *= factor;
            // Scaling the RSD along with the prediction makes the LLN the same factor times its
            // unscaled value. With 0.94, for example, 4.70 becomes 4.42 and 3.70 becomes 3.48.
            rsd *= factor;
        }
        parameter.setPredictedValue(predicted);
        parameter.setLlnValue(predicted - LLN_Z * rsd);
        // A measured value equal to the LLN gives a z-score of −1.645. No RSD in the tables is
        // zero, so the division is always defined.
        parameter.setzScoreValue((parameter.getMeasuredValue() - predicted) / rsd);
    }

    private static double[] getEquation(ParameterCode code) {
        switch (code) {
            case FVC:
                return new double[]{5.76, -0.026, -4.34, 0.61, 4.43, -0.026, -2.89, 0.43};
            case FEV1:
                return new double[]{4.30, -0.029, -2.49, 0.51, 3.95, -0.025, -2.60, 0.38};
            case FEV1_FVC:
                // With no height term, FEV1/FVC depends on age alone: a man of 40 is predicted
                // 87.21 − 0.18 × 40 = 80.01.
                return new double[]{0, -0.18, 87.21, 7.17, 0, -0.19, 89.10, 6.51};
            case PEF:
                return new double[]{6.14, -0.043, 0.15, 1.21, 5.50, -0.030, -1.11, 0.90};
            case FEF25:
                return new double[]{5.46, -0.029, -0.47, 1.71, 3.22, -0.025, 1.60, 1.35};
            case FEF50:
                return new double[]{3.79, -0.031, -0.35, 1.32, 2.45, -0.025, 1.16, 1.10};
            case FEF75:
                return new double[]{2.61, -0.026, -1.34, 0.78, 1.05, -0.025, 1.11, 0.69};
            case FEF2575:
                return new double[]{1.94, -0.043, 2.70, 1.04, 1.25, -0.034, 2.92, 0.85};
            case FIVC:
            case IVC:
                return new double[]{6.10, -0.028, -4.65, 0.56, 4.66, -0.026, -3.28, 0.42};
            default:
                return null;
        }
    }

    private static double getEthnicFactor(int ethnicCode) {
        switch (ethnicCode) {
            case 19:
                return 0.88;
            case 20:
            case 21:
                return 0.94;
            default:
                return 1.0;
        }
    }
}
