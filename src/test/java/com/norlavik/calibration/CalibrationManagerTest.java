package com.norlavik.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;
import com.norlavik.model.Device;
import com.norlavik.model.Network;
import com.norlavik.service.CalibrationStore;
import com.norlavik.service.rest.batch.BatchCalibrator;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationManagerTest {

	/** The service's calibration store, held in memory. */
	static class MemoryStore extends CalibrationStore {
		/**
		 * Package-private so a test can read back exactly what was written.
		 */
		String json;

		MemoryStore(String json) {
			// Reads and writes go to the json field instead.
			super(null);
			this.json = json;
		}

		@Override
		public String read() { return json; }

		@Override
		public void write(String json) { this.json = json; }
	}

	static Calibration calibration(String calibrationDevice, String scanningDevice, double offset) {
		Calibration calibration = new Calibration();
		calibration.setFromDevice(new Device(calibrationDevice));
		calibration.setDevice(new Device(scanningDevice));
		// Nine raw coefficients with the offset first, so a fetched offset of 4.5 is easy to tell
		// apart from the defaults, which start with 1.
		calibration.setRawCalibration(new double[] { offset, 1, 0, 0, 0, 0, 0, 0, 0 });
		return calibration;
	}

	@Test
	public void fetchedCalibrationIsUsedForItsOwnPair() throws Exception {
		final Calibration fetched = calibration("live:a", "map:b", 4.5);
		CalibrationManager manager = CalibrationManager.INSTANCE;
		// The manager outlives the service, and so may hold the one fetch of an earlier test.
		Field fetchStarted = CalibrationManager.class.getDeclaredField("fetchStarted");
		fetchStarted.setAccessible(true);
		// Cleared so that this test's first call starts its own fetch.
		fetchStarted.set(manager, false);
		// The store starts empty: read returns null.
		manager.setCache(new CalibrationCacheImpl(new MemoryStore(null)));
		manager.setBatchCalibrator(new BatchCalibrator() {
			public void add(String calibrationDevice, String scanningDevice, double[] defaultCoeffs) { }
			public void addNetworks(Collection<Network> networks) { }
		});
		manager.setRestFetcher(new CalibrationFetcher() {
			public Calibration[] fetchCalibrations(String calibrationDevice, String scanningDevice) {
				return new Calibration[] { fetched };
			}

			public ListenableFuture<Calibration[]> fetchCalibrationsAsync(String calibrationDevice, String scanningDevice) {
				// The future is already complete, so its result is ready by the next call without
				// any waiting.
				return Futures.immediateFuture(fetchCalibrations(calibrationDevice, scanningDevice));
			}
		});
		double[] defaults = { 1, 1, 0, 0, 0, 0, 0, 0, 0 };
		// Nothing is cached yet, so the defaults come back, and this call starts the single fetch.
		assertArrayEquals(defaults, manager.getCoefficients("live:a", "map:b", defaults), 0);
		// The finished fetch is taken up by the next call, which is for another pair.
		assertArrayEquals(defaults, manager.getCoefficients("live:c", "map:d", defaults), 0);
		// Only on the third call does the a:b pair get the fetched coefficients.
		assertArrayEquals(fetched.getRawCalibration(), manager.getCoefficients("live:a", "map:b", defaults), 0);
	}

	@Test
	public void unreadableStoreIsNotOverwritten() {
		// The text ends before its object and array are closed, so it cannot be parsed.
		String unreadable = "[{\"fromDevice\":{\"name\":\"live:a\"}";
		MemoryStore store = new MemoryStore(unreadable);
		new CalibrationCacheImpl(store).saveCalibrations(new Calibration[] { calibration("live:c", "map:d", 2) });
		// Writing only the new calibration would have replaced everything held in the store.
		assertEquals(unreadable, store.json);
	}
}
