/*
 * Filters a stream one sample at a time with a finite impulse response. The constructor keeps the
 * given coefficient array as the impulse response and allocates a zeroed circular delay line of
 * the same length. Each getOutputSample call stores the newest sample there and returns the
 * weighted sum of the latest samples.
 */
package com.zalsaren.spirobanksmartsdk;

class FirFilter
    {
        FirFilter(double[] coefs)
        {
            length = coefs.length;
            impulseResponse = coefs;
            delayLine = new double[length];
        }

        /**
         * Coefficient i weights the sample from i calls ago, walking the ring backwards from count
         * with wrap-around; e.g. with length 3 and count 0, slots 0, 2, 1 meet coefficients 0, 1,
         * 2. Until length samples have arrived, the zeroed slots act as earlier input.
         */
        double getOutputSample(double inputSample)
        {
            delayLine[count] = inputSample;

            double outputVal = 0;

            int index = count;

            for (int i = 0; i < length; i++)
            {
                outputVal += impulseResponse[i] * delayLine[index--];
                if (index < 0)
                {
                    index = length - 1;
                }
            }

            if (++count >= length)
            {
                count = 0;
            }

            return outputVal;
        }

        private final int length;
        private final double[] impulseResponse;
        private final double[] delayLine;
        private int count = 0;

        static final double FIR_COEF_1[] = { -0.010474, 0.012522, -0.012399, -0.025656, -0.027342,
                -0.018518, -0.005357, 0.002067, -0.002426, -0.014666,
                -0.023019, -0.019138, -0.006696, 0.001282, -0.004940,
                -0.021102, -0.031708, -0.024956, -0.005925, 0.006260,
                -0.003392, -0.028898, -0.045892, -0.034114, -5.737913e-05,
                0.023755, 0.006826, -0.046083, -0.088589, -0.064550,
                0.044087, 0.193297, 0.300243, 0.300243, 0.193297,
                0.044087, -0.064550, -0.088589, -0.046083, 0.006826,
                0.023755, -5.737913e-05, -0.034114, -0.045892, -0.028898,
                -0.003392, 0.006260, -0.005925, -0.024956, -0.031708,
                -0.021102, -0.004940, 0.001282, -0.006696, -0.019138,
                -0.023019, -0.014666, -0.002426, 0.002067, -0.005357,
                -0.018518, -0.027342, -0.025656, -0.012399, 0.012522,
                -0.010474 };
}
