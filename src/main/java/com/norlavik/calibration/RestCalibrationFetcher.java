/*
 * Fetches calibrations from the REST service through Worker's shared client, using the first
 * registered client session. The blocking call parses the JSON reply into Calibration[], turns a
 * 404 or a JSON null into an empty array and rethrows other failures unchecked. The asynchronous
 * call runs the same method on Worker.executor, so its failures surface from the future's get as
 * an ExecutionException.
 */
package com.norlavik.calibration;

import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.CalibrationRequest;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.client.HttpResponseException;
import org.codehaus.jackson.map.ObjectMapper;

public final class RestCalibrationFetcher implements CalibrationFetcher {

	@Override
	public Calibration[] fetchCalibrations(String calibrationDevice, String toDevice) {
		try {
			Calibration[] deviceCalibrations = null;
			try {
				final CalibrationRequest request = new CalibrationRequest(calibrationDevice, toDevice, null);
				// With no registered session, next() throws, and that failure is rethrown like any
				// other.
				ClientSession clientSession = Worker.clients.values().iterator().next();
				String responseBody = Worker.restClient.send(clientSession, request);
				ObjectMapper mapper = new ObjectMapper();
				deviceCalibrations = mapper.readValue(responseBody, Calibration[].class);
				if (deviceCalibrations == null) {
					deviceCalibrations = new Calibration[0];
				}
			} catch (Exception e) {
				if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404) {
					deviceCalibrations = new Calibration[0];
				} else {
					// Only the message is kept, and the original exception is not attached as the
					// cause.
					throw new IOException(e.getMessage());
				}
			}

			return deviceCalibrations;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public ListenableFuture<Calibration[]> fetchCalibrationsAsync(final String calibrationDevice, final String toDevice) {
		return Worker.executor.submit(new Callable<Calibration[]>() {
			public Calibration[] fetch() {
				return fetchCalibrations(calibrationDevice, toDevice);
			}

			public Calibration[] call() throws Exception {
				return fetch();
			}
		});
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable is thrown unchanged, and the
		// return type only lets callers write throw.
		throw (T) thrown;
	}

}
