package com.evvivo.tools.listener;

/**
 * Smooths each sensor axis toward new readings. The further a reading is from the last value, the
 * larger the step taken toward it.
 */
public class DynamicAlphaFilter {
  private final int alpha;

  public DynamicAlphaFilter(int alpha) throws IllegalArgumentException {
    if (alpha < 1 || alpha > 360) {
      throw new IllegalArgumentException("Alpha need to be between 1 and 360");
    }
    this.alpha = alpha;
  }

  public void getFiltered(float[] value, float[] filtered) throws IllegalArgumentException {
    float fac;
    for (int i = 0; i < value.length; i++) {
      // With alpha 25 and a gap of 5, the factor is 0.2, so the value moves 1 toward the reading.
      // A gap of 25 or more jumps straight to it. filtered must be at least as long as value.
      fac = (Math.abs(value[i] - filtered[i]) / alpha);
      if (fac >= 1) {
        filtered[i] = value[i];
      } else {
        filtered[i] += fac * (value[i] - filtered[i]);
      }
    }
  }
}
