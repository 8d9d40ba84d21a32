package com.zalsaren.spirobanksmartsdk;

import java.util.List;

/**
 * Vital Capacity measurement results.
 * The class holds all fields measured by the spirobank smart spirometer.<br>
 * <br>
 * A list of {@link #getVtPoints() VtPoints} describes the volume-time curves.
 */
public class ResultsVc extends Results {

    /**
     * All fields are final and fixed by the constructor. Volumes are in litres and the timing
     * value in seconds.
     */
    private final float _evc_L;
    private final float _ivc_L;
    private final float _ic_L;
    private final float _setOrSit_s;

    private final int _qualityCode;
    private final List<VtPoint> _vtPoints;


    /**
     * Internal use only.
     */
    ResultsVc(DeviceInfo deviceInfo, float evc_L, float ivc_L, float ic_L, float setOrSit_s, int qualityCode, List<VtPoint> vtPoints)
    {
        super(deviceInfo);

        _evc_L = evc_L;
        _ivc_L = ivc_L;
        _ic_L = ic_L;
        _setOrSit_s = setOrSit_s;
        _qualityCode = qualityCode;
        // Keeps the caller's list reference, so later changes to that list show through
        // getVtPoints. A null argument is stored as null.
        _vtPoints = vtPoints;
    }


    /**
     * Gets EVC (Expiratory Vital Capacity).
     * @return EVC in [L]
     */
    public float getEvc_L()
    {
        return _evc_L;
    }

    /**
     * Gets IVC (Inspiratory Vital Capacity).
     * @return IVC in [L]
     */
    public float getIvc_L()
    {
        return _ivc_L;
    }

    /**
     * Gets IC (Inspiratory Capacity).
     * @return IC in [L]
     */
    public float getIc_L()
    {
        return _ic_L;
    }

    /**
     * Gets S or Sit
     * @return S or Sit in [s]
     */
    public float getSetOrSit_s()
    {
        return  _setOrSit_s;
    }

    /**
     * Gets maneuver quality.
     * @return Maneuver quality code according to the {@link ResultEvaluation} class.
     */
    public int getQualityCode()
    {
        return _qualityCode;
    }

    /**
     * Gets list of Volume-Time points.
     * @return List of {@link VtPoint VtPoints}.
     */
    public List<VtPoint> getVtPoints() { return _vtPoints; }

}
