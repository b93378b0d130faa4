/*
 * Measures the gap between two values as their absolute difference raised to a fixed exponent, 2.0
 * by default; LocatingTask uses 1.5, so a gap of 4 gives 8.
 */
package com.norlavik.locater;

public class PowerDistanceFunction implements DistanceFunction {

	private static final long serialVersionUID = -3451349580639761863L;
	private final double exponent;
	
	public PowerDistanceFunction() {
		this(2.0);
	}
	
	public PowerDistanceFunction(double exponent) {
		this.exponent = exponent;
	}

	@Override
	public double distance(double a, double b) {
		return Math.pow(Math.abs(a - b), exponent);
	}
	
	@Override
	public String toString()
	{
	  return getClass().getSimpleName() + " [" + exponent + "]"; 
	}
}
