/*
 * Maps each measured spirometry parameter to an integer code. fromValue searches values() one by
 * one and returns null when no constant has the given code.
 */
package com.zalsaren.spirobanksmartsdk;

/**
 * Represents the various parameters measured by the spirometer
 */
public enum ParameterCode {
    
    FVC (1),
    FEV1 (2),
    FEV6 (11),
    FEV1_FVC (10),
    FEF2575 (5),
    PEF (3),
    FEF25 (14),
    FEF50 (15),
    FEF75 (4),
    FIVC (16),
    VEXT (17),
    PIF (20),
    EVC (23),
    IVC (24),
    IC (25),
    SET_OR_SIT (31);
    
    int value;
    
    ParameterCode(int value) {
        this.value=value;
    }
    
    public static ParameterCode fromValue(int value) {
        for (ParameterCode code:values()) {
            if (code.value==value) {
                return code;
            }
        }
        return null;
    }
}
