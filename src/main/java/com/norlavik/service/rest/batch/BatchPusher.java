/*
 * Runs push on one daemon thread at a fixed delay. Each push takes the collector's batch and
 * writes it to a file under files/batches, with a client's licence key on its first line. It then
 * tries to send every kept file in name order. sendKept is static and synchronized on the class,
 * so its runs never overlap. It ends by enabling or disabling the ConnectivityReceiver component
 * depending on whether any file was left.
 */
package com.norlavik.service.rest.batch;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.RestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the collected batch every push interval. A batch that cannot be sent is kept as a file
 * and the {@link ConnectivityReceiver} is switched on, so that {@link RestBatchService} sends it
 * once the network is back.
 */
public class BatchPusher {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final Context context;
    private final RestClient restClient;
    /**
     * This is null while stopped, and start and stop use it as the running flag.
     */
    private ScheduledExecutorService scheduler;
    /**
     * This is the handle of the current periodic push, and it is replaced when the interval
     * changes.
     */
    private ScheduledFuture<?> pushing;
    /**
     * The interval is in milliseconds, so 1,800,000 is 30 minutes.
     */
    private long pushInterval = 1800000;

    public BatchPusher(Context context, RestClient restClient) {
        this.context = context.getApplicationContext();
        this.restClient = restClient;
    }

    public synchronized void start() {
        // Calling start again while it is running does nothing, so only one scheduler ever exists.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "BatchPusher");
                    // As a daemon thread, the pusher does not keep the process's JVM alive.
                    thread.setDaemon(true);
                    return thread;
                }
            });
            schedule();
        }
    }

    public synchronized void stop() {
        if (scheduler != null) {
            // shutdownNow also interrupts a push that is in progress.
            scheduler.shutdownNow();
            scheduler = null;
            pushing = null;
        }
    }

    public synchronized void setPushInterval(int pushInterval) {
        // Zero, negative and unchanged intervals are ignored.
        if (pushInterval <= 0 || pushInterval == this.pushInterval) {
            return;
        }
        this.pushInterval = pushInterval;
        if (scheduler != null) {
            // cancel(false) lets a running push finish. The new schedule's first push comes one
            // full new interval from now.
            pushing.cancel(false);
            schedule();
        }
    }

    private void schedule() {
        // With a fixed delay, each wait counts from the end of the previous push, so slow uploads
        // never stack up.
        pushing = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                push();
            }
        }, pushInterval, pushInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the batch collected so far, and the batches kept from earlier failures.
     */
    void push() {
        BatchCalibrator calibrator = BatchCalibrator.instance;
        // Only BatchPushTask can hand out a batch, so with any other collector, or none, nothing
        // is sent.
        if (!(calibrator instanceof BatchPushTask)) {
            return;
        }
        Iterator<ClientSession> sessions = Worker.clients.values().iterator();
        // With no client session there is no licence key to file the batch under, so the reports
        // stay in the collector.
        if (!sessions.hasNext()) {
            return;
        }
        // The key comes from whichever session the map's iterator yields first.
        ClientSession client = sessions.next();
        try {
            String batch = ((BatchPushTask) calibrator).takeBatch();
            if (batch != null) {
                // The batch is written to disk before sending, so a failed upload is retried from
                // the file.
                keep(context, client.licenseKey, batch);
            }
        } catch (IOException e) {
            logger.warn("could not write batch", e);
            // Files kept from earlier runs are not sent in this round.
            return;
        }
        sendKept(context, restClient);
    }

    private static File batchDir(Context context) {
        return new File(context.getFilesDir(), "batches");
    }

    private static void keep(Context context, String licenseKey, String batch) throws IOException {
        File dir = batchDir(context);
        dir.mkdirs();
        // The name starts with the time in milliseconds, so sorting by name yields oldest first.
        // The nanoTime part separates files written in the same millisecond.
        File file = new File(dir, System.currentTimeMillis() + "-" + System.nanoTime() + ".json");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write(licenseKey + "\n" + batch);
        } finally {
            out.close();
        }
    }

    /**
     * Sends the kept batches, oldest first. The connectivity receiver stays on while any is left.
     */
    static synchronized void sendKept(Context context, RestClient restClient) {
        // This is null when the batches folder has never been created.
        File[] files = batchDir(context).listFiles();
        boolean left = false;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    String licenseKey;
                    StringBuilder batch = new StringBuilder();
                    try {
                        // The first line is the licence key and the rest is the body. Each body
                        // line gets a newline back, so the body ends with one extra newline, which
                        // JSON ignores.
                        licenseKey = in.readLine();
                        String line;
                        while ((line = in.readLine()) != null) {
                            batch.append(line).append('\n');
                        }
                    } finally {
                        in.close();
                    }
                    // A status outside 2xx arrives as HttpResponseException, an IOException, so a
                    // rejected batch is treated like a network failure.
                    restClient.send(new ClientSession(null, licenseKey), new BatchRequest(batch.toString()));
                    // The file is removed only after the server has accepted it.
                    file.delete();
                } catch (IOException e) {
                    logger.debug("batch not sent: " + e);
                    left = true;
                    // Stopping at the first failure keeps the order, and the newer files wait
                    // behind it.
                    break;
                }
            }
        }
        // The receiver is enabled only while a file is left. DONT_KILL_APP keeps the running
        // process alive through the change.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class),
                left ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
