package com.norlavik.scan;

import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketHandler;

/**
 * Takes target PacketHandlers together with request packets and
 * releases them again.
 */
public interface ClaimManager <T extends Packet, U extends Packet> {
    /**
     * @param requestPacket a description of the requested information
     * @param target the data sink.
     * @return the resulting packet.
     */
    public U request(U requestPacket, PacketHandler<? extends T, U> target);
    
    /**
     * @param requestPacket The reservation
     * @param target The event reciever
     */
    public void release(U requestPacket, PacketHandler<? extends T, U> target);
    
}
