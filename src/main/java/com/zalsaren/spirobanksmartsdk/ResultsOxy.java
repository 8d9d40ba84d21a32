package com.zalsaren.spirobanksmartsdk;

/**
 * Oximetry measurement results.
 * The class holds all fields measured by the spirobank smart spirometer.
 */
public class ResultsOxy {

    /**
     * All fields are final and set once in the constructor, so an instance never changes. Means
     * are float while minimum and maximum are whole numbers.
     */
    private final float 	_spO2_mean;
    private final int		_spO2_max;
    private final int		_spO2_min;

    private final float 	_heartRate_mean;
    private final int		_heartRate_max;
    private final int		_heartRate_min;


    /**
     * Internal use only.
     */
    protected ResultsOxy(float spO2_mean, int spO2_max, int spO2_min, float heartRate_mean, int heartRate_max, int heartRate_min)
    {
        // Values are stored exactly as passed in. Nothing here checks that min ≤ mean ≤ max.
        _spO2_mean = spO2_mean;
        _spO2_max = spO2_max;
        _spO2_min = spO2_min;

        _heartRate_mean = heartRate_mean;
        _heartRate_max = heartRate_max;
        _heartRate_min = heartRate_min;
    }


    /**
     * Gets oxygen saturation (SPO2) - Mean.
     * @return SPO2 Mean.
     */
    public float getSpO2_mean() { return _spO2_mean; }

    /**
     * Gets oxygen saturation (SPO2) - Max.
     * @return SPO2 Max.
     */
    public int getSpO2_max() { return _spO2_max; }

    /**
     * Gets oxygen saturation (SPO2) - Min.
     * @return SPO2 Min.
     */
    public int getSpO2_min() { return _spO2_min; }


    /**
     * Gets heart rate - Mean.
     * @return Heart Rate Mean.
     */
    public float getHeartRate_mean() { return _heartRate_mean; }

    /**
     * Gets heart rate - Max.
     * @return Heart Rate Max.
     */
    public int getHeartRate_max() { return _heartRate_max; }

    /**
     * Gets heart rate - Min.
     * @return Heart Rate Min.
     */
    public int getHeartRate_min() { return _heartRate_min; }
}
