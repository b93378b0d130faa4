/*
 * Keeps calibrations as one JSON array in a CalibrationStore and answers lookups from it. Each
 * call reads and parses the whole store afresh. saveCalibrations merges incoming entries into the
 * sorted stored array and writes it all back, while findCalibrations filters the stored array by
 * device names. Matching and order rest on Calibration's natural ordering, because sorting and
 * binary search run on it. resizeArray supplies the one-slot growth used when an entry is added.
 */
package com.norlavik.calibration;

import com.norlavik.model.Calibration;
import com.norlavik.model.Device;
import com.norlavik.service.CalibrationStore;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationCacheImpl implements CalibrationCache {

	private static Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	private final CalibrationStore store;

	public CalibrationCacheImpl(CalibrationStore store) {
		this.store = store;
	}

	/**
	 * Never returns null. Missing content and a JSON null give an empty array; content that can't
	 * be read or parsed throws, so a save doesn't overwrite the stored entries.
	 */
	private Calibration[] loadCalibrations() throws IOException {
		Calibration[] calibrationsFromFile;
		try {
			String content = store.read();
			if (content == null) {
				calibrationsFromFile = new Calibration[0];
			} else {
				ObjectMapper mapper = new ObjectMapper();
				calibrationsFromFile = mapper.readValue(content, Calibration[].class);

				if (calibrationsFromFile == null) {
					calibrationsFromFile = new Calibration[0];
				}
			}
		} catch (Exception e) {
			throw new IOException("stored calibrations unreadable", e);
		}
		return calibrationsFromFile;
	}

	/**
	 * Keeps the runtime array type of original. For example, growing a Calibration[] of length 3
	 * to 4 gives a Calibration[] with the three entries copied and a null last slot, and a shorter
	 * length drops the tail.
	 */
	public static <T> T[] resizeArray(T[] original, int newLength) {
		return (T[]) resizeArray(original, newLength, original.getClass());
	}

	public static <T, U> T[] resizeArray(U[] original, int newLength, Class<? extends T[]> resultType) {
		T[] resized;
		// Object[] is built directly, and any other type goes through reflection on its component
		// type, so the cast to T[] holds at runtime.
		if (resultType.equals(Object[].class)) {
			resized = (T[]) new Object[newLength];
		} else {
			resized = (T[]) Array.newInstance(resultType.getComponentType(), newLength);
		}
		System.arraycopy(original, 0, resized, 0, Math.min(original.length, newLength));
		return resized;
	}

	@Override
	public void saveCalibrations(Calibration[] deviceCalibrations) {
		try {
			Calibration[] calibrationsFromFile = loadCalibrations();
			// binarySearch needs a sorted array, and without this sort its results would be
			// undefined.
			Arrays.sort(calibrationsFromFile);

			for (Calibration calibration : deviceCalibrations) {
				int rv = Arrays.binarySearch(calibrationsFromFile, calibration);
				// A negative result means no stored entry compares equal, so the entry is appended
				// and the array is re-sorted to keep later searches valid. If deviceCalibrations
				// holds two equal entries, the later one replaces the earlier.
				if (rv < 0) {
					logger.debug("Adding device {} to the cache.", calibration);
					calibrationsFromFile = resizeArray(calibrationsFromFile, calibrationsFromFile.length + 1);
					calibrationsFromFile[calibrationsFromFile.length - 1] = calibration;
					Arrays.sort(calibrationsFromFile);
				} else {
					logger.debug("Replacing device {} in the cache at position {}.", calibration, rv);
					calibrationsFromFile[rv] = calibration;
				}
			}
			ObjectMapper mapper = new ObjectMapper();
			store.write(mapper.writeValueAsString(calibrationsFromFile));

		} catch (IOException e) {
			logger.error("Error while writing. ", e);
		}
	}

	@Override
	public Calibration[] findCalibrations(String calibrationDevice, String fromDevice) {
		Calibration[] allCalibrations;
		try {
			allCalibrations = loadCalibrations();
		} catch (IOException e) {
			allCalibrations = new Calibration[0];
		}
		Calibration[] result = allCalibrations;
		// With both names null, every stored entry is returned, and with any name given but no
		// match, an empty array is returned.
		if (calibrationDevice != null || fromDevice != null) {
			if (calibrationDevice != null && fromDevice != null) {
				// The probe carries calibrationDevice as its fromDevice and fromDevice as its
				// device, the same mapping the single-name branches below check against.
				Calibration lookingFor = new Calibration();
				lookingFor.setFromDevice(new Device(calibrationDevice));
				lookingFor.setDevice(new Device(fromDevice));
				Arrays.sort(allCalibrations);
				int rv = Arrays.binarySearch(allCalibrations, lookingFor);
				if (rv >= 0) {
					return new Calibration[] { allCalibrations[rv] };
				}
			} else if (calibrationDevice != null && fromDevice == null) {
				List<Calibration> l = new ArrayList<Calibration>();
				for (Calibration calibration : allCalibrations) {
					if (calibrationDevice.equals(calibration.getFromDevice().getName())) {
						l.add(calibration);
					}
				}
				if (!l.isEmpty()) {
					return l.toArray(new Calibration[0]);
				}
			} else if (calibrationDevice == null && fromDevice != null) {
				List<Calibration> l = new ArrayList<Calibration>();
				for (Calibration calibration : allCalibrations) {
					if (fromDevice.equals(calibration.getDevice().getName())) {
						l.add(calibration);
					}
				}
				if (!l.isEmpty()) {
					return l.toArray(new Calibration[0]);
				}
			}
			result = new Calibration[0];
		}

		return result;
	}

}
