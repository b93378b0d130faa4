package com.norlavik.service.rest.batch;

import com.norlavik.model.Network;

import java.util.Collection;

/**
 * Collects what locating came across that the server should know of: device pairs without a
 * calibration and networks the loaded map does not have.
 */
public abstract class BatchCalibrator {

    /**
     * The collector of the running service.
     */
    public static volatile BatchCalibrator instance;

    /**
     * Reports a device pair that was scored with default coefficients.
     */
    public abstract void add(String calibrationDevice, String scanningDevice, double[] defaultCoeffs);

    /**
     * Reports networks seen live that the loaded map does not have.
     */
    public abstract void addNetworks(Collection<Network> networks);
}
