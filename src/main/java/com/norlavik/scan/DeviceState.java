/*
 * Mutable record of one producer device: its name, producer id, presence, current priority, dirty
 * flag and a queue of scan batches, where each batch is a list of WifiPackets. A new state starts
 * at PRIORITY_OFF, not dirty, with one empty batch already queued.
 */
package com.norlavik.scan;

import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.WifiPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class DeviceState {
    public String name;
    public long producer;
    public boolean present;
    public EventProtos.TaskRequest.Priority priority;
    public ArrayDeque<List<WifiPacket>> scanBatches;
    public boolean dirty; 

    public DeviceState() {
        priority    = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
        scanBatches = new ArrayDeque<List<WifiPacket>>();
        // ensure that there is an initial, empty list of scans.
        scanBatches.add(new ArrayList<WifiPacket>());
    
        dirty       = false;
    }

}
