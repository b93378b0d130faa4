/*
 * Represents one client's hold on WiFi scan data. It records a requested scan priority, passes the
 * change to WifiService through a PriorityCallable, and reads recent packets from the service's
 * reservation pool. A claim is active only while WifiService.INSTANCE.claims contains it, and
 * fetchRecent fails once it is gone. Every priority change, from requestPriority or close, first
 * updates claimPriority and then calls each PriorityListener, so listeners read the new value.
 * Callers must close a claim when done; finalize closes a forgotten active claim and logs an
 * error.
 */
package com.norlavik.scan;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.WifiPacket;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class Claim implements Closeable {

    static final Logger log = org.slf4j.LoggerFactory.getLogger(
            new Object() {
            }.getClass().getEnclosingClass());
    
    /**
     * Copy-on-write, so listeners can be added while a priority change iterates over them without
     * a ConcurrentModificationException.
     */
    public List<PriorityListener> listeners = Lists.newCopyOnWriteArrayList();
    
    /**
     * Volatile because PriorityCallable reads it on an executor thread while it scans all claims.
     * A new claim stays PRIORITY_OFF until requestPriority runs.
     */
    public volatile EventProtos.TaskRequest.Priority claimPriority;
    /**
     * Upper bound for fetchAge in fetchRecent, in the same milliseconds as that window. Its
     * non-negative check runs only when assertions are enabled.
     */
    final int reservedAge;
    WifiService manager;
    
    Claim(int reservedAge) {
        this.claimPriority = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
        assert(reservedAge >= 0);
        this.reservedAge = reservedAge;
        this.manager = WifiService.INSTANCE;
    }
    

    
    /**
     * Stores the priority and notifies listeners at once, then queues a PriorityCallable in
     * pendingRequests and on the service executor. The returned future completes with the priority
     * the producer side reported, once that priority's number is no larger than the requested one.
     */
    public com.google.common.util.concurrent.ListenableFuture<EventProtos.TaskRequest.Priority> requestPriority(EventProtos.TaskRequest.Priority priority) {
        
        this.claimPriority = priority;
        for (PriorityListener l: listeners) {
            l.onPriorityChanged();
        }
        PriorityCallable pc = new PriorityCallable(this, priority);
        WifiService.INSTANCE.pendingRequests.add(pc);
        return manager.executor.submit(pc);
    }
    
    public Set<WifiPacket> fetchRecent(int fetchAge) {
        // The accepted range is 0 < fetchAge <= reservedAge, and the claim must still be
        // registered. A violation raises IllegalArgumentException or IllegalStateException before
        // any waiting.
        Preconditions.checkArgument(reservedAge >= fetchAge, "fetchAge can't be bigger than registed reservedRange");
        Preconditions.checkArgument(fetchAge > 0, "fetchAge must be positive");
        Preconditions.checkState(this.manager.claims.contains(this), "This reservation has already been freed.");
        long now = System.currentTimeMillis();
        
        // wait if the requested range reaches back before the cached data
        if ((this.manager.reservationPool.expiryTime - this.manager.reservationPool.maxAge + fetchAge) > now ) {
            try {
                log.debug("sleeping for "+((this.manager.reservationPool.expiryTime - this.manager.reservationPool.maxAge) + fetchAge - now)+"ms to get sufficient data.");
                // Example: with expiryTime 10000, maxAge 5000 and fetchAge 2000 at now 6000, the
                // pool starts at 5000 and the window would start at 4000, so the thread sleeps
                // 10000 - 5000 + 2000 - 6000 = 1000 ms.
                Thread.sleep((this.manager.reservationPool.expiryTime - this.manager.reservationPool.maxAge) + fetchAge - now);
            } catch (InterruptedException e) {
                // An interrupt aborts the fetch with IllegalStateException instead of returning a
                // short window.
                throw new IllegalStateException("Interrupted before processing request",e);
            }
            // The clock is read again after sleeping so the window ends at the wake-up time.
            now = System.currentTimeMillis();
        }
        
        
        return this.manager.reservationPool.reservationsSince(now-fetchAge);
    }
    
    public boolean isActive() {
        return manager.claims.contains(this);
    }
    
    @Override
    public void close() {
        // Listeners hear PRIORITY_OFF before the service drops the claim.
        this.claimPriority = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
        for (PriorityListener l: listeners) {
            l.onPriorityChanged();
        }
        manager.removeClaim(this);
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        
        // Only a claim that is still registered gets closed here, so an explicit close followed by
        // garbage collection does nothing more.
        if (manager != null && isActive()) {
            log.error("You forgot to close the claim "+this.toString()+". This will lead to resource leaks!");
            close();
        }
    }

    @Override
    public String toString() {
        return "Claim [claimPriority=" + claimPriority + ", reservedAge=" + reservedAge + "]";
    }
}
