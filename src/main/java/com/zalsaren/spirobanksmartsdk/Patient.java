/*
 * Holds a subject's demographics, computes the age at the test date, and builds one SpiroParameter
 * per measured quantity. From their predicted values it derives reference areas for the FVC and
 * PEF/FEV1 manoeuvres. During a real-time blow, actualPercentageOfTargetWithFlow and
 * predictedPercentageOfTargetWithFlow are fed successive flow samples and integrate them into
 * accumulators, which the shared reset clears on the first package or when flow changes sign. It
 * also draws lower and upper limit flow-volume curves from LLN and predicted values, and wraps its
 * data into QualityReport objects. The deprecated members keep integer codes and ATS 2015 quality
 * messages for older callers.
 */
package com.zalsaren.spirobanksmartsdk;

import com.zalsaren.Validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Represents a Patient
 */
public class Patient {

    /**
     * Age in fractional years at the test date, as returned by getSubjectAge.
     */
    private final double _age;
    private final double _height, _weight;
    private final Date _birthdate;
    private final Gender _gender;
    private final Ethnicity _ethnicity;
    /**
     * Running accumulators for the two real-time percentage methods. They persist between calls,
     * and reset() zeroes all of them together.
     */
    private float _totalVolumeTarget, _totalAreaTarget, _totalArea, _lastFlow, _lastFlowPredicted;
    /**
     * Divides stepValue, so a step of 10 counts as a width of 1 in every area sum.
     */
    private final float STEPVALUE_NORMALIZER = 10f;
    /**
     * Set to 0.06 times predicted PEF; the volume at which the predicted target flow peaks. For
     * example, a predicted PEF of 8 gives 0.48, which is used as 48 after scaling by 100.
     */
    private final float xPEF;
    /**
     * Reference areas computed once in the constructor from predicted values scaled by 100. They
     * are the denominators of the percentage methods.
     */
    private final float predictedAreaPefFev1, predictedAreaFvc;

    private final SpiroParameter _pefParameter_LS, _pefParameter_LMin, _fev1Parameter, _fvcParameter,
            _fev6Parameter, _fev1FvcParameter, _fef2575Parameter, _fef25Parameter, _fef50Parameter,
            _fef75Parameter, _pifParameter, _fivcParameter;

    /**
     * Set by callers and read as the percentage of the predicted area to aim for.
     * validateDifficultyValue clamps it on each actual-flow call.
     */
    public int difficultyLevel;
    
    /**
     * Creates an instance of Patient
     * @param birthDate Subject's date of birth
     * @param heightCm Subject's height in centimeters
     * @param weightKg Subject's weight in kilograms
     * @param gender Subject's gender. Use values {@code Patient.GENDER_MALE} or
     *               {@code Patient.GENDER_FEMALE}
     *               * @param ethnicity Subject's ethnic group. Use values from {@code Patient.ETHNICITY_CAUCASIAN},
     *               * {@code Patient.ETHNICITY_ARICAN_AMERICAN}, {@code Patient.ETHNICITY_NORTH_EAST_ASIAN},
     *               * {@code Patient.ETHNICITY_SOUTH_EAST_ASIAN}, {@code Patient.ETHNICITY_OTHER},
     *               * {@code Patient.ETHNICITY_NOT_DEFINED},
     */
    public Patient(Date birthDate, float heightCm, float weightKg, int gender, int ethnicity) {
        // Uses the current date as the test date, so the age is computed as of construction time.
        this(birthDate, new Date(), heightCm, weightKg, gender, ethnicity);
    }

    /**
     * Creates an instance of Patient
     * @param birthDate Subject's date of birth
     * @param testDate Date of the zalsaren test. Used for age calculation.
     * @param heightCm Subject's height in centimeters
     * @param weightKg Subject's weight in kilograms
     * @param gender Subject's gender. Use values {@code Patient.GENDER_MALE} or
     *               {@code Patient.GENDER_FEMALE}
     *               * @param ethnicity Subject's ethnic group. Use values from {@code Patient.ETHNICITY_CAUCASIAN},
     *               * {@code Patient.ETHNICITY_ARICAN_AMERICAN}, {@code Patient.ETHNICITY_NORTH_EAST_ASIAN},
     *               * {@code Patient.ETHNICITY_SOUTH_EAST_ASIAN}, {@code Patient.ETHNICITY_OTHER},
     *               * {@code Patient.ETHNICITY_NOT_DEFINED},
     */
    public Patient(Date birthDate,Date testDate, float heightCm, float weightKg, int gender, int ethnicity) {
        // Integer codes are converted to enums, and the null checks in the enum-based constructor
        // then apply to whatever fromInt returns.
        this(birthDate, testDate, heightCm, weightKg, Gender.fromInt(gender), Ethnicity.fromInt(ethnicity));
    }
    
    public Patient(Date birthDate,Date testDate, float heightCm, float weightKg, 
            Gender gender, Ethnicity ethnicity) {
        // Each required argument is checked before any field is set. Height and weight are not
        // checked.
        Validator.ensureNotNull(birthDate, "birthDate");
        Validator.ensureNotNull(testDate, "testDate");
        Validator.ensureNotNull(gender, "gender");
        Validator.ensureNotNull(ethnicity, "ethnicity");
        // Demographic fields are assigned before this is handed to SpiroParameter below, so any
        // reads through it see them already set.
        _age = getSubjectAge(birthDate, testDate);
        _height = heightCm;
        _weight = weightKg;
        _gender = gender;
        _birthdate = birthDate;
        _ethnicity = ethnicity;
        
        _pefParameter_LS = new SpiroParameter(this, ParameterCode.PEF);
        // A second PEF parameter whose measured, predicted and LLN values are multiplied by 60.
        // This gives per-minute values alongside the per-second _pefParameter_LS; for example, 8
        // becomes 480.
        _pefParameter_LMin = new SpiroParameter(this, ParameterCode.PEF);
        _pefParameter_LMin.setMeasuredValue(_pefParameter_LMin.getMeasuredValue()*60);
        _pefParameter_LMin.setPredictedValue(_pefParameter_LMin.getPredictedValue()*60);
        _pefParameter_LMin.setLlnValue(_pefParameter_LMin.getLlnValue()*60);
        _fev1Parameter = new SpiroParameter(this, ParameterCode.FEV1);
        _fvcParameter = new SpiroParameter(this, ParameterCode.FVC);
        _fev6Parameter = new SpiroParameter(this, ParameterCode.FEV6);
        _fev1FvcParameter = new SpiroParameter(this, ParameterCode.FEV1_FVC);
        _fef2575Parameter = new SpiroParameter(this, ParameterCode.FEF2575);
        _fef25Parameter = new SpiroParameter(this, ParameterCode.FEF25);
        _fef50Parameter = new SpiroParameter(this, ParameterCode.FEF50);
        _fef75Parameter = new SpiroParameter(this, ParameterCode.FEF75);
        _fivcParameter = new SpiroParameter(this, ParameterCode.FIVC);
        _pifParameter = new SpiroParameter(this, ParameterCode.PIF);

        // Predicted values are scaled by 100 and truncated to int before entering the area
        // formulas. For example, PEF 8.0, FEV1 3.5 and FVC 4.2 become 800, 350 and 420, giving a
        // PefFev1 area of 350·800·(1−0.833/2) ≈ 163333 and an FVC area of 420·800/2 = 168000.
        predictedAreaPefFev1 = getPredictedAreaPefFev1(
                (int)(_pefParameter_LS.getPredictedValue()*100),
                (int)(_fev1Parameter.getPredictedValue()*100),
                (int)(_fvcParameter.getPredictedValue()*100));
        predictedAreaFvc = getPredictedAreaFvc((int)(_pefParameter_LS.getPredictedValue()*100),
                (int)(_fvcParameter.getPredictedValue()*100));
        xPEF = (float)((0.12 * _pefParameter_LS.getPredictedValue())/2);
    }

    public Date getBirthdate() {
        return _birthdate;
    }

    public double getHeight() {
        return _height;
    }

    public double getWeight() {
        return _weight;
    }
    
    public Gender getGenderEnum() {
        return _gender;
    }
    
    public Ethnicity getEthnicity() {
        return _ethnicity;
    }

    public double getAge() {
        return _age;
    }
    
    public SpiroParameter getPefParameter_Ls() {
        return _pefParameter_LS;
    }
    
    public SpiroParameter getPefParameter_LMin() {
        return _pefParameter_LMin;
    }
    
    public SpiroParameter getFev1Parameter() {
        return _fev1Parameter;
    }
    
    public SpiroParameter getFvcParameter() {
        return _fvcParameter;
    }
    
    public SpiroParameter getFev6Parameter() {
        return _fev6Parameter;
    }
    
    public SpiroParameter getFev1FvcParameter() {
        return _fev1FvcParameter;
    }
    
    public SpiroParameter getFef2575Parameter() {
        return _fef2575Parameter;
    }
    public SpiroParameter getFef25Parameter() {
        return _fef25Parameter;
    }
    public SpiroParameter getFef50Parameter() {
        return _fef50Parameter;
    }
    public SpiroParameter getFef75Parameter() {
        return _fef75Parameter;
    }

    public SpiroParameter get_pifParameter() {
		return _pifParameter;
	}

	public SpiroParameter get_fivcParameter() {
		return _fivcParameter;
	}

	/**
	 * Integrates measured flow samples by the trapezoid rule and returns the accumulated area as a
	 * percentage of the difficulty-scaled predicted area for the current test type. Returns 0 for
	 * any type other than PefFev1, Fvc or FvcPlus.
	 */
	public float actualPercentageOfTargetWithFlow(float dataFlow, int stepValue,boolean isFirstPackage) {
        // Without a current test type there is no target, so nothing is accumulated and 0 is
        // returned.
        if (DeviceManager.getCurrentTestType() == null) return 0f;
        if (isFirstPackage)
        	reset();
        	// Runs on every call, not only the first package. A flow crossing zero (negative to
        	// non-negative, or positive to non-positive) starts a new accumulation. Because
        	// reset() is shared, this also clears the predicted-target totals.
        	if ((_lastFlow < 0 && dataFlow >= 0)||(_lastFlow > 0 && dataFlow <= 0))
        		reset();
        	
        // Trapezoid step: the mean of the previous and current samples times the normalized width.
        // For example, previous 0, current 400 and step 10 give 200·1 = 200.
        float mediumFlow = (_lastFlow + dataFlow) / 2;
        _lastFlow = dataFlow;
        float area = mediumFlow * (stepValue / STEPVALUE_NORMALIZER);
        _totalArea += area;
        float areaPercentage = 0;
        // The clamped value is written back to the public field, so callers see, for example, 0
        // turned into 100.
        this.difficultyLevel = validateDifficultyValue(this.difficultyLevel);
        switch (DeviceManager.getCurrentTestType()) {
            case PefFev1:
                // Dividing by difficulty/100 scales the target. For example, with area 163333, a
                // total of 81667 gives 50% at difficulty 100 but 100% at difficulty 50.
                areaPercentage = (_totalArea * 100) / ((predictedAreaPefFev1 * difficultyLevel) / 100);
                break;
            case Fvc:
            case FvcPlus:
                areaPercentage = (_totalArea * 100) / ((predictedAreaFvc * difficultyLevel) / 100);
                break;

        }
        return areaPercentage;
    }
	
	/**
	 * Computes the ideal flow the predicted curve would have at the accumulated volume and
	 * integrates it. It returns that area as a percentage of predictedAreaPefFev1, capped at 100
	 * and negated for negative input flow. Unlike the actual-flow method it does not check the
	 * test type, and it uses the PefFev1 area for every type.
	 */
	public float predictedPercentageOfTargetWithFlow(float dataFlow, int stepValue,boolean isFirstPackage) {
		if (isFirstPackage)
        	reset();
		double PredictedActualTargetFlow = 0;
		// Same zero-crossing rule as the actual-flow method, tracked on _lastFlowPredicted. Since
		// reset() is shared, a crossing seen by either method clears both sets of totals.
		if ((_lastFlowPredicted < 0 && dataFlow >= 0)||(_lastFlowPredicted > 0 && dataFlow <= 0))
    		reset();
		
        _lastFlowPredicted = dataFlow;
        
        // Volume advances by step/10 per sample regardless of the flow value.
        _totalVolumeTarget +=  (stepValue / STEPVALUE_NORMALIZER);
        int xPEF_cl = (int)(xPEF * 100);
        // Rising leg: flow grows linearly from 0 to predicted PEF (×100) at xPEF_cl. For example,
        // PEF 800, xPEF_cl 48 and volume 24 give 24·800/48 = 400.
        if (_totalVolumeTarget > 0 && _totalVolumeTarget <= xPEF_cl){
        	PredictedActualTargetFlow = _totalVolumeTarget * 
        								((_pefParameter_LS.getPredictedValue() * 100) / xPEF_cl);
        }else if ((_totalVolumeTarget > xPEF_cl) && (xPEF_cl <= _fev1Parameter.getPredictedValue()*100)){
        	// Falling leg: flow drops linearly to 0 at predicted FVC. For example, FVC 420 and
        	// volume 234 give 800·186/372 = 400. This branch is taken only when xPEF_cl is at most
        	// predicted FEV1×100; otherwise the flow stays 0 past xPEF.
        	PredictedActualTargetFlow = (_pefParameter_LS.getPredictedValue() * 100) * 
        			((_fvcParameter.getPredictedValue() * 100 - _totalVolumeTarget) / 
        					((_fvcParameter.getPredictedValue() * 100) - xPEF_cl));
        }
        
        // Past predicted FVC the falling leg turns negative, so it is clamped to 0 and the target
        // area stops growing.
        if (PredictedActualTargetFlow < 0)
        	PredictedActualTargetFlow = 0;
        
        float areaPercentage = areaPercentageForTargetFlow(PredictedActualTargetFlow, stepValue);
        // The target area is cumulative, so once it passes predictedAreaPefFev1 the result stays
        // at 100.
        if (areaPercentage > 100)
        	areaPercentage = 100;
        
        // The sign follows the measured flow, so samples with negative flow give a negative
        // percentage.
        if (dataFlow<0)
        	areaPercentage *=-1;
        
        return areaPercentage;
	}
	
    /**
     * Passes null as the final argument, while the overloads that take largestPriorObservedFvc_L
     * pass that value instead.
     */
    public QualityReport getQualityReport(ResultsFvc resultsFvc) {
        return new QualityReport(resultsFvc, this,null);
    }

    public QualityReport getQualityReport(ResultsFvcPlus resultsFvc) {
        return new QualityReport(resultsFvc, this,null);
    }

    public QualityReport getFvcQualityReport(AtsStandard atsStandard,
                                             int qualityCode,
                                             float lastMeasuredFvc_L,
                                             float lastMeasuredFivc_L) {
        // Builds the report from raw values rather than a results object. This overload passes
        // null where the five-value overload passes largestPriorObservedFvc_L.
        return new QualityReport(atsStandard, this, qualityCode, lastMeasuredFvc_L, lastMeasuredFivc_L,null);
    }

    public QualityReport getFvcQualityReport(AtsStandard atsStandard,
                                             int qualityCode,
                                             float lastMeasuredFvc_L,
                                             float lastMeasuredFivc_L,
                                             float largestPriorObservedFvc_L) {
        return new QualityReport(atsStandard, this, qualityCode, lastMeasuredFvc_L, lastMeasuredFivc_L,
        		                 largestPriorObservedFvc_L);
    }

    public QualityReport getPefFev1QualityReport(AtsStandard atsStandard,
                                                 int qualityCode,
                                                 int pef_cLs,
                                                 int fev1_cL,
                                                 int eVol_mL,
                                                 int pefTime_mSec) {
        // PEF/FEV1 variant built from raw integer values in the units the parameter suffixes name.
        return new QualityReport(atsStandard, this, qualityCode, pef_cLs, fev1_cL, eVol_mL, pefTime_mSec);
    }

    public QualityReport getQualityReport(ResultsFvc resultsFvc, float largestPriorObservedFvc_L) {
        return new QualityReport(resultsFvc, this, largestPriorObservedFvc_L);
    }

    public QualityReport getQualityReport(ResultsFvcPlus resultsFvc, float largestPriorObservedFvc_L) {
        return new QualityReport(resultsFvc, this, largestPriorObservedFvc_L);
    }

    public QualityReport getQualityReport(ResultsPefFev1 resultsPefFev1) {
        return new QualityReport(resultsPefFev1, this);
    }

    public QualityReport getQualityReport(ResultsVc resultsVc) {
        return new QualityReport(resultsVc, this);
    }

    public QualityReport getVcQualityReport(int qualityCode) {
        return new QualityReport(qualityCode, this);
    }
    
    /**
     * Six-point polyline from LLN values: the origin, the PEF point paired with 0.06·PEF, then PEF
     * falling by quarters while FVC rises by quarters, ending at zero with the full FVC. For
     * example, PEF LLN 6 and FVC LLN 3.2 give (6, 0.36), (4.5, 0.8), (3, 1.6), (1.5, 2.4), (0,
     * 3.2).
     */
    public List<FvPoint> getLlnCurve() {
        float pefLln = (float)_pefParameter_LS.getLlnValue();
        float fvcLln = (float)_fvcParameter.getLlnValue();
        
        List<FvPoint> points = new ArrayList<>();
        points.add(new FvPoint(0f, 0f));
        points.add(new FvPoint(pefLln, pefLln * 0.12f/2));
        points.add(new FvPoint((pefLln*3)/4, fvcLln/4));
        points.add(new FvPoint(pefLln/2, fvcLln/2));
        points.add(new FvPoint(pefLln/4, (fvcLln*3)/4));
        points.add(new FvPoint(0f, fvcLln));
        return points;
    }
    
    /**
     * Same shape as the LLN curve, but each limit is mirrored across the predicted value as 2·pred
     * − lln. For example, a predicted PEF of 8 with an LLN of 6 gives a peak of 10.
     */
    public List<FvPoint> getUlnCurve() {
        float pefPred = (float)_pefParameter_LS.getPredictedValue();
        float pefLln = (float)_pefParameter_LS.getLlnValue();
        float fvcPred = (float)_fvcParameter.getPredictedValue();
        float fvcLln = (float)_fvcParameter.getLlnValue();

        List<FvPoint> points = new ArrayList<>();
        points.add(new FvPoint(0f, 0f));
        points.add(new FvPoint(2*pefPred - pefLln, (2*pefPred - pefLln) * 0.12f/2));
        points.add(new FvPoint((2*pefPred - pefLln)*3/4, (2*fvcPred - fvcLln)/4));
        points.add(new FvPoint((2*pefPred - pefLln)/2, (2*fvcPred - fvcLln)/2));
        points.add(new FvPoint((2*pefPred - pefLln)/4, (2*fvcPred - fvcLln)*3/4));
        points.add(new FvPoint(0f, 2*fvcPred - fvcLln));
        return points;
    }
	
    private void reset() {
        // Clears the totals and last flows only when some total is non-zero. When all totals are
        // already 0, the last flows are left as they are.
        if (_totalArea != 0 || _totalVolumeTarget != 0 || _totalAreaTarget !=0) {
            _totalAreaTarget = 0;
            _totalVolumeTarget = 0;
            _totalArea = 0;
            _lastFlow = 0;
            _lastFlowPredicted = 0;
        }
    }

    /**
     * Maps 0 or negative values to the default 100 and caps values above 200. Values from 1 to 200
     * pass through unchanged.
     */
    private int validateDifficultyValue(int difficultLevel) {
        if (difficultLevel<=0){
            difficultLevel = 100;
        }else if (difficultLevel >200){
            difficultLevel = 200;
        }
       return difficultLevel;
    }

	/**
	 * Adds flow × step/10 to the target area and returns the running total as a percentage of
	 * predictedAreaPefFev1.
	 */
	private float areaPercentageForTargetFlow(double flowActualForTarget, int stepValue) {
		double area = (flowActualForTarget * stepValue) / STEPVALUE_NORMALIZER;
        _totalAreaTarget += area;
        return (_totalAreaTarget * 100) / (predictedAreaPefFev1);
	}


    /**
     * Returns completed years plus the fraction of a year since the last birthday. For example,
     * born 10 May 2000 and tested 10 Mar 2024: 23 years, last birthday 10 May 2023, 305 days, leap
     * year from March so divided by 366, giving an age of about 23.83.
     */
    private float getSubjectAge(Date BirthDate,Date DateTo){
        int YearCoefficient = 0;
        Date LastBirthDate = DateTo;
        String strLastBirthdate;
        int yearTo, monthTo, dayTo;
        int yearBirth, monthBirth, dayBirth;
        double numberofyears, lastBirthdayyear;

        Calendar cal = Calendar.getInstance();
        cal.setTime(BirthDate);

        yearBirth = cal.get(Calendar.YEAR);
        monthBirth = cal.get(Calendar.MONTH);
        dayBirth = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(DateTo);

        yearTo = cal.get(Calendar.YEAR);
        monthTo = cal.get(Calendar.MONTH);
        dayTo = cal.get(Calendar.DAY_OF_MONTH);

        numberofyears = yearTo - yearBirth;

        // The birthday has not yet come this year, so one year is dropped and the last birthday
        // falls in the previous year.
        if (monthBirth > monthTo) {
            numberofyears -= 1;
            YearCoefficient = -1;
        }

        if ((monthBirth == monthTo)) {
            if (dayBirth > dayTo){
                numberofyears -= 1;
                YearCoefficient = -1;
            }
        }

        lastBirthdayyear = yearTo + YearCoefficient;

        // Calendar months are 0-based, so 1 is added to match the MM pattern.
        monthBirth++;
        strLastBirthdate = monthBirth + "-" + dayBirth + "-" + lastBirthdayyear;

        SimpleDateFormat formattazione = new SimpleDateFormat("MM-dd-yyyy");

        // If parsing fails, LastBirthDate keeps DateTo, so the residual is 0 and only whole years
        // are returned.
        try {
            LastBirthDate = formattazione.parse(strLastBirthdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long diff = DateTo.getTime() - LastBirthDate.getTime();
        // Integer division truncates to whole days.
        long residualdays = diff / (1000 * 60 * 60 * 24);

        double DaysOfYears;
        // Gregorian leap rule. The 366 divisor applies only from March (month index above 1) of a
        // leap test year.
        boolean isLeapYear = (yearTo % 4 == 0 && yearTo % 100 != 0) || (yearTo % 400 == 0);
        if (isLeapYear){
            if (monthTo > 1){
                DaysOfYears = 366;
            }else{
                DaysOfYears = 365;
            }
        }else{
            DaysOfYears = 365;
        }
        return (float)(numberofyears + (residualdays/DaysOfYears));
    }

    private float getPredictedAreaPefFev1(int predPef_cLs, int predFev1_cL, int predFvc_cL) {
        // The cast happens before dividing, so the ratio keeps its fraction, for example 350/420 ≈
        // 0.833.
        float predFev1_Fvc_cL = (float) predFev1_cL / predFvc_cL;
        return predFev1_cL * predPef_cLs * (1 - (predFev1_Fvc_cL / 2));
    }

    private float getPredictedAreaFvc(int predPef_cLs, int predFvc_cL){
        // Triangle area under a flow that peaks at PEF over the FVC volume; for example, 420·800/2
        // = 168000.
        return (predFvc_cL * predPef_cLs) / 2f;
    }

    /**
     * Integer gender codes accepted by the int-based constructors and converted through
     * Gender.fromInt.
     */
    @Deprecated
    public final static int GENDER_MALE = 0, GENDER_FEMALE = 1;
    
    /**
     * Integer ethnicity codes accepted by the int-based constructors and converted through
     * Ethnicity.fromInt.
     */
    @Deprecated
    public final static int ETHNICITY_CAUCASIAN= 18,
                     ETHNICITY_ARICAN_AMERICAN= 19,
                     ETHNICITY_NORTH_EAST_ASIAN= 20,
                     ETHNICITY_SOUTH_EAST_ASIAN= 21,
                     ETHNICITY_OTHER= 22,
                     ETHNICITY_NOT_DEFINED= 23;
    
    /**
     * Returns an integer representing the subjects ethnicity
     * @deprecated Use getEthnicity() instead 
     */
    @Deprecated
    public int getEthnicCode() {
        return _ethnicity.value;
    }

    /**
     * Returns an integer representing the subjects gender
     * @deprecated Use getGenderEnum() instead 
     */
    @Deprecated
    public int getGender() {
        return _gender.value;
    }

    /**
     * Returns the predicted FVC value in L.
     */
    @Deprecated
    public double getFvcPredicted_L() {
        return _fvcParameter.getPredictedValue();
    }

    /**
     * Returns the predicted FEV1 value in L.
     */
    @Deprecated
    public double getFev1Predicted_L() {
        return _fev1Parameter.getPredictedValue();
    }

    /**
     * Returns the predicted FEV6 value in L.
     */
    @Deprecated
    public double getFev6Predicted_L() {
        return _fev6Parameter.getPredictedValue();
    }
    
    /**
     * Returns the predicted RATIO value in percent.
     */
    @Deprecated
    public double getFev1_FvcPredicted_perc() {
        return _fev1FvcParameter.getPredictedValue();
    }

    /**
     * Returns the predicted FEF2575 value in Ls.
     */
    @Deprecated
    public double getFef2575Predicted_Ls() {
        return _fef2575Parameter.getPredictedValue();
    }
    
    /**
     * Returns the predicted PEF value in L/m.
     */
    @Deprecated
    public double getPefPredicted_Lm() {
        return _pefParameter_LMin.getPredictedValue();
    }

    /**
     * Returns the predicted PEF value in L/s.
     */
    @Deprecated
    public double getPefPredicted_Ls() {
        return _pefParameter_LS.getPredictedValue();
    }
    
    /**
     * Returns the subjects height in cm.
     * @deprecated Use getHeight() method instead.
     */
    @Deprecated
    public double getHeigth() {
        return _height;
    }
    
    /**
     * Returns the subjects weight in kg.
     * @deprecated Use getWeight() method instead.
     */
    @Deprecated
    public double getWeigth() {
        return _weight;
    }
    
    
    /**
     * Legacy quality message constant: don't hesitate.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage}
     */
    @Deprecated
    public final static int QualityMessageDontEsitate = 0x00;
    
    /**
     * Legacy quality message constant: blow out faster.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage}
     */
    @Deprecated
    public final static int QualityMessageBlowOutFaster = 0x01;
    
    /**
     * Legacy quality message constant: blow out longer.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage}
     */
    @Deprecated
    public final static int QualityMessageBlowOutLonger = 0x02;

    /**
     * Legacy quality message constant: abrupt end.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage}
     */
    @Deprecated
    public final static int QualityMessageAbruptEnd = 0x03;
    
    /**
     * Constant for the GetQualityMessageFromResult Method to indicate the blow was ok.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage#GOOD_BLOW GOOD_BLOW}
     */
    @Deprecated
    public final static int QualityMessageGoodBlow = 0x04;

    /**
     * Legacy quality message constant: don't start too early.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage}
     */
    @Deprecated
    public final static int QualityMessageDontStartTooEarly = 0x05;
    
    /**
     * Legacy quality message constant: avoid coughing.
     * @deprecated Superceded by {@link com.zalsaren.spirobanksmartsdk.QualityMessage}
     */
    @Deprecated
    public final static int QualityMessageAvoidCoughing = 0x06;
    

    /**
     * @return The quality message according to th guidelines ATSn2015 of the blow
     * that generated the {@code ResultPefFev1} passed in parameter
     * @deprecated Superceded by {@link QualityReport}
     */
    @Deprecated
    public QualityMessage getQualityMessageFromResults(ResultsPefFev1 resultsPefFev1) {
        // Results from ATS 2019 devices get NOT_AVAILABLE. Only ATS 2015 codes are decoded here,
        // and the subject's age is passed along.
        if (resultsPefFev1.getDeviceInfo().getAtsStandard() == AtsStandard.ATS_2019) {
            return QualityMessage.NOT_AVAILABLE;
        }
        return Parser.parseAts2015PefFev1QualityMessage(resultsPefFev1.getQualityCode(),
                resultsPefFev1.getFev1_cL(),
                resultsPefFev1.geteVol_mL(),
                resultsPefFev1.getPefTime_msec(),
                _age);
    }

    /**
     * @return The quality message according to th guidelines ATSn2015 of the blow
     * that generated the {@code ResultFvc} passed in parameter
     * @deprecated Superceded by {@link QualityReport}
     */
    @Deprecated
    public QualityMessage getQualityMessageFromResults(ResultsFvc resultsFvc) {
        if (resultsFvc.getDeviceInfo().getAtsStandard() == AtsStandard.ATS_2019) {
            return QualityMessage.NOT_AVAILABLE;
        }
        return Parser.parseAts2015FvcQualityMessage(resultsFvc.getQualityCode(), _age);
    }

    /**
     * @return The quality message according to th guidelines ATSn2015 of the blow
     * that generated the {@code ResultFvc} passed in parameter
     * @deprecated Superceded by {@link QualityReport}
     */
    @Deprecated
    public QualityMessage getQualityMessageFromResults(ResultsFvcPlus resultsFvc) {
        if (resultsFvc.getDeviceInfo().getAtsStandard() == AtsStandard.ATS_2019) {
            return QualityMessage.NOT_AVAILABLE;
        }
        // For FvcPlus results the value passed is getQualityMessage() rather than a quality code.
        return Parser.parseAts2015FvcQualityMessage(resultsFvc.getQualityMessage(), _age);
    }
}
