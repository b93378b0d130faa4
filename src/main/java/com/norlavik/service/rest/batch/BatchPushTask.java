/*
 * Buffers the device pairs that were scored without a calibration, and the BSSIDs of networks the
 * map lacks, then hands them out as one JSON batch. Every method synchronizes on the instance, so
 * reports from locating threads and takeBatch from the pusher never interleave. The constructor
 * makes the newest instance the one in BatchCalibrator.instance.
 */
package com.norlavik.service.rest.batch;

import com.norlavik.model.Network;
import com.norlavik.service.AuthHelper;
import com.norlavik.util.BssidFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The collector of the running service: it keeps the reports until the {@link BatchPusher}
 * takes them as one batch.
 */
public class BatchPushTask extends BatchCalibrator {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The key joins both device names with a newline. A repeated pair replaces the earlier
     * coefficients but keeps its first position in the order.
     */
    private final Map<String, Map<String, Object>> uncalibrated = new LinkedHashMap<String, Map<String, Object>>();
    /**
     * The set drops duplicate BSSIDs and keeps them in the order they were first seen.
     */
    private final Set<Long> networks = new LinkedHashSet<Long>();

    public BatchPushTask() {
        instance = this;
    }

    @Override
    public synchronized void add(String calibrationDevice, String scanningDevice, double[] defaultCoeffs) {
        Map<String, Object> pair = new LinkedHashMap<String, Object>();
        pair.put("calibrationDevice", calibrationDevice);
        pair.put("scanningDevice", scanningDevice);
        pair.put("coefficients", defaultCoeffs);
        uncalibrated.put(calibrationDevice + "\n" + scanningDevice, pair);
    }

    @Override
    public synchronized void addNetworks(Collection<Network> networks) {
        for (Network network : networks) {
            this.networks.add(network.getBssid());
        }
    }

    /**
     * Takes the collected reports as the body of a batch upload:
     * {@code {"device": ..., "uncalibrated": [{"calibrationDevice": ..., "scanningDevice": ...,
     * "coefficients": [...]}], "networks": ["00:11:22:33:44:55", ...]}}.
     *
     * @return the body, null if nothing was collected
     */
    public synchronized String takeBatch() throws IOException {
        // Returning null lets the pusher skip writing an empty batch file.
        if (uncalibrated.isEmpty() && networks.isEmpty()) {
            return null;
        }
        List<String> bssids = new ArrayList<String>();
        for (long bssid : networks) {
            bssids.add(BssidFormatter.format(bssid));
        }
        Map<String, Object> batch = new LinkedHashMap<String, Object>();
        batch.put("device", AuthHelper.getDeviceName());
        batch.put("uncalibrated", new ArrayList<Map<String, Object>>(uncalibrated.values()));
        batch.put("networks", bssids);
        // The body is serialized before the buffers are cleared, so if writeValueAsString throws,
        // the reports stay for the next batch.
        String body = mapper.writeValueAsString(batch);
        uncalibrated.clear();
        networks.clear();
        return body;
    }
}
