/*
 * Holds one measured parameter: its code, name, unit, value and trial type code; the value stays 0
 * unless passed in or set.
 */
package com.zalsaren.spirobanksmartsdk;

public class Parameter {

    private ParameterCode _code;
    private String _parameterName;
    private String _measureUnit;
    private float _measuredValue;
    private int _trialTypeCode;


    @Deprecated
    public Parameter() {
    }

    public Parameter(ParameterCode code) {
        _code = code;
    }

    /**
     * Shorthand for the code constructor followed by setMeasuredValue.
     */
    public Parameter(ParameterCode code, float measuredValue) {
        this(code);
        _measuredValue = measuredValue;
    }

    public float getMeasuredValue() {
        return _measuredValue;
    }

    public void setMeasuredValue(float value) {
        _measuredValue = value;
    }

    public String getParameterName() {
        return _parameterName;
    }

    public void setParameterName(String value) {
        _parameterName = value;
    }

    public String getMeasureUnit() {
        return _measureUnit;
    }

    public void setMeasureUnit(String value) {
        _measureUnit = value;
    }

    public ParameterCode getCode() {
        return _code;
    }

    public int getTrialTypeCode() {
        return _trialTypeCode;
    }

    /**
     * The byte is sign-extended when widened to int, so (byte) 0xF0 is stored as -16.
     */
    public void setTrialTypeCode(byte value) {
        _trialTypeCode = value;
    }

    @Deprecated
    public int getCODE() {
        return _code.value;
    }

    @Deprecated
    public void setCODE(int code) {
        // Converts the raw int through ParameterCode.fromValue, so the stored code is whatever
        // that lookup returns.
        this._code = ParameterCode.fromValue(code);
    }
}
