package com.norlavik.service.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * The calibrations of a device pair: {@code GET <base>/calibrations?calibrationDevice=<name>
 * &scanningDevice=<name>}; a parameter that is null is left out (both left out: all
 * calibrations). The answer is a JSON array of calibrations
 * {@code [{"fromDevice": {"name": ...}, "device": {"name": ...}, "rawCalibration": [c0, ..., c8]}]},
 * 404 when there are none.
 */
public class CalibrationRequest extends RestClient.Request<String> {

    private final String calibrationDevice;
    private final String toDevice;

    public CalibrationRequest(String calibrationDevice, String toDevice, RestClient.Request.ResultListener<String> listener) {
        super(listener);
        this.calibrationDevice = calibrationDevice;
        this.toDevice = toDevice;
    }

    @Override
    protected String getPath() {
        StringBuilder path = new StringBuilder("/calibrations");
        char separator = '?';
        if (calibrationDevice != null) {
            path.append(separator).append("calibrationDevice=").append(encode(calibrationDevice));
            separator = '&';
        }
        if (toDevice != null) {
            path.append(separator).append("scanningDevice=").append(encode(toDevice));
        }
        return path.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String parse(HttpURLConnection connection) throws IOException {
        return RestClient.readBody(connection);
    }
}
