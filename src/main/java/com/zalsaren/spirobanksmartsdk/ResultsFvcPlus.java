package com.zalsaren.spirobanksmartsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * FVC+ zalsaren measurement results.
 * The class holds all fields measured by the spirobank smart spirometer.<br>
 * <br>
 * A list of {@link #getFvPoints() FvPoints} and {@link #getVtPoints() VtPoints} describes the flow-volume and volume-time curves.
 */
public class ResultsFvcPlus extends Results {

    /**
     * Fields that are never set keep Java's default of zero, so a measurement the device did not
     * report reads as 0 and cannot be told apart from a measured zero. Unit suffixes are part of
     * the contract: _L litres, _Ls litres per second, _s seconds, perc percent.
     */
    private double btps;
    private int tempCelsius;
    private int qualityCode;

    private float fvc_L;
    private float fev1_L;
    private float pef_Ls;

    private float fef75_Ls;
    private float fef2575_Ls;

    private float fet_s;
    private float fev1perc;

    private float fev6_L;
    private float fev6perc;
    /**
     * Ratio expressed in percent per its getter, not as a 0..1 fraction.
     */
    private float fev6_fvc;

    private float fef25_Ls;
    private float fef50_Ls;

    private float vext_L;

    private float fivc_L;
    private float fiv1_L;
    private float fiv1perc;
    private float pif_Ls;

    private float fev3_L;
    private float fev3perc;
    private float timeToPef_s;

    private float fev05_L;
    private float fev05perc;
    private float fev075_L;
    private float fev075perc;
    private float fev2_L;
    private float fev2perc;

    private float fef7585_Ls;

    private float fif25_Ls;
    private float fif50_Ls;
    private float fif75_Ls;

    private float hesitationTime_s;
    /**
     * Final and created empty here, so the getters never return null. The curves are filled by
     * adding to these lists, not by replacing them.
     */
    private final List<FvPoint> fvPoints = new ArrayList<>();
    private final List<VtPoint> vtPoints = new ArrayList<>();


    /**
     * Internal use only.
     */
    ResultsFvcPlus(DeviceInfo deviceInfo)
    {
        // Only the device info is passed on. Every measurement stays at zero and both curves stay
        // empty until the package-private setters and list additions fill them in.
        super(deviceInfo);
    }


    /**
     * Gets BTPS.
     */
    public double getBtps() {
        return this.btps;
    }

    /**
     * Gets temperature correction.
     * @return Temperature in &deg;C.
     */
    public int getTempCelsius() {
        return this.tempCelsius;
    }

    /**
     * Gets temperature correction.
     * @return Temperature in &deg;F.
     */
    public int getTempFahrenheit() {
        // Uses 9.0 so the division is floating point; 9 / 5 in integer arithmetic would give 1.
        // Examples: 37 °C gives 98.6, rounded to 99; 20 °C gives exactly 68. Math.round returns a
        // long, and the cast is lossless for any int Celsius input.
        double temp = (this.tempCelsius * 9.0 / 5.0) + 32;
        return (int)Math.round(temp);
    }

    /**
     * Gets maneuver quality.
     * @deprecated Use {@link #getQualityCode() getQualityCode()} instead.
     * @return Maneuver quality code according to the {@link ResultEvaluation} class.
     */
    @Deprecated
    public int getQualityMessage() {
        // Delegates rather than reading the field, so the deprecated and the current getter always
        // return the same code.
        return getQualityCode();
    }

    /**
     * Gets maneuver quality.
     * @return Maneuver quality code according to the {@link ResultEvaluation} class.
     */
    public int getQualityCode() {
        return this.qualityCode;
    }


    /**
     * Gets FVC (Forced Vital Capacity).
     * @return FVC in [L].
     */
    public float getFvc_L() {
        return this.fvc_L;
    }

    /**
     * Gets FEV1 (Forced Expiratory Volume in 1 s).
     * @return FEV1 in [L].
     */
    public float getFev1_L() {
        return this.fev1_L;
    }

    /**
     * Gets PEF (Peak Expiratory Flow).
     * @return PEF in [L/s].
     */
    public float getPef_Ls() {
        return this.pef_Ls;
    }

    /**
     * Gets MEF75 ( Y <= 75%).
     * @return MEF75 in [L/s].
     */
    public float getFef75_Ls() {
        return this.fef75_Ls;
    }

    /**
     * Gets MEF25-75.
     * @return MEF25-75 in [L/s].
     */
    public float getFef2575_Ls() {
        return this.fef2575_Ls;
    }


    /**
     * Gets FET (Forced Expiration Time).
     * @return FET in [s].
     */
    public float getFet_s() {
        return this.fet_s;
    }

    /**
     * Gets FEV1%.
     * @return FEV1% in [%].
     */
    public float getFev1perc() {
        return this.fev1perc;
    }


    /**
     * Gets FEV6 (Forced Expiratory Volume in 6 s).
     * @return FEV6 in [L].
     */
    public float getFev6_L() {
        return this.fev6_L;
    }

    /**
     * Gets FEV6%.
     * @return FEV6% in [%].
     */
    public float getFev6perc() {
        return this.fev6perc;
    }

    /**
     * Gets FEV6/FVC.
     * @return FEV6/FVC in [%].
     */
    public float getFev6_fvc() {
        return this.fev6_fvc;
    }


    /**
     * Gets MEF25 (Y <= 25%).
     * @return MEF25 in [L/s].
     */
    public float getFef25_Ls() {
        return this.fef25_Ls;
    }

    /**
     * Gets MEF50 (Y <= 50%).
     * @return MEF50 in [L/s].
     */
    public float getFef50_Ls() {
        return this.fef50_Ls;
    }


    /**
     * Gets Vext (Extrapolated Volume).
     * @return Extrapolated Volume in [L].
     */
    public float getVext_L() {
        return this.vext_L;
    }

    /**
     * Gets Vext (Extrapolated Volume).
     * @return Extrapolated Volume in [ml].
     */
    public float getEVol_mL() {
        // Derived on every call from vext_L rather than stored, so it always follows setVext_L.
        // Example: 0.125 L gives 125 mL. The result stays a float, unlike the integer millilitres
        // in ResultsPefFev1.
        return this.vext_L * 1000;
    }


    /**
     * Gets IVC (Inspiratory Vital Capacity).
     * @return IVC in [L].
     */
    public float getFivc_L() {
        return this.fivc_L;
    }

    /**
     * Gets FIV1 (Forced Inspiratory Volume in 1s).
     * @return FIV1 in [L].
     */
    public float getFiv1_L() {
        return this.fiv1_L;
    }

    /**
     * Gets FIV1%.
     * @return FIV1% in [%].
     */
    public float getFiv1perc() {
        return this.fiv1perc;
    }

    /**
     * Gets PIF (Peak Inspiratory Flow).
     * @return PIF in [L/s].
     */
    public float getPif_Ls() {
        return this.pif_Ls;
    }

    /**
     * Gets FEV3 (Forced Expiratory Volume in 3 s).
     * @return FEV3 in [L].
     */
    public float getFev3_L() {
        return this.fev3_L;
    }

    /**
     * Gets FEV3%.
     * @return FEV3% in [%].
     */
    public float getFev3perc() {
        return this.fev3perc;
    }

    /**
     * Gets TTPEF.
     * @return Time to PEF (TTPEF) in [s].
     */
    public float getTimeToPef_s() {
        return this.timeToPef_s;
    }

    /**
     * Gets FEV0.5 (Forced Expiratory Volume in 0.5 s).
     * @return FEV0.5 in [L].
     */
    public float getFev05_L() {
        return this.fev05_L;
    }

    /**
     * Gets FEV0.5%.
     * @return FEV0.5% in [%].
     */
    public float getFev05perc() {
        return this.fev05perc;
    }

    /**
     * Gets FEV0.75 (Forced Expiratory Volume in 0.75 s).
     * @return FEV0.75 in [L].
     */
    public float getFev075_L() {
        return this.fev075_L;
    }

    /**
     * Gets FEV0.75%.
     * @return FEV0.75% in [%].
     */
    public float getFev075perc() {
        return this.fev075perc;
    }

    /**
     * Gets FEV2 (Forced Expiratory Volume in 2 s).
     * @return FEV2 in [L].
     */
    public float getFev2_L() {
        return this.fev2_L;
    }

    /**
     * Gets FEV2%.
     * @return FEV2% in [%].
     */
    public float getFev2perc() {
        return this.fev2perc;
    }

    /**
     * Gets FEF75-85.
     * @return FEF75-85 in [L/s].
     */
    public float getFef7585_Ls() {
        return this.fef7585_Ls;
    }

    /**
     * Gets FIF25 (Maximum Inspiratory Flow at 25% of the rate of the FIVC).
     * @return FIF25 in [L/s].
     */
    public float getFif25_Ls() {
        return this.fif25_Ls;
    }

    /**
     * Gets FIF50 (Maximum Inspiratory Flow at 50% of the rate of the FIVC).
     * @return FIF50 in [L/s].
     */
    public float getFif50_Ls() {
        return this.fif50_Ls;
    }

    /**
     * Gets FIF75 (Maximum Inspiratory Flow at 75% of the rate of the FIVC).
     * @return FIF75 in [L/s].
     */
    public float getFif75_Ls() {
        return this.fif75_Ls;
    }


    /**
     * Gets TH.
     * The period in heat up phase where the blow is delayed by the subject is named as Hesitation time  which is the time period between time 0 and time of first volume.
     * @return Hesitation Time in [s].
     */
    public float getHesitationTime_s() {
        return this.hesitationTime_s;
    }

    /**
     * Gets list of Flow-Volume points.
     * @return List of {@link FvPoint FvPoints}.
     */
    public List<FvPoint> getFvPoints() {
        // Returns the live list, so changes made by a caller alter this object's flow-volume
        // curve.
        return this.fvPoints;
    }

    /**
     * Gets list of Volume-Time points.
     * @return List of {@link VtPoint VtPoints}.
     */
    public List<VtPoint> getVtPoints() {
        // Returns the live list, so changes made by a caller alter this object's volume-time
        // curve.
        return this.vtPoints;
    }


    /**
     * Internal use only.
     */
    void setTempCelsius(int tempCelsius) {
        // The setters are package-private, so only code in this package can fill a result. Each
        // one stores its argument as given, with no unit conversion or range check.
        this.tempCelsius = tempCelsius;
    }

    /**
     * Internal use only.
     */
    void setBtps(double btps) {
        this.btps = btps;
    }

    /**
     * Internal use only.
     */
    void setQualityCode(int qualityCode) {
        this.qualityCode = qualityCode;
    }


    /**
     * Internal use only.
     */
    void setFvc_L(float fvc) {
        this.fvc_L = fvc;
    }

    /**
     * Internal use only.
     */
    void setFev1_L(float fev) {
        this.fev1_L = fev;
    }

    /**
     * Internal use only.
     */
    void setPef_Ls(float pef) {
        this.pef_Ls = pef;
    }


    /**
     * Internal use only.
     */
    void setFef75_Ls(float fef75) {
        this.fef75_Ls = fef75;
    }

    /**
     * Internal use only.
     */
    void setFef2575_Ls(float fef2575) {
        this.fef2575_Ls = fef2575;
    }


    /**
     * Internal use only.
     */
    void setFet_s(float fet) {
        this.fet_s = fet;
    }

    /**
     * Internal use only.
     */
    void setFev1perc(float fev) {
        this.fev1perc = fev;
    }


    /**
     * Internal use only.
     */
    void setFev6_L(float fev6) {
        this.fev6_L = fev6;
    }

    /**
     * Internal use only.
     */
    void setFev6perc(float fev) {
        this.fev6perc = fev;
    }


    /**
     * Internal use only.
     */
    void setFev6_fvc(float fev6_fvc) {
        this.fev6_fvc = fev6_fvc;
    }


    /**
     * Internal use only.
     */
    void setFef25_Ls(float fef25) {
        this.fef25_Ls = fef25;
    }

    /**
     * Internal use only.
     */
    void setFef50_Ls(float fef50) {
        this.fef50_Ls = fef50;
    }


    /**
     * Internal use only.
     */
    void setVext_L(float vext_l) {
        this.vext_L = vext_l;
    }


    /**
     * Internal use only.
     */
    void setFivc_L(float fivc) {
        this.fivc_L = fivc;
    }

    /**
     * Internal use only.
     */
    void setFiv1_L(float fev) {
        this.fiv1_L = fev;
    }

    /**
     * Internal use only.
     */
    void setFiv1perc(float fiv1perc) {
        this.fiv1perc = fiv1perc;
    }

    /**
     * Internal use only.
     */
    void setPif_Ls(float pif) {
        this.pif_Ls = pif;
    }


    /**
     * Internal use only.
     */
    void setFev3_L(float fev3_L) {
        this.fev3_L = fev3_L;
    }

    /**
     * Internal use only.
     */
    void setFev3perc(float fev3perc) {
        this.fev3perc = fev3perc;
    }

    /**
     * Internal use only.
     */
    void setTimeToPef_s(float timeToPef_s) {
        this.timeToPef_s = timeToPef_s;
    }

    /**
     * Internal use only.
     */
    void setFev05_L(float fev05_L) {
        this.fev05_L = fev05_L;
    }

    /**
     * Internal use only.
     */
    void setFev05perc(float fev05perc) {
        this.fev05perc = fev05perc;
    }

    /**
     * Internal use only.
     */
    void setFev075_L(float fev075_L) {
        this.fev075_L = fev075_L;
    }

    /**
     * Internal use only.
     */
    void setFev075perc(float fev075perc) {
        this.fev075perc = fev075perc;
    }

    /**
     * Internal use only.
     */
    void setFev2_L(float fev2_L) {
        this.fev2_L = fev2_L;
    }

    /**
     * Internal use only.
     */
    void setFev2perc(float fev2perc) {
        this.fev2perc = fev2perc;
    }

    /**
     * Internal use only.
     */
    void setFef7585_Ls(float fef7585_Ls) {
        this.fef7585_Ls = fef7585_Ls;
    }

    /**
     * Internal use only.
     */
    void setFif25_Ls(float fif25_Ls) {
        this.fif25_Ls = fif25_Ls;
    }

    /**
     * Internal use only.
     */
    void setFif50_Ls(float fif50_Ls) {
        this.fif50_Ls = fif50_Ls;
    }

    /**
     * Internal use only.
     */
    void setFif75_Ls(float fif75_Ls) {
        this.fif75_Ls = fif75_Ls;
    }


    /**
     * Internal use only.
     */
    void setHesitationTime_s(float hesitationTime_s) {
        this.hesitationTime_s = hesitationTime_s;
    }
}
