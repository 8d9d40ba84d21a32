package com.zalsaren.spirobanksmartsdk;

/**
 * Measurement results including PEF and FEV1.
 * The class holds all fields measured by the spirobank smart spirometer.
 */
public class ResultsPefFev1 extends Results {

    /**
     * Stored as integers in hundredths: PEF in cL/s, FEV1 in cL. Example: 450 means 4.50 L/s.
     * Extrapolated volume is in mL and time to PEF in ms.
     */
    private final int _pef_cLs;
    private final int _fev1_cL;
    private final int _qualityCode;
    private final int _eVol_mL;
    private final int _pefTime_msec;


    /**
     * Internal use only.
     */
    ResultsPefFev1(int pef_cLs, int fev1_cL, int qualityCode, int eVol_mL, int pefTime_msec, DeviceInfo deviceInfo)
    {
        // All fields are final, so an instance never changes after this constructor.
        super(deviceInfo);

        _pef_cLs = pef_cLs;
        _fev1_cL = fev1_cL;
        _qualityCode = qualityCode;
        _eVol_mL = eVol_mL;
        _pefTime_msec = pefTime_msec;
    }


    /**
     * Gets PEF (Peak Expiratory Flow).
     * @return PEF in [cl/s] = 1/100 L/s.
     */
    public int getPef_cLs() { return _pef_cLs; }

    /**
     * Gets FEV1 (Forced Expiratory Volume in 1.0 sec).
     * @return FEV1 in [cl] = 1/100 L.
     */
    public int getFev1_cL() { return _fev1_cL; }

    /**
     * Gets maneuver quality.
     * @return Maneuver quality code according to the {@link ResultEvaluation} class.
     */
    public int getQualityCode() { return _qualityCode; }

    /**
     * Gets Vext (Extrapolated Volume).
     * @return Extrapolated Volume in [ml].
     */
    public int geteVol_mL() { return _eVol_mL;}

    /**
     * Gets the time period between the begin of the manoeuvre and the PEF.
     * @return Time to PEF in [ms].
     */
    public int getPefTime_msec() { return _pefTime_msec;}
}
