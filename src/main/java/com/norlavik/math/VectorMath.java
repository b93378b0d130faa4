package com.norlavik.math;

/**
 * Vector arithmetic on double arrays.
 */
public class VectorMath {

	/**
	 * The squared Euclidean distance of two vectors of the same length.
	 */
	public double squaredDistance(double[] a, double[] b) {
		if (a.length != b.length)
			throw new IllegalArgumentException("vectors differ in length: " + a.length + " and " + b.length);
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return sum;
	}
}
