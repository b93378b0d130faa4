package com.norlavik.locater;

/**
 * periodically triggers a scanner object for receiving live fingerprints measured in realworld and
 * calculates a similarity score by comparing the new scan results agains the fingerprints data of
 * the map.
 */
public class PollingLocater extends BaseLocater {

	/**
	 * The value is volatile, so a new interval set from another thread applies from the next
	 * cycle. The default is 400 ms; LocatingTask sets its own.
	 */
	private volatile int sleepInterval = 400;

	public PollingLocater(BaseLocater.LocaterOptions options, FingerprintSource referenceData,
		FingerprintSource liveData) {
		super(options, referenceData, liveData);
	}

	public void setSleepInterval(int sleepInterval) {
		this.sleepInterval = sleepInterval;
	}

	@Override
	protected void locate() throws InterruptedException {
		// One cycle is just this sleep. An interrupt here ends the locater.
		Thread.sleep(sleepInterval);
	}
}
