/*
 * Numeric helpers. One evaluates a polynomial of degree up to eight from coefficients listed
 * lowest degree first. The other fills a Statistic with the count, mean and population variance of
 * its measurement strengths, optionally scaled.
 */
package com.norlavik.util;

import com.norlavik.model.Measurement;
import com.norlavik.model.Statistic;

import java.util.Set;

public class StatisticsHelper {
	/**
     * Pads the coefficients with zeros to a length of nine.
     * @param coefficients the polynomial coefficients, lowest degree first
     */
    public static double[] padCoefficients(double[] coefficients) {
        double[] ret;
        
        // Null and length-nine arrays are returned as they are, not copied. Shorter arrays are
        // copied and zero-filled, and longer ones make arraycopy throw IndexOutOfBoundsException.
        if (coefficients == null || coefficients.length == 9) {
            ret = coefficients;
        } else {
            ret = new double[9];
            System.arraycopy(coefficients, 0, ret, 0, coefficients.length);
        }
        return ret;
    }

    public static double evaluatePolynomial(double x,double[] coefficients) {
        double y = 0.0;
        // Null coefficients pass the padding unchanged and then fail at the first index with
        // NullPointerException.
        double[] coefficients2 = padCoefficients(coefficients);

        double x0 = Math.pow(x, 0);
        double x1 = Math.pow(x, 1);
        double x2 = Math.pow(x, 2);
        double x3 = Math.pow(x, 3);
        double x4 = Math.pow(x, 4);
        double x5 = Math.pow(x, 5);
        double x6 = Math.pow(x, 6);
        double x7 = Math.pow(x, 7);
        double x8 = Math.pow(x, 8);

        // Example: coefficients {1, 2, 3} at x = 2 are padded to nine entries and give 1 + 4 + 12
        // = 17.
        y += coefficients2[0] * x0;
        
        y += coefficients2[1] * x1;
        
        // Zero coefficients of degree two and higher are skipped, so a power that overflows to
        // infinity adds nothing instead of turning 0 * infinity into NaN. Degrees zero and one are
        // always added.
        if (coefficients2[2] != 0) {
            y += coefficients2[2] * x2;
        }
        if (coefficients2[3] != 0) {
            y += coefficients2[3] * x3;
        }
        if (coefficients2[4] != 0) {
            y += coefficients2[4] * x4;
        }
        if (coefficients2[5] != 0) {
            y += coefficients2[5] * x5;
        }
        if (coefficients2[6] != 0) {
            y += coefficients2[6] * x6;
        }
        if (coefficients2[7] != 0) {
            y += coefficients2[7] * x7;
        }
        if (coefficients2[8] != 0) {
            y += coefficients2[8] * x8;
        }
        return y;

    }
    

    public static void computeStatistics(Statistic statistic) {
        // Uses a factor of 1.0, so the unsupported-case exception never fires here.
        computeStatisticsScaled(statistic, 1.0);
    }
    
    
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(
            new Object() {}.getClass().getEnclosingClass()
        );
    
    /**
     * Computes amount, mean and variance of the measured strengths, multiplied by scaleFactor.
     * A scale factor other than 1.0 is not supported for more than one measurement.
     * @param statistic
     * @param scaleFactor
     */
    public static synchronized void computeStatisticsScaled(Statistic statistic, double scaleFactor) {
        Set<Measurement> measurements = statistic.getMeasurements();
        // An empty set returns before any setter runs, leaving the statistic's old values in
        // place.
        if (measurements.isEmpty())
            return;
        

        statistic.setAmount(measurements.size());
        
        double mean = 0;
        for (Measurement measurement : measurements) {
            mean += measurement.getStrength() * scaleFactor;
        }
        mean = mean / measurements.size();
        statistic.setMean(mean);
        
        double variance = 0;
        for (Measurement measurement : measurements) {
            // Reads the mean back through getMean, so it uses whatever value setMean stored.
            variance += ((statistic.getMean() - measurement.getStrength() * scaleFactor) * (statistic.getMean() - measurement.getStrength() * scaleFactor));
        }
        // Divides by n, not n - 1, which gives the population variance. Example: strengths -50 and
        // -60 at scale 1 give a mean of -55 and a variance of (25 + 25) / 2 = 25.
        variance = variance / measurements.size();
        statistic.setVariance(variance);
        
        // The check comes after the setters, so the statistic is already updated when
        // UnsupportedOperationException is thrown. A single measurement is allowed at any scale
        // and gives a mean of strength * scaleFactor and a variance of 0.
        if (measurements.size() > 1 && scaleFactor != 1.0) {
            throw new UnsupportedOperationException();
        }
        
        
        
    }
}
