package com.zalsaren.spirobanksmartsdk;

import com.zalsaren.Validator;
import com.zalsaren.spirobanksmart.mirpredictedvalues.Predicted;

/**
 * Single zalsaren parameter (PEF, FVC, FEV1 etc.).
 */
public class SpiroParameter extends Parameter {

    private Patient _patient;
    private double _llnValue;
    private double _zScoreValue;
    private double _predictedValue;


    @Deprecated
    public static final int PARAMETER_FVC = 0x01;
    @Deprecated
    public static final int PARAMETER_FEV1 = 0x02;
    @Deprecated
    public static final int PARAMETER_FEV6 = 0x0B;
    @Deprecated
    public static final int PARAMETER_FEV1_FVC = 0x0A;
    @Deprecated
    public static final int PARAMETER_FEF2575 = 0x05;
    @Deprecated
    public static final int PARAMETER_PEF = 0x03;
    @Deprecated
    public static final int PARAMETER_FEF25 = 0x0E;
    @Deprecated
    public static final int PARAMETER_FEF50 = 0x0F;
    @Deprecated
    public static final int PARAMETER_FEF75 = 0x04;
    @Deprecated
    public static final int PARAMETER_VEXT = 0x11;


    /**
     * Internal use only.
     */
    @Deprecated
    public SpiroParameter() {
    }


    public SpiroParameter(Patient patient, ParameterCode parameterCode) {
        this(patient, parameterCode, 0.0f);
    }

    public SpiroParameter(Patient patient, ParameterCode parameterCode, float measuredValue) {
        // Java requires the super call first, so Parameter receives parameterCode before the null
        // checks below run.
        super(parameterCode, measuredValue);

        Validator.ensureNotNull(patient, "patient");
        Validator.ensureNotNull(parameterCode, "parameterCode");

        // _patient must be assigned before calculatePredictedValues, which does nothing while it
        // is null.
        _patient = patient;
        calculatePredictedValues();
    }


    /**
     * Gets the lower limit of normal range (LLN).
     *
     * @return The LLN value.
     */
    public double getLlnValue() {
        return _llnValue;
    }

    /**
     * Internal use only.
     */
    public void setLlnValue(double value) {
        _llnValue = value;
    }

    /**
     * Gets the upper limit of normal range (ULN).
     *
     * @return The ULN value.
     */
    public double getUlnValue() {
        // The ULN mirrors the LLN around the predicted value. Example: predicted 4.0 and LLN 3.2
        // give ULN 4.8. It reads 0 until both inputs are set.
        return (2.0 * getPredictedValue()) - getLlnValue();
    }

    /**
     * Gets the Z-Score value.
     */
    public double getzScoreValue() {
        return _zScoreValue;
    }

    /**
     * Internal use only.
     */
    public void setzScoreValue(double value) {
        _zScoreValue = value;
    }

    /**
     * Gets the predicted value according to caluculation model.
     *
     * @return The predicted value.
     */
    public double getPredictedValue() {
        return _predictedValue;
    }

    /**
     * Internal use only.
     */
    public void setPredictedValue(double value) {
        _predictedValue = value;
    }


    @Override
    public void setMeasuredValue(float value) {
        super.setMeasuredValue(value);

        // Predicted values are recomputed on every change of the measured value, so they never lag
        // behind it.
        calculatePredictedValues();
    }


    private void calculatePredictedValues() {
        // A null patient skips the calculation entirely, for example after the deprecated
        // no-argument constructor. The LLN, z-score and predicted values then stay at zero.
        if (_patient != null) {
            // This line runs outside the try below, so a patient whose ethnicity is null throws
            // here instead of being swallowed.
            int ethnicCode = _patient.getEthnicity().value;

            // NOT_DEFINED is evaluated with the model for CAUCASIAN
            if (ethnicCode == Ethnicity.NOT_DEFINED.value)
                ethnicCode = Ethnicity.CAUCASIAN.value;

            // Any exception from the model is swallowed, so construction and setMeasuredValue
            // never fail because of it. The derived values are then left in whatever state the
            // call reached.
            try {
                Predicted.getValue(ethnicCode, _patient, this);
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
