/*
 * Sleeps the caller until the next thirtieth-of-a-second boundary counted from singleton creation,
 * and returns false if the sleep is interrupted.
 */
package com.evvivo.tools.listener;

public enum GlobalTicker {
  INSTANCE;

  public static final int TICKS_PER_SECOND = 30;

  private final long startMillis;

  GlobalTicker() {
    startMillis = System.currentTimeMillis();
  }

  public boolean syncOnNextTick() {
    final long elapsed = System.currentTimeMillis() - this.startMillis;
    // At 50 ms elapsed this gives tick 1, so the next boundary is 2*1000/30 = 66 ms and the wait
    // is 16 ms.
    final long nextTick = (elapsed * TICKS_PER_SECOND / 1000 + 1) * 1000 / TICKS_PER_SECOND;
    final long msWait = nextTick - elapsed;
    try {
      Thread.sleep(msWait);
      return true;
    } catch (InterruptedException e) {
      return false;
    }
  }
}
