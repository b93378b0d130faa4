/*
 * Turns Android WiFi scans into packets for a single registered consumer. A background thread
 * starts scans and sleeps three times the current delay. Each SCAN_RESULTS_AVAILABLE broadcast
 * hands the results to a task on Worker.executor. That task emits any pending priority change, one
 * WifiPacket per access point and then a SCAN_FINISHED packet, waits the delay and starts the next
 * scan. route sets the delay from the requested priority and interrupts the thread so the new
 * delay applies at once. start and stop announce PRODUCER_ARRIVED and PRODUCER_LEFT and add or
 * remove this source as a WifiService listener.
 */
package com.norlavik.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.google.common.base.Preconditions;
import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketHandler;
import com.norlavik.service.AuthHelper;
import com.norlavik.service.Worker;
import com.norlavik.util.BssidParser;
import com.norlavik.util.DeviceId;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiMetaPacket;
import com.norlavik.wifi.packets.WifiPacket;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class WifiSource implements WifiListener {
    
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(
            new Object() {
            }.getClass().getEnclosingClass());
    
    private WifiManager wifiManager;
    /**
     * The single packet sink, set by register and cleared by unregister. Every send checks it for
     * null because result tasks run on executor threads.
     */
    private volatile PacketHandler<Packet, ProducerPacket> consumer;
    /**
     * Set by route and taken by the next result task, so each change is announced once, ahead of
     * that batch's wifi packets.
     */
    private final AtomicReference<EventProtos.TaskRequest.Priority> pendingPriority = new AtomicReference<EventProtos.TaskRequest.Priority>();
    /**
     * start replaces the thread only when there is none or it has died; stop leaves the finished
     * thread in place.
     */
    private volatile WifiScanThread scannerThread;
    private final long deviceId;
    /**
     * Delay in milliseconds between the end of one result batch and the next scan; the scanner
     * thread waits three times this. It is volatile so both threads see the values route writes.
     */
    private volatile int sleepBetweenScans;
    
    private final Context context;
    
    private class WifiScanThread extends Thread {
        /**
         * Only stop clears it; the loop checks it after each sleep or interrupt.
         */
        private volatile boolean running;
        public WifiScanThread() {
            super("wifiScannerThread");
            running = true;
        }

        @Override
        public void run() {
            // The receiver is registered for the thread's lifetime and unregistered after the loop
            // ends, so stop's join also waits for the unregistration.
            Worker.getAppContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            log.debug("Started WifiSourceThread");
            while (running) {
                // WiFi is switched back on before each scan if it was turned off.
                if (!wifiManager.isWifiEnabled()) {
                    log.info("enabling Wifi");
                    wifiManager.setWifiEnabled(true);
                }
                log.debug("Triggering scan WifiSourceThread");
                wifiManager.startScan();
                try {                  
                    // Interrupts from route and stop end this sleep early, and the loop then scans
                    // again or exits depending on running. Example: a 500 ms delay gives a 1500 ms
                    // wait, and the 60000000 ms delay gives 180000000 ms.
                    Thread.sleep(sleepBetweenScans * 3);
                } catch (InterruptedException e) {
                    log.debug("Was interrupted WifiSourceThread");
                    // ignore
                }
            }
            Worker.getAppContext().unregisterReceiver(scanReceiver);
        }
    }
    
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        
        // Only the newest result task is kept. Cancelling the previous one interrupts it, so it
        // returns at its sleep without starting another scan.
        private Future<?> scanTask;
        
        @Override
        public void onReceive(Context c, Intent intent) {
            // Results are read on the broadcast thread and captured for the task. A null list
            // skips all packets but still schedules the next scan.
            final List<ScanResult> results = wifiManager.getScanResults();
            if (scanTask != null) {
                scanTask.cancel(true);
            }
            scanTask = Worker.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if(results != null){
                        EventProtos.TaskRequest.Priority priority = pendingPriority.getAndSet(null);
                        if (priority != null) {
                            ProducerPacket producerPacket = new ProducerPacket(priority);
                            producerPacket.setProducer(deviceId);
                            log.debug("Finished changing priority to " + priority);
                            if (consumer != null)
                                consumer.handle(producerPacket);
                        }
                        for (ScanResult sr: results) {
                            int channel = ChannelMapper.toChannel(sr.frequency);
                            log.debug("RESULT ", sr.SSID);
                            // Each packet takes its own currentTimeMillis, so timestamps within
                            // one batch can differ slightly.
                            WifiPacket wifiPacket = new WifiPacket(deviceId, AuthHelper.getSourceName(), System.currentTimeMillis(), BssidParser.parseBssid(sr.BSSID), sr.level);
                            wifiPacket.setChannel(channel);
                            wifiPacket.setSsid(sr.SSID);
                            if (consumer != null)
                                consumer.handle(wifiPacket);
                        }
                        // SCAN_FINISHED closes the batch after all of its WifiPackets, even when
                        // the result list is empty.
                        WifiMetaPacket metaPacket = new WifiMetaPacket(EventProtos.TransitionEvent.State.SCAN_FINISHED);
                        metaPacket.setProducer(deviceId);
                        if (consumer != null)
                            consumer.handle(metaPacket);
                    }
                    
                    log.debug("Got new Wifi Data.");
                    try {
                        // After a batch, this task sets the pace of the next scan. Under
                        // PRIORITY_HIGH the delay is 0 and the next scan starts at once.
                        Thread.sleep(sleepBetweenScans);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns, so a cancelled task never calls
                        // startScan.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    wifiManager.startScan();
                    
                }
            });
        }

    };

    public WifiSource(Context context) {
        // The id is taken once here, and every packet from this source carries that value.
        deviceId = DeviceId.INSTANCE.getId();
        // Starts with the 60000000 ms delay used for PRIORITY_OFF until route sets another.
        sleepBetweenScans = 60000000;
        this.context = context.getApplicationContext();
    }

    public void start() {
        // Does nothing while a scanner thread is alive, so a repeated start neither creates a
        // second thread nor announces the device twice.
        if (scannerThread == null || !scannerThread.isAlive()) {

            // wifiManager must be set before the thread starts, because both run and the receiver
            // use it.
            wifiManager = (WifiManager) Worker.getAppContext().getSystemService(Context.WIFI_SERVICE);
            
            scannerThread = new WifiScanThread();
            scannerThread.start();
            
            // The arrival packet below goes out only if a consumer is registered by this point. It
            // carries the source name, which ProducerRegistry counts by.
            WifiService.INSTANCE.addListener(this, this);
            log.debug("started");
            WifiMetaPacket metaPacket = new WifiMetaPacket(EventProtos.TransitionEvent.State.PRODUCER_ARRIVED);
            metaPacket.setProducer(deviceId);
            metaPacket.setSource(AuthHelper.getSourceName());
            if (consumer != null)
                consumer.handle(metaPacket);
            
        }
    }

    @Override
    public void unregister(
            PacketHandler<? extends Packet, ProducerPacket> nodeTarget) {
        // The identity check runs only with assertions enabled; otherwise any target clears the
        // consumer.
        assert consumer.equals(nodeTarget);
        consumer = null;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void register(
            PacketHandler<? extends Packet, ProducerPacket> nodeTarget, Class<? extends Packet> type) {
        // Only registration for the generic Packet type is accepted, which the unchecked cast
        // below relies on; any other type throws IllegalArgumentException.
        Preconditions.checkArgument(Packet.class.equals(type));
        consumer = (PacketHandler<Packet, ProducerPacket>) nodeTarget;
    }

    @Override
    public void route(
            ProducerPacket packet, PacketHandler<? extends Packet, ProducerPacket> nodeTarget) {
    	EventProtos.TaskRequest.Priority priority  = packet.getMetadata();
    	log.debug("Old sleepBetweenScans: {}, new Priority will be: {}", sleepBetweenScans, priority);
        // Maps priority to delay: HIGH gives 0 ms, NORMAL and BACKGROUND give 500 ms,
        // OPPORTUNISTIC and OFF give 60000000 ms. Any other value leaves the delay as it was.
        switch(priority) {
        case PRIORITY_HIGH:
            sleepBetweenScans = 0;
            break;
        case PRIORITY_OPPORTUNISTIC:
        case PRIORITY_OFF:
            sleepBetweenScans = 60000000;
            break;
        case PRIORITY_BACKGROUND:
            sleepBetweenScans = 500;
            break;
        case PRIORITY_NORMAL:
            sleepBetweenScans = 500;
            break;
        }
        // Set before the interrupt so the next result task announces the change. A second route
        // before that task runs overwrites the first.
        pendingPriority.set(priority);
        if (scannerThread != null) {
            // The interrupt cuts short a sleep that could last 180000000 ms under the OFF delay,
            // so the loop scans right away at the new pace.
            if (scannerThread.isAlive())
                scannerThread.interrupt();
            else
                log.debug("AndroidWifiSource running although no thread is available");
        }
    }
    public void stop() {
        if (scannerThread != null) {
            // running is cleared before the interrupt so the woken loop exits instead of scanning
            // again. join then waits until the receiver is unregistered.
            scannerThread.running = false;
            scannerThread.interrupt();
            try {
                scannerThread.join();
            } catch (InterruptedException e) {
                // An interrupt during join is kept on the flag, and stopping continues.
                Thread.currentThread().interrupt();
            }
            log.debug("stopped");
            // PRODUCER_LEFT carries no source name, so ProducerRegistry looks the name up by
            // producer id.
            WifiMetaPacket metaPacket = new WifiMetaPacket(EventProtos.TransitionEvent.State.PRODUCER_LEFT);
            metaPacket.setProducer(deviceId);
            if (consumer != null)
                consumer.handle(metaPacket);
            WifiService.INSTANCE.removeListener(this, this);
        }
    }
}
