package com.zalsaren.spirobanksmartsdk;

/**
 * One measured parameter, keyed by ParameterCode. Name, unit and trial type are set separately.
 */
public class Parameter {

    private ParameterCode _code;
    private String __ParameterName;
    private String __MeasureUnit;
    private float _measuredValue;
    private int __TrialTypeCode;


    /**
     * Leaves the code null, so getCODE needs setCODE to be called first.
     */
    @Deprecated
    public Parameter() {
    }

    public Parameter(ParameterCode code) {
        _code = code;
    }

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
        return __ParameterName;
    }

    public void setParameterName(String value) {
        __ParameterName = value;
    }

    public String getMeasureUnit() {
        return __MeasureUnit;
    }

    public void setMeasureUnit(String value) {
        __MeasureUnit = value;
    }

    public ParameterCode getCode() {
        return _code;
    }

    public int getTrialTypeCode() {
        return __TrialTypeCode;
    }

    /**
     * The byte is sign-extended, so (byte)0x80 is stored as -128.
     */
    public void setTrialTypeCode(byte value) {
        __TrialTypeCode = value;
    }

    @Deprecated
    public int getCODE() {
        return _code.value;
    }

    /**
     * Replaces the code with the ParameterCode matching this int value.
     */
    @Deprecated
    public void setCODE(int code) {
        this._code = ParameterCode.fromValue(code);
    }
}
