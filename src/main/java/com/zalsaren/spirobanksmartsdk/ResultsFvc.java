/*
 * Immutable FVC result values in integer centi-units, plus a ratio computed once. Only the VEXT
 * value is set after construction and may stay null.
 */
package com.zalsaren.spirobanksmartsdk;

/**
 * Represents the result of an FVC test.
 * 
 */

public class ResultsFvc extends Results {

    private final int _pef_cLs, _fev1_cL, _fvc_cL, _qualityCode, _fef2575_cLs, _fev6_cl;
    private final float _fev1_fvc_pcnt;
	private Integer _vext_cL;

    ResultsFvc(int pef_cLs, int fev1_cL, int fvc_cL, int qualityCode,
               int fev6_cl, int fef2575_cLs, DeviceInfo deviceInfo) {
        super(deviceInfo);
        this._pef_cLs = pef_cLs;
        this._fev1_cL = fev1_cL;
        this._fvc_cL = fvc_cL;
        this._qualityCode = qualityCode;
        this._fev6_cl = fev6_cl;
        this._fef2575_cLs = fef2575_cLs;
        // The float cast makes this float division. For example, FEV1 350 and FVC 420 give about
        // 83.33; an FVC of 0 yields infinity or NaN rather than an exception.
        _fev1_fvc_pcnt = (float) _fev1_cL / _fvc_cL * 100;
    }

    public int getPef_cLs() {
        return _pef_cLs;
    }

    public int getFev1_cL() {
        return _fev1_cL;
    }

    public int getFvc_cL() {
        return _fvc_cL;
    }

    public float getFev1_Fvc_pcnt() {
        return _fev1_fvc_pcnt;
    }

    public int getQualityCode() {
        return _qualityCode;
    }
    
    public int getFef2575_cLs() {
        return _fef2575_cLs;
    }
    
    public int getFev6_cl() {
        return _fev6_cl;
    }

    public Integer getVext_cL() {
        return _vext_cL;
    }

    void setVext_cL(Integer vext_cL) {
        this._vext_cL = vext_cL;
    }
}
