/*
 * Keeps a count per device name of producers that have arrived and not yet left. The counts come
 * from PRODUCER_ARRIVED and PRODUCER_LEFT packets that the inner handler receives from the router
 * passed to the constructor. Change listeners fire when a name appears for the first time or is
 * absent after a leave, not on every packet. resolveName turns an address into a display name by
 * trying the registered NameResolvers in order.
 */
package com.norlavik.scan;

import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketNode;
import com.norlavik.dispatch.PacketNodeListener;
import com.norlavik.dispatch.PacketRouter;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiMetaPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The ProducerRegistry register connected producers and resolves the name the device
 * identifier via the NameResovler classes that are registered.
 * 
 *
 */
public class ProducerRegistry {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(
            new Object() {
            }.getClass().getEnclosingClass());
    /**
     * Copy-on-write lists, so the loops in resolveName and notifyChanged walk a fixed snapshot
     * even if entries are added at the same time.
     */
    private final CopyOnWriteArrayList<NameResolver> nameResolvers = new CopyOnWriteArrayList<NameResolver>();
    private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
    /**
     * Multiset of arrival counts per name. Example: two PRODUCER_ARRIVED for "lab" and one
     * PRODUCER_LEFT leave a count of 1, so the name stays listed.
     */
    private com.google.common.collect.ConcurrentHashMultiset<java.lang.String> devices = com.google.common.collect.ConcurrentHashMultiset.create();
    
    private void notifyChanged() {
        for (ChangeListener l: changeListeners)
            l.onChanged();
    }
    @SuppressWarnings("unused")
    final class ProducerEventHandler extends PacketNode {


        public ProducerEventHandler(
                PacketNodeListener<? super WifiMetaPacket, ProducerPacket> target) {
            super(target, WifiMetaPacket.class);
        }

        @Override
        public final boolean handle(Packet packet) {

            WifiMetaPacket eventMsg = (WifiMetaPacket) packet;

            String deviceName = eventMsg.getSource();
            DeviceState state;
            switch (eventMsg.wifiMetadata) {
            case PRODUCER_ARRIVED:
                
                // Presence is tested before adding so that listeners fire only on the first
                // arrival of a name.
                boolean contains = getDevices().contains(deviceName);
                getDevices().add(deviceName);
                if (!contains) {
                    notifyChanged();
                }
                return true;
            case PRODUCER_LEFT:
                // A leave packet without a source name falls back to the name in WifiService's
                // DeviceState for that producer id.
                if (deviceName == null) {
                    state = WifiService.INSTANCE.devices.get(eventMsg.getProducer());
                    if (state != null)
                        deviceName = state.name;
                }
                // remove takes away one occurrence. A false result means the name had no count,
                // and only a warning is logged.
                if (!getDevices().remove(deviceName)) {
                    log.warn("PRODUCER_LEFT for device that should not be there.");
                }
                // Listeners are told only once no occurrence of the name is left.
                if (!getDevices().contains(deviceName)) {
                    notifyChanged();
                }
                return true;
            default:
                // Other metadata states are not handled here, so the caller gets false.
                return false;
            }
        }

    }


    ProducerRegistry(PacketRouter<Packet, ProducerPacket> dispatcher) {
        // registers for incoming TransitionEvents.
        new ProducerEventHandler(dispatcher);
    }

    /**
     * resolves a name based on a NameResolver.
     * @param address address of the device
     * @return device name
     */
    public String resolveName(String address) {
    	
        String ret = null;
        
        // The first resolver that returns non-null wins. With no resolvers, or only null answers,
        // the address itself is returned unchanged.
        for (NameResolver nameResolver: nameResolvers) {
            ret = nameResolver.resolve(address);
            if (ret != null)
                return ret;
        }
        
        if (ret == null)
            ret = address;
        
        return ret;
    }

    public Set<String> getDeviceNames() {
        // elementSet is a live view of the distinct names, each listed once whatever its count.
        return getDevices().elementSet();
    }
    /**
     * Returns the mutable multiset itself; changes made through it bypass the listener
     * notification.
     */
    public com.google.common.collect.ConcurrentHashMultiset<java.lang.String> getDevices() {
        return devices;
    }

}
