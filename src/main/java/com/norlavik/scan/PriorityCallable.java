/*
 * Carries one priority request from Claim.requestPriority through the service executor. call
 * blocks until the producer side reports a priority whose number is no larger than the requested
 * one, and it sends the request again on a new thread each round. Whoever calls onPriorityChanged
 * copies WifiService.INSTANCE.globalPriority into receivedPriority and wakes the waiter; both
 * sides synchronise on this object. On success the callable removes itself from
 * WifiService.INSTANCE.pendingRequests and returns the received priority.
 */
package com.norlavik.scan;

import com.norlavik.wifi.packets.EventProtos;

import java.util.concurrent.Callable;

final class PriorityCallable implements PriorityListener, Callable {
        final Claim claim;
        final EventProtos.TaskRequest.Priority requestedPriority;
        /**
         * Null means there is no answer yet for the current round. It is written under the object
         * lock by onPriorityChanged.
         */
        private volatile EventProtos.TaskRequest.Priority receivedPriority;
        public PriorityCallable(Claim claim, EventProtos.TaskRequest.Priority requestedPriority) {
            this.claim = claim;
            this.requestedPriority = requestedPriority;
            this.receivedPriority = null;
        }
        private EventProtos.TaskRequest.Priority awaitPriority() throws InterruptedException {
            
        	// Keeps the smallest enum number among PRIORITY_OFF and every non-null claimPriority,
        	// reading the claims under their collection's lock. The result is only logged.
        	EventProtos.TaskRequest.Priority maximumPriority = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
            synchronized (this.claim.manager.claims) {
                for (Claim c:this.claim.manager.claims) {
                	
                	EventProtos.TaskRequest.Priority claimPriority = c.claimPriority;
                    if (claimPriority == null || maximumPriority.getNumber() <= claimPriority.getNumber())
                        claimPriority = maximumPriority;
                    maximumPriority = claimPriority;
                }
            }
            
            Claim.log.info("Claims changed priority to: {} because of claims {}.",maximumPriority,this.claim.manager.claims);
            Claim.log.debug("Waiting for a priority change in PriorityCallable");
            synchronized(this) {
                
                
                // Each round clears the old answer before sending, so an answer left from an
                // earlier round cannot end the wait. Example: after requesting number 1, an answer
                // of 3 starts another round, while 1 or 0 ends the loop.
                do {
                    if (this.receivedPriority != null) {
                        Claim.log.info("Rerequesting, received priority {} was too low.", this.receivedPriority);
                        this.receivedPriority = null;
                    }
                    Claim.log.info("Requesting new Priority {}", this.requestedPriority);
                    this.receivedPriority = null;
                    // we want to be asynchronous
                    new Thread() {
                        public final void run() {
                            PriorityCallable.this.claim.manager.priorityHandler.sendPriority(PriorityCallable.this.requestedPriority);
                        }
                    }.start();
                    // Looping on the field keeps a spurious wake-up from ending the wait.
                    while (this.receivedPriority == null) {
                        this.wait();
                    }
                } while (this.receivedPriority == null || this.receivedPriority.getNumber() > this.requestedPriority.getNumber());
            }
            WifiService.INSTANCE.pendingRequests.remove(this);
            Claim.log.info("Successfully got new Priority {}, requested Priority was {}", this.receivedPriority, this.requestedPriority);
            return this.receivedPriority;
        }

        @Override
        public final void onPriorityChanged() {
            synchronized(this) {
            this.receivedPriority = WifiService.INSTANCE.globalPriority;
            this.notifyAll();
            }
        }
        @Override
        public final  Object call() throws InterruptedException {
            
            // An interrupt while waiting comes out as InterruptedException, so the future fails
            // and the callable stays in pendingRequests.
            return this.awaitPriority();
        }
    }
